package inject

import handlers.DeferredHandler
import providers.ValueProvider

// A provider whose delegate is set once, later.
class DeferredProvider(@JvmField var handler: DeferredHandler?) {
    @JvmField var delegate: ValueProvider = EMPTY

    companion object { @JvmField val EMPTY = ValueProvider { null } }
}

// A set of provided values; providers added before the values exist wait in pendingProviders.
class DeferredSet {
    @JvmField var values: MutableSet<Any?>? = null
    @JvmField val pendingProviders = HashSet<ValueProvider>()
}
