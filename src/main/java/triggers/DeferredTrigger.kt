package triggers

// A pending trigger fires its action once per run of DispatchRunnable kind 2.
class DeferredTrigger(private val action: Runnable) {
    @JvmField var running = false
    @JvmField var pending = false

    fun fire() {
        try { action.run() } finally { running = false }
    }
}
