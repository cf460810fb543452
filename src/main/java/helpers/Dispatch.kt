package helpers

import media.ValueConsumer

object Dispatch {
    // Hands the value to the sink, when there is one.
    @JvmStatic fun deliver(sink: ValueConsumer?, value: Any?) { sink?.accept(value) }
}
