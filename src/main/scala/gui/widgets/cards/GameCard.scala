/*
 * Builds a clickable card for one game: a box sized from the screen width that shows a loading
 * spinner, a thumbnail loaded in the background and the game name, and fades in as soon as it is
 * created. When the image finishes loading, the spinner is removed. A primary-button press asks
 * MainPanel to show this game's streams, passing the parent panel along.
 */
package gui.widgets.cards

import api.types.Game
import gui.panels.MainPanel
import gui.widgets.transitions.FadeIn
import scalafx.Includes._
import scalafx.geometry.Pos
import scalafx.scene.image.{Image, ImageView}
import scalafx.scene.layout.{Priority, VBox}
import scalafx.scene.{CacheHint, Node}
import scalafx.scene.control.{Label, ProgressIndicator}
import scalafx.stage.Screen

object GameCard {
  private val HEIGHT = 380
  private val WIDTH = 285
  /**
   * 380 / 285 ≈ 1.333; this gives the expected thumbnail height for a given width.
   */
  private val PREVIEW_RATIO = HEIGHT.toFloat / WIDTH.toFloat

  println(PREVIEW_RATIO)
}

class GameCard(game: Game, parentPanel: Node) extends VBox {
  import GameCard._

  /**
   * One twentieth of the primary screen's right edge, never below 150. For example, 1920 gives 96,
   * which is raised to 150, and 3840 gives 192.
   */
  private val computedPrefWidth = Math.max(Screen.primary.bounds.maxX / 20, 150)

  prefWidth = computedPrefWidth
  hgrow = Priority.Always
  alignment = Pos.Center
  cache = true
  cacheHint = CacheHint.Speed

  /**
   * The true flag loads the image in the background, so its progress property moves from 0 to 1.
   */
  private val image = new Image(game.getThumbnail(WIDTH, HEIGHT), true)
  private val thumbnail: ImageView = new ImageView(image) {
    fitWidth <== width
    preserveRatio = true
    styleClass += "card-img"
  }

  private val imgProgress = new ProgressIndicator {
    // Reserves the thumbnail's expected height while loading. For example, 150 × 1.333 ≈ 200 px.
    minHeight = computedPrefWidth * PREVIEW_RATIO
  }

  private val gameName: Label = new Label(game.name) {
    styleClass += "purple-text"
  }

  children = List(imgProgress, thumbnail, gameName)

  private val transition = new FadeIn(600, this)
  transition.play()

  image.progress.onChange { (progress, _, _) =>
    if (progress() == 1.0) {
      children.remove(imgProgress)
    }
  }

  onMousePressed = e => {
    if (e.isPrimaryButtonDown) {
      MainPanel.displayStreams(Some(game.id), game.name, parentPanel)
    }
  }

}
