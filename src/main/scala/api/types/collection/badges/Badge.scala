/*
 * Holds a badge set id with its image versions; empty gives a blank placeholder.
 */
package api.types.collection.badges

case class Badge(
                  set_id: String,
                  versions: List[BadgeImage]
                )

object Badge {
  def empty: Badge = Badge("", Nil)
}
