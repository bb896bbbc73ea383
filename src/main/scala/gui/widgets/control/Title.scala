/*
 * Centre-aligned label carrying the title style class.
 */
package gui.widgets.control

import scalafx.geometry.Pos
import scalafx.scene.control.Label

class Title(title: String) extends Label(title) {
  alignment = Pos.Center
  styleClass.add("title")
}
