package modules

import android.content.Context
import android.content.pm.PackageManager

object ModuleVersions {
    // The installed version of a module (a package), 0 when it is not installed.
    @JvmStatic
    fun getLocalVersion(context: Context, moduleId: String): Int = try {
        context.packageManager.getPackageInfo(moduleId, 0).longVersionCode.toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }
}
