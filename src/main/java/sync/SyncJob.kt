package sync

// A job whose work runs on its executor (DispatchRunnable kind 18).
class SyncJob(@JvmField val executor: workers.TaskExecutor, @JvmField val work: Runnable)
