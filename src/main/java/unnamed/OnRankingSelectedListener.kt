package unnamed

/**
 * Told which password of the statistics ranking was tapped.
 */
interface OnRankingSelectedListener {
    fun showUsageDialog(password: String)
}
