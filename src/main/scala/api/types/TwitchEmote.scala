/*
 * Builds an emote image URL from the configured template by substituting id and size; unlisted
 * sizes fall back to "1.0".
 */
package api.types

import util.config.APIConfig

case class TwitchEmote(id: String, name: String) {
	private val sizes = List("1.0", "2.0", "3.0")
	def url(size: String = "1.0"):String = {
		var sizeWithDefault = size
		if (!sizes.contains(size)) sizeWithDefault = sizes.head
		APIConfig.getTwitchEmoteUrl.replace("<id>", id).replace("<size>", sizeWithDefault)
	}
}
