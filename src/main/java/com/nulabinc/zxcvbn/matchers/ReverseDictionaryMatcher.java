/*
 * Finds dictionary words spelled backwards in a password by running an ordinary DictionaryMatcher
 * on the reversed text and mapping each hit back onto the original.
 */
package com.nulabinc.zxcvbn.matchers;

import com.nulabinc.zxcvbn.WipeableString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReverseDictionaryMatcher extends BaseMatcher {
    public final Map<String, Map<String, Integer>> rankedDictionaries;

    public ReverseDictionaryMatcher(final Map<String, Map<String, Integer>> rankedDictionaries) {
        this.rankedDictionaries = (rankedDictionaries == null ? new HashMap<String, Map<String,Integer>>() : rankedDictionaries);
    }

    @Override
    public List<Match> execute(final CharSequence password) {
        final List<Match> matches = new ArrayList<Match>();
        final CharSequence reversedPassword = WipeableString.reversed(password);
        final DictionaryMatcher dictionaryMatcher = new DictionaryMatcher(rankedDictionaries);

        for (Match match : dictionaryMatcher.execute(reversedPassword)) {
            // Positions are mirrored, so for an 8-character password a hit at i=0, j=2 in the
            // reversed text becomes i=5, j=7 here. The token is turned back to its original
            // spelling, while matchedWord keeps the dictionary's form.
            Match reversedMatch = MatchFactory.createReversedDictionaryMatch(
                    (password.length() - 1 - match.j),
                    (password.length() - 1 - match.i),
                    WipeableString.reversed(match.token),
                    match.matchedWord,
                    match.rank,
                    match.dictionaryName);
            matches.add(reversedMatch);
        }

        return sorted(matches);
    }
}
