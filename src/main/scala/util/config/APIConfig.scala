/*
 * Loads the API addresses and settings from the api.conf resource once, when the object is first
 * used, into the Config case class through pureconfig. pureconfig maps each camelCase field to the
 * kebab-case key of the same name. A failed load throws APIConfigError from the object's
 * initialiser, so that first use fails. Each address getter passes its URL through address, which
 * reads the tress.api property on every call; the client ID and the item count are returned as
 * they are.
 */
package util.config

import errors.APIConfigError
import pureconfig._
import pureconfig.generic.auto._

/**
  * The API addresses, kept in the api.conf resource (HOCON).
  * The system property tress.api (such as http://127.0.0.1:8787) points every address at a stand-in:
  * https://host/path becomes http://127.0.0.1:8787/host/path.
  */
object APIConfig {
  private case class Config(oauthAuthorizeUrl: String, oauthValidateUrl: String, oauthRevokeUrl: String, clientId: String,
                            streamsEndPoint: String, topGamesEndPoint: String, gamesEndPoint: String,
                            userDetailsEndpoint: String, userSubscriptionsEndpoint: String, addFollowEndpoint: String,
                            searchGamesEndPoint: String, searchChannelEndPoint: String, userEmotesEndpoint: String,
                            ffzRoomEndPoint: String, ffzGlobalEndpoint: String, bttvGeneralEndpoint: String,
                            bttvRoomEndpoint: String, chatBadgeEndpoint: String, generalBadgeEndpoint: String,
                            defaultMaxItemCount: Int, twitchEmoteUrl: String, bttvEmoteUrlStatic: String, bttvEmoteUrl: String)

  /**
   * Any missing key or value of the wrong type ends up in the Left branch.
   */
  private val conf: Config = ConfigSource.resources("api.conf").load[Config] match {
    case Right(config) => config
    case Left(error) => throw new APIConfigError(error.toString)
  }

  private def address(url: String): String = sys.props.get("tress.api") match {
    case Some(base) => base.stripSuffix("/") + "/" + url.stripPrefix("https://")
    case None => url
  }

  /**
   * The returned string still holds the "<client ID>" and "<redirect URI>" placeholders, which
   * LoginManager.login fills in.
   */
  def getOauthAuthorizeURL: String = address(conf.oauthAuthorizeUrl)
  def getOauthValidateURL: String = address(conf.oauthValidateUrl)
  def getOauthRevokeURL: String = address(conf.oauthRevokeUrl)
  def getClientID: String = conf.clientId
  def getStreamsEndPoint: String = address(conf.streamsEndPoint)
  def getTopGamesEndPoint: String = address(conf.topGamesEndPoint)
  def getGamesEndPoint: String = address(conf.gamesEndPoint)
  def getUserDetailsEndpoint: String = address(conf.userDetailsEndpoint)
  def getUserSubscriptionsEndpoint: String = address(conf.userSubscriptionsEndpoint)
  def getAddFollowEndpoint: String = address(conf.addFollowEndpoint)
  def getSearchGamesEndPoint: String = address(conf.searchGamesEndPoint)
  def getSearchChannelEndPoint: String = address(conf.searchChannelEndPoint)
  def getUserEmotesEndpoint: String = address(conf.userEmotesEndpoint)
  def getFfzRoomEndPoint: String = address(conf.ffzRoomEndPoint)
  def getFfzGlobalEndpoint: String = address(conf.ffzGlobalEndpoint)
  def getBttvGeneralEndpoint: String = address(conf.bttvGeneralEndpoint)
  def getBttvRoomEndpoint: String = address(conf.bttvRoomEndpoint)
  def getChatBadgeEndpoint: String = address(conf.chatBadgeEndpoint)
  def getGeneralBadgeEndpoint: String = address(conf.generalBadgeEndpoint)
  def getDefaultMaxItemCount: Int = conf.defaultMaxItemCount
  def getTwitchEmoteUrl: String = address(conf.twitchEmoteUrl)
  def getBttvEmoteUrlStatic: String = address(conf.bttvEmoteUrlStatic)
  def getBttvEmoteUrl: String = address(conf.bttvEmoteUrl)
}
