package gui.panels

import gui.widgets.control.{ChoiceSelector, FileDialogButton, SimpleCheckBox, Title}
import scalafx.collections.ObservableBuffer
import scalafx.geometry.Insets
import scalafx.scene.control.Label
import scalafx.scene.layout.GridPane
import util.StreamLink
import util.config.UserConfig

/**
 * The panel to display and modify user settings.
 * Not a ListPanel.
 */
class SettingsPanel extends GridPane {

  /**
   * Empty this panel, then add all settings option
   */
  def initialize(): Unit = {
    // Children are cleared first, so repeated calls rebuild rows 0 to 3 instead of stacking
    // copies.
    children.clear()

    // Second column is always the 'action input' (or button)
    // First column is always the corresponding label

    add(new Title("Settings"), 0, 0)

    add(new Label("Streamlink :"), 0, 1)
    // Each control reads its current value from UserConfig and writes changes back through the
    // paired setter.
    add(
      new FileDialogButton("Select the streamlink executable", UserConfig.getStreamLink, UserConfig.setStreamLink),
      1, 1
    )

    add(new Label("Player :"), 0, 2)
    add(
      new FileDialogButton("Select a video player executable", UserConfig.getPlayer, UserConfig.setPlayer),
      1, 2
    )

    add(new Label("Stream quality :"), 0, 3)
    // The choices come from StreamLink's list of stream qualities.
    add(
      new ChoiceSelector(
        ObservableBuffer(StreamLink.getStreamQualities: _*),
        UserConfig.getQuality,
        UserConfig.setQuality
      ),
      1, 3
    )
  }
  initialize()

  padding = Insets(top = 15, right = 15, bottom = 15, left = 15) // Same as CSS order

  hgap = 10
  vgap = 5

  // Rows 4 to 6 are added after initialize, continuing the grid below the quality row.
  add(new Label("Auto refresh followed streams :"), 0, 4)
  // FollowsPanel reads this flag only when it is constructed, so a change affects only panels
  // created afterwards.
  add(
    new SimpleCheckBox(UserConfig.getRefreshFollows, UserConfig.setRefreshFollows),
    1, 4
  )

  add(new Label("Disable GIF emotes :"), 0, 5)
  add(
    new SimpleCheckBox(UserConfig.getDisableGifEmotes, UserConfig.setDisableGifEmotes),
    1, 5
  )

  add(new Label("Open chat when launching a stream :"), 0, 6)
  add(
    new SimpleCheckBox(UserConfig.getOpenChatWithStream, UserConfig.setOpenChatWithStream),
    1, 6
  )

}
