// Stand-in for an obfuscated support-library helper: checks and the messaging preferences.
package android.support.v4.media.session

import android.content.Context
import android.content.SharedPreferences

object b_2 {
    @JvmStatic fun <T> L(x: T?): T = x ?: throw NullPointerException()
    @JvmStatic fun G(context: Context): SharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
    @JvmStatic fun s(condition: Boolean) = require(condition)
}
