package exec

import java.util.concurrent.Executor

// Runs each command on the caller's thread.
class InlineExecutor(kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}
