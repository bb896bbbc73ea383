/*
 * Drives the running program's main window through GuiApp against the local servers: menus,
 * paging, search, settings, stream launch, sign-in and sign-out, and following from a popover. The
 * tests share a single program, window and token, so each one navigates from the menu itself, and
 * any test that changes the token puts StandInData.token back in a finally block. Waits use
 * eventually or waitForText, because loading happens on background threads.
 */
package gui

import java.io.File
import java.nio.file.{Files, Path}
import java.util.concurrent.{CompletableFuture, TimeUnit}

import api.RESTClient
import api.types.{Follow, User}
import api.webserver.WebServer
import gui.panels.SideMenu
import gui.stages.MainWindow
import javafx.scene.control.{CheckBox, Label, TextField}
import javafx.scene.input.{MouseButton, MouseEvent}
import javafx.scene.shape.Circle
import org.controlsfx.control.InfoOverlay
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.{StandInData, Tokens}
import util.StreamLink
import util.config.{APIConfig, UserConfig}

import scala.concurrent.Await
import scala.concurrent.duration._

class MainWindowTest {
  import GuiApp._
  // Starts the program only once per JVM; later calls return at once.
  start()

  /**
   * Looks for the button only inside SideMenu, so a button with the same text elsewhere in the
   * window is not picked.
   */
  private def menu(entry: String): Unit = mouse(button(entry, SideMenu.delegate))

  /**
   * Throws if no label shows the text.
   */
  private def label(text: String): Label = fx(nodes().collectFirst { case l: Label if l.getText == text => l }.get)

  /**
   * Counts the shown texts that equal any "name" value anywhere in the data, so the same name
   * shown twice counts twice.
   */
  private def gameCount = texts().count(text => (StandInData.data \\ "name").exists(_.as[String] == text))

  private def search(query: String): Unit = {
    mouse(button("Search"))
    // A def, because the dialog opens asynchronously and has to be searched again on each try.
    def field = dialog().flatMap(pane => fx(nodes(pane).collectFirst { case field: TextField => field }))
    eventually(field.isDefined, "search dialog")
    fx(field.get.setText(query))
    val pane = dialog().get
    closeDialog(pane)
  }

  @Test def followedStreamsAndChannels(): Unit = {
    menu("Followed streams")
    waitForText("Morning coffee and chat")
    assertTrue(texts().contains("FrankChess") && !texts().contains("Carol"))
    menu("Followed channels")
    waitForText("Carol")
    assertTrue(List("Alice", "BobPlays", "FrankChess").forall(texts().contains))
  }

  @Test def topGamesLoadMoreAndSearch(): Unit = {
    menu("Top games")
    // The first page shows 20 games and "Load more" adds the last 2, as in GamesTest.
    eventually(gameCount == 20, "first page of games")
    fx(button("Load more").fire())
    eventually(gameCount == 22, "second page of games")
    search("chess")
    // The result has to replace the cards shown before, not add to them, for the count to drop to
    // 1.
    eventually(gameCount == 1 && texts().contains("Chess"), "game search")
  }

  @Test def gameStreamsAndBack(): Unit = {
    menu("Top games")
    waitForText("League of Legends")
    mouse(label("League of Legends"), MouseEvent.MOUSE_PRESSED)
    waitForText("Any% practice")
    assertTrue(texts().contains("Ranked grind to Diamond") && !texts().contains("Morning coffee and chat"))
    // Back returns to the top games node.
    fx(button("Back").fire())
    waitForText("Top games")
    waitForText("Minecraft")
  }

  @Test def streamSearch(): Unit = {
    menu("Top streams")
    waitForText("Art Q&A")
    search("frank")
    eventually(!texts().contains("Art Q&A") && texts().contains("Blitz with viewers"), "stream search")
  }

  @Test def settingsSavedToUserConf(): Unit = {
    menu("Settings")
    waitForText("Disable GIF emotes :")
    // Takes the second CheckBox in the window, so this depends on the settings panel's order of
    // check boxes.
    val disableGifs = fx(nodes().collect { case box: CheckBox => box }(1))
    fx(disableGifs.fire())
    // The file is already written when fire returns; the pattern accepts a quoted key and either
    // ":" or "=".
    assertTrue(Files.readString(Path.of("user.conf")).matches("(?s).*disable-gif-emotes\"?\\s*[:=]\\s*true.*"))
    // Firing again sets the option back, so user.conf ends as it began.
    fx(disableGifs.fire())
    assertFalse(UserConfig.getDisableGifEmotes)
  }

  @Test def streamLaunch(): Unit = {
    menu("Followed streams")
    waitForText("Morning coffee and chat")
    def card = fx(nodes().collectFirst { case o: InfoOverlay if o.getText == "Morning coffee and chat" => o }.get)
    // No streamlink is configured yet, so the click has to bring up the "StreamLink is missing"
    // alert.
    mouse(card)
    eventually(dialog().exists(_.getContentText.startsWith("StreamLink is missing")), "missing streamlink alert")
    closeDialog(dialog().get)
    eventually(dialog().isEmpty)

    // The path is relative to the working directory of the test run.
    UserConfig.setStreamLink(new File("../stubs/streamlink").getCanonicalPath)
    mouse(card)
    eventually(MainWindow.notificationPane.getText == "Now playing: Alice")
    // Waits so that an error alert from a failing streamlink process would have time to appear.
    Thread.sleep(3000)
    assertEquals(None, dialog())

    val output = new CompletableFuture[String]
    // Calls launch directly; onError receives streamlink's merged output once the process exits
    // with a nonzero code.
    StreamLink.launch("nosuchchannel", text => output.complete(text))
    assertTrue(output.get(20, TimeUnit.SECONDS).contains("No playable streams"))
  }

  @Test def signInFromBadToken(): Unit = try {
    RESTClient.setToken("bad")
    User.clearCache()
    menu("Followed streams")
    waitForText("Sign in with Twitch")
    // Starts WebServer and opens the authorize address.
    mouse(button("Sign in with Twitch"))
    // The browser's part: Twitch's sign-in redirects to WebServer, whose page hands the token on
    val redirect = requests.get(APIConfig.getOauthAuthorizeURL.replace("<client ID>", "tress")
      .replace("<redirect URI>", WebServer.address), maxRedirects = 0, check = false).headers("location").head
    assertTrue(redirect.startsWith(WebServer.address))
    val token = "access_token=([^&]+)".r.findFirstMatchIn(redirect).get.group(1)
    assertTrue(requests.get(WebServer.address).text().contains("/token/"))
    // This request reaches WebServer's onToken, which stores the token and calls back to show the
    // followed streams.
    requests.get(WebServer.address + "token/" + token)
    assertEquals(Some(token), UserConfig.getToken)
    waitForText("Morning coffee and chat")
  } finally RESTClient.setToken(StandInData.token)

  @Test def signOut(): Unit = try {
    // A fresh token, since sign-out revokes it and the shared one has to stay valid.
    val token = Tokens.issue()
    RESTClient.setToken(token)
    User.clearCache()
    // The avatar is the only Circle in the side menu.
    mouse(fx(nodes(SideMenu.delegate).collectFirst { case c: Circle => c }.get))
    eventually(windows().nonEmpty, "user popover")
    mouse(button("Logout", windows().last.getScene.getRoot))
    waitForText("Sign in with Twitch")
    assertFalse(Tokens.isValid(token))
    // Sign-out stores the empty string as the token rather than removing it.
    assertEquals(Some(""), UserConfig.getToken)
  } finally {
    RESTClient.setToken(StandInData.token)
    User.clearCache()
  }

  @Test def followAndUnfollowFromPopover(): Unit = {
    def following = Await.result(Follow.getSubscription(StandInData.me, "1002"), 10.seconds).isDefined
    // Records whether the notification pane was hidden on the FX thread.
    val hiddenOnFxThread = new CompletableFuture[Boolean]
    fx(MainWindow.notificationPane.showingProperty.addListener((_, _, showing) =>
      if (!showing) hiddenOnFxThread.complete(javafx.application.Platform.isFxApplicationThread)))
    menu("Followed channels")
    waitForText("Alice")
    // A secondary-button press on the channel's label opens the user popover.
    mouse(label("Alice"), MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY)
    eventually(windows().nonEmpty, "user popover")
    def popover = windows().last.getScene.getRoot
    waitForText("Unfollow", popover)
    fx(button("Unfollow", popover).fire())
    waitForText("Follow", popover)
    // The server already reports no follow by the time the button has turned into "Follow".
    assertFalse(following)
    eventually(MainWindow.notificationPane.getText == "You are not following Alice anymore.")
    fx(button("Follow", popover).fire())
    waitForText("Unfollow", popover)
    assertTrue(following)
    // Hiding the popover has to hide the notification pane as well, on the FX thread.
    fx(windows().last.hide())
    assertTrue(hiddenOnFxThread.get(20, TimeUnit.SECONDS))
  }
}
