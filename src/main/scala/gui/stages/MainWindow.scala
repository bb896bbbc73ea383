/*
 * Builds the application's primary stage as a singleton: it sizes the window from saved user
 * config and lays out a side menu beside a notification pane that wraps the main panel, in a
 * two-column grid. It then queues the follows panel to appear once setup is done. Listeners write
 * size and maximized state back to the config, and size is saved only while the window is not
 * maximized. A default uncaught-exception handler sends errors to dialogs or the login panel on
 * the JavaFX thread, and closing the window swaps that handler for a no-op and stops the web
 * server.
 */
package gui.stages

import scalafx.application.JFXApp.PrimaryStage
import javafx.stage.WindowEvent
import scalafx.Includes._
import scalafx.scene.Scene
import util.config.UserConfig
import scalafx.scene.image.Image
import scalafx.stage.Screen
import gui.panels.{MainPanel, SideMenu}
import scalafx.application.Platform
import scalafx.scene.text.Font
import scalafx.scene.layout.{ColumnConstraints, GridPane, Priority, RowConstraints}
import api.webserver.WebServer
import errors.{APIError, NotLoggedInError}
import gui.widgets.alert.ErrorAlert
import util.LoginManager

/** Main Window */
object MainWindow extends PrimaryStage with NotificationStage {

  /** Default application height */
  val DEFAULT_HEIGHT = 550.0

  /** Default application width */
  val DEFAULT_WIDTH = 800.0

  // Size options
  this.title.value        = "Tress"
  // Saved values win, and the defaults apply only when the config has none.
  this.height             = UserConfig.getHeight getOrElse DEFAULT_HEIGHT
  this.width              = UserConfig.getWidth  getOrElse DEFAULT_WIDTH
  this.maximized          = UserConfig.getIsMaximized getOrElse false
  this.minHeight          = DEFAULT_HEIGHT
  this.minWidth           = DEFAULT_WIDTH
  this.icons += new Image("/images/icon.png")
  notificationPane.setContent(MainPanel)
  this.scene = new Scene {
    stylesheets += getClass.getResource("/css/window.css").toExternalForm
    stylesheets += getClass.getResource("/css/scrollbar.css").toExternalForm
    Font.loadFont(getClass.getResource("/font/custom.ttf").toExternalForm, 10);

    root = new GridPane{

      private val constraintMenu = new ColumnConstraints()
      private val constraintPanel = new ColumnConstraints()
      private val rowConstraint = new RowConstraints()

      // The menu column prefers a tenth of the primary screen's width, so 1920 px gives 192, but
      // the 200 minimum below still holds.
      constraintMenu.setPrefWidth(Screen.primary.bounds.maxX   * 0.1)
      constraintMenu.setMinWidth(200)
      constraintPanel.setHgrow(Priority.Always)

      this.columnConstraints = List(constraintMenu, constraintPanel)

      rowConstraint.setVgrow(Priority.Always)
      this.rowConstraints = List.fill(1)(rowConstraint)

      add(SideMenu, 0, 0)
      add(notificationPane, 1, 0)
    }
  }

  // Deferred so the panel switch runs after the stage and scene are fully built.
  Platform.runLater {
    MainPanel.displayFollowsPanel()
  }

  // Skipping while maximized keeps the last windowed size in the config for the next launch.
  width.onChange((source, oldValue, newValue) => {
    if (!maximized())
      UserConfig.setWidth(newValue.doubleValue())
  })

  height.onChange((source, oldValue, newValue) => {
    if (!maximized())
      UserConfig.setHeight(newValue.doubleValue())
  })

  maximized.onChange((source, oldValue, newValue) => {
    UserConfig.setMaximized(maximized())
  })

  // Covers errors from any thread, and showError moves to the FX thread before touching the UI.
  Thread.setDefaultUncaughtExceptionHandler((thread: Thread, error: Throwable) => {
    showError(thread, error)
  })

  onCloseRequest = (_: WindowEvent) => {
    // Swapped first so errors thrown during shutdown open no dialogs.
    Thread.setDefaultUncaughtExceptionHandler(ignoreError)

    /** Stop the Web Server */
    WebServer.stop()
  }

  /** Ignore all errors in order to stop the application */
  private def ignoreError(thread: Thread, error: Throwable): Unit = {}

  /**
   * Display an error dialog
   * @param thread : The thread where the error was thrown
   * @param error : The thrown error
   */
  private def showError(thread: Thread, error: Throwable): Unit = error match {
    // Case order matters here, because the catch-all Throwable case would shadow these if it came
    // first.
    case _: NotLoggedInError => Platform.runLater { LoginManager.displayLoginPanel() }
    case APIError(status, msg) =>  Platform.runLater {
      new ErrorAlert(f"The API returned an unexpected status code: $status", msg)
    }
    case e: Throwable => Platform.runLater {
      new ErrorAlert(f"An unexpected error occurred : \n $e", e.getStackTrace.mkString("\n"))
    }
  }

}
