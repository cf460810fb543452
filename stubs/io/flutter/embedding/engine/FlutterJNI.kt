// Stand-in for the Flutter engine (FlutterEngine) and its native bridge FlutterJNI: records the calls made on it.
package io.flutter.embedding.engine

class FlutterEngine(@JvmField val jni: FlutterJNI)

class FlutterJNI {
    @JvmField var fontManagerPrefetches = 0

    fun prefetchDefaultFontManager() {
        fontManagerPrefetches++
    }
}
