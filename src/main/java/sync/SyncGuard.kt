package sync

// Guards access to the event store.
class SyncGuard
