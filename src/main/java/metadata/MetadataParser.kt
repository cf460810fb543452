/*
 * Finds the meta table through the font's table directory and copies each data map's bytes out by
 * tag, keeping the table's order.
 */
package metadata

import java.io.IOException
import java.nio.ByteBuffer

// Reads an OpenType font's `meta` table: each data map's tag and bytes.
object MetadataParser {
    fun read(buffer: ByteBuffer): Map<String, ByteArray> {
        val b = buffer.duplicate()
        // numTables is the unsigned 16-bit value at offset 4. Directory records are 16 bytes from
        // offset 12, with the tag first and the table offset at +8.
        for (i in 0 until (b.getShort(4).toInt() and 0xFFFF)) {
            if (tag(b, 12 + 16 * i) != "meta") continue
            val table = b.getInt(20 + 16 * i)
            val maps = LinkedHashMap<String, ByteArray>()
            for (j in 0 until b.getInt(table + 12)) {
                // Data-map records are 12 bytes from table+16: tag, offset from the table start,
                // length.
                val map = table + 16 + 12 * j
                val data = ByteArray(b.getInt(map + 8))
                b.position(table + b.getInt(map + 4))
                b.get(data)
                maps[tag(b, map)] = data
            }
            return maps
        }
        throw IOException("Cannot read metadata.")
    }

    private fun tag(b: ByteBuffer, at: Int) = String(CharArray(4) { (b.get(at + it).toInt() and 0xFF).toChar() })
}
