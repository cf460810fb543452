/*
 * A class with no members; its instances hold no state.
 */
package decoding

class DecodeRequest
