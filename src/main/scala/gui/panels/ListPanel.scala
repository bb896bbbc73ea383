package gui.panels

import api.types.collection.APICollection
import gui.widgets.control.Title
import gui.widgets.jfx2sfx.FAGlyphIcon
import org.controlsfx.glyphfont.FontAwesome
import scalafx.application.Platform
import scalafx.geometry.{Insets, Pos}
import scalafx.scene.Node
import scalafx.scene.control.{Button, ProgressIndicator, ScrollPane}
import scalafx.scene.layout.{BorderPane, FlowPane, GridPane, VBox}

/**
  * A panel listing objects as cards, under a menu with its title.
  *
  * @param title the panel title
  * @param usePagination whether a button loads the next page
  * @param previous the optional Node that the back button returns to
  */
abstract class ListPanel[A](title: String, usePagination: Boolean, previous: Option[Node] = None) extends BorderPane {

  val topMenu: GridPane = new GridPane {
    hgap = 10
    padding = Insets(10)
    alignment = Pos.CenterLeft
  }

  private val cards = new FlowPane {
    hgap = 10
    vgap = 10
    padding = Insets(10)
  }

  private var nextCursor = ""

  val loadMoreBtn: Button = new Button("Load more") {
    styleClass.add("grey")
  }

  private val list = new ScrollPane {
    fitToWidth = true
    content = new VBox {
      alignment = Pos.TopCenter
      children = List(cards, loadMoreBtn)
    }
  }

  top = topMenu

  // Runs once the subclasses are built, since they override initTopMenu and initialize.
  Platform.runLater { initialize() }

  /**
   * @return the card for one object.
   */
  def createElement(obj: A): Node

  /**
   * @return the page after the cursor.
   */
  def getNextObjects(cursor: String): APICollection[A]

  def initTopMenu(): Unit = {
    topMenu.children.clear()
    previous.foreach { node =>
      topMenu.add(new Button("Back") {
        graphic = FAGlyphIcon(FontAwesome.Glyph.ARROW_LEFT.getChar, 14)
        styleClass.add("grey")
        onAction = _ => MainPanel.displayNode(node)
      }, 0, 0)
    }
    topMenu.add(new Title(title), 1, 0)
    topMenu.add(new Button("Refresh") {
      graphic = FAGlyphIcon(FontAwesome.Glyph.REFRESH.getChar, 14)
      styleClass.add("grey")
      onAction = _ => refresh()
    }, 2, 0)
  }

  /**
   * Empties the list and shows a spinner; subclasses then fetch their objects.
   */
  def initialize(): Unit = {
    initTopMenu()
    cards.children.clear()
    center = new ProgressIndicator
    loadMoreBtn.onAction = _ => loadMore()
  }

  def refresh(): Unit = initialize()

  /**
   * Shows the objects' cards after those already shown, or in their place for a new query.
   */
  def displayObjects(objects: APICollection[A], isNewQuery: Boolean = false): Unit = {
    if (isNewQuery) cards.children.clear()
    objects.objects.foreach(obj => cards.children.add(createElement(obj)))
    nextCursor = objects.cursor
    loadMoreBtn.visible = usePagination && nextCursor.nonEmpty
    loadMoreBtn.disable = false
    center = list
  }

  private def loadMore(): Unit = {
    loadMoreBtn.disable = true
    val pageCursor = nextCursor
    new Thread() {
      override def run(): Unit = {
        val objects = getNextObjects(pageCursor)
        Platform.runLater { displayObjects(objects) }
      }
    }.start()
  }
}
