package app.dispatch

import android.graphics.Typeface

// The emoji typeface with the data maps of its font's `meta` table (tag -> bytes).
class EmojiMetadata(@JvmField val typeface: Typeface, @JvmField val metadata: Map<String, ByteArray>)
