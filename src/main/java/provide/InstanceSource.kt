/*
 * Alias under provide for providers.ValueProvider, with no added behaviour.
 */
package provide

typealias InstanceSource = providers.ValueProvider
