/*
 * Builds a client on base class i from the given context, activity, api, options and settings.
 * register passes a request Bundle straight to RegistrationService.register and returns its
 * Bundle.
 */
package rpc

import android.content.Context
import android.os.Bundle
import androidx.credentials.playservices.HiddenActivity
import api.ApiDefinition
import com.google.android.gms.cloudmessaging.RegistrationService
import com.google.android.gms.common.api.b_2
import com.google.android.gms.common.api.h_2
import com.google.android.gms.common.api.i

// Play services' messaging client: hands token requests to the registration service.
class MessagingApiClient(context: Context?, activity: HiddenActivity?, api: ApiDefinition?, options: b_2?, settings: h_2?) :
    i(context, activity, api, options, settings) {
    fun register(request: Bundle): Bundle = RegistrationService.register(request)

    /**
     * The shared definition, named "Messaging.API".
     */
    companion object { @JvmField val API = ApiDefinition("Messaging.API") }
}
