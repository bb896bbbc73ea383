package gui.stages

import org.controlsfx.control.NotificationPane
import scalafx.application.Platform
import scalafx.scene.Node
import scalafx.scene.layout.Pane

/** Handle the notification overlay. */
trait NotificationStage {

    /** Initialize the notification overlay. */
    val notificationPane = new NotificationPane()
    this.notificationPane.setCloseButtonVisible(false)

    /**
      * Display a notification with the given message.
      *
      * @param message the message to display
      * @param graphic the graphic to display
      */
    def displayNotification(message: String, graphic: Node = new Pane()): Unit = {
        new Thread {
            override def run(): Unit = NotificationStage.this.synchronized {
                // Wait on this separate thread, not the FX thread, until the previous notification
                // is hidden, so messages queue instead of replacing each other. Waiting threads take
                // turns, and each keeps its turn until its notification is showing.
                while (notificationPane.isShowing) Thread.sleep(200)
                // Leaves a short gap between one notification hiding and the next one showing.
                Thread.sleep(200)
                Platform.runLater {
                    notificationPane.setGraphic(graphic)
                    notificationPane.setText(message)
                    notificationPane.show()
                }

                // Each notification hides itself 2.5 seconds after it has been shown.
                notificationPane.setOnShown(_ =>
                    new Thread {
                        override def run(): Unit = {
                            Thread.sleep(2500)
                            Platform.runLater(notificationPane.hide())
                        }
                    }.start()
                )
                while (!notificationPane.isShowing) Thread.sleep(50)
            }
        }.start()
    }

}
