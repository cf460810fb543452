/*
 * An empty MenuModel, and a PopupHelper that tracks only isShowing.
 */
package menu

class MenuModel

class PopupHelper {
    var isShowing = false
}
