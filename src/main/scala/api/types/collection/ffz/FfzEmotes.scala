package api.types.collection.ffz

import api.RESTClient
import api.types.APIObject
import play.api.libs.json._

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

case class FfzEmotes(emoticons: List[FfzEmote])

object FfzEmotes extends APIObject[FfzRoom] {

  /**
    * Needed by all types that inherit this trait, otherwise the automated conversion from JSON to case class
    * won't work. This gives you full control over how the various attributes are converted.
    */
  implicit val emoteRead: Reads[FfzEmote] = Json.reads[FfzEmote]
  implicit val emotesRead: Reads[FfzEmotes] = Json.reads[FfzEmotes]

  /**
   * These implicit reads must stay declared above the decoder, which uses them; if they were
   * declared after it, they would still be null when the decoder is built.
   */
  val decoder: Reads[FfzRoom] = Json.reads[FfzRoom]

  private var globalEmotesCache: Option[Map[String, FfzEmote]] = None

  def getEmotes(id: String): Future[Map[String, FfzEmote]] = Future {
    val json = RESTClient.getFfzRoom(id)._2
    // If two sets share an emote name, the later entry wins.
    extractFromJson(json).sets.flatMap(_._2.emoticons).map(emote => emote.name -> emote).toMap
  }

  def getGlobalEmotes: Future[Map[String, FfzEmote]] = Future {
    /**
      * Fetch global emotes if the cache is empty
      */
    if (globalEmotesCache.isEmpty) {
      val json = RESTClient.getFfzGlobal._2

      /**
        * Get room with global emotes
        */
      val extractedRoom = extractFromJson(json)

      /**
        * Get the key to all globally available sets
        */
      val availableSets = extractedRoom.default_sets.getOrElse(List()).map(set => set.toString)

      /**
        * Filter out unavailable sets, extract emotes from sets and convert these emotes to key-value pairs,
        * using the emote name as the key.
        */
      val emotes = extractedRoom.sets.filter(set => availableSets.contains(set._1)).flatMap(_._2.emoticons).map(emote => emote.name -> emote).toMap

      // Once filled, the cache is never refetched, even if the fetch returned no emotes.
      globalEmotesCache = Some(emotes)
    }

    globalEmotesCache.getOrElse(Map.empty)
  }

}
