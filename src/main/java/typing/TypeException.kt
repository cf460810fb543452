/*
 * An unchecked exception carrying only a message.
 */
package typing

class TypeException(message: String) : RuntimeException(message)
