package gui.widgets.jfx2sfx

import org.controlsfx.glyphfont.Glyph
import scalafx.scene.control.Label

/**
 * A FontAwesome glyph of ControlsFX, whose jar holds the font.
 */
class FAGlyphIcon(override val delegate: Glyph = new Glyph()) extends Label(delegate) {
    def this(char: Char, fontSize: Double) = this(new Glyph("FontAwesome", char).size(fontSize))
}

object FAGlyphIcon {
    def apply(char: Char, fontSize: Double): FAGlyphIcon = new FAGlyphIcon(char, fontSize)
}
