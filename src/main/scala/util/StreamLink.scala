package util

import errors.StreamLinkMissingError
import scalafx.application.Platform
import util.config.UserConfig

import scala.io.Source

object StreamLink {

  def getStreamQualities: List[String] =
    List("best", "1080p60", "1080p", "720p60", "720p", "480p", "360p", "160p", "worst", "audio_only")

  /**
   * Plays the channel's stream with the configured streamlink, player and quality.
   *
   * @param channel the login of the channel
   * @param onError gets streamlink's output, on the FX thread, when it fails
   */
  def launch(channel: String, onError: String => Unit): Unit = {
    val streamlink = UserConfig.getStreamLink.getOrElse(throw new StreamLinkMissingError)
    val player = UserConfig.getPlayer.map(p => List("--player", p)).getOrElse(Nil)
    val command = streamlink :: player ::: List("twitch.tv/" + channel, UserConfig.getQuality.getOrElse("best"))
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    new Thread {
      override def run(): Unit = {
        val output = Source.fromInputStream(process.getInputStream).mkString
        if (process.waitFor() != 0) Platform.runLater(onError(output))
      }
    }.start()
  }
}
