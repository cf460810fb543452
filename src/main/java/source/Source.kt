package source

import loading.LoadEvent

/** A media period's id; [adGroupIndex] -1 when not an ad. */
data class PeriodId(@JvmField val periodUid: Any, @JvmField val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}

fun interface SourceTarget { fun onLoadEvent(event: LoadEvent) }
