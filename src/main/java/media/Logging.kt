/*
 * Alias under media for util.Logger, with no added behaviour.
 */
package media

typealias Logging = util.Logger
