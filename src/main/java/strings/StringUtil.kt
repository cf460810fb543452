/*
 * Gives text.Strings a second name inside the strings package.
 */
package strings

typealias StringUtil = text.Strings
