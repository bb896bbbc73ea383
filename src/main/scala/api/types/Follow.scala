/*
 * Holds one follow record and asynchronously fetches the record for a pair of ids through the REST
 * client on the global execution context.
 */
package api.types

import api.RESTClient
import api.types.collection.Follows

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

case class Follow(
                   broadcaster_id: String,
                   broadcaster_name: String,
                   followed_at: String,
                 )

object Follow {

  def getSubscription(from_id: String, to_id: String): Future[Option[Follow]] = Future {
    val (status: Int, json: String) = RESTClient.getSubscription(from_id, to_id)
    // Only the first extracted follow is kept, and an empty result yields None.
    Follows.extractFromJson(status, json)._1.headOption
  }

}
