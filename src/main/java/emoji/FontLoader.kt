package emoji

import android.content.Context
import android.net.Uri
import app.dispatch.EmojiMetadata

// resultCode: 0 found, 1 font not found.
class FontInfo(@JvmField val uri: Uri, @JvmField val resultCode: Int)

interface LoaderCallback {
    fun onLoaded(metadata: EmojiMetadata)
    fun onFailed(error: Throwable?)
}

// Loads the emoji font at fontUri once for callback (DispatchRunnable kind 9).
class FontLoader(@JvmField val context: Context, private val fontUri: Uri, @JvmField var callback: LoaderCallback?) {
    @JvmField val lock = Any()

    fun fetchFonts(): FontInfo = FontInfo(fontUri, try {
        context.contentResolver.openInputStream(fontUri)!!.close(); 0
    } catch (e: Exception) { 1 })

    fun cleanUp() {
        synchronized(lock) { callback = null }
    }
}
