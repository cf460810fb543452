package tracing

object TraceNames {
    // Trace section names may hold at most 127 characters.
    fun sectionName(name: String): String = if (name.length <= 127) name else name.substring(0, 127)
}
