/*
 * Runs all of the estimator's pattern matchers over one password and merges what they find. Each
 * call to execute builds eight matchers, three of them sharing the same ranked dictionaries, and
 * collects their matches in order before passing the combined list through the inherited sorted
 * helper.
 */
package com.nulabinc.zxcvbn.matchers;

import com.nulabinc.zxcvbn.Matcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OmnibusMatcher extends BaseMatcher {
    public final Map<String, Map<String, Integer>> dictionaries;

    public OmnibusMatcher(final Map<String, Map<String, Integer>> dictionaries) {
        // A null map becomes an empty one, so the dictionary-based matchers receive no
        // dictionaries rather than null.
        this.dictionaries = (dictionaries == null ? new HashMap<String, Map<String,Integer>>() : dictionaries);
    }

    @Override
    public List<Match> execute(final CharSequence password) {
        final List<Match> matches = new ArrayList<Match>();
        final List<Matcher> matchers = new ArrayList<Matcher>();

        matchers.add(new DictionaryMatcher(dictionaries));
        matchers.add(new ReverseDictionaryMatcher(dictionaries));
        matchers.add(new L33tMatcher(dictionaries));
        matchers.add(new SpatialMatcher());
        matchers.add(new RepeatMatcher());
        matchers.add(new SequenceMatcher());
        matchers.add(new RegexMatcher());
        matchers.add(new DateMatcher());

        for (Matcher matcher : matchers) {
            matches.addAll(matcher.execute(password));
        }

        return sorted(matches);
    }
}
