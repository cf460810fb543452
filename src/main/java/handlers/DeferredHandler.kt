package handlers

// Waits for a deferred provider to be set.
interface DeferredHandler
