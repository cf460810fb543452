// Stand-in for AppCompat's ActionMenuView: its menu presenter (O) and menu callback (P).
package androidx.appcompat.widget

import app.adapters.TypedAdapter
import menuview.MenuPresenter

class ActionMenuView {
    @JvmField var O: MenuPresenter? = null
    @JvmField var P: TypedAdapter? = null
}
