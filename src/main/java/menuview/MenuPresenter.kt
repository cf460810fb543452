/*
 * Holds an optional overflow PopupHelper, null until one is assigned.
 */
package menuview

import menu.PopupHelper

class MenuPresenter {
    @JvmField var overflowPopup: PopupHelper? = null
}
