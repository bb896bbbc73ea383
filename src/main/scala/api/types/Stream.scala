/*
 * A live stream as the API returns it; it builds a sized thumbnail address from a URL template and
 * looks up the stream's game name by game_id.
 */
package api.types

/**
 * A live stream. user_login is filled in by Streams.withUser.
 */
case class Stream(
                   id: String,
                   user_id: String,
                   user_login: Option[String],
                   user_name: String,
                   game_id: String,
                   title: String,
                   viewer_count: Int,
                   started_at: String,
                   thumbnail_url: String
                 ) {

  /**
   * Every occurrence of each placeholder is replaced, so a template ending "-{width}x{height}.jpg"
   * becomes "-150x150.jpg" for (150, 150).
   */
  def getThumbnail(width: Int, height: Int): String =
    thumbnail_url
      .replace("{width}", width.toString)
      .replace("{height}", height.toString)

  def getGameName: String = Game.getByID(game_id).name
}
