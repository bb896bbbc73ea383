package gui.panels

import gui.widgets.control.Title
import scalafx.geometry.Pos
import scalafx.scene.control.Label
import scalafx.scene.layout.VBox

/**
  * Shown in place of a panel that failed.
  */
class ErrorPanel extends VBox {
  alignment = Pos.Center
  spacing = 10
  children = List(new Title("Something went wrong"), new Label("Please try again later."))
}
