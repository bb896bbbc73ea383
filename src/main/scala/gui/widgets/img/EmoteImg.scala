/*
 * Image view for an emote that takes its image from a shared URL-keyed cache and shows a
 * placeholder until loading finishes. Hovering shows a tooltip with the name and a larger image
 * loaded from the second URL. A primary click copies the name to the system clipboard and then
 * calls onClick.
 */
package gui.widgets.img

import javafx.scene.input.MouseButton
import javafx.stage.PopupWindow
import scalafx.scene.CacheHint
import scalafx.scene.control.{Tooltip => sfxTooltip}
import scalafx.scene.image.{Image, ImageView}
import scalafx.util.Duration
import scalafx.Includes._

import scala.collection.mutable

class EmoteImg(url: String, urlBig: String, name: String, onClick: () => Unit = () => {}) extends ImageView { thisView =>

  preserveRatio = true
  pickOnBounds = true
  cache = true
  cacheHint = CacheHint.Speed
  styleClass.add("twitch-emote")

  import EmoteImg.getFromCache

  private val img = getFromCache(url)
  // A progress of 1.0 means background loading is done, which can already be true when the cached
  // image was loaded for an earlier emote.
  if (img.progress.value == 1.0) {
    image = img
  } else {
    // show a placeholder until the image has finished loading
    image = new Image("images/emote_placeholder.png")
    img.progress.onChange ( (progress, _, _) => {
      if (progress.value == 1.0) {
        image = img
      }
    })
  }
  // The binding caps the displayed height at 30 once the real height is known, so 56 becomes 30
  // and 20 stays 20.
  fitHeight <==  min(img.height, 30)

  private val emoteTooltip: sfxTooltip = new sfxTooltip(name) {
    showDelay = Duration(0)
    hideDelay = Duration(100)
    anchorLocation = PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT
  }

  sfxTooltip.install(thisView, emoteTooltip)

  // The larger image is fetched on each show, but the cache makes repeated shows reuse one loaded
  // instance.
  emoteTooltip.onShown = _ => {
    val biggerImg: ImageView = new ImageView(getFromCache(urlBig))
    emoteTooltip.graphic = biggerImg
  }

  import scalafx.scene.input.{ClipboardContent, Clipboard, MouseEvent}
  private val content = new ClipboardContent()

  onMouseClicked = (event: MouseEvent) => {
    if (event.getButton == MouseButton.PRIMARY) {
      content.putString(name)
      Clipboard.systemClipboard.content = content
      onClick()
    }
  }

}

object EmoteImg {
  private val emoteCache: mutable.Map[String, Image] = mutable.Map.empty
  /**
   * Lookup and insertion run under one lock, so each URL gets exactly one background-loading Image
   * shared by every emote view.
   */
  def getFromCache(url: String): Image = EmoteImg.synchronized {
    if (emoteCache.contains(url)) {
      emoteCache(url)
    } else {
      val img = new Image(url, true)
      emoteCache.put(url, img)
      img
    }
  }
}
