package availability

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

object ApiAvailabilityProvider {
    private const val GMS = "com.google.android.gms"

    // 0 success, 1 missing, 3 disabled, 2 older than minVersion.
    fun checkAvailability(context: Context, minVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo(GMS, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return 1
        }
        return when {
            info.applicationInfo?.enabled == false -> 3
            info.longVersionCode < minVersion -> 2
            else -> 0
        }
    }

    // The screen that fixes the error (store page or app settings), when some app can show it.
    fun getResolutionIntent(errorCode: Int, context: Context, trackingSource: String?): Intent? = when (errorCode) {
        1, 2 -> Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$GMS")).setPackage("com.android.vending")
        3 -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", GMS, null))
        else -> null
    }?.takeIf { it.resolveActivity(context.packageManager) != null }
}
