// Stand-in for the Play-services registration service (a host): the token it gives is made from the request.
package com.google.android.gms.cloudmessaging

import android.os.Bundle

object RegistrationService {
    @JvmStatic
    fun register(request: Bundle): Bundle {
        val sender = request.getString("sender")
        val appId = request.getString("appid")
        val answer = Bundle()
        if (sender.isNullOrEmpty() || appId.isNullOrEmpty()) answer.putString("error", "INVALID_PARAMETERS")
        else answer.putString("registration_id", "$appId:$sender")
        return answer
    }
}
