package gui.widgets.chat

import gui.widgets.jfx2sfx.FAGlyphIcon
import org.controlsfx.glyphfont.FontAwesome

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Future, blocking}
import scalafx.Includes._
import scalafx.application.Platform
import scalafx.scene.control.{ContentDisplay, Label}
import scalafx.scene.layout.{FlowPane, Priority, Region, VBox}

/**
  * Holds the room mode notification labels
  */
class ChatNotificationPanel extends VBox {
  styleClass.add("padding-1em-no-top")
  private val TEXT_GAP: Int = 10
  hgrow = Priority.Always
  spacing = 25

  private val container: VBox = new VBox {
    styleClass.add("grey")
  }

  // For notifications which stay until their conditions are voided
  // emote-only, r9k-only, slow mode, follower/sub only, banned
  private val permNotifContainer: FlowPane = new FlowPane {
    hgap = TEXT_GAP
  }

  /*
  Very important note: If there's a binding which says label is visible if container contains label, every time
  you change label's text the container will rerun the visibility check and update accordingly
   */

  private val emotesOnlyLabel = new Label {
    text = "Emotes only"
    minHeight = Region.USE_PREF_SIZE
    graphic = FAGlyphIcon(FontAwesome.Glyph.INFO.getChar, 16)
    graphicTextGap = TEXT_GAP
    wrapText = true
  }

  private val r9kModeLabel = new Label {
    text = "R9K mode"
    minHeight = Region.USE_PREF_SIZE
    graphic = FAGlyphIcon(FontAwesome.Glyph.INFO.getChar, 16)
    graphicTextGap = TEXT_GAP
    wrapText = true
  }

  private val slowModeLabel = new Label {
    minHeight = Region.USE_PREF_SIZE
    graphic = FAGlyphIcon(FontAwesome.Glyph.INFO.getChar, 16)
    graphicTextGap = TEXT_GAP
    wrapText = true
  }

  private val subModeLabel = new Label {
    text = "Subscriber only"
    minHeight = Region.USE_PREF_SIZE
    graphic = FAGlyphIcon(FontAwesome.Glyph.INFO.getChar, 16)
    graphicTextGap = TEXT_GAP
    wrapText = true
  }

  private val followerModeLabel = new Label {
    graphic = FAGlyphIcon(FontAwesome.Glyph.INFO.getChar, 16)
    graphicTextGap = TEXT_GAP
    wrapText = true
  }

  private val bannedLabel = new Label {
    text = "You are permanently banned"
    minHeight = Region.USE_PREF_SIZE
    graphic = FAGlyphIcon(FontAwesome.Glyph.INFO.getChar, 16)
    graphicTextGap = TEXT_GAP
    wrapText = true
  }
  /**
    * Constructs a removable label used for any kind of messages that don't stay
    * these notifications by default stay for ten seconds and can be removed by clicking on the X
 *
    * @param msg : Notification message
    * @return A graphical notification control
    */
  def buildRemovableLabel(msg: String): Label = {
    return new Label(msg) {
      graphic = FAGlyphIcon(FontAwesome.Glyph.CLOSE.getChar, 16)
      contentDisplay = ContentDisplay.Right
      wrapText = true
      hgrow = Priority.Always
      minHeight = Region.USE_PREF_SIZE
      graphic.value.styleClass.add("clickable")
      graphic.value.onMouseClicked = _ => delete()

      // Delete self on X press
      private def delete(): Unit = {
        // If the X was clicked first, the label is already gone and this removal does nothing, so
        // the later timeout has no visible effect.
        container.children.remove(this)
        updateVisibility()
      }

      // Delete self after ten seconds
      Future {
        // Each notification sleeps 10000 ms (ten seconds) before removing itself. The sleep is
        // marked blocking, so the pool adds threads instead of stalling other futures.
        blocking(Thread.sleep(10000))
        // The timer runs on the global execution context, so the removal is handed back to the
        // JavaFX application thread before it touches the scene graph.
        Platform.runLater {
          delete()
        }
      }
    }
  }

  /**
   * Clearing both lists leaves the outer container empty, so updateVisibility then detaches it
   * from this panel.
   */
  def clear(): Unit = {
    permNotifContainer.children.clear()
    container.children.clear()
    updateVisibility()
  }

  private def updateVisibility(): Unit = {
    // The inner pane is attached or detached first because whether the outer container is empty
    // depends on it. When re-attached, it is appended after any removable labels already shown.
    if (permNotifContainer.children.length == 0) container.children.remove(permNotifContainer)
    else if (!container.children.contains(permNotifContainer.delegate)) container.children.add(permNotifContainer)

    // Hide self if no content
    if (container.children.length == 0) children.remove(container)
    else if (!children.contains(container.delegate)) children.add(container)
  }

  def displayEmotesOnly(): Unit = {
    // JavaFX rejects a node added twice to the same parent, so each display method checks
    // membership first and repeated calls change nothing.
    if (!permNotifContainer.children.contains(emotesOnlyLabel.delegate)) permNotifContainer.children.add(emotesOnlyLabel)
    updateVisibility()
  }

  def displayR9K(): Unit = {
    if (!permNotifContainer.children.contains(r9kModeLabel.delegate)) permNotifContainer.children.add(r9kModeLabel)
    updateVisibility()
  }

  def hideR9K(): Unit = {
    permNotifContainer.children.remove(r9kModeLabel)
    updateVisibility()
  }

  def hideEmotesOnly(): Unit = {
    permNotifContainer.children.remove(emotesOnlyLabel)
    updateVisibility()
  }

  def displaySlowMode(msg: String): Unit = {
    // The text is replaced even when the label is already shown, so a repeat call updates the
    // message in place.
    slowModeLabel.text = msg
    if (!permNotifContainer.children.contains(slowModeLabel.delegate)) permNotifContainer.children.add(slowModeLabel)
    updateVisibility()
  }

  def hideSlowMode(): Unit = {
    permNotifContainer.children.remove(slowModeLabel)
    updateVisibility()
  }

  def displaySubMode(): Unit = {
    if (!permNotifContainer.children.contains(subModeLabel.delegate)) permNotifContainer.children.add(subModeLabel)
    updateVisibility()
  }

  def hideSubMode(): Unit = {
    permNotifContainer.children.remove(subModeLabel)
    updateVisibility()
  }

  def displayFollowerMode(msg: String): Unit = {
    followerModeLabel.text = msg
    if (!permNotifContainer.children.contains(followerModeLabel.delegate)) permNotifContainer.children.add(followerModeLabel)
    updateVisibility()
  }

  def hideFollowerMode(): Unit = {
    permNotifContainer.children.remove(followerModeLabel)
    updateVisibility()
  }

  /**
    * Creates a not permanent notification
    *
    * @param msg : Notification text
    */
  def displayOtherNotification(msg: String): Unit = {
    // Removable labels are never deduplicated, so sending the same message twice shows two labels.
    container.children.add(buildRemovableLabel(msg))
    updateVisibility()
  }

  /**
    * Displays permanent notification banned
    */
  def displayBanned(): Unit = {
    if (!permNotifContainer.children.contains(bannedLabel.delegate)) permNotifContainer.children.add(bannedLabel)
    updateVisibility()
  }

}
