/*
 * Holds one emote and picks its image link by size key, falling back to the first listed size.
 */
package api.types.collection.ffz

case class FfzEmote(height: Int, id: Int, name: String, urls: Map[String, String]) {

  private val sizes: List[String] = List("1", "2", "4")
  def url(size: String = sizes.head): String = {
    // An unlisted size such as "3" becomes "1"; a key missing from urls gives an empty string.
    val sizeWithDefault = if (sizes.contains(size)) size else sizes.head
    urls.getOrElse(sizeWithDefault, "")
  }

}
