package api.types.collection

import api.RESTClient
import api.types.{Pagination, Stream}
import play.api.libs.json.Json

class Streams(private [this] val _streams: List[Stream], private [this] val _cursor: String)
  extends APICollection[Stream] {

  /**
    * [[List]] of [[api.types.Stream Stream]]s.
    */
  def objects: List[Stream] = _streams

  /**
    * Cursor.
    */
  def cursor: String = _cursor

  /**
    * Returns a copy of these streams with the user login filled in from the users' data.
    */
  def withUser(): Streams = {
    val userIDs = objects.map(s => s.user_id)
    val users = Users.getUsers(userIDs).objects
    // toMap keeps the last login when a user id repeats.
    val mapping = users.iterator.map(u => u.id -> u.login).toMap
    // A stream whose user is missing from the reply gets user_login None; the cursor carries over
    // unchanged.
    new Streams(
      objects.map(o => o.copy(user_login = mapping.get(o.user_id))),
      cursor
    )
  }

  /**
   * Same layout as Games: one title per line, and an empty list gives " - ".
   */
  override def toString(): String = _streams.map(_.title).mkString(" - ", "\n - ", "")
}

object Streams extends APICollectionObject[Stream] {
  protected val readsObject = Json.reads[Stream]

  /**
    * Gets information about active streams.
    *
    * @param page pagination data.
    * @param gameID game to fetch the streams for.
    * @param users users to fetch the streams for.
    * @return a [[Streams]] object containing a [[List]] of [[api.types.Stream Stream]]s.
    */
  def topStreams(
                  page: Option[Pagination] = None,
                  gameID: Option[String] = None,
                  users: Option[List[String]] = None
                ): Streams = {
    val response = RESTClient.getTopStreams(gameID, page, users)
    val (streams, cursor) = extractFromJson(response._1, response._2)
    new Streams(streams, cursor)
  }

  /**
   * The id is matched as a user id, and the result is None when the reply holds no stream.
   */
  def getStream(id: String): Option[Stream] = topStreams(users = Some(List(id)))
                       .objects
                       .headOption

  def getStreams(ids: List[String]): Streams = topStreams(users = Some(ids))
}
