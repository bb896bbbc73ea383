/*
 * Grey choice box that preselects an optional item and reports each newly chosen item to a
 * callback.
 */
package gui.widgets.control

import javafx.event.ActionEvent

import gui.stages.MainWindow
import scalafx.collections.ObservableBuffer
import scalafx.scene.control.ChoiceBox

class ChoiceSelector[T](items: ObservableBuffer[T], selected: Option[T], callback: T=>Unit) extends ChoiceBox[T](items) {
  styleClass.add("grey")
  selected match {
    case Some(s) => value = s
    case None =>
  }
  // The callback runs first, then the saved notification is shown.
  onAction = (_: ActionEvent) => {
    callback(value.value)
    MainWindow.displayNotification("Settings saved")
  }
}
