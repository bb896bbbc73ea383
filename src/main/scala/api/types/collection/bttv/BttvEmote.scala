/*
 * Builds an emote image URL by filling id and size into a static or animated template taken from
 * configuration.
 */
package api.types.collection.bttv

import util._

case class BttvEmote(id : String, code : String, imageType : String) {
  private val sizes = List("1x", "2x", "3x")
  private lazy val baseURLStatic : String = {
    config.APIConfig.getBttvEmoteUrlStatic
  }
  private lazy val baseURLDynamic : String = {
    config.APIConfig.getBttvEmoteUrl
  }

  def url(forceGif : Boolean = false, size : String = "1x") : String = {
    val sizeWithDefault = if(!sizes.contains(size)) sizes.head else size
    // forceGif picks the animated template even when gifs are disabled; otherwise a non-gif type
    // or that setting picks static.
    if (!forceGif && (imageType != "gif" || config.UserConfig.getDisableGifEmotes))
      baseURLStatic.replace("{{id}}", id).replace("{{size}}", sizeWithDefault)
    else
      baseURLDynamic.replace("{{id}}", id).replace("{{size}}", sizeWithDefault)
  }
}
