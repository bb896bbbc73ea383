/*
 * Searches channels via the REST client, wrapping one decoded page with its cursor.
 */
package api.types.collection

import api.RESTClient
import api.types.{Channel, Pagination}
import play.api.libs.json._

class Channels(
  private[this] val _channels: List[Channel],
  private[this] val _cursor: String
) {

  def objects: List[Channel] = _channels
  def cursor: String = _cursor

}

object Channels extends APICollectionObject[Channel] {

  /**
   * Json.reads derives the Channel decoder from its fields at compile time.
   */
  protected val readsObject: Reads[Channel] = Json.reads[Channel]

  /**
   * Fetches a single page only; later pages need another call with a Pagination.
   */
  def search(query: String, page: Option[Pagination] = None): Channels = {
    val result = RESTClient.searchChannels(query, page)
    // Both parts of the client's result go to extractFromJson, yielding channels and cursor.
    val (channels, cursor) = extractFromJson(result._1, result._2)

    new Channels(channels, cursor)
  }

}
