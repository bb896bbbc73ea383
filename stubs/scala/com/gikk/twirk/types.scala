/*
 * Stand-in replacement of the Twirk IRC library (com.gikk.twirk), which no registry here serves:
 * the enums, listener and message types that the chat calls, with only the members it calls.
 * Twirk.scala beside it holds the client.
 */
package com.gikk.twirk

package enums {

  /** The NOTICE msg-ids that the chat tells apart; any other reads as OTHER. */
  sealed abstract class NOTICE_EVENT(val msgId: String)
  object NOTICE_EVENT {
    case object SLOW_ON extends NOTICE_EVENT("slow_on")
    case object SLOW_OFF extends NOTICE_EVENT("slow_off")
    case object SUBSCRIBER_MODE_ON extends NOTICE_EVENT("subs_on")
    case object SUBSCRIBER_MODE_OFF extends NOTICE_EVENT("subs_off")
    case object R9K_ON extends NOTICE_EVENT("r9k_on")
    case object R9K_OFF extends NOTICE_EVENT("r9k_off")
    case object EMOTE_ONLY_ON extends NOTICE_EVENT("emote_only_on")
    case object EMOTE_ONLY_OFF extends NOTICE_EVENT("emote_only_off")
    case object OTHER extends NOTICE_EVENT("")
    private val known = List(SLOW_ON, SLOW_OFF, SUBSCRIBER_MODE_ON, SUBSCRIBER_MODE_OFF, R9K_ON, R9K_OFF, EMOTE_ONLY_ON, EMOTE_ONLY_OFF)
    def of(msgId: String): NOTICE_EVENT = known.find(_.msgId == msgId).getOrElse(OTHER)
  }

  /** USER: one user's messages were cleared (timeout or ban); CHAT: the whole chat was cleared. */
  sealed trait CLEARCHAT_MODE
  object CLEARCHAT_MODE {
    case object USER extends CLEARCHAT_MODE
    case object CHAT extends CLEARCHAT_MODE
  }
}

package events {

  import types.clearChat.ClearChat
  import types.notice.Notice
  import types.roomstate.Roomstate
  import types.twitchMessage.TwitchMessage
  import types.usernotice.Usernotice
  import types.users.TwitchUser

  /** Receives a client's chat events, on the client's reader thread. Each does nothing unless overridden. */
  trait TwirkListener {
    def onPrivMsg(sender: TwitchUser, message: TwitchMessage): Unit = ()
    def onUsernotice(user: TwitchUser, usernotice: Usernotice): Unit = ()
    def onClearChat(clearChat: ClearChat): Unit = ()
    def onRoomstate(roomstate: Roomstate): Unit = ()
    def onNotice(notice: Notice): Unit = ()
    def onReconnect(): Unit = ()
  }
}

package types {

  package users {
    /** The sender of a message: login, display-name, color (0xRRGGBB) and badges ("set/version"). */
    class TwitchUser(userName: String, displayName: String, color: Int, badges: Array[String]) {
      def getUserName: String = userName
      def getDisplayName: String = displayName
      def getColor: Int = color
      def getBadges: Array[String] = badges
    }
  }

  package emote {
    /** Where an emote stands in a message: from beingIndex up to endIndex, exclusive. */
    class EmoteIndices(val beingIndex: Int, val endIndex: Int)

    class Emote(id: String, pattern: String, indices: java.util.List[EmoteIndices]) {
      def getEmoteIDString: String = id
      def getPattern: String = pattern
      def getIndices: java.util.List[EmoteIndices] = indices
    }
  }

  package cheer {
    sealed abstract class CheerTheme(val value: String)
    object CheerTheme { case object LIGHT extends CheerTheme("light") }
    sealed abstract class CheerType(val value: String)
    object CheerType { case object STATIC extends CheerType("static") }
    sealed abstract class CheerSize(val value: String)
    object CheerSize { case object TINY extends CheerSize("1") }

    /** A cheer word such as "cheer100" in a message that carries bits. */
    class Cheer(message: String, bits: Int) {
      def getMessage: String = message
      def getBits: Int = bits

      /** The image of the cheer's tier, without the scheme. */
      def getImageURL(theme: CheerTheme, cheerType: CheerType, size: CheerSize): String = {
        val tier = List(10000, 5000, 1000, 100).find(bits >= _).getOrElse(1)
        s"d3aqoihi2n8ty8.cloudfront.net/actions/cheer/${theme.value}/${cheerType.value}/$tier/${size.value}.png"
      }
    }
  }

  package twitchMessage {
    class TwitchMessage(content: String, emotes: java.util.List[emote.Emote], cheers: java.util.List[cheer.Cheer]) {
      def getContent: String = content
      def getEmotes: java.util.List[emote.Emote] = emotes
      def getCheers: java.util.List[cheer.Cheer] = cheers
    }
  }

  package usernotice {
    /** A USERNOTICE: the server's system-msg and the user's own text (empty if none). */
    class Usernotice(systemMessage: String, message: String, emotes: java.util.List[emote.Emote]) {
      def getSystemMessage: String = systemMessage
      def getMessage: String = message
      def getEmotes: java.util.List[emote.Emote] = emotes
    }
  }

  package notice {
    import enums.NOTICE_EVENT

    class Notice(rawNoticeID: String, message: String) {
      def getEvent: NOTICE_EVENT = NOTICE_EVENT.of(rawNoticeID)
      def getRawNoticeID: String = rawNoticeID
      def getMessage: String = message
    }
  }

  package clearChat {
    import enums.CLEARCHAT_MODE

    /** duration is the timeout in seconds, -1 for a permanent ban; target is the user's login. */
    class ClearChat(mode: CLEARCHAT_MODE, target: String, duration: Int) {
      def getMode: CLEARCHAT_MODE = mode
      def getTarget: String = target
      def getDuration: Int = duration
    }
  }

  package roomstate {
    trait Roomstate {
      def getBroadcasterLanguage(): String
      def get9kMode(): Int
      def getSubMode(): Int
      def getSlowModeTimer(): Int
      def getRaw(): String
      def getEmoteOnlyMode(): Int
      def getFollowersMode(): Int
    }

    /** Makes the Roomstate of a ROOMSTATE line from its tags (unescaped) and the raw line. */
    trait RoomstateBuilder {
      def build(tags: Map[String, String], rawLine: String): Roomstate
    }
  }
}
