/*
 * Page change listener that refreshes the statistics fragment at the page position reported while
 * the pager scrolls.
 */
package com.obteren.passwordsafe.statistics

import androidx.viewpager.widget.ViewPager
import com.obteren.passwordsafe.statistics.StatisticsActivity.Companion.CATEGORIES
import com.obteren.passwordsafe.statistics.StatisticsActivity.Companion.ELEMENTS
import com.obteren.passwordsafe.statistics.StatisticsActivity.Companion.PASSWORDS
import unnamed.PasswordStatisticsFragment
import unnamed.StatisticsCategoriesFragment
import unnamed.StatisticsElementsFragment

class StatisticsPageListener(private val adapter: StatisticsActivity.StatisticsPagerAdapter) : ViewPager.SimpleOnPageChangeListener() {

    /**
     * ViewPager calls this many times during a drag, with position being the first visible page.
     * For example, while dragging from tab 0 to tab 1 only tab 0 is refreshed, once per callback.
     * The casts skip the blank Fragment fallback.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        when (position) {
            PASSWORDS ->
                (adapter.getItem(position) as? PasswordStatisticsFragment)?.updateStatistics()
            CATEGORIES ->
                (adapter.getItem(position) as? StatisticsCategoriesFragment)?.updateStatistics()
            ELEMENTS ->
                (adapter.getItem(position) as? StatisticsElementsFragment)?.updateStatistics()
        }
    }
}
