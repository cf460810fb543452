package credentials.playservices;

import android.content.Context;

import androidx.credentials.playservices.HiddenActivity;

import com.google.android.gms.common.api.b_2;
import com.google.android.gms.common.api.h_2;
import com.google.android.gms.common.api.i;

import api.ApiDefinition;
import availability.ApiAvailabilityProvider;
import modules.ModuleVersions;

/**
 * A Play Services client for checking the availability of providers for the Credential Manager API.
 */
public final class CredentialAvailabilityClient extends i {
    public static int cachedAvailability = 1;

    /**
     * Returns the availability status of this client.
     * @return the cached availability status, computed on the first call while it is still 1
     */
    public final synchronized int getAvailability() {
        if (cachedAvailability == 1) {
            int availability;
            Context context = a;
            int isGooglePlayServicesAvailable = ApiAvailabilityProvider.INSTANCE.checkAvailability(context, 12451000);
            if (isGooglePlayServicesAvailable == 0) { // ConnectionResult.SUCCESS
                availability = 4;
                cachedAvailability = availability;
            } else if (ApiAvailabilityProvider.INSTANCE.getResolutionIntent(isGooglePlayServicesAvailable, context, null) == null // no resolution available, but the fallback module is present
                    && ModuleVersions.getLocalVersion(context, "com.google.android.gms.auth.api.fallback") != 0) {
                availability = 3;
                cachedAvailability = availability;
            } else {
                availability = 2;
                cachedAvailability = availability;
            }
        }
        return cachedAvailability;
    }

    public CredentialAvailabilityClient(Context context, HiddenActivity hiddenActivity, ApiDefinition settings,
                                        b_2 options, h_2 callback) {
        super(context, hiddenActivity, settings, options, callback);
    }
}
