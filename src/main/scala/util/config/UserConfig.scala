/*
 * Keeps the user's settings in memory. They are read once from user.conf in the working directory
 * when the object is first used, and defaults are used if that file is absent. Getters return
 * values from the in-memory copy. Each setter swaps in an updated copy and then rewrites the whole
 * file from it, so the file matches every value set so far. A file that fails to load stops
 * initialization with an APIConfigError.
 */
package util.config

import java.io.PrintWriter
import java.nio.file.{Files, Path, Paths}

import errors.APIConfigError
import pureconfig._
import pureconfig.generic.auto._

/**
  * Object to manage the user configuration kept in the config file.
  * The config file uses HOCON
  */
object UserConfig {
  /**
   * Optional fields stay None until set, while the three Booleans carry defaults, so missing keys
   * give true, false and false.
   */
  private case class Config(token: Option[String] = None, player: Option[String] = None, streamlink: Option[String] = None, quality: Option[String] = None, height: Option[Double] = None, width: Option[Double] = None, maximized: Option[Boolean] = None, refreshFollows: Boolean = true, disableGifEmotes: Boolean = false, openChatWithStream: Boolean = false)

  private val file = "user.conf"
  private val path: Path = Paths.get(file)

  /**
   * This is evaluated once, during object initialization, and only the setters reassign it
   * afterwards.
   */
  private var conf: Config = {
    if (Files.exists(path)) {
      // pureconfig maps camelCase fields to kebab-case keys, so refreshFollows is read from
      // refresh-follows.
      ConfigSource.default(ConfigSource.file(path)).load[Config] match {
        case Right(config) => config
        case Left(error) => throw new APIConfigError(error.toString)
      }
    }
    else { //Create default if no file
      // Nothing is written here, so the file is first created by the first setter call.
      Config()
    }
  }

  def getToken: Option[String] = conf.token
  def getStreamLink: Option[String] = conf.streamlink
  def getPlayer: Option[String] = conf.player
  def getQuality: Option[String] = conf.quality
  def getHeight: Option[Double] = conf.height
  def getWidth: Option[Double] = conf.width
  def getIsMaximized: Option[Boolean] = conf.maximized
  def getRefreshFollows: Boolean = conf.refreshFollows
  def getDisableGifEmotes: Boolean = conf.disableGifEmotes
  def getOpenChatWithStream: Boolean = conf.openChatWithStream

  def setToken(token: String): Unit = {
    conf = conf.copy(token = Some(token))
    saveConf()
  }
  def setStreamLink(link: String): Unit = {
    conf = conf.copy(streamlink = Some(link))
    saveConf()
  }
  def setPlayer(link: String): Unit = {
    conf = conf.copy(player = Some(link))
    saveConf()
  }
  def setQuality(quality: String): Unit = {
    conf = conf.copy(quality = Some(quality))
    saveConf()
  }
  def setHeight(height: Double): Unit = {
    conf = conf.copy(height = Some(height))
    saveConf()
  }
  def setWidth(width: Double): Unit = {
    conf = conf.copy(width = Some(width))
    saveConf()
  }
  def setMaximized(maximized: Boolean): Unit = {
    conf = conf.copy(maximized = Some(maximized))
    saveConf()
  }
  def setRefreshFollows(refresh: Boolean): Unit = {
    conf = conf.copy(refreshFollows = refresh)
    saveConf()
  }
  def setDisableGifEmotes(disable: Boolean): Unit = {
    conf = conf.copy(disableGifEmotes = disable)
    saveConf()
  }
  def setOpenChatWithStream(open: Boolean): Unit = {
    conf = conf.copy(openChatWithStream = open)
    saveConf()
  }

  /**
   * This renders the entire current config, not just the changed field, and PrintWriter empties
   * the existing file before writing. The finally block closes the file even if write throws.
   */
  private def saveConf(): Unit = {
    val writer = ConfigWriter[Config].to(conf)
    val out = new PrintWriter(file)
    try {
      out.write(writer.render())
    } finally {
      out.close()
    }
  }
}
