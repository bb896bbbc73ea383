/*
 * Provides the shared body of a channel popover: a centred VBox of buttons that open the channel
 * page or web chat in the browser and toggle following. Subclasses supply childrenList and
 * display(); each time the popover is about to show, the VBox is refilled with childrenList and
 * display() runs. The follow button starts as a placeholder and, unless the channel is already
 * known to be followed, asks asynchronously for the follow state, with every later text and action
 * change posted back through Platform.runLater. Follow and unfollow results also raise a
 * notification carrying the channel image.
 */
package gui.widgets.popover

import api.types.{Follow, User}
//Scala
import gui.stages.NotificationStage
import org.controlsfx.control.PopOver
import util.Browser

import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success}
//JFX
import scalafx.application.Platform
import scalafx.geometry.{Insets, Pos}
import scalafx.scene.control.Button
import scalafx.scene.image.{Image, ImageView}
import scalafx.scene.layout.{Priority, VBox}
import scalafx.scene.Node

abstract class ChannelPopover(followed: Boolean, image: Image, userLogin: String,
    userID: String, userName: String, notificationWindow: NotificationStage) extends PopOver {

    /**
     * Items placed in content on each showing; read only inside the showing handler, since a
     * subclass value is not yet set while this constructor runs.
     */
    val childrenList: List[Node]

    /**
     * Declared before the buttons, whose prefWidth bindings read content.width during
     * construction.
     */
    protected val content = new VBox {
        minWidth  = 150.0
        margin    = Insets(10.0)
        spacing   = 7.0
        vgrow     = Priority.Always
        alignment = Pos.Center
    }

    def display(): Unit

    /*
    Set the PopOver's attributes
    */
    this.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER)
    setContentNode(content)
    setDetachable(false)

    protected val channelBtn = new Button {
        text     = "Channel Page"
        prefWidth <== content.width

        onAction = _ => {
            //Open the browser to the channel's page
            val url = f"https://www.twitch.tv/$userLogin"
            Browser.openURL(url)
        }
    }

    protected val webChatBtn = new Button {
        text     = "Web Chat"
        prefWidth <== content.width
        onAction = _ => {
            //Open the browser to the selected channel's chat
            val url = f"https://www.twitch.tv/popout/$userLogin/chat"
            Browser.openURL(url)
        }
    }

    protected val followBtn: Button = new Button {
        text = "Checking follow status ..."
        prefWidth <== content.width

        // followed = true skips the lookup; otherwise the text stays the placeholder until the
        // request completes.
        if (!followed) {
            //Check if current user is following the current channel
            Follow.getSubscription(User.authenticatedUser.id, userID).onComplete {
                case Success(follow: Some[Follow]) => {
                    // The callback runs on the global execution context, so text and action changes
                    // go through runLater.
                    Platform.runLater {
                        this.text = "Unfollow"
                        onAction = _ => unfollowChannel()
                    }
                }
                case Success(None) => {
                    Platform.runLater {
                        this.text = "Follow"
                        onAction = _ => followChannel()
                    }
                }
                // A failed lookup still offers Follow, with the text noting that the check failed.
                case Failure(_) => {
                    Platform.runLater {
                        this.text = "Follow (check failed)"
                        onAction = _ => followChannel()
                    }
                }
            }
        }
        else {
            this.text = "Unfollow"
            onAction  = _ => unfollowChannel()
        }
    }

    /**
     * Each call builds a new 50-pixel-wide thumbnail of the channel image, keeping its aspect
     * ratio.
     */
    def displayNotification(msg: String): Unit = {
        notificationWindow.displayNotification(msg, new ImageView(image) {
            fitWidth       = 50.0
            preserveRatio  = true
        })
    }

    /**
     * On success the button flips to Unfollow and its next click unfollows; unfollowChannel
     * mirrors this in reverse.
     */
    protected def followChannel(): Unit = User.authenticatedUser.follow(userID).onComplete {
        case Success(_) => Platform.runLater {
            //Update the button
            this.followBtn.text = "Unfollow"
            this.followBtn.onAction = _ => this.unfollowChannel()
            displayNotification(f"You are now following $userName.")
        }
        // Failure leaves the button unchanged, prints the exception and reports it through a
        // notification.
        case Failure(exception) => Platform.runLater {
            println(exception)
            displayNotification(f"Failed to follow $userName !")
        }
    }

    protected def unfollowChannel(): Unit = User.authenticatedUser.unfollow(userID).onComplete {
        case Success(_) => Platform.runLater {
            //Update the button
            this.followBtn.text = "Follow"
            this.followBtn.onAction = _ => this.followChannel()
            displayNotification(f"You are not following $userName anymore.")
        }
        case Failure(_) => Platform.runLater {
            displayNotification(f"Failed to unfollow $userName !")
        }
    }

    /*
    Set the content's items everytime the PopOver is shown
    */
    this.setOnShowing{_ =>
        // Children are replaced, not appended, so repeated showings do not duplicate items.
        this.content.children = childrenList
        this.display()
    }

}
