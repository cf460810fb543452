package scheduler

import backend.BackendLookup
import store.EventRepository
import sync.SyncGuard
import work.UploadWorkScheduler
import java.util.concurrent.Executor

// Schedules event uploads with what it is built from.
class EventScheduler(
    @JvmField val executor: Executor?,
    @JvmField val backends: BackendLookup?,
    @JvmField val workScheduler: UploadWorkScheduler?,
    @JvmField val repository: EventRepository?,
    @JvmField val guard: SyncGuard?
)
