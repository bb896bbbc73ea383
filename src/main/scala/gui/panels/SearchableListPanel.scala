package gui.panels

import api.types.collection.APICollection
import gui.stages.MainWindow
import gui.widgets.jfx2sfx.FAGlyphIcon
import org.controlsfx.glyphfont.FontAwesome
import scalafx.application.Platform
import scalafx.scene.Node
import scalafx.scene.control.{Button, ProgressIndicator, TextInputDialog}
import scalafx.scene.image.ImageView

abstract class SearchableListPanel[A](title: String, usePagination: Boolean, previous: Option[Node] = Option.empty) extends ListPanel[A](title, usePagination, previous) {

  /**
   * Button to display a popup window to search.
   */
  val searchButton: Button = new Button("Search") {
    graphic = FAGlyphIcon(FontAwesome.Glyph.SEARCH.getChar, 14)
    styleClass.add("grey")

    // Init popup :
    private val dialog: TextInputDialog = new TextInputDialog() {
      graphic = new ImageView("images/search.png")
      // Owned by MainWindow, so the dialog opens over the main window.
      initOwner(MainWindow)
      title = "Search"
      headerText = searchDialogMsg
      contentText = "Your search query: "
    }

    // Display dialog when pressed, and fetch user input :
    onMouseClicked = _ => {
      val result = dialog.showAndWait()
      result match {
        // A cancelled dialog yields None, and an empty query is ignored; neither one starts a
        // search.
        case Some(query: String) => if (query != "") getAndDisplaySearchResult(query)
        case _ =>
      }
    }
  }

  /**
   * @return the header text for the popup window.
   */
  def searchDialogMsg: String

  /**
   * Method used to get the relevent objects, in response to a search query.
   * @param query what to search for
   * @return the result of the search
   */
  def getSearchResult(query: String): APICollection[A]

  /**
   * Method to display on screen the result of the search.
   * @param query the query text
   */
  private def getAndDisplaySearchResult(query: String): Unit = {
    // The spinner replaces the content until the worker posts its results.
    center = new ProgressIndicator // Loading...
    new Thread() {
      override def run(): Unit = {
        val objects = getSearchResult(query)
        Platform.runLater{ displayObjects(objects, isNewQuery = true) }
        // Overwrites whatever load-more action the earlier listing had set.
        loadMoreBtn.onAction = _ => {} // Force reset the loadMoreBtn
      }
    }.start()
  }

  override def initTopMenu(): Unit = {
    super.initTopMenu()
    // Added at column 3, row 0, after super has built the menu.
    topMenu.add(searchButton, 3, 0)
  }

}
