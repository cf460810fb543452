package store

// Stores events until they are uploaded.
class EventRepository
