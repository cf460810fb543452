/*
 * Gives providers.ValueProvider the alias InstanceFactory in the di package.
 */
package di

typealias InstanceFactory = providers.ValueProvider
