package api.types.collection

import api.RESTClient
import api.types.{Game, Pagination}
import play.api.libs.json.Json

class Games(private [this] val _games: List[Game], private [this] val _cursor: String)
  extends APICollection[Game] {

  /**
    * Returns the list of games.
    */
  def objects: List[Game] = _games

  /**
    * Returns the cursor.
    */
  def cursor: String = _cursor

  /**
   * Each name goes on its own line after " - ", so two games give " - A\n - B"; an empty list
   * still yields " - ".
   */
  override def toString(): String = _games.map(_.name).mkString(" - ", "\n - ", "")
}

object Games extends APICollectionObject[Game] {
  /**
   * Json.reads builds the reader from Game's fields, so renaming a field changes the JSON key it
   * expects.
   */
  protected val readsObject = Json.reads[Game]

  /**
    * Gets the top games.
    *
    * @param page pagination data.
    * @return a [[Games]] collection of games.
    */
  def topGames(page: Option[Pagination] = None): Games = {
    val response = RESTClient.getTopGames(page)
    val (games, cursor) = extractFromJson(response._1, response._2)
    new Games(games, cursor)
  }

  /**
    * Searches games matching the query.
    *
    * @param query the search query.
    * @param page pagination data.
    * @return a [[Games]] collection of games.
    */
  def search(query: String, page: Option[Pagination] = None): Games = {
    val response = RESTClient.searchGames(query, page)
    val (games, cursor) = extractFromJson(response._1, response._2)
    new Games(games, cursor)
  }
}
