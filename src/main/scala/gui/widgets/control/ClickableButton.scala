/*
 * Grey button that runs its action only on primary-button mouse clicks.
 */
package gui.widgets.control

import javafx.scene.input.{MouseButton, MouseEvent}
import scalafx.scene.control.Button

class ClickableButton(label: String, action: () => Unit) extends Button(label) {
  styleClass.addAll("grey")
  onMouseClicked = (event: MouseEvent) => {
    // Right and middle clicks do nothing.
    if (event.getButton == MouseButton.PRIMARY)
      action()
  }
}
