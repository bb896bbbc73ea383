/*
 * A JavaFX chat pane for one Twitch channel that holds two IRC clients: one receives chat traffic
 * and the other sends messages and receives notices. At construction it starts fetching the
 * channel and global emote sets and badges as futures, creates both clients, attaches listeners
 * and connects them in the background. Listener callbacks turn each event into nodes or
 * notification-panel changes and hand UI work to Platform.runLater. The message column is trimmed
 * to a fixed size unless the user has scrolled up. An emote picker with three tabs is built lazily
 * the first time the smiley button is pressed.
 */
package gui.widgets.chat

import javafx.scene.robot.Robot

import api.types.collection.bttv.{BttvEmote, BttvEmotes}
import api.types.collection.ffz.{FfzEmote, FfzEmotes}
import api.types.collection.badges.Badges
import api.types.collection.TwitchEmotes
import api.types.{Stream, User}
import com.gikk.twirk.enums.{CLEARCHAT_MODE, NOTICE_EVENT}
import com.gikk.twirk.events.TwirkListener
import com.gikk.twirk.types.clearChat.ClearChat
import com.gikk.twirk.types.notice.Notice
import com.gikk.twirk.types.roomstate.Roomstate
import com.gikk.twirk.types.users.TwitchUser
import com.gikk.twirk.types.twitchMessage.TwitchMessage
import com.gikk.twirk.types.usernotice.Usernotice
import com.gikk.twirk.{Twirk, TwirkBuilder}
import com.typesafe.scalalogging.LazyLogging
import gui.widgets.chat.types.ChatRoomstateBuilder
import gui.widgets.control.ClickableButton
import gui.widgets.img.EmoteImg
import gui.widgets.jfx2sfx.FAGlyphIcon
import org.controlsfx.glyphfont.FontAwesome

import scala.collection.mutable.ListBuffer
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success}
import scalafx.Includes._
import scalafx.application.Platform
import scalafx.geometry.{HPos, Pos}
import scalafx.scene.control._
import scalafx.scene.input.KeyEvent
import scalafx.scene.layout._
import util.config.UserConfig

/**
 * The chat area for a stream
 *
 * @param stream The stream whose chat is displayed
 */
class Chat(stream: Stream) extends VBox with LazyLogging {

    this.styleClass.add("chat-container")
    this.vgrow = Priority.Always

    /**
     * IRC channel names are the lowercased login with a leading '#', so a login of "SomeName"
     * joins "#somename".
     */
    private val channel = "#"+stream.user_login.get.toLowerCase
    private val nick = User.authenticatedUser.display_name
    /**
     * The token is prefixed as the IRC password, giving "oauth:<token>".
     */
    private val oauth = "oauth:%s".format(UserConfig.getToken.get)
    /**
     * Set by handleMessage whenever the scroll bar is not at the bottom; it stops the height
     * listener from jumping to the end and postpones trimming until MAX_SCROLL_MSG is passed.
     */
    private var autoScrollDisabled = false

    /**
     * MAX_MSG is the size the column is cut back to. MAX_SCROLL_MSG is how far it may grow while
     * the user is scrolled up.
     */
    private val MAX_MSG = 150
    private val MAX_SCROLL_MSG = 500

    /**
     * These initializers call createIrcChat and createIrcChatWrite, which read channel, nick and
     * oauth, so they must stay below those vals or the builders would get null. Both vars are
     * replaced by makeConnection when a client is rebuilt.
     */
    private var ircChat: Twirk = createIrcChat
    private var ircChatWrite: Twirk = createIrcChatWrite

    /**
     * All lookups start as soon as the pane is built. Messages are rendered with whatever has
     * finished by then, through the Option getters below.
     */
    private val ffzEmotesFuture: Future[Map[String, FfzEmote]] = FfzEmotes.getEmotes(stream.user_id)
    private val ffzEmotesGlobalFuture: Future[Map[String, FfzEmote]] = FfzEmotes.getGlobalEmotes
    private val bttvEmotesFuture: Future[Map[String, BttvEmote]] = BttvEmotes.getEmotes(stream.user_login.getOrElse(""))
    private val bttvEmotesGlobalFuture: Future[Map[String, BttvEmote]] = BttvEmotes.getGlobalEmotes
    private val twitchEmotesFuture: Future[TwitchEmotes] = TwitchEmotes.getEmotes(User.authenticatedUser.id)
    private val chatBadgesFuture: Future[Badges] = Badges.getBadges(stream.user_id)
    private val generalBadgesFuture: Future[Badges] = Badges.getGeneralBadges

    /**
     * Holds only the ChatMessage nodes, not the notice or ban containers, so handleClearChat can
     * find a user's messages without scanning every child node.
     */
    val messages = ListBuffer[ChatMessage]()

    private val chatMessages: VBox = new VBox {
        styleClass.addAll("chat", "padding-1em")
        alignment = Pos.Center
        vgrow = Priority.Always
    }

    private val scrollContainer = new ScrollPane {
        fitToWidth = true
        fitToHeight = true
        vgrow = Priority.Always
        vbarPolicy = ScrollPane.ScrollBarPolicy.Always
        hbarPolicy = ScrollPane.ScrollBarPolicy.Never
        content = chatMessages
    }

    // New messages grow the column's height, so scrolling on height change keeps the newest line
    // in view while auto-scroll is on.
    chatMessages.height.onChange {
        if (!autoScrollDisabled)
            scrollDown()
    }

    // Example: with auto-scroll on, a 151st child gives an overflow of 1 and the oldest node is
    // dropped. While scrolled up, nothing is removed until the count passes 500; at 501 the first
    // 351 nodes go at once, back to 150. The removal fires this handler again, where the overflow
    // is now zero.
    chatMessages.children.onChange {
        val overflow = chatMessages.children.length - MAX_MSG
        // The buffer is trimmed by its own overflow because it counts only chat messages, while
        // the children also include notice containers, progress and status labels.
        val overflowMsg = messages.length - MAX_MSG
        if (overflow > 0 && (!autoScrollDisabled || chatMessages.children.length > MAX_SCROLL_MSG)) {
            chatMessages.children.removeRange(0, overflow)
        }
        if (overflowMsg > 0 && (!autoScrollDisabled || chatMessages.children.length > MAX_SCROLL_MSG)) {
            messages.remove(0, overflowMsg)
        }
    }

    def scrollUp(): Unit = scrollContainer.vvalue = 0.0

    def scrollDown(): Unit = scrollContainer.vvalue = 1.0

    /**
     * Each getter returns None while its future is still running or if it failed (toOption maps a
     * Failure to None). Only a successful result is passed to ChatMessage, so messages received
     * earlier are built without that source.
     */
    def bttvEmotes: Option[Map[String, BttvEmote]] = if (bttvEmotesFuture.isCompleted && bttvEmotesFuture.value.isDefined) bttvEmotesFuture.value.get.toOption else None

    def bttvGlobalEmotes: Option[Map[String, BttvEmote]] = if (bttvEmotesGlobalFuture.isCompleted && bttvEmotesGlobalFuture.value.isDefined) bttvEmotesGlobalFuture.value.get.toOption else None

    def ffzEmotes: Option[Map[String, FfzEmote]] = if (ffzEmotesFuture.isCompleted && ffzEmotesFuture.value.isDefined) ffzEmotesFuture.value.get.toOption else None

    def ffzGlobalEmotes: Option[Map[String, FfzEmote]] = if (ffzEmotesGlobalFuture.isCompleted && ffzEmotesGlobalFuture.value.isDefined) ffzEmotesGlobalFuture.value.get.toOption else None

    def chatBadges: Option[Badges] = if (chatBadgesFuture.isCompleted && chatBadgesFuture.value.isDefined) chatBadgesFuture.value.get.toOption else None

    def generalBadges: Option[Badges] = if (generalBadgesFuture.isCompleted && generalBadgesFuture.value.isDefined) generalBadgesFuture.value.get.toOption else None

    private val notificationPanel = new ChatNotificationPanel()

    private val chatInput: TextField = new TextField {
        hgrow = Priority.Always
        promptText = "Enter a message"

        // Enter sends and yields sendMsg's result, and only then is the field emptied, so a failed
        // send keeps the text. Tab keeps focus in the field and presses End through a Robot to
        // move the caret, and reports nothing sent.
        onKeyPressed = (e: KeyEvent) => {
            val sent = e.code match {
                case scalafx.scene.input.KeyCode.Enter => sendMsg(text.value)
                case scalafx.scene.input.KeyCode.Tab =>
                    this.requestFocus()
                    val r = new Robot()
                    r.keyPress(scalafx.scene.input.KeyCode.End)
                    false
                case _ => false
            }
            if (sent) {
                text = ""
            }
        }
    }

    /**
     * Width and height are bound to the input's height so the button stays square next to it.
     */
    private val emotesBtn: Button = new ClickableButton("", () => displayEmoteSelector()) {
        graphic = FAGlyphIcon(FontAwesome.Glyph.SMILE_ALT.getChar, 14)
        prefHeight <== chatInput.height
        prefWidth <== chatInput.height
    }

    private val chatInputContainer = new HBox {
        styleClass.add("padding-1em-no-top")
        spacing = 5
        children = List(
            chatInput,
            emotesBtn
        )
    }

    // Both clients were just created, so nothing is closed. They get their listeners here, and
    // this only connects them, asynchronously.
    addListeners(toRead = true, toWrite = true)
    connect(closeRead = false, closeWrite = false)

    // The emote selector, when shown, is inserted at index 1, between the message area and the
    // notification panel.
    this.children = List(
        scrollContainer,
        notificationPanel,
        chatInputContainer
    )

    /**
     * Being lazy, this VBox and its onComplete registration exist only once the selector is first
     * opened. If the future has already finished by then, the callback runs straight away on the
     * global pool, so UI changes still go through runLater.
     */
    private lazy val twitchEmotesList: VBox = new VBox {
        styleClass.add("padding-1em")
        spacing = 20

        twitchEmotesFuture.onComplete {
            case Success(e) => Platform.runLater {
                val flowPane = new FlowPane() {
                    columnHalignment = HPos.Center
                    hgap = 5
                    vgap = 5
                }
                e.objects.foreach { emote =>
                    // Only names made entirely of word characters are shown, so "Kappa" is listed
                    // while a name such as ":)" is skipped.
                    if (emote.name.matches("\\w+")) {
                        flowPane.children.add(
                            new EmoteImg(
                                emote.url(),
                                emote.url("3.0"),
                                emote.name,
                                () => appendToInput(emote.name)
                            )
                        )
                    }
                }
                children.add(flowPane)
            }
            case Failure(_) => Platform.runLater {
                children.add(new Label("Failed to retrieve Twitch emote list"))
            }
        }
    }

    /**
     * The channel and global FFZ sets fill separate FlowPanes, each failing on its own with its
     * own label, so one failed request leaves the other list intact.
     */
    private lazy val ffzEmotesList: VBox = new VBox {
        styleClass.add("padding-1em")
        spacing = 20

        private val ffzChannelList = new FlowPane() {
            columnHalignment = HPos.Center
            hgap = 5
            vgap = 5
        }

        private val ffzGlobalList = new FlowPane() {
            columnHalignment = HPos.Center
            hgap = 5
            vgap = 5
        }

        children.addAll(ffzChannelList, ffzGlobalList)

        ffzEmotesFuture.onComplete {
            case Success(emotes) => Platform.runLater {
                emotes.foreach { e =>
                    ffzChannelList.children.add(
                        new EmoteImg(e._2.url("1"), e._2.url("4"), e._2.name, () => appendToInput(e._2.name))
                    )
                }
            }
            case Failure(_) => Platform.runLater {
                ffzChannelList.children.add(new Label("Failed to retrieve emote list for this channel"))
            }
        }

        ffzEmotesGlobalFuture.onComplete {
            case Success(emotes) => Platform.runLater {
                emotes.foreach { e =>
                    ffzGlobalList.children.add(
                        new EmoteImg(e._2.url("1"), e._2.url("4"), e._2.name, () => appendToInput(e._2.name))
                    )
                }
            }
            case Failure(_) => Platform.runLater {
                ffzGlobalList.children.add(new Label("Failed to retrieve global list for this channel"))
            }
        }
    }

    /**
     * Mirrors the FFZ list, but BTTV emotes are keyed and inserted by their code rather than a
     * name.
     */
    private lazy val bttvEmotesList: VBox = new VBox {
        styleClass.add("padding-1em")
        spacing = 20

        private val bttvChannelList = new FlowPane() {
            columnHalignment = HPos.Center
            hgap = 5
            vgap = 5
        }

        private val bttvGlobalList = new FlowPane() {
            columnHalignment = HPos.Center
            hgap = 5
            vgap = 5
        }

        children.addAll(bttvChannelList, bttvGlobalList)

        bttvEmotesFuture.onComplete {
            case Success(emotes) => Platform.runLater {
                emotes.foreach { e =>
                    bttvChannelList.children.add(
                        new EmoteImg(e._2.url(forceGif = true), e._2.url(true, "3x"), e._2.code, () => appendToInput(e._2.code))
                    )
                }
            }
            case Failure(_) => Platform.runLater {
                bttvChannelList.children.add(new Label("Failed to retrieve emote list for this channel"))
            }
        }

        bttvEmotesGlobalFuture.onComplete {
            case Success(emotes) => Platform.runLater {
                emotes.foreach { e =>
                    bttvGlobalList.children.add(
                        new EmoteImg(e._2.url(forceGif = true), e._2.url(true, "3x"), e._2.code, () => appendToInput(e._2.code))
                    )
                }
            }
            case Failure(_) => Platform.runLater {
                bttvGlobalList.children.add(new Label("Failed to retrieve global emote list"))
            }
        }
    }

    private lazy val twitchEmotesScroll = new ScrollPane() {
        styleClass.add("grey-scrollbar")
        fitToWidth = true
        fitToHeight = true
        vbarPolicy = ScrollPane.ScrollBarPolicy.Always
        hbarPolicy = ScrollPane.ScrollBarPolicy.Never
        content = twitchEmotesList
    }

    private lazy val ffzEmotesScroll = new ScrollPane() {
        styleClass.add("grey-scrollbar")
        fitToWidth = true
        fitToHeight = true
        vbarPolicy = ScrollPane.ScrollBarPolicy.Always
        hbarPolicy = ScrollPane.ScrollBarPolicy.Never
        content = ffzEmotesList
    }

    private lazy val bttvEmotesScroll = new ScrollPane() {
        styleClass.add("grey-scrollbar")
        fitToWidth = true
        fitToHeight = true
        vbarPolicy = ScrollPane.ScrollBarPolicy.Always
        hbarPolicy = ScrollPane.ScrollBarPolicy.Never
        content = bttvEmotesList
    }

    private lazy val emotesSelectorTwitchTab = new Tab() {
        text = "Global"
        closable = false
        content = twitchEmotesScroll
    }

    private lazy val emotesSelectorFfzTab = new Tab() {
        text = "FFZ"
        closable = false
        content = ffzEmotesScroll
    }

    private lazy val emotesSelectorBttVTab = new Tab() {
        text = "BTTV"
        closable = false
        content = bttvEmotesScroll
    }

    /**
     * The minimum height is five input rows, and the preferred height follows it.
     */
    private lazy val emotesSelectorTabPane: TabPane = new TabPane {
        styleClass.add("padding-1em")
        minHeight <== chatInput.height * 5
        prefHeight <== minHeight
        tabs.addAll(
            emotesSelectorTwitchTab,
            emotesSelectorFfzTab,
            emotesSelectorBttVTab
        )
    }

    /**
     * Toggles the picker: it is removed when present and put back at index 1 otherwise. The first
     * call forces every lazy emote val to be built.
     */
    def displayEmoteSelector(): Unit = {
        // the children list holds the JavaFX nodes, so compare against the delegate
        if (this.children.contains(emotesSelectorTabPane.delegate)) {
            this.children.remove(emotesSelectorTabPane.delegate)
        } else {
            this.children.add(1, emotesSelectorTabPane)
        }
    }

    /**
     * Keeps a single space between tokens and leaves one trailing space for the next word.
     * Example: "hi" plus "Kappa" gives "hi Kappa ", "hi " gives "hi Kappa ", and an empty field
     * gives "Kappa ". The caret is then moved to the end.
     */
    def appendToInput(text: String): Unit = {
        val chatText = chatInput.text.value
        if (!chatText.endsWith(" ") && !chatText.isEmpty) {
            chatInput.text = chatText + " " + text.strip + " "
        } else {
            chatInput.text = chatText + text.strip + " "
        }
        chatInput.requestFocus()
        chatInput.positionCaret(chatInput.text.value.length)
    }

    /**
     * Send a message to the chat channel
     *
     * @param msg Message to send
     */
    def sendMsg(msg: String): Boolean = {
        // Only the write client sends. A blank or whitespace-only message, or a disconnected
        // client, returns false so the input keeps its text.
        if (ircChatWrite.isConnected && msg.strip != "") {
            ircChatWrite.channelMessage(msg)
            true
        } else {
            false
        }
    }

    private def handleMessage(sender: TwitchUser, message: TwitchMessage): Unit = {
        // Any position other than exactly the bottom counts as the user reading history, which
        // switches auto-scroll and early trimming off until they scroll back down.
        if (scrollContainer.vvalue.value != 1.0) {
            autoScrollDisabled = true
        } else {
            autoScrollDisabled = false
        }
        val chatMessage = new ChatMessage(
            sender,
            message.getContent,
            message.getEmotes.asScala.toList,
            message.getCheers.asScala.map(c => c.getMessage -> c).toMap,
            ffzEmotes,
            ffzGlobalEmotes,
            bttvEmotes,
            bttvGlobalEmotes,
            chatBadges,
            generalBadges
        )
        // messages is only touched on the FX thread, where the children handler trims it.
        Platform.runLater {
            messages += chatMessage
            chatMessages.children.add(chatMessage)
        }
    }

    /**
     * Notices arrive on the write client. The ON events leave the panel untouched, because
     * handleRoomState already shows those modes; the OFF events hide the matching indicator.
     */
    private def handleNotification(notice: Notice): Unit = {
        notice.getEvent match {
            case NOTICE_EVENT.SLOW_ON => // ignored
            case NOTICE_EVENT.SLOW_OFF => Platform.runLater {
                notificationPanel.hideSlowMode()
            }
            case NOTICE_EVENT.SUBSCRIBER_MODE_ON => // ignored
            case NOTICE_EVENT.SUBSCRIBER_MODE_OFF => Platform.runLater {
                notificationPanel.hideSubMode()
            }
            case NOTICE_EVENT.R9K_ON => // ignored
            case NOTICE_EVENT.R9K_OFF => Platform.runLater {
                notificationPanel.hideR9K()
            }
            case NOTICE_EVENT.EMOTE_ONLY_ON => // ignored
            case NOTICE_EVENT.EMOTE_ONLY_OFF => Platform.runLater {
                notificationPanel.hideEmotesOnly()
            }
            // Unmapped events are matched on the raw notice id. Follower-mode ids are dropped, a
            // ban shows the banned state, and any other id shows the notice text.
            case _ => notice.getRawNoticeID match {
                case "followers_on_zero" => // ignored
                case "followers_on" => // ignored
                case "followers_off" => // ignored
                case "msg_banned" => Platform.runLater {
                    notificationPanel.displayBanned()
                }
                case _ => Platform.runLater {
                    notificationPanel.displayOtherNotification(notice.getMessage)
                }
            }
        }
    }

    /**
     * Sub, raid and similar notices become a grey info line with the system text. When the user
     * also typed a message, it is added below as a greyed ChatMessage with no cheers. The
     * container is never added to messages, so it is not marked by handleClearChat.
     */
    private def handleNotice(user: TwitchUser, notice: Usernotice): Unit = {
        val sysMsg = notice.getSystemMessage
        val msg = notice.getMessage
        val msgLabel = new Label(sysMsg) {
            styleClass.add("grey")
            hgrow = Priority.Always
            wrapText = true
            minHeight = scalafx.scene.layout.Region.USE_PREF_SIZE
            graphicTextGap = 10
            graphic = FAGlyphIcon(FontAwesome.Glyph.INFO_CIRCLE.getChar, 16)
        }
        val msgContainer = new VBox {
            styleClass.add("padding-0.5em-no-side")
            children = msgLabel
            hgrow = Priority.Always
            spacing = 5
        }
        if (!msg.isBlank) {
            val chatMessage = new ChatMessage(
                user,
                msg,
                notice.getEmotes.asScala.toList,
                Map(),
                ffzEmotes,
                ffzGlobalEmotes,
                bttvEmotes,
                bttvGlobalEmotes,
                chatBadges,
                generalBadges
            )
            chatMessage.styleClass.addAll("grey", "padding-0.5em")
            msgContainer.children.add(chatMessage)
        }
        Platform.runLater {
            chatMessages.children.add(msgContainer)
        }
    }

    /**
     * Only single-user clears are shown. A duration of -1 reads as a permanent ban; otherwise, for
     * example, a duration of 600 prints "user got timed out for 600s." Whole-chat clears and other
     * modes do nothing.
     */
    def handleClearChat(clearChat: ClearChat): Unit = {
        clearChat.getMode match {
            case CLEARCHAT_MODE.USER =>
                val msgLabel = new Label {
                    text = if (clearChat.getDuration == -1) {
                        "%s got permanently banned.".format(clearChat.getTarget)
                    } else {
                        "%s got timed out for %ds.".format(clearChat.getTarget, clearChat.getDuration)
                    }
                    styleClass.add("grey")
                    hgrow = Priority.Always
                    wrapText = true
                    minHeight = scalafx.scene.layout.Region.USE_PREF_SIZE
                    graphicTextGap = 10
                    graphic = FAGlyphIcon(FontAwesome.Glyph.BAN.getChar, 16)
                }
                val msgContainer = new VBox {
                    styleClass.add("padding-0.5em-no-side")
                    children = msgLabel
                    hgrow = Priority.Always
                    spacing = 5
                }
                // Every buffered message whose sender's username equals the target gets the
                // "deleted" style. Both runLater blocks run in the order they were posted, so the
                // marking happens before the notice line is added.
                Platform.runLater {
                    messages.foreach(msg => {
                        if (msg.user.getUserName == clearChat.getTarget) {
                            msg.styleClass.add("deleted")
                        }
                    })
                }
                Platform.runLater {
                    chatMessages.children.add(msgContainer)
                }
            case CLEARCHAT_MODE.CHAT => // Ignored
            case _ =>  // Ignored
        }
    }

    /**
     * Each mode is switched on or off only for the values tested. Any other value leaves that
     * indicator as it is, so a partial room-state update does not clear modes it does not mention.
     */
    private def handleRoomState(state: Roomstate): Unit = {
        val r9kMode = state.get9kMode
        val subMode = state.getSubMode
        val slowTimer = state.getSlowModeTimer
        val emoteMode = state.getEmoteOnlyMode
        val followerMode = state.getFollowersMode
        Platform.runLater {
            if (r9kMode == 1) {
                notificationPanel.displayR9K()
            } else if (r9kMode == 0) {
                notificationPanel.hideR9K()
            }
            if (subMode == 1) {
                notificationPanel.displaySubMode()
            } else if (subMode == 0) {
                notificationPanel.hideSubMode()
            }
            // A timer of 30 shows "Slow mode (30s)", and followerMode 10 below shows "Follower
            // Only (10min)".
            if (slowTimer > 0) {
                notificationPanel.displaySlowMode("Slow mode (%ss)".format(slowTimer))
            } else if (slowTimer == 0) {
                notificationPanel.hideSlowMode()
            }
            if (followerMode > 0) {
                notificationPanel.displayFollowerMode("Follower Only (%smin)".format(followerMode))
            } else if (followerMode == 0) {
                notificationPanel.hideFollowerMode()
            }
            if (emoteMode == 1) {
                notificationPanel.displayEmotesOnly()
            } else if (emoteMode == 0) {
                notificationPanel.hideEmotesOnly()
            }
        }
    }

    /**
     * Add twirk listeners to handle messages and other events of the chat
     */
    private def addListeners(toRead: Boolean, toWrite: Boolean): Unit = {
        // The read client handles chat lines, user notices, clears and room state. Its reconnect
        // rebuilds only itself, since closeRead keeps its default of true.
        val chatListener: TwirkListener = new TwirkListener {
            override def onPrivMsg(sender: TwitchUser, message: TwitchMessage): Unit = handleMessage(sender, message)

            override def onUsernotice(user: TwitchUser, usernotice: Usernotice): Unit = handleNotice(user, usernotice)

            override def onClearChat(clearChat: ClearChat): Unit = handleClearChat(clearChat)

            override def onRoomstate(roomstate: Roomstate): Unit = handleRoomState(roomstate)

            override def onReconnect(): Unit = connect(closeWrite = false)
        }

        // The write client handles only notices, and its reconnect rebuilds just the write client.
        val chatWriteListener: TwirkListener = new TwirkListener {
            override def onNotice(n: Notice): Unit = handleNotification(n)

            override def onReconnect(): Unit = connect(closeRead = false)
        }

        // The flags mean "this client is new": the constructor passes both, and makeConnection
        // passes only the ones it rebuilt, so a kept client never gets a second listener.
        if (toRead) ircChat.addIrcListener(chatListener)
        if (toWrite) ircChatWrite.addIrcListener(chatWriteListener)
    }

    /**
     * Only the reading client gets the custom room-state builder, since only its listener handles
     * room state.
     */
    private def createIrcChat: Twirk = new TwirkBuilder(channel, nick, oauth).setRoomstateBuilder(new ChatRoomstateBuilder).build
    private def createIrcChatWrite: Twirk = new TwirkBuilder(channel, nick, oauth).build

    /**
     * Synchronized on the pane so that overlapping connect or reconnect calls rebuild and connect
     * one at a time. The column is replaced by a spinner first, then by a "Connected !" label once
     * both clients are up.
     */
    private def makeConnection(closeRead: Boolean = true, closeWrite: Boolean = true): Unit = synchronized {
        Platform.runLater {
            chatMessages.children.clear()
            chatMessages.alignment = Pos.Center
            chatMessages.children = new ProgressIndicator
        }

        // A rebuilt client replaces the old one after closing it. The connect calls below block
        // the background thread, which is why connect runs this in a Future.
        if (closeWrite) {
            ircChatWrite.close()
            ircChatWrite = createIrcChatWrite
        }
        if (closeRead) {
            ircChat.close()
            ircChat = createIrcChat
        }

        // Any client still disconnected, kept or new, is connected here, write client first.
        if(!ircChatWrite.isConnected) {
            logger.info("Connecting to {} (write only)", channel)
            ircChatWrite.connect()
            logger.info("Connected to {} (write only)", channel)
        }
        if (!ircChat.isConnected) {
            logger.info("Connecting to {}", channel)
            ircChat.connect()
            logger.info("Connected to {}", channel)
        }

        Platform.runLater {
            val connectedLabel = new Label("Connected !") {
                graphic = FAGlyphIcon(FontAwesome.Glyph.CHECK_CIRCLE_ALT.getChar, 16)
            }
            chatMessages.children.clear()
            chatMessages.alignment = Pos.TopLeft
            chatMessages.children.add(connectedLabel)
        }

        // Listeners are attached to the rebuilt clients only; a kept client already has its own.
        addListeners(closeRead, closeWrite)
    }

    /**
     * Runs the connection on the global execution context. The callback fires on success and on
     * failure, so a caller can always re-enable its controls. On failure the exception message is
     * shown in the column.
     */
    def connect(closeRead: Boolean = true, closeWrite: Boolean = true, callback: () => Unit = () => ()): Unit = {
        Future {
            makeConnection(closeRead, closeWrite)
        }.onComplete {
            case Success(_) => callback()
            case Failure(e) =>
                callback()
                Platform.runLater {
                    chatMessages.children.clear()
                    chatMessages.children.add(new Label("Connection Failed, please try again\n(%s)".format(e.getMessage)))
                }
        }
    }

    /**
     * Clears mode indicators and rebuilds both clients, since closeRead and closeWrite keep their
     * defaults of true. New room-state events then repaint the panel.
     */
    def reload(callback: () => Unit = () => ()): Unit = {
        notificationPanel.clear()
        connect(callback = callback)
    }

    /**
     * Empties the buffer and the column together so handleClearChat has nothing left to mark. The
     * children handler sees a negative overflow and removes nothing.
     */
    def clear(): Unit = {
        messages.clear()
        chatMessages.children.clear()
    }

    /**
     * Disconnect from IRC on a new thread
     */
    def shutdown(): Unit = {
        new Thread {
            override def run(): Unit = {
                ircChat.disconnect()
                ircChatWrite.disconnect()
            }
        }.start()
    }
}
