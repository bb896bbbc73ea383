/*
 * Builds a card for one live stream. A header row shows the streamer name, viewer count and
 * uptime, and below it sits a thumbnail overlay with the title, preceded by a spinner until the
 * image finishes loading in the background. The card fades in when created. Primary-clicking the
 * overlay shows a "Now playing" notification and launches the stream through StreamLink. If the
 * user config asks for it, it also opens a chat window, unless a stage titled with the streamer's
 * name is already open. Secondary-clicking shows a popover.
 */
package gui.widgets.cards

import api.types.Stream
import errors.StreamLinkMissingError
import gui.stages.{NotificationStage, StreamWindow, MainWindow => mw}
import gui.widgets.alert.ErrorAlert
import gui.widgets.jfx2sfx.{FAGlyphIcon, Overlay}
import gui.widgets.popover.StreamPopover
import gui.widgets.transitions.FadeIn
import javafx.scene.input.MouseButton
import javafx.stage.Window
import org.controlsfx.glyphfont.FontAwesome
import scalafx.Includes._
import scalafx.geometry.Pos
import scalafx.scene.CacheHint
import scalafx.scene.control.{Label, ProgressIndicator}
import scalafx.scene.image.{Image, ImageView}
import scalafx.scene.layout.{HBox, Priority, Region, VBox}
import scalafx.stage.Screen
import util.{DateUtil, StreamLink}
import util.config.UserConfig

object StreamCard {
  /**
   * 270 / 480, matching the requested thumbnail size.
   */
  private val PREVIEW_RATIO = 0.5625f // 16:9
}

class StreamCard(stream: Stream, notificationWindow: NotificationStage, followed: Boolean) extends VBox {

  /**
   * One tenth of the primary screen's right edge, never below 250. For example, 1920 gives 192,
   * which is raised to 250, and 3840 gives 384.
   */
  private val computedPrefWidth = Math.max(Screen.primary.bounds.maxX / 10, 250)

  prefWidth = computedPrefWidth
  hgrow = Priority.Always
  alignment = Pos.Center
  cache = true
  cacheHint = CacheHint.Speed

  /**
   * Asynchronous loading makes the progress listener below fire until the image reaches 1.0.
   */
  private val image = new Image(stream.getThumbnail(480, 270), true)
  private val thumbnail: ImageView = new ImageView(image) {
    fitWidth <== width
    preserveRatio = true
    styleClass += "card-img"
  }

  val overlay = new Overlay(thumbnail, stream.title)

  private val imgProgress = new ProgressIndicator {
    // Keeps the card's height stable while loading. For example, 250 × 0.5625 ≈ 141 px.
    minHeight = computedPrefWidth * StreamCard.PREVIEW_RATIO
  }

  /**
   * Lazy, so the popover is built only on the first secondary click and then reused.
   */
  private lazy val contextMenu: StreamPopover = new StreamPopover(stream, followed, image, notificationWindow)

  private val userName = new Label(stream.user_name)

  private val userIcon = FAGlyphIcon(FontAwesome.Glyph.USERS.getChar, fontSize = 14)
  private val uptimeLabel = new Label(DateUtil.uptimeAsString(stream.started_at))
  private val uptimeIcon = FAGlyphIcon(FontAwesome.Glyph.CLOCK_ALT.getChar, fontSize = 14)

  /**
   * Grows to push the viewer and uptime items to the right edge of the header.
   */
  private val hSpace = new Region { hgrow = Priority.Always }

  private val viewerCount = Label("%s ".format(stream.viewer_count))

  private val topText = new HBox {
    spacing = 3
    styleClass += "purple-text-container"
  }

  topText.children = List(userName, hSpace, userIcon, viewerCount, uptimeIcon, uptimeLabel)

  children = List(topText, imgProgress, overlay)

  private val transition = new FadeIn(600, this)
  transition.play()

  image.progress.onChange { (progress, _, _) =>
    if (progress() == 1.0) {
      children.remove(imgProgress)
      cache = true;
    }
  }

  overlay.onMouseClicked = e => {
    e.getButton match {
      case MouseButton.PRIMARY => launchStream()
      case MouseButton.SECONDARY => contextMenu.show(overlay)
      case _ =>
    }
  }

  private def launchStream(): Unit = {
    mw.displayNotification("Now playing: %s".format(stream.user_name), new ImageView(image) {
      fitWidth = 50
      preserveRatio = true
    })

    try {
      // StreamLink failures reported through the callback are shown in an ErrorAlert.
      StreamLink.launch(stream.user_login.get, e => new ErrorAlert("It looks like streamlink failed to load your stream.", e))

      // Collects the titles of open stages; windows that are not stages map to a non-string value
      // and so never match a name.
      val windows = Window.getWindows.toArray.map(x => {
        if (x.isInstanceOf[javafx.stage.Stage]) {
          val stage = x.asInstanceOf[javafx.stage.Stage]
          stage.getTitle
        }
      })
      // Don't open a chat for a streamer that already has one
      if (UserConfig.getOpenChatWithStream && !windows.contains(stream.user_name)) {
        val streamWindow = new StreamWindow(stream)
        streamWindow.show()
      }
    } catch {
      // A missing binary skips the chat-window step and shows an alert instead.
      case e: StreamLinkMissingError => new ErrorAlert("StreamLink is missing, please check your configuration.",
                                                         "StreamLink binary is missing from the configuration file.")
    }
  }
}
