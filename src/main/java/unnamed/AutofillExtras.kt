package unnamed

/**
 * Intent extra that tells AutoFillActivity whether a picked entry is returned as a fill response.
 */
object AutofillExtras {
    fun getExtraName(): String = "for_response"
}
