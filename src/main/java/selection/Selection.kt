/*
 * A selection-change callback, and a sorted set of Int indices without duplicates.
 */
package selection

fun interface SelectionListener {
    fun onSelectionChanged(index: Int, selected: Boolean)
}

class SelectionSet : java.util.TreeSet<Int>()
