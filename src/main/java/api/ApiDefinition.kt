/*
 * Wraps an API's name in one immutable string field.
 */
package api

class ApiDefinition(@JvmField val name: String)
