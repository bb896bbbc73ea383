package gui.widgets.chat.types

import com.gikk.twirk.types.roomstate.{Roomstate, RoomstateBuilder}

/**
 * Builds a ChatRoomState from a ROOMSTATE line. Twitch sends every tag on joining, and later only
 * the tags that changed, so a tag that is absent reads as -1, which Chat.handleRoomState leaves as
 * it is. Twitch's followers-only=-1 means off and reads as 0, which hides the indicator.
 */
class ChatRoomstateBuilder extends RoomstateBuilder {
  override def build(tags: Map[String, String], rawLine: String): Roomstate = {
    def mode(tag: String): Int = tags.get(tag).flatMap(_.toIntOption).getOrElse(-1)
    new ChatRoomState(
      tags.getOrElse("broadcaster-lang", ""),
      r9kMode = mode("r9k"),
      subMode = mode("subs-only"),
      slowModeTimer = mode("slow"),
      emoteMode = mode("emote-only"),
      followerMode = tags.get("followers-only").flatMap(_.toIntOption).map(_ max 0).getOrElse(-1),
      rawLine = rawLine
    )
  }
}
