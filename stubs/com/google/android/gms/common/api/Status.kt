// Stand-in for Play services' Status: a status code and its message.
package com.google.android.gms.common.api

class Status(@JvmField val code: Int, @JvmField val message: String?)
