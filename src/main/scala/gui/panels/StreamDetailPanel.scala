/*
 * Builds a detail view for one live stream: a row of icon buttons, an info strip with title,
 * viewer count and uptime, and a chat widget, stacked vertically. Two background threads keep it
 * current. One fetches the broadcaster's user once and swaps the loading spinner for a user card.
 * The other re-polls the stream every minute while the owning window is showing. Both threads hand
 * their UI changes to Platform.runLater, and callers should call shutdown when discarding the
 * panel.
 */
package gui.panels

import api.types.Stream
import api.types.collection.{Streams, Users}
import com.typesafe.scalalogging.LazyLogging
import errors.StreamLinkMissingError
import gui.stages.StreamWindow
import gui.widgets.alert.ErrorAlert
import gui.widgets.cards.UserCard
import gui.widgets.chat.Chat
import gui.widgets.control.ClickableButton
import gui.widgets.jfx2sfx.FAGlyphIcon
import javafx.scene.input.MouseButton
import org.controlsfx.glyphfont.FontAwesome
import scalafx.application.Platform
import scalafx.geometry.Pos
import scalafx.scene.layout.{HBox, VBox}
import scalafx.scene.control.{Button, Label, ProgressIndicator}
import util.{DateUtil, StreamLink}
import util.config.UserConfig

import scalafx.Includes._

class StreamDetailPanel(stream: Stream, notificationWindow: StreamWindow) extends VBox with LazyLogging {
  styleClass += "white-bg"
  /**
   * Serves twice: as the info column's maximum height and as the fixed width of the user card, so
   * the card is 100 pixels wide.
   */
  private val INFO_PANEL_HEIGHT = 100

  private val streamInfoContainer = new HBox {
    styleClass += "padding-1em"
    alignment = Pos.CenterLeft
    spacing = 10
  }
  /**
   * Placeholder at index 0 of the info row until the user card is inserted in its place.
   */
  private val logoLoading: ProgressIndicator = new ProgressIndicator
  private val streamTitle                    = new Label(stream.title) {
    wrapText = true
  }
  private val streamUptime = new Label(DateUtil.uptimeAsString(stream.started_at)) {
    graphic = FAGlyphIcon(FontAwesome.Glyph.CLOCK_ALT.getChar, 14)
  }
  private val streamViewer = new Label(stream.viewer_count.toString) {
    graphic = FAGlyphIcon(FontAwesome.Glyph.USERS.getChar, 14)
  }
  private val streamUptimeViewer = new HBox {
    styleClass += "purple-text-container"
    spacing = 3
    children.addAll(streamViewer, streamUptime)
  }
  private val infoContainer = new VBox {
    maxHeight = INFO_PANEL_HEIGHT
    children.addAll(streamTitle, streamUptimeViewer)
  }

  streamInfoContainer.children.addAll(logoLoading, infoContainer)

  private val chat: Chat = new Chat(stream)

  /**
   * Binding prefWidth to height makes each icon-only button square.
   */
  private val reloadChatBtn: Button = new ClickableButton("", () => reloadChat()) {
    prefWidth <== height
    graphic = FAGlyphIcon(FontAwesome.Glyph.REFRESH.getChar, 14)
  }

  private val clearChatBtn: Button = new ClickableButton("" , () => chat.clear()) {
    prefWidth <== height
    graphic = FAGlyphIcon(FontAwesome.Glyph.ERASER.getChar, 14)
  }

  private val launchStreamBtn: Button = new ClickableButton("", () => launchStream()) {
    prefWidth <== height
    graphic = FAGlyphIcon(FontAwesome.Glyph.PLAY_CIRCLE_ALT.getChar, 14)
  }

  private val toBottomBtn: Button = new ClickableButton("", () => chat.scrollDown()) {
    prefWidth <== height
    graphic = FAGlyphIcon(FontAwesome.Glyph.ARROW_CIRCLE_DOWN.getChar, 14)
  }

  private val toTopBtn: Button = new ClickableButton("", () => chat.scrollUp()) {
    prefWidth <== height
    graphic = FAGlyphIcon(FontAwesome.Glyph.ARROW_CIRCLE_UP.getChar, 14)
  }

  /**
   * The click action passed in does nothing; the toggle works through onMouseClicked below, which
   * reacts only to the primary button, flips the persisted GIF setting and redraws the icon
   * (TOGGLE_OFF means GIFs are disabled).
   */
  private val toggleGifsBtn: Button = new ClickableButton("", () => ()) {
    updateGraphic()

    private def updateGraphic(): Unit = if (UserConfig.getDisableGifEmotes) {
      graphic = FAGlyphIcon(FontAwesome.Glyph.TOGGLE_OFF.getChar, 14)
    } else {
      graphic = FAGlyphIcon(FontAwesome.Glyph.TOGGLE_ON.getChar, 14)
    }

    text = "GIFs"
    onMouseClicked = e => if (e.getButton == MouseButton.PRIMARY) {
      UserConfig.setDisableGifEmotes(!UserConfig.getDisableGifEmotes)
      updateGraphic()
    }
  }

  private val controlsContainer = new HBox {
    spacing = 4
    styleClass += "padding-1em-no-bottom"
    alignment = Pos.CenterLeft
    children.addAll(toTopBtn, toBottomBtn, reloadChatBtn, clearChatBtn, launchStreamBtn, toggleGifsBtn)
  }

  children.addAll(controlsContainer, streamInfoContainer, chat)

  // One-shot loader. It takes the first user returned for the stream's user_id and builds the card
  // on the JavaFX thread. Inserting at index 0 keeps the card left of the title and stats.
  new Thread {
    override def run(): Unit = {
      val user = Users.getUsers(List(stream.user_id)).objects.head
      Platform.runLater {
        val userCard = new UserCard(user, notificationWindow, false)
        userCard.maxWidth = INFO_PANEL_HEIGHT
        userCard.minWidth = INFO_PANEL_HEIGHT
        streamInfoContainer.children.remove(logoLoading)
        streamInfoContainer.children.add(0, userCard)
      }
    }
  }.start()

  /**
   * The first sleep skips an immediate refresh, since the labels were just filled from the
   * constructor's stream. An interrupt only cuts a sleep short and is logged. The loop still runs
   * until the window stops showing.
   */
  private val refreshThread = new Thread {
    override def run(): Unit = {
      logger.debug("Starting refresh thread for stream details panel")
      val timeout = 60000
      try {
        Thread.sleep(timeout)
      } catch {
        case _: InterruptedException => logger.debug("Shutdown requested")
      }
      // Checked only after each sleep, so a stale window can linger for up to 60 seconds.
      while (notificationWindow.showing.get) {
        logger.info("Refreshing stream details Panel")
        val newStreamOption = Streams.getStream(stream.user_id)
        if (newStreamOption.isDefined) {
          val newStream = newStreamOption.get
          Platform.runLater {
            streamViewer.text = newStream.viewer_count.toString
            streamUptime.text = DateUtil.uptimeAsString(newStream.started_at)
            streamTitle.text = newStream.title
          }
        } else {
          // No stream returned is shown as offline with viewers "0"; the last known title is left
          // in place.
          Platform.runLater {
            streamViewer.text = "0"
            streamUptime.text = "offline"
          }
        }
        try {
          Thread.sleep(timeout)
        } catch {
          case _: InterruptedException => logger.debug("Shutdown requested")
        }
        logger.debug("Checking if stream details panel is still visible.")
      }
      logger.debug("Shutting down refresh thread for stream details panel")
    }
  }
  // Daemon, so a sleeping refresher never keeps the JVM alive on exit.
  refreshThread.setDaemon(true)
  refreshThread.start()

  /**
   * Shows the notification before launching. A launch failure reported through the callback opens
   * an alert with its detail. A StreamLinkMissingError thrown by launch opens a configuration
   * alert instead.
   */
  private def launchStream() = {
    notificationWindow.displayNotification("Stream started")
    try {
      StreamLink.launch(stream.user_login.get, detail => new ErrorAlert(
        "It looks like streamlink failed to load your stream.", detail
      ))
    } catch {
      case _: StreamLinkMissingError => new ErrorAlert(
        "StreamLink is missing, please check your configuration.",
        "StreamLink binary is missing from the configuration file."
      )
    }
  }

  private def reloadChat(): Unit = {
    // Stays disabled until chat.reload runs the callback, so repeated clicks cannot start
    // overlapping reloads.
    reloadChatBtn.disable = true
    chat.reload(() => reloadChatBtn.disable = false)
  }

  /**
   * Interrupting wakes the refresh thread early, but it exits only once the window is no longer
   * showing.
   */
  def shutdown(): Unit = {
    refreshThread.interrupt()
    chat.shutdown()
  }
}
