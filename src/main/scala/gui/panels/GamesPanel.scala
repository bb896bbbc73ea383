/*
 * Lists games as game cards with pagination and search. initialize loads the top games on a
 * background thread and displays them on the JavaFX thread. Later pages ask for top games after
 * the given cursor, and search queries go to Games.search.
 */
package gui.panels

import gui.widgets.cards.GameCard
import api.types.collection.Games
import api.types.Game

import scalafx.application.Platform

class GamesPanel(title: String) extends SearchableListPanel[Game](title, usePagination = true) {

  override def searchDialogMsg: String = "Search a specifc game.\nSearch results match with the beginning of the game's name."

  override def getSearchResult(query: String): Games = Games.search(query)

  override def getNextObjects(pageCursor: String): Games = Games.topGames(Some(api.types.Pagination("after", pageCursor)))

  override def createElement(obj: Game): GameCard = new GameCard(obj, this)

  override def initialize(): Unit = {
    super.initialize()
    new Thread() {
      override def run(): Unit = {
        val games = Games.topGames()
        Platform.runLater {
          displayObjects(games)
        }
      }
    }.start()
  }
}
