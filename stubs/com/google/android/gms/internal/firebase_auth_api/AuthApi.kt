// Stand-ins for Firebase Auth's internal API types: backend answers, user record, token, callbacks.
package com.google.android.gms.internal.firebase_auth_api

import com.google.android.gms.common.api.Status

// A list field of a request or answer.
class m0_2(vararg items: Any?) {
    @JvmField
    val a: MutableList<Any?> = mutableListOf(*items)
}

// A backend answer.
interface I_2

// Account lookup answer: the users found.
class l0_2(@JvmField val a: m0_2) : I_2

// "Set account info" answer: provider list, new ID and refresh tokens, expiry in seconds.
class A0_2(@JvmField val b: m0_2?, @JvmField val c: String?, @JvmField val d: String?, @JvmField val e: Long?) : I_2

// A user record: email, display name, photo URL, providers, passkeys.
class n0_2(var b: String?, var d: String?, var e: String?, var f: m0_2, var m: List<Any?>?)

// Tokens: refresh, ID, expiry in seconds, token type.
class q0_2(@JvmField val a: String?, @JvmField val b: String?, @JvmField val c: Long?, @JvmField val d: String?)

// Listener of a backend call.
interface P_2 {
    fun p(result: I_2)
    fun zza(errorMsg: String)
}

// A listener that also carries the backend it talks to.
abstract class j_2(@JvmField val d: e4_2) : P_2

// Where an account change ends: a failure status, or the tokens and updated user.
interface A {
    fun a(status: Status)
    fun o(token: q0_2?, user: n0_2)
}

object R1 {
    @JvmField
    val e: List<Any?> = emptyList()
}

// An MFA enrollment answer; I0_2 is the TOTP one (shared key, session, code length, algorithm, interval, deadline).
open class C0_2

class I0_2(
    @JvmField val a: String?, @JvmField val b: String?, @JvmField val c: Int, @JvmField val d: String?,
    @JvmField val e: Int, @JvmField val f: Long
) : C0_2()

object x4_2 {
    // Accept-Language value: the default locale as a language tag.
    @JvmStatic
    fun o(): String = java.util.Locale.getDefault().toLanguageTag()
}
