/*
 * Menu-styled button with a chevron-right glyph whose preferred width follows a bound width
 * property.
 */
package gui.widgets.control

import gui.widgets.jfx2sfx.FAGlyphIcon
import javafx.scene.input.MouseEvent
import org.controlsfx.glyphfont.FontAwesome.Glyph
import scalafx.beans.property.ReadOnlyDoubleProperty
import scalafx.scene.control.Button

class MenuButton(label: String, width: ReadOnlyDoubleProperty, action: () => Unit) extends Button(label) {
  prefWidth <== width
  styleClass.add("menu-btn")
  // Fires on any mouse button, not only the primary one.
  onMouseClicked = (_: MouseEvent) => action()
  graphic = FAGlyphIcon(Glyph.CHEVRON_RIGHT.getChar, 10)
}
