/*
 * An empty class with no members.
 */
package records

class EventRecord
