package backend

// Finds the transport backend for an event destination.
class BackendLookup
