/*
 * The main window's menu, built once as a singleton VBox: five entries that switch MainPanel's
 * view, a growing spacer that pushes the avatar to the bottom, and the avatar itself. The avatar
 * is filled in asynchronously by updateUser, and updateActive moves the "active" style between the
 * entries.
 */
package gui.panels

import api.types.User
import gui.widgets.UserAvatar
import gui.widgets.control.MenuButton
import scalafx.application.Platform
import scalafx.geometry.{Insets, Pos}
import scalafx.scene.layout.{Priority, Region, VBox}

/**
  * The menu of the main window, with the signed-in user's avatar.
  */
object SideMenu extends VBox {
  id = "side-menu"
  spacing = 5
  padding = Insets(10, 0, 10, 0)
  alignment = Pos.TopCenter

  private val entries = Map(
    "live"     -> new MenuButton("Followed streams", width, () => MainPanel.displayFollowsPanel()),
    "followed" -> new MenuButton("Followed channels", width, () => MainPanel.displayFollowedPanel()),
    "games"    -> new MenuButton("Top games", width, () => MainPanel.displayGames()),
    "streams"  -> new MenuButton("Top streams", width, () => MainPanel.displayStreams()),
    "settings" -> new MenuButton("Settings", width, () => MainPanel.displaySettings())
  )

  private val avatar = new UserAvatar {
    radius = 30
    // Shows the default image with no name until updateUser's fetch returns.
    update(defaultImg, "")
  }

  // A five-entry Map does not promise its order, so this key list fixes the order of the buttons.
  children = List("live", "followed", "games", "streams", "settings").map(entries) ++
    List(new Region { vgrow = Priority.Always }, avatar)
  // Runs when the object is first touched, which starts a fetch of the signed-in user.
  updateUser()

  /**
   * Marks the entry of the given key as the active one.
   */
  def updateActive(key: String): Unit = entries.foreach { case (entryKey, button) =>
    // Removing before adding leaves at most one entry styled active; a key that matches no entry
    // leaves none active.
    button.styleClass.remove("active")
    if (entryKey == key) button.styleClass.add("active")
  }

  /**
   * Shows the signed-in user's picture and name.
   */
  def updateUser(): Unit = new Thread {
    override def run(): Unit = {
      // Fetched off the FX thread; only the node update goes back to it through runLater.
      val user = User.authenticatedUser
      Platform.runLater { avatar.update(user.getThumbnail(150, 150), user.display_name) }
    }
  }.start()
}
