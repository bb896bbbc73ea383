/*
 * Builds a window for one stream: a StreamDetailPanel shown as the content of the notification
 * overlay from NotificationStage, so notifications slide over the details. The overlay sits in an
 * HBox that is anchored to all four edges of the root AnchorPane, so it fills the window. Closing
 * the window calls shutdown on the panel.
 */
package gui.stages

import api.types.Stream
import gui.panels.StreamDetailPanel
import scalafx.scene.Scene
import scalafx.scene.image.Image
import scalafx.scene.layout.{AnchorPane, HBox}
import scalafx.scene.text.Font
import scalafx.stage.Stage

/**
  * @constructor create a new stream window.
  * @param stream the stream displayed by this window.
  */
class StreamWindow(stream: Stream) extends Stage with NotificationStage {

    val DEFAULT_HEIGHT: Double = 800
    val DEFAULT_WIDTH: Double = 500

    this.height = DEFAULT_HEIGHT
    this.width = DEFAULT_WIDTH
    this.minWidth = 300
    this.icons.add(new Image("/images/icon.png"))
    this.title = stream.user_name

    private val streamDetails: StreamDetailPanel =
        new StreamDetailPanel(this.stream, this)

    this.notificationPane.setContent(this.streamDetails)

    private val container = new HBox {
        children.add(notificationPane)
    }
    // Binding the preferred width to the HBox width makes the overlay stretch with the window
    // instead of keeping its own preferred width.
    this.notificationPane.prefWidthProperty.bind(container.width)

    this.scene = new Scene {
        stylesheets.addAll(
            getClass.getResource("/css/chat.css").toExternalForm,
            getClass.getResource("/css/window.css").toExternalForm,
            getClass.getResource("/css/scrollbar.css").toExternalForm
        )
        // Loading the fonts registers their families, so the stylesheets above can refer to them.
        Font.loadFont(getClass.getResource("/font/chat.ttf").toExternalForm, 10)
        Font.loadFont(getClass.getResource("/font/custom.ttf").toExternalForm, 10)

        root = new AnchorPane {
            children = container
            AnchorPane.setLeftAnchor(container, 0)
            AnchorPane.setRightAnchor(container, 0)
            AnchorPane.setTopAnchor(container, 0)
            AnchorPane.setBottomAnchor(container, 0)
        }

        // The close request is not consumed, so the window still closes after the panel's shutdown
        // runs.
        StreamWindow.this.onCloseRequest = _ =>
            streamDetails.shutdown()
    }

}
