package util

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import api.RESTClient
import api.types.User
import api.webserver.WebServer
import gui.panels.{MainPanel, SideMenu}
import scalafx.application.Platform
import util.config.APIConfig

import scala.util.Try

/**
  * Signs the user in through Twitch in the browser, and off.
  */
object LoginManager {

  /**
    * Shows the login panel; once signed in, the followed streams and the avatar load.
    */
  def displayLoginPanel(): Unit = MainPanel.displayLoginPanel(() => {
    SideMenu.updateUser()
    MainPanel.displayFollowsPanel()
  })

  /**
    * Opens Twitch's sign-in, which redirects to WebServer with the token.
    *
    * @param callback called on the FX thread once the token is stored
    */
  def login(callback: () => Unit): Unit = {
    WebServer.start { token =>
      RESTClient.setToken(token)
      User.clearCache()
      Platform.runLater(callback())
    }
    Browser.openURL(APIConfig.getOauthAuthorizeURL
      .replace("<client ID>", APIConfig.getClientID)
      .replace("<redirect URI>", URLEncoder.encode(WebServer.address, StandardCharsets.UTF_8)))
  }

  /**
    * Revokes and forgets the token, then shows the login panel.
    */
  def logoff(): Unit = new Thread {
    override def run(): Unit = {
      Try(RESTClient.revokeToken)
      RESTClient.setToken("")
      User.clearCache()
      Platform.runLater(displayLoginPanel())
    }
  }.start()
}
