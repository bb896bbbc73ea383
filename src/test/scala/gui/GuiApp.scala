package gui

import java.net.ServerSocket
import java.util.concurrent.{CompletableFuture, TimeUnit}

import api.ApiStandIn
import gui.stages.MainWindow
import javafx.event.{Event, EventType}
import javafx.scene.{Node, Parent}
import javafx.scene.control.{ButtonBase, ButtonType, DialogPane, Labeled}
import javafx.scene.input.{MouseButton, MouseEvent}
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.fail
import scalafx.application.Platform
import stubs.ChatStandIn
import tress.Tress

import scala.jdk.CollectionConverters._

/**
 * Starts the stand-ins and the program once per JVM, as tress.Tress starts it, and drives its windows.
 */
object GuiApp {
  ApiStandIn.start()
  sys.props("twirk.server") = "127.0.0.1:" + ChatStandIn.start(0)
  sys.props("tress.webserver.port") = { val socket = new ServerSocket(0); try socket.getLocalPort.toString finally socket.close() }
  // Not a lambda: that would wait for this object's initialisation, which waits for the window
  private val app = new Thread { override def run(): Unit = Tress.main(Array()) }
  app.setDaemon(true)
  app.start()
  eventually(Window.getWindows.asScala.exists(_.isShowing))

  def start(): Unit = ()

  /** Runs the body on the FX thread and waits for its result. */
  def fx[T](body: => T): T = if (Platform.isFxApplicationThread) body else {
    val result = new CompletableFuture[T]
    Platform.runLater { try result.complete(body) catch { case e: Throwable => result.completeExceptionally(e) } }
    result.get(20, TimeUnit.SECONDS)
  }

  def eventually(condition: => Boolean, what: String = "condition"): Unit = {
    val end = System.currentTimeMillis + 20000
    while (!condition) {
      if (System.currentTimeMillis > end) fail(what + " not met within 20 s")
      Thread.sleep(100)
    }
  }

  def nodes(root: Node = MainWindow.scene.value.getRoot): List[Node] = root :: (root match {
    case parent: Parent => parent.getChildrenUnmodifiable.asScala.toList.flatMap(nodes)
    case _ => Nil
  })

  /** The texts of the labels and buttons under the root, on the FX thread. */
  def texts(root: => Node = MainWindow.scene.value.getRoot): List[String] =
    fx(nodes(root).collect { case labeled: Labeled => labeled.getText })

  def waitForText(text: String, root: => Node = MainWindow.scene.value.getRoot): Unit =
    eventually(texts(root).contains(text), "text " + text)

  def button(text: String, root: => Node = MainWindow.scene.value.getRoot): ButtonBase =
    fx(nodes(root).collectFirst { case b: ButtonBase if b.getText == text => b }).getOrElse(fail("no button " + text))

  def mouse(node: Node, eventType: EventType[MouseEvent] = MouseEvent.MOUSE_CLICKED, button: MouseButton = MouseButton.PRIMARY): Unit =
    Platform.runLater(Event.fireEvent(node, new MouseEvent(eventType, 0, 0, 0, 0, button, 1, false, false, false, false,
      button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, false, null)))

  /** The dialog that is showing, such as an ErrorAlert. */
  def dialog(): Option[DialogPane] = fx(Window.getWindows.asScala.filter(_.isShowing).map(_.getScene.getRoot)
    .collectFirst { case pane: DialogPane => pane })

  def closeDialog(pane: DialogPane, buttonType: ButtonType = ButtonType.OK): Unit =
    Platform.runLater(pane.lookupButton(buttonType).asInstanceOf[ButtonBase].fire())

  /** Other windows: the stream windows and the popovers. */
  def windows(): List[Window] = fx(Window.getWindows.asScala.filter(w => w.isShowing && w != MainWindow.delegate).toList)
}
