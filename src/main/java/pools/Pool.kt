/*
 * Fixed-capacity LIFO pool: acquire returns the most recently released item, or null when empty.
 * release refuses items once full.
 */
package pools

// Keeps up to maxSize released instances for reuse.
class Pool(maxSize: Int) {
    private val items = arrayOfNulls<Any>(maxSize)
    private var size = 0

    fun acquire(): Any? {
        if (size == 0) return null
        val item = items[--size]
        // Clears the slot so the pool drops its reference to the item handed out.
        items[size] = null
        return item
    }

    fun release(item: Any): Boolean {
        if (size == items.size) return false
        items[size++] = item
        return true
    }
}
