/*
 * A lambda-friendly factory whose create returns one nullable value.
 */
package media

fun interface InstanceFactory {
    fun create(): Any?
}
