package gui.widgets

import gui.widgets.popover.LoggedUserPopover
import javafx.scene.input.{MouseButton, MouseEvent}
import javafx.scene.paint.ImagePattern
import scalafx.scene.image.Image
import scalafx.scene.shape.Circle

/**
  * Twitch user avatar.
  *
  * Circular image with user's profile picture.
  *
  * Can open a popover with options.
  */
class UserAvatar extends Circle {

    this.styleClass.add("avatar")

    val defaultImg = "images/twitch_icon.png"

    private val userMenu = new LoggedUserPopover()

    /**
      * Update the displayed user's image.
      *
      * @param url      the url of the image
      * @param username the user's name
      */
    def update(url: String, username: String): Unit = {
        // The image is loaded again from the url on every update.
        this.setFill(new ImagePattern(new Image(url)))
        this.userMenu.updateLabel(username)
    }

    /** Open context menu on click. */
    this.onMouseClicked = (event: MouseEvent) => {
        println(this.fill.value)
        // Primary and secondary clicks both open the same popover; other buttons are ignored.
        if (event.getButton == MouseButton.PRIMARY || event.getButton == MouseButton.SECONDARY)
            this.userMenu.show(this)
    }

}
