/*
 * Wraps one Runnable so it can be kept as a queued task.
 */
package deferred

class QueuedTask(@JvmField val runnable: Runnable)
