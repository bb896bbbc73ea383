package gui.widgets.chat.types

import com.gikk.twirk.types.roomstate.Roomstate

/**
 * Every getter returns its constructor argument unchanged, so the state never changes after
 * construction. The mode fields default to 0, which the doc comments read as off; language and raw
 * line have no default and must be passed. getEmoteMode and getFollowerMode return the same values
 * as getEmoteOnlyMode and getFollowersMode.
 */
class ChatRoomState(broadcasterLanguage: String,
                    r9kMode: Int = 0,
                    subMode: Int = 0,
                    slowModeTimer: Int = 0,
                    emoteMode: Int = 0,
                    followerMode: Int = 0,
                    rawLine: String) extends Roomstate {
  /**
    * @return The language set by the broadcaster
    */
  override def getBroadcasterLanguage(): String = broadcasterLanguage

  /**
    * @return 1 if 9kMode is on, 0 otherwise
    */
  override def get9kMode(): Int = r9kMode

  /**
    * @return 1 if subMode is on, 0 otherwise
    */
  override def getSubMode(): Int = subMode

  /**
    * @return number of seconds a user must wait between chat messages or 0 if slow mode is off
    */
  override def getSlowModeTimer(): Int = slowModeTimer

  /**
    * @return The raw line as it was sent from the server
    */
  override def getRaw(): String = rawLine

  /**
    * @return 1 if Emote-only mode is on, 0 otherwise
    */
  override def getEmoteOnlyMode(): Int = emoteMode

  /**
    * @return 0 if not follower mode, or number of minutes of following required to chat
    */
  override def getFollowersMode(): Int = followerMode

  /**
    * @return 1 if Emote-only mode is on, 0 otherwise.
    *         Emote-only mode makes it so that only messages which are made up of 100% emotes are allowed
    * */
  def getEmoteMode: Int = emoteMode

  /**
    * @return 0 if not follower mode, or number is minutes to following length required to chat
    * */
  def getFollowerMode: Int = followerMode

}
