package work

// Schedules the upload work of stored events.
class UploadWorkScheduler
