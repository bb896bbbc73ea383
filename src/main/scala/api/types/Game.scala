/*
 * Models a game record that builds sized box-art URLs, and loads a single game by id through the
 * REST client and the Games JSON extractor.
 */
package api.types

import api.RESTClient
import api.types.collection.Games

case class Game(
                 id: String,
                 name: String,
                 box_art_url: String
               ) {

  def getThumbnail(width: Int, height: Int): String =
    // A fixed "52x72" size is first turned into placeholders, then both placeholders are filled,
    // so getThumbnail(100, 140) turns "a-52x72.jpg" into "a-100x140.jpg".
    box_art_url
      .replace("52x72", "{width}x{height}")
      .replace("{width}", width.toString)
      .replace("{height}", height.toString)
}

object Game {

  def getByID(id: String): Game = {
    val (status, json) = RESTClient.getGames(List(id), None)
    // Throws NoSuchElementException if the response holds no game for this id.
    Games.extractFromJson(status, json)._1.head
  }

}
