/*
 * Grey button that opens a file chooser owned by the main window and then shows the chosen file's
 * canonical path as its own label.
 */
package gui.widgets.control

import java.io.File

import gui.stages.MainWindow.displayNotification
import gui.stages.MainWindow
import javafx.scene.input.MouseEvent
import scalafx.scene.control.Button
import scalafx.stage.FileChooser

class FileDialogButton(dialogTitle: String, text: Option[String], callback: String => Unit) extends Button(text.getOrElse("No file selected")) {
  styleClass.add("grey")

  private val fileChooser: FileChooser = new FileChooser {
    title = dialogTitle
  }

  onMouseClicked = (_: MouseEvent) => {
    val selectedFile: File = fileChooser.showOpenDialog(MainWindow)
    // A cancelled dialog returns null, so the label, callback and notification are all skipped.
    if (selectedFile != null) {
      this.text = selectedFile.getCanonicalPath
      callback(selectedFile.getCanonicalPath)
      displayNotification("Settings saved")
    }
  }

}
