package gui.panels

import gui.widgets.control.{ClickableButton, Title}
import scalafx.geometry.Pos
import scalafx.scene.control.Label
import scalafx.scene.layout.VBox
import util.LoginManager

/**
  * Asks the user to sign in with Twitch.
  *
  * @param callback called once the token has arrived
  */
class LoginPanel(callback: () => Unit) extends VBox {
  alignment = Pos.Center
  spacing = 10
  children = List(
    new Title("Welcome to Tress"),
    new Label("Sign in with your Twitch account in your browser."),
    new ClickableButton("Sign in with Twitch", () => LoginManager.login(callback))
  )
}
