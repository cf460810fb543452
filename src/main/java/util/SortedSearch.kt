package util

object SortedSearch {
    /** First index of ascending [array] whose value is past [key] (or equal, when [inclusive]); size if none. */
    @JvmStatic
    fun ceilIndex(array: LongArray, key: Long, inclusive: Boolean): Int {
        var lo = 0
        var hi = array.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (array[mid] < key || (!inclusive && array[mid] == key)) lo = mid + 1 else hi = mid
        }
        return lo
    }
}
