/*
 * Wraps one Handler, exposed to Java as the dispatcher field.
 */
package lifecycle

import android.os.Handler

class LifecycleBinding(@JvmField val dispatcher: Handler)
