/*
 * Holds one channel record with its live state and a thumbnail URL template whose size
 * placeholders are filled in on request.
 */
package api.types

case class Channel(
                    broadcaster_login: String,
                    display_name: String,
                    game_id: String,
                    game_name: String,
                    id: String,
                    is_live: Boolean,
                    thumbnail_url: String,
                    title: String,
                    started_at: String,
                  ) {
  /**
   * Replaces every occurrence of each placeholder with the given number, so a template lacking
   * them comes back unchanged.
   */
  def getThumbnail(width: Int, height: Int): String =
    thumbnail_url
      .replace("{width}", width.toString)
      .replace("{height}", height.toString)
}
