/*
 * A single-method interface that hands one EventRecord to a processor.
 */
package events

fun interface EventProcessor { fun process(record: records.EventRecord) }
