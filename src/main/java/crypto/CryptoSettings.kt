/*
 * An empty marker interface; implementers take on no members.
 */
package crypto

interface CryptoSettings
