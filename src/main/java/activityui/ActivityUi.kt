/*
 * Keeps a pending action slot and reports the fully drawn state at most once for each
 * DrawReporter.
 */
package activityui

class ActionHolder {
    @JvmField var pendingAction: Runnable? = null
}

// Reports the screen fully drawn once.
class DrawReporter(private val onFullyDrawn: Runnable) {
    @JvmField var reported = false

    companion object {
        @JvmStatic fun report(reporter: DrawReporter) {
            if (!reporter.reported) {
                // The flag is set before the callback runs, so a reentrant report call, or a
                // callback that throws, never runs it again.
                reporter.reported = true
                reporter.onFullyDrawn.run()
            }
        }
    }
}
