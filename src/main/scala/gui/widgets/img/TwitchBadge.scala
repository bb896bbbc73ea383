/*
 * Image view for a chat badge that shows the badge's 1x image from a synchronized URL-keyed cache,
 * caps its height at 30 and shows the badge title in a tooltip.
 */
package gui.widgets.img

import api.types.collection.badges.BadgeImage
import javafx.stage.PopupWindow
import scalafx.scene.control.{Tooltip => sfxTooltip}
import scalafx.scene.image.{Image, ImageView}
import scalafx.util.Duration
import scalafx.Includes._

import scala.collection.mutable

class TwitchBadge(badge: BadgeImage) extends ImageView {

  preserveRatio = true
  pickOnBounds = true
  cache = true
  styleClass.add("twitch-emote")

  import TwitchBadge.getFromCache

  private val img = getFromCache(badge.image_url_1x)
  image = img
  fitHeight <==  min(img.height, 30)

  /**
   * The tooltip appears without delay and hides 100 ms after the pointer leaves.
   */
  private val emoteTooltip: sfxTooltip = new sfxTooltip(badge.title) {
    showDelay = Duration(0)
    hideDelay = Duration(100)
    anchorLocation = PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT
  }

  sfxTooltip.install(this, emoteTooltip)

}

object TwitchBadge {
  private val badgeCache: mutable.Map[String, Image] = mutable.Map.empty
  /**
   * The first call for a URL starts a background load; later calls return that same Image, so
   * badges with one URL share it.
   */
  def getFromCache(url: String): Image = TwitchBadge.synchronized{
    if (badgeCache.contains(url)) {
      badgeCache(url)
    } else {
      val img = new Image(url, true)
      badgeCache.put(url, img)
      img
    }
  }
}
