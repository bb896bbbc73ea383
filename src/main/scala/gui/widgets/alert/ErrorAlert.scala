package gui.widgets.alert

import gui.stages.MainWindow
import scalafx.scene.control.Alert.AlertType
import scalafx.scene.control.{Alert, Label}

/**
  * Error alert showing a message and a detailed message.
  *
  * @constructor create a new error alert.
  * @param message the message
  * @param details the details message
  */
class ErrorAlert(message: String, details: String) extends Alert(AlertType.Error) {

    this.initOwner(MainWindow)
    this.title = "Error"
    this.contentText = message

    // Details stay hidden until the user expands the dialog.
    this.dialogPane().setExpandableContent(Label(details))

    // Creating the alert shows it at once and blocks until the user dismisses it.
    this.showAndWait()

}
