package images

import android.graphics.ImageDecoder

// On the decoded header: ask for a software bitmap, whose pixels can be read.
class HeaderListener(adapter: app.adapters.TypedAdapter) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
