package handlers

import providers.ValueProvider

// Waits for a deferred provider to be set, and is handed it once it is.
fun interface DeferredHandler {
    fun handle(provider: ValueProvider)
}
