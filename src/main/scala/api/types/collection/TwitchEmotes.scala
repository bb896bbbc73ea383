/*
 * Wraps emote lists as a single-page collection and fetches them asynchronously, parsing the REST
 * client's result pair with extractFromJson and dropping its second value.
 */
package api.types.collection

import api.RESTClient
import api.types.TwitchEmote
import play.api.libs.json.{Json, Reads}

import scala.concurrent.Future

case class TwitchEmotes(emoticon_sets: List[TwitchEmote]) extends APICollection[TwitchEmote] {
  override def objects: List[TwitchEmote] = emoticon_sets

  /**
   * Always empty, so callers get no cursor for a further page.
   */
  override def cursor: String = ""
}

object TwitchEmotes extends APICollectionObject[TwitchEmote] {

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * Gets the emotes for the given id
   */
  def getEmotes(id: String): Future[TwitchEmotes] = Future {
    // This call runs inside the Future on the global execution context, off the caller's thread.
    val result = RESTClient.getGlobalEmotes(id)
    val (emotes_, _) = extractFromJson(result._1, result._2)
    TwitchEmotes(emotes_)
  }

  override protected val readsObject: Reads[TwitchEmote] = Json.reads[TwitchEmote]
}
