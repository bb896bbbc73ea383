package util

import java.awt.Desktop
import java.net.{URI, URL}

import scala.util.Try

object Browser {

  /**
   * Opens the url in the default browser.
   */
  def openURL(url: String): Unit = new Thread {
    override def run(): Unit =
      if (Desktop.isDesktopSupported && Desktop.getDesktop.isSupported(Desktop.Action.BROWSE))
        Desktop.getDesktop.browse(new URI(url))
      else
        new ProcessBuilder("xdg-open", url).start()
  }.start()

  /**
   * @return whether the word is an http(s) address that java.net.URL accepts.
   */
  def isUrl(word: String): Boolean = word.matches("https?://\\S+") && Try(new URL(word)).isSuccess
}
