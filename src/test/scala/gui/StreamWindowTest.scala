package gui

import api.types.Stream
import com.gikk.twirk.{Twirk, TwirkBuilder}
import gui.stages.StreamWindow
import javafx.scene.Node
import javafx.scene.control.{Button, TextField, Tooltip}
import javafx.scene.image.ImageView
import javafx.scene.input.{KeyCode, KeyEvent, MouseButton}
import javafx.stage.{Stage, WindowEvent}
import org.controlsfx.control.InfoOverlay
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalafx.application.Platform
import stubs.{ChatStandIn, Tokens}

import scala.jdk.CollectionConverters._

/**
 * Alice's stream window, opened from the popover's Chat button, and another chat client in her channel.
 */
object StreamWindowTest {
  import GuiApp._
  // Runs once, on the first access to this object, which comes from the first test instance
  // reading window.
  start()

  lazy val window: Stage = {
    mouse(button("Followed streams", gui.panels.SideMenu.delegate))
    waitForText("Morning coffee and chat")
    // The secondary (right) button opens the popover with the Chat button.
    mouse(fx(nodes().collectFirst { case o: InfoOverlay if o.getText == "Morning coffee and chat" => o }.get),
      button = MouseButton.SECONDARY)
    eventually(windows().exists(w => texts(w.getScene.getRoot).contains("Chat")), "stream popover")
    val popover = windows().find(w => texts(w.getScene.getRoot).contains("Chat")).get
    fx(button("Chat", popover.getScene.getRoot).fire())
    fx(popover.hide())
    eventually(windows().exists { case s: Stage => s.getTitle == "Alice"; case _ => false }, "stream window")
    val stage = windows().collectFirst { case s: Stage if s.getTitle == "Alice" => s }.get
    // Tests begin only after the window's chat connection has joined the channel.
    waitForText("Connected !", stage.getScene.getRoot)
    stage
  }

  /** Another chat client in Alice's channel. */
  def client(login: String): Twirk = {
    val twirk = new TwirkBuilder("#alice", login, "oauth:" + Tokens.issue()).build
    twirk.connect()
    twirk
  }

  lazy val bob: Twirk = client("bobplays")
  lazy val dave: Twirk = client("davespeedruns")
}

class StreamWindowTest {
  import GuiApp._
  import StreamWindowTest._

  /**
   * Reading window here builds the shared stage on the first test instance.
   */
  private val root: Node = window.getScene.getRoot

  private def input: TextField = fx(nodes(root).collectFirst { case field: TextField => field }.get)

  private def send(text: String): Unit = {
    fx(input.setText(text))
    // The event is fired without waiting for the FX thread, so callers check its effects with
    // eventually or waitForText.
    Platform.runLater(javafx.event.Event.fireEvent(input, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)))
  }

  /** The tooltips of the emotes and badges under the node. */
  private def tooltips(node: Node = root): List[String] = fx(nodes(node).collect {
    // The images' Tooltips are kept in their properties under this key.
    case image: ImageView if image.getProperties.containsKey("javafx.scene.control.Tooltip") =>
      image.getProperties.get("javafx.scene.control.Tooltip").asInstanceOf[Tooltip].getText
  })

  /**
   * findLast picks the newest chat line whose text holds the sender's display name followed by ":
   * ".
   */
  private def message(user: String): Option[Node] = fx(nodes(root).findLast(n => n.getStyleClass.contains("chat-msg") &&
    texts(n).contains(user + ": ")))

  @Test def detailsAndMessageFromAnotherClient(): Unit = {
    assertTrue(List("Morning coffee and chat", "1520", "Alice").forall(texts(root).contains))
    bob.channelMessage("Kappa hello @viewer")
    eventually(message("BobPlays").isDefined, "Bob's message")
    val shown = message("BobPlays").get
    assertTrue(texts(shown).containsSlice(List("hello ", "@viewer ")))
    assertEquals(List("Moderator", "Kappa"), tooltips(shown))
    val kappa = fx(nodes(shown).collectFirst { case image: ImageView if tooltips(image) == List("Kappa") => image }.get)
    eventually(fx(kappa.getImage.getUrl.contains("/emoticons/v2/") && !kappa.getImage.isError), "Kappa image loaded")
  }

  @Test def sentMessageShownThroughReadConnection(): Unit = {
    send("PogChamp from the app")
    eventually(message("Viewer").exists(texts(_).contains("from ")), "own message")
    assertEquals("", fx(input.getText))
  }

  @Test def roomModesShownThenHiddenWithoutErrors(): Unit = {
    // A mode command sends every member a ROOMSTATE carrying only the changed tag, plus a NOTICE.
    send("/slow 45")
    waitForText("Slow mode (45s)", root)
    send("/subscribers")
    waitForText("Subscriber only", root)
    send("/slowoff")
    eventually(!texts(root).contains("Slow mode (45s)"), "slow mode hidden")
    // An unknown command gets an unrecognized_cmd NOTICE, sent only to its sender, and leaves
    // subscriber mode shown.
    send("/foo bar")
    waitForText("Unrecognized command: /foo", root)
    assertTrue(texts(root).contains("Subscriber only"))
    assertEquals(None, dialog())
    // Turning the mode off leaves the shared window without modes for later tests.
    send("/subscribersoff")
    eventually(!texts(root).contains("Subscriber only"), "subscriber mode hidden")
  }

  @Test def timeoutMarksMessagesDeleted(): Unit = {
    dave.channelMessage("spam spam")
    eventually(message("DaveSpeedruns").isDefined, "Dave's message")
    send("/timeout davespeedruns 600")
    waitForText("davespeedruns got timed out for 600s.", root)
    eventually(fx(message("DaveSpeedruns").get.getStyleClass.contains("deleted")), "deleted style")
  }

  @Test def userNoticeShowsItsSystemMessage(): Unit = {
    send("/announce Stream starts soon")
    waitForText("Announcement", root)
    waitForText("starts ", root)
  }

  @Test def emotePickerFillsAndAppendsToInput(): Unit = {
    val emotesBtn = fx(input.getParent.getChildrenUnmodifiable.asScala.collectFirst { case b: Button => b }.get)
    fx(input.setText("hi"))
    mouse(emotesBtn)
    eventually(tooltips().contains("PogChamp"), "global tab")
    for (name <- List("OMEGALUL", "CatBag", "catJAM", ":tf:")) eventually(tooltips().contains(name), name)
    mouse(fx(nodes(root).collectFirst { case image: ImageView if tooltips(image) == List("Kappa") => image }.get))
    // The emote is appended after a space and followed by one: "hi" becomes "hi Kappa ".
    eventually(fx(input.getText) == "hi Kappa ", "emote appended")
  }

  @Test def eventsHandledOnceAfterTheServerAsksToReconnect(): Unit = {
    bob.channelMessage("before")
    eventually(message("BobPlays").exists(texts(_).contains("before ")), "Bob's message")
    ChatStandIn.reconnect("#alice")
    // The window's chat empties once the reconnect is handled, which is how the test tells it
    // happened.
    eventually(message("BobPlays").isEmpty && texts(root).contains("Connected !"), "reconnected")
    // The read and the write connection each reconnect in turn
    Thread.sleep(2000)
    bob.channelMessage("after")
    send("/bar")
    eventually(message("BobPlays").exists(texts(_).contains("after ")), "Bob's message after the reconnect")
    waitForText("Unrecognized command: /bar", root)
    // This gives any duplicate line time to arrive before counting.
    Thread.sleep(500)
    assertEquals(1, fx(nodes(root).count(n => n.getStyleClass.contains("chat-msg") && texts(n).contains("after "))))
    assertEquals(1, texts(root).count(_ == "Unrecognized command: /bar"))
  }

  @Test def detailsOfAnEndedStreamReadOffline(): Unit = {
    val ended = Stream("4000", "1004", Some("carol"), "Carol", "743", "Endgame study", 12, "2026-12-14T08:00:00Z", "")
    // The window is built and shown on the FX thread, and its JavaFX Stage is returned.
    val stage = fx { val w = new StreamWindow(ended); w.show(); w.delegate }
    waitForText("Endgame study", stage.getScene.getRoot)
    // Closing shuts the panel down, which wakes its refresh thread at once
    fx(stage.getOnCloseRequest.handle(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)))
    waitForText("offline", stage.getScene.getRoot)
    fx(stage.hide())
  }
}
