// Stand-in for Flutter's platform-views class s_2: records each e(flag) call.
package io.flutter.plugin.platform

class s_2 {
    @JvmField val calls = ArrayList<Boolean>()

    fun e(flag: Boolean) {
        calls.add(flag)
    }
}
