// Stand-in for Play services' GoogleApi (i), its NoOptions (b_2) and default Settings (h_2).
package com.google.android.gms.common.api

import android.content.Context
import androidx.credentials.playservices.HiddenActivity

class b_2 private constructor() {
    companion object { @JvmField val u = b_2() }
}

class h_2 private constructor() {
    companion object { @JvmField val c = h_2() }
}

open class i(context: Context?, activity: HiddenActivity?, api: api.ApiDefinition?, options: b_2?, settings: h_2?) {
    @JvmField val a: Context? = context
}
