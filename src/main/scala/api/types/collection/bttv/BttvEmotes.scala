/*
 * Decodes emote lists from JSON responses into maps keyed by emote code, using the second element
 * of each REST call's result. Room emotes are fetched on every call; global emotes are cached
 * after they first load. Both lookups run as futures on the global execution context.
 */
package api.types.collection.bttv

import api._
import api.types.APIObject
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsObject, Reads, __}

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

case class BttvEmotes(emotes : List[BttvEmote])

object BttvEmotes extends APIObject[BttvEmotes] {
  /**
   * Input that is not a JSON object becomes a JsError instead of an exception.
   */
  implicit val decoderEmote : Reads[BttvEmote] = Reads[BttvEmote] {
    case json: JsObject =>
      (
        (__ \ "id").read[String] and
        (__ \ "code").read[String] and
        (__ \ "imageType").read[String]
      )(BttvEmote.apply _).reads(json)
    case _ => play.api.libs.json.JsError("error.expected.jsobject")
  }
  override val decoder : Reads[BttvEmotes] = Reads[BttvEmotes] {
    case json: JsObject =>
      (__ \ "emotes").read[List[BttvEmote]].map(BttvEmotes(_)).reads(json)
    case _ => play.api.libs.json.JsError("error.expected.jsobject")
  }

  /**
   * The first getGlobalEmotes call that finds this empty fills it, and later calls return it
   * without a request.
   */
  private var globalEmotesCache : Option[Map[String, BttvEmote]] = None

  def getEmotes(id : String) : Future[Map[String, BttvEmote]] = Future {
    val json = RESTClient.getBttvRoom(id)._2
    val emotes = extractFromJson(json)

    // When two emotes share a code, toMap keeps the later one.
    emotes.emotes.map(emote => emote.code -> emote).toMap[String, BttvEmote]
  }

  def getGlobalEmotes : Future[Map[String, BttvEmote]] = Future {
    if (globalEmotesCache.isEmpty) {
      val json = RESTClient.getBttvGlobal._2
      val emotes = extractFromJson(json)

      globalEmotesCache = Some(emotes.emotes.map(emote => emote.code -> emote).toMap[String, BttvEmote])
    }

    globalEmotesCache.getOrElse(Map.empty[String, BttvEmote])
  }
}
