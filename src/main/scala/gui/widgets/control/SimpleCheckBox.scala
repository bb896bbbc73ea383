/*
 * Purple check box that starts in the given state and reports each toggled state to a callback,
 * then shows a saved notification.
 */
package gui.widgets.control

import javafx.event.ActionEvent

import gui.stages.MainWindow
import scalafx.scene.control.CheckBox

class SimpleCheckBox(checked: Boolean, callback: Boolean => Unit) extends CheckBox {
  styleClass.add("purple-checkbox")
  selected = checked
  onAction = (_: ActionEvent) => {
    callback(selected.value)
    MainWindow.displayNotification("Settings saved")
  }
}
