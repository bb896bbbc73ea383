/*
 * Shows a user's thumbnail and display name as a card that fades in when created, with a spinner
 * until the thumbnail finishes loading in the background. A primary press opens the user's channel
 * page in the browser, and a secondary press shows a popover given the same image, follow flag and
 * notification stage.
 */
package gui.widgets.cards

import api.types.User
import gui.stages.NotificationStage
import gui.widgets.popover.UserPopover
import gui.widgets.transitions.FadeIn
import javafx.scene.input.{MouseButton, MouseEvent}
import scalafx.geometry.Pos
import scalafx.scene.CacheHint
import scalafx.scene.control.{Label, ProgressIndicator}
import scalafx.scene.image.{Image, ImageView}
import scalafx.scene.layout.{Priority, VBox}
import scalafx.stage.Screen
import util.Browser

/**
 * A JavaFX node for displaying information about a TwitchTV user.
 *
 * @param user The user whom this card will represent.
 */
class UserCard(user: User, notificationWindow: NotificationStage, followed: Boolean = true) extends VBox {
  /* Scales the card with the screen width, but never below 120. */
  private val computedPrefWidth  = (Screen.primary.bounds.maxX / 20) max 120
  prefWidth = computedPrefWidth
  hgrow = Priority.Always
  alignment = Pos.Center
  cache = true
  cacheHint = CacheHint.Speed

  /**
   * The true flag loads the image in the background, so the card appears before the image arrives.
   */
  private val image = new Image(user.getThumbnail(285, 380), true)
  private val thumbnail = new ImageView(image) {
    fitWidth <== width
    preserveRatio = true
    styleClass.add("card-img")
  }

  private val imgProgress = new ProgressIndicator {
    // Matching the card's preferred width reserves space until the thumbnail appears.
    minHeight = computedPrefWidth
  }

  private val userName = new Label(user.display_name) {
    styleClass.add("purple-text")
  }

  children = List(imgProgress, thumbnail, userName)

  private val transition = new FadeIn(600, this)
  transition.play()

  image.progress.onChange((progress, _, _) =>
    if (progress() == 1.0) {
      // At progress 1.0 the image is fully loaded, so the spinner is dropped.
      children.remove(imgProgress)
    }
  )

  onMousePressed = (e: MouseEvent) => {
    e.getButton match {
      case MouseButton.PRIMARY =>
        val url = "https://www.twitch.tv/%s".format(user.login)
        Browser.openURL(url)
      case MouseButton.SECONDARY =>
        contextMenu.show(UserCard.this)
      case _ =>
    }
  }

  /**
   * Lazy, so the popover is built on the first secondary press and reused after that.
   */
  private lazy val contextMenu: UserPopover = new UserPopover(user, followed, image, notificationWindow)
}
