// Stand-in for AppCompat's Toolbar: its ActionMenuView (a) and menu host helper (f0, menu providers in c).
package androidx.appcompat.widget

import fragments.MenuProviderEntry
import java.util.concurrent.CopyOnWriteArrayList

class Toolbar(@JvmField val a: ActionMenuView) {
    @JvmField val f0 = MenuHostHelper()

    class MenuHostHelper {
        @JvmField val c = CopyOnWriteArrayList<MenuProviderEntry>()
    }
}
