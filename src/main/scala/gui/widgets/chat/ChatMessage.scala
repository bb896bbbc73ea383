package gui.widgets.chat

import java.net.URL

import api.types.TwitchEmote
import api.types.collection.badges.{Badge, BadgeImage, Badges}
import api.types.collection.bttv.BttvEmote
import api.types.collection.ffz.FfzEmote
import com.gikk.twirk.types.cheer.{Cheer, CheerSize, CheerTheme, CheerType}
import com.gikk.twirk.types.emote.Emote
import com.gikk.twirk.types.users.TwitchUser
import gui.widgets.img.{EmoteImg, TwitchBadge}
import javafx.scene.{input => jfsi}
import scalafx.Includes._
import scalafx.geometry.Pos
import scalafx.scene.{CacheHint, Node}
import scalafx.scene.control.{Hyperlink, Label, Tooltip}
import scalafx.scene.layout.{FlowPane, HBox, Region, StackPane}
import scalafx.util.Duration
import util.Browser

import scala.jdk.CollectionConverters._

class ChatMessage(sender: TwitchUser,
                  msgText: String,
                  msgEmotes: List[Emote],
                  cheers: Map[String, Cheer],
                  ffzEmotes: Option[Map[String, FfzEmote]],
                  ffzGlobalEmotes: Option[Map[String, FfzEmote]],
                  bttvEmotes: Option[Map[String, BttvEmote]],
                  bttvGlobalEmotes: Option[Map[String, BttvEmote]],
                  chatBadges: Option[Badges],
                  generalBadges: Option[Badges]) extends FlowPane {
  val user: TwitchUser = sender

  styleClass.add("chat-msg")
  cache = true
  cacheHint = CacheHint.Speed
  private val color = Integer.toHexString(sender.getColor)
  // pad the hex color to six digits
  private val zeroPadding = "0" * (6 - color.length)

  private val userNameLabel = new Label {
    styleClass.add("chat-username")
    style = "-fx-text-fill: derive(#%s%s,-20%%)".format(zeroPadding, color)
    text = sender.getDisplayName + ": "
  }

  private val userBadges = new HBox {
    alignment = Pos.Center
    private val chatBadgeList = chatBadges.getOrElse(new Badges(List())).data
    private val generalBadgeList = generalBadges.getOrElse(new Badges(List())).data
    private val badgesList = generalBadgeList ++ chatBadgeList
    private val badges = badgesList.map { badge =>
      (badge.set_id, badge)
    }.toMap
    sender.getBadges.map(badgeAsSet).foreach { badge =>
      val badgeImg = badges.getOrElse(badge._1, Badge.empty).versions.map { img =>
        (img.id, img)
      }.toMap.getOrElse(badge._2, BadgeImage.empty)
      if (!badgeImg.isEmpty.getOrElse(false)) {
        children.add(buildBadge(badgeImg))
      }
    }

    private def badgeAsSet(badge: String): (String, String) = {
      val badgeSplit = badge.split("/")
      if (badgeSplit.length == 2) (badgeSplit(0), badgeSplit(1))
      else ("", "")
    }
  }

  private case class SimpleEmote(url: String, urlBig: String, start: Int, end: Int, name: String)

  def buildEmote(emote: SimpleEmote) = {
    val twitchEmote = new EmoteImg(emote.url, emote.urlBig, emote.name)
    new StackPane {
      cache = true
      cacheHint = CacheHint.Speed
      styleClass.add("twitch-emote-container")
      children = twitchEmote
    }
  }

  def buildBadge(badge: BadgeImage) = {
    val twitchBadge = new TwitchBadge(badge)
    new StackPane {
      styleClass.add("twitch-emote-container")
      children = twitchBadge
    }
  }

  def buildLabels(text: String): List[Node] = {
    if (text.nonEmpty) {
      text.split(" ").map[Region] { word =>
        val ffzEmote = (ffzEmotes.getOrElse(Map()) ++ ffzGlobalEmotes.getOrElse(Map())).find(word == _._1)
        if (ffzEmote.isDefined) {
          val url = ffzEmote.get._2.url()
          val urlBig = ffzEmote.get._2.url("4")
          buildEmote(SimpleEmote(url, urlBig, 0, 0, word))
        } else {
          val bttvEmote = (bttvEmotes.getOrElse(Map()) ++ bttvGlobalEmotes.getOrElse(Map())).find(word == _._1)
          if (bttvEmote.isDefined) {
            val emote = bttvEmote.get._2

            val urlBig = emote.url(forceGif = true, size = "3x")
            buildEmote(SimpleEmote(emote.url(), urlBig, 0, 0, word))
          } else if (word.nonEmpty && word.charAt(0) == '@') {
            new Label(word + " ") {
              styleClass.addAll("bold", "inherit-text-color")
              wrapText = true
            }
          } else if (Browser.isUrl(word)) {
            val url = new URL(word)
            val link = new Hyperlink(url.getHost) {
              onMouseClicked = (_: jfsi.MouseEvent) => Browser.openURL(url.toString)
            }
            val linkTooltip = new Tooltip(word) {
              showDelay = Duration(0)
              hideDelay = Duration(100.0)
            }
            Tooltip.install(link, linkTooltip)
            link
          } else if (cheers.nonEmpty && cheers.contains(word)) {
            val cheer = cheers(word)
            val cheerType = CheerType.STATIC
            val cheerTheme = CheerTheme.LIGHT
            val cheerSize = CheerSize.TINY
            val cheerImgBaseUrl = cheer.getImageURL(cheerTheme, cheerType, cheerSize)
            val cheerImgUrl = "https://" + cheerImgBaseUrl
            val icon = buildEmote(SimpleEmote(cheerImgUrl, cheerImgUrl, 0, 0, cheer.getMessage))
            val labelText = cheer.getBits + " "
            new Label(labelText, icon)
          } else {
            val subText = if (word.length > 28) word.substring(0, 25) + "..." else word
            new Label(subText + " ") {
              styleClass.add("inherit-text-color")
            }
          }
        }
      }.toList
    } else
      List()
  }

  def buildMessage(text: String, emotes: List[SimpleEmote], offset: Int = 0, nodes: List[Node] = List()): List[Node] = {
    if (emotes.isEmpty) {
      nodes ::: buildLabels(text.drop(offset))
    } else {
      val emote = emotes.head
      val labels = buildLabels(text.slice(offset, emote.start).strip())
      val imgView = buildEmote(emote)
      buildMessage(text, emotes.tail, emote.end, nodes ::: labels ::: List(imgView))
    }
  }

  private val emoteAsList = msgEmotes.flatMap { e =>
    e.getIndices.asScala.map { i =>
      val twitchEmote = TwitchEmote(e.getEmoteIDString, e.getPattern)
      SimpleEmote(twitchEmote.url("1.0"), twitchEmote.url("3.0"), i.beingIndex, i.endIndex, e.getPattern)
    }
  }.sortBy(_.start)

  // "/me" messages arrive wrapped as a CTCP ACTION and take the user's color
  private val message = if (msgText.startsWith("\u0001ACTION")) {
    style = "-fx-text-fill: derive(#%s%s,-20%%)".format(zeroPadding, color)
    msgText.drop(7).trim()
  } else {
    msgText.trim()
  }

  children.add(userBadges)
  children.add(userNameLabel)
  buildMessage(message, emoteAsList).foreach(node => children.add(node))
}
