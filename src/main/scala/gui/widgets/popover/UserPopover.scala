/*
 * Builds a user popover by passing the user's login, id and display name to ChannelPopover,
 * showing a name label above its inherited buttons.
 */
package gui.widgets.popover

import api.types.User
import gui.stages.NotificationStage
import scalafx.scene.control.{Label, Labeled}
import scalafx.scene.image.Image

class UserPopover(user: User, followed: Boolean, image: Image, notificationWindow: NotificationStage)
  extends ChannelPopover(followed, image, user.login, user.id, user.display_name, notificationWindow) {

  override val childrenList: List[Labeled] = List(
    new Label(user.display_name) {
      // Binding keeps the name label as wide as the content while it resizes.
      prefWidth <== content.width
    },
    channelBtn,
    followBtn,
    webChatBtn
  )

  override def display(): Unit = {}

}
