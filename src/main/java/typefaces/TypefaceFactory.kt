package typefaces

import android.content.Context
import android.graphics.Typeface
import emoji.FontInfo
import java.io.File

class TypefaceFactory {
    // Copies the first font to a cache file and loads it there; null when that fails.
    fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? {
        val file = File.createTempFile("font", null, context.cacheDir)
        return try {
            context.contentResolver.openInputStream(fonts[0].uri)!!.use { i -> file.outputStream().use { i.copyTo(it) } }
            Typeface.create(Typeface.createFromFile(file), style)
        } catch (e: Exception) {
            null
        } finally {
            file.delete()
        }
    }

    companion object {
        @JvmField val impl = TypefaceFactory()
    }
}
