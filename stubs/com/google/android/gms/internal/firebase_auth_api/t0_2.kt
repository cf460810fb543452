// Stand-in for Play services' obfuscated lock holder t0: the held wake or wifi lock in c.
package com.google.android.gms.internal.firebase_auth_api

class t0_2(@JvmField var c: Any?)
