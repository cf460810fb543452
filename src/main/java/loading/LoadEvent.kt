/*
 * An empty class with no fields or behaviour.
 */
package loading

class LoadEvent
