/*
 * Fetches badge lists through RESTClient, either for a given id or the general set, and turns the
 * JSON into Badges values. Each blocking fetch runs inside a Future on the global execution
 * context.
 */
package api.types.collection.badges

import api.RESTClient
import api.types.APIObject
import play.api.libs.json._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

case class Badges(data: List[Badge])

object Badges extends APIObject[Badges] {

  implicit val badgeImageRead: Reads[BadgeImage] = Json.reads[BadgeImage]

  implicit val badgesRead: Reads[Badge] = Json.reads[Badge]

  val decoder: Reads[Badges] = Json.reads[Badges]

  def getBadges(id: String): Future[Badges] =
    Future {
      // Only the response body is used; the status code is ignored
      val json: String = RESTClient.getChatBadges(id)._2
      extractFromJson(json)
    }

  /**
   * Same flow as getBadges but takes no id, and likewise keeps only the body from the returned
   * pair.
   */
  def getGeneralBadges: Future[Badges] =
    Future {
      val json: String = RESTClient.getBadges._2
      extractFromJson(json)
    }

}
