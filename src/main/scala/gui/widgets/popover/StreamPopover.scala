/*
 * Specialises the channel popover for a live stream, adding the streamer name, the game name and a
 * chat button that opens a StreamWindow. Each showing displays a spinner in the second slot while
 * a background thread fetches the game name, then swaps in a clickable label.
 */
package gui.widgets.popover

//Scala
import api.types.Stream
import gui.panels.MainPanel
import gui.stages.{NotificationStage, StreamWindow}
import javafx.scene.input.MouseButton

//JFX
import scalafx.application.Platform
import scalafx.scene.control.{Button, Control, Label, ProgressIndicator}
import scalafx.scene.image.Image

/**
 * stream.user_login must be defined, because .get is applied to it here.
 */
class StreamPopover(stream: Stream, followed: Boolean, image: Image, notificationWindow: NotificationStage)
                    extends ChannelPopover(followed, image, stream.user_login.get, stream.user_id, stream.user_name,
                        notificationWindow) {

    private val gameNameSpinner = new ProgressIndicator {
        prefWidth  <== content.width/10.0
        prefHeight <== this.prefWidth
    }

    private val gameNameLabel = new Label("") {
        styleClass.add("clickable")

        // Only primary-button clicks list the streams of this game.
        onMouseClicked = event =>
            if(event.getButton == MouseButton.PRIMARY)
                MainPanel.displayStreams(Some(stream.game_id), stream.getGameName)
    }

    /**
     * A new thread runs per showing; any Throwable from getGameName becomes a fallback message
     * rather than leaving the spinner in place.
     */
    override def display(): Unit = {
        new Thread {
            override def run(): Unit = {
                val msg = try {
                    /*
                    Get the name of the game associated to the stream
                     */
                    stream.getGameName
                }
                catch {
                    case _: Throwable => "Failed to retrieve \n the current game"
                }

                Platform.runLater {
                    //Remove the spinner and display game's name
                    content.children.remove(gameNameSpinner.delegate)
                    gameNameLabel.text = msg
                    // Index 1 is the slot the spinner held, just under the streamer name.
                    Platform.runLater{ content.children.add(1, gameNameLabel) }
                }
            }
        }.start()
    }


    private val chatBtn = new Button {
        text     = "Chat"
        prefWidth <== content.width

        onAction = _ => new StreamWindow(stream).show()
    }

    override val childrenList: List[Control] = List(
        new Label(stream.user_name) {
            prefWidth <== content.width
        }, gameNameSpinner, channelBtn, followBtn, chatBtn, webChatBtn
    )
}
