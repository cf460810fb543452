/*
 * Holds one FlutterEngine in an immutable field visible to Java.
 */
package flutterembed

class EngineConnection(@JvmField val engine: io.flutter.embedding.engine.FlutterEngine)
