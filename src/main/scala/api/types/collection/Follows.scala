/*
 * Holds the channels the authenticated user follows and turns them into stream and user lookups.
 * Follows.getSubscriptions builds an instance by requesting pages from RESTClient and following
 * the cursor until a page is empty or has no cursor. getStreams and getUsers then pass the
 * broadcaster ids on to Streams and Users.
 */
package api.types.collection

import api.RESTClient
import api.types.{ Follow, Pagination, User }
import play.api.libs.json._

class Follows(
  private[this] val _follows: List[Follow],
  private[this] val _cursor: String
) extends APICollection[Follow] {

  def objects: List[Follow] = _follows
  def cursor: String = _cursor

  override def toString: String = (
    _follows map { follow: Follow =>
      follow.broadcaster_name
    }
  ).mkString(" - ", "\n - ", "")

  // Streams are requested in batches of at most 100 channels
  def getStreams(
    page: Option[Pagination] = None,
    objects: List[Follow] = this.objects
  ): Streams = {
    // The list is handled in chunks of 100, so 250 follows give three calls, for 100, 100 and 50.
    // Only the first chunk receives page, and the merged result's cursor is empty.
    val (objectsHead, objectsTail) = objects splitAt 100

    val streams = objectsHead match {
      // An empty list yields an empty Streams without any request.
      case List() => new Streams(Nil, "")
      case _ => Streams.topStreams(page, users = Some(objectsHead map { _.broadcaster_id }))
    }

    objectsTail match {
      case List() => streams

      case _ => new Streams(
        streams.objects ::: getStreams(objects = objectsTail).objects,
        ""
      )
    }
  }

  def getUsers(
    page: Option[Pagination] = None,
    users: List[User] = List[User](),
    follows: List[Follow] = this._follows
  ): Users = Users.getUsers(follows map { _.broadcaster_id })

}

object Follows extends APICollectionObject[Follow] {

  protected val readsObject: Reads[Follow] = Json.reads[Follow]

  /**
   * Get the subscriptions of the authenticated user, following the
   * pagination cursor until the last page
   *
   * @param follows subscriptions collected so far
   * @param page page to request
   * @return
   */
  @scala.annotation.tailrec
  def getSubscriptions(
    follows: List[Follow] = List[Follow](),
    page: Option[Pagination] = None
  ): Follows = {
    val user = User.authenticatedUser

    val result = RESTClient.getSubscriptions(user.id, page)
    val parsedResult = extractFromJson(result._1, result._2)
    parsedResult match {
      // An empty page ends paging and keeps the cursor that came with it.
      case (List(), cursor) => new Follows(follows, cursor)

      case (_follows, "") => new Follows(follows ::: _follows, "")

      case (_follows, cursor) =>
        getSubscriptions(follows ::: _follows, Some(Pagination("after", cursor)))
    }
  }

}
