package api

import api.types.Pagination
import requests.Requester
import errors.{APIConfigError, APIError}
import util.config.{APIConfig, UserConfig}

import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer

/** Provides Interface for the Twitch REST API
  */
object RESTClient {

  // Twitch API config
  private var oauthToken: String = UserConfig.getToken.getOrElse("") // try to get Token from UserConfig
  /**
   * All endpoint settings are read once, when RESTClient is first accessed. Changes to APIConfig
   * after that are not seen.
   */
  private val oauthValidateURL: String = APIConfig.getOauthValidateURL
  private val oauthRevokeURL: String = APIConfig.getOauthRevokeURL
  private val clientID: String = APIConfig.getClientID
  private val StreamsEndPoint: String = APIConfig.getStreamsEndPoint
  private val TopGamesEndPoint: String = APIConfig.getTopGamesEndPoint
  private val GamesEndPoint: String = APIConfig.getGamesEndPoint
  private val UserDetailsEndpoint: String = APIConfig.getUserDetailsEndpoint
  private val UserSubscriptionsEndPoint: String = APIConfig.getUserSubscriptionsEndpoint
  private val AddFollowEndPoint: String = APIConfig.getAddFollowEndpoint
  private val searchGamesEndPoint: String = APIConfig.getSearchGamesEndPoint
  private val searchChannelsEndPoint: String = APIConfig.getSearchChannelEndPoint
  private val userEmotesEndpoint: String = APIConfig.getUserEmotesEndpoint
  private val ffzRoomEndPoint: String = APIConfig.getFfzRoomEndPoint
  private val ffzGlobalEndpoint: String = APIConfig.getFfzGlobalEndpoint
  private val bttvGeneralEndpoint: String = APIConfig.getBttvGeneralEndpoint
  private val bttvRoomEndpoint: String = APIConfig.getBttvRoomEndpoint
  private val chatBadgeEndpoint: String = APIConfig.getChatBadgeEndpoint
  private val generalBadgeEndpoint: String = APIConfig.getGeneralBadgeEndpoint
  /**
   * This is the default value of the "first" parameter for every sendTwitchReq call that does not
   * pass maxLength.
   */
  private val defaultMaxItemCount: Int = APIConfig.getDefaultMaxItemCount

  /** Set new auth token, that is used by the Client
    * @param token
    *   new auth token
    */
  def setToken(token: String): Unit = {
    // update current token
    oauthToken = token
    // persist new token
    UserConfig.setToken(token)
  }

  /** Generate default header for following requests
    * @param auth
    *   type of token to use
    * @return
    *   map of header fields
    */
  private def defaultHeader(auth: String): Map[String, String] =
    // The token is read on every call, so a token set through setToken applies to all later
    // requests. auth is the scheme prefix, either "Bearer" or "OAuth".
    Map("Client-ID" -> clientID, "Authorization" -> (auth + " " + oauthToken))

  /** Send generic Twitch API request. Throws on error.
    * @param url
    *   URL of the request
    * @param method
    *   HTTP method
    * @param header
    *   header of the request
    * @param params
    *   list of parameter
    * @param retry
    *   number remaining retries in case of a failure
    * @return
    *   status code and JSON response
    */
  @tailrec
  private def sendRequest(
      url: String,
      method: String,
      header: Map[String, String] = Map(),
      params: List[(String, String)] = List(),
      retry: Int = 5
  ): (Int, String) = {
    // select Request method
    val requester: Requester = method match {
      case "GET"    => requests.get
      case "PUT"    => requests.put
      case "POST"   => requests.post
      case "DELETE" => requests.delete
      // This is thrown before the try block, so an unknown method fails at once and is never
      // retried.
      case _        => throw new APIConfigError(f"Invalid method: $method%s")
    }

    try {
      // do request
      val r = requester(url, params = params, headers = header)
      // check status code
      if (r.statusCode < 200 || r.statusCode >= 300) {
        // The APIError is thrown inside the try, so it is caught below and counts as a retryable
        // failure.
        throw new APIError(r.statusCode, r.text())
      } else {
        (r.statusCode, r.text())
      }
    } catch {
      // Every failure thrown inside the try is caught here, including the APIError for non-2xx
      // statuses, so error responses are retried just like network errors. Only the last exception
      // reaches the caller; earlier ones are dropped.
      case e: Throwable =>
        // retry on failure
        if (retry > 0) {
          // The pause is a fixed 200 ms with no growth. With the default retry of 5 there are up
          // to 6 attempts and at most 1000 ms of sleeping before the final exception is rethrown.
          Thread.sleep(200)
          // This recursive call is in tail position, which @tailrec checks, so retries do not grow
          // the stack.
          sendRequest(url, method, header, params, retry - 1)
        } else {
          // no retry left, pass exception on
          throw e
        }
    }
  }

  /** Calls sendRequest speziel for the Twitch API
    * @param endPoint
    *   \- URL of the endpoint
    * @param method
    *   \- HTTP method
    * @param params
    *   \- List of parameters
    * @param pagination
    *   \- Pagination, cursor for next page
    * @param auth
    *   \- type of Authorization for the header
    * @param maxLength
    *   \- max number of items returned by the endpoint
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  private def sendTwitchReq(
      endPoint: String,
      method: String,
      params: ListBuffer[(String, String)],
      pagination: Option[Pagination],
      auth: String = "Bearer",
      maxLength: Int = defaultMaxItemCount
  ): (Int, String) = {

    // add pagination to params
    pagination match {
      // The pagination's first field becomes the parameter name and the cursor becomes its value.
      // This appends to the caller's buffer, so a buffer passed in is changed by the call.
      case Some(Pagination(page, cursor)) => params += ((page, cursor))
      case _                              => ;
    }

    // add max return items to params
    params += (("first", maxLength.toString))
    // The final order is the caller's params, then the pagination pair, then "first". For example,
    // getStream("42") sends user_id=42 and then first=defaultMaxItemCount.
    val paramsList = params.toList

    // generate header with auth
    val header = defaultHeader(auth)

    // do request
    sendRequest(endPoint, method, header, paramsList)
  }

  /** Send request to the Get Streams endpoint
    * @param gameID
    *   \- ID of the game of which the top streams should be returned
    * @param pagination
    *   \- Pagination, cursor for next page
    * @param users
    *   \- list of user IDs (no usernames!)
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getTopStreams(
      gameID: Option[String],
      pagination: Option[Pagination],
      users: Option[List[String]]
  ): (Int, String) = {

    // generate parameters
    val params = ListBuffer[(String, String)]()

    if (gameID.isDefined)
      params += (("game_id", gameID.get))

    // Each user adds its own user_id pair, so the parameter repeats. An empty list adds none.
    if (users.isDefined)
      for (u <- users.get)
        params += (("user_id", u))

    // do request
    sendTwitchReq(StreamsEndPoint, "GET", params, pagination)
  }

  /** Send request to the Get Streams endpoint for a specific streamer
    * @param id
    *   \- user ID of the streamer
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getStream(id: String): (Int, String) = {
    val params = ListBuffer(("user_id", id))
    sendTwitchReq(StreamsEndPoint, "GET", params, None)
  }

  /** Search for cannels via the Twitch API. Returns Live and offline Results
    * @param query
    *   \- query string to search for
    * @param page
    *   \- Pagination, cursor for next page
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def searchChannels(query: String, page: Option[Pagination]): (Int, String) = {
    val params = ListBuffer[(String, String)]()

    // Encode search query as URL string
    val encodedQuery = java.net.URLEncoder.encode(query, java.nio.charset.StandardCharsets.UTF_8.toString)
    // Each "<query>" placeholder is replaced. URLEncoder uses form encoding, so "dark souls"
    // becomes "dark+souls".
    val url = searchChannelsEndPoint.replace("<query>", encodedQuery)

    // do request
    sendTwitchReq(url, "GET", params, page)
  }

  /** Send request to the Get Games endpoint
    * @param page
    *   \- Pagination, cursor for next page
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getTopGames(page: Option[Pagination]): (Int, String) = {
    val params = ListBuffer[(String, String)]()
    sendTwitchReq(TopGamesEndPoint, "GET", params, page)
  }

  /** Get information for the given game IDs
    * @param ids
    *   \- game IDs
    * @param page
    *   \- Pagination, cursor for next page
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getGames(ids: List[String], page: Option[Pagination]): (Int, String) = {
    val params = ListBuffer[(String, String)]()

    // Each game ID adds one "id" pair. With an empty list, only pagination and "first" are sent.
    for (u <- ids)
      params += (("id", u))

    // do request
    sendTwitchReq(GamesEndPoint, "GET", params, page)
  }

  /** Search for games via the Twitch API. Returns Live and offline Results
    * @param query
    *   \- query string to search for
    * @param page
    *   \- Pagination, cursor for next page
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def searchGames(query: String, page: Option[Pagination]): (Int, String) = {
    val params = ListBuffer[(String, String)]()

    // Encode search query as URL string
    val encodedQuery = java.net.URLEncoder.encode(query, java.nio.charset.StandardCharsets.UTF_8.toString)
    val url = searchGamesEndPoint.replace("<query>", encodedQuery)

    // do request
    sendTwitchReq(url, "GET", params, page)
  }

  /** Send a request to the Get User Subscriptions endpoint
    * @param id
    *   \- ID of the user
    * @param page
    *   \- Pagination, cursor for next page
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getSubscriptions(id: String, page: Option[Pagination]): (Int, String) = {
    val params = ListBuffer(("user_id", id))
    sendTwitchReq(UserSubscriptionsEndPoint, "GET", params, page)
  }

  /** Send a request to the Get User Subscriptions endpoint fpr a specific streamer
    * @param from_id
    *   \- ID of the user
    * @param to_id
    *   \- ID of the streamer
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getSubscription(from_id: String, to_id: String): (Int, String) = {
    val params = ListBuffer(("from_id", from_id), ("to_id", to_id))
    sendTwitchReq(UserSubscriptionsEndPoint, "GET", params, None)
  }

  /** Get details for given users. No parameters returns details for current user
    * @param ids
    *   \- list of IDs (no usernames!) of users. If none used LogIn as default
    * @param limit
    *   \- max number of results returned
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getUsersDetails(ids: Option[List[String]], limit: Int = defaultMaxItemCount): (Int, String) = {
    val params = ListBuffer[(String, String)]()

    // With None, no id pairs are sent, so the request relies on the token alone.
    if (ids.isDefined)
      for (u <- ids.get)
        params += (("id", u))

    // limit replaces defaultMaxItemCount as the value of "first".
    sendTwitchReq(UserDetailsEndpoint, "GET", params, None, maxLength = limit)
  }

  /** Follow or unfollow a channel for the LogIn user
    * @param userID
    *   \- LogIn user ID
    * @param channelID
    *   \- channel ID, user wants to (un) follow
    * @param delete
    *   \- if true, the follow is deleted
    */
  def editFollow(userID: String, channelID: String, delete: Boolean): Unit = {
    // String.replace swaps every occurrence of each placeholder. If a placeholder is missing from
    // the configured URL, that part stays unchanged.
    val url = AddFollowEndPoint
      .replace("<user ID>", userID)
      .replace("<channel ID>", channelID)

    // used Method depends on delete flag
    val method = if (delete) "DELETE" else "PUT"

    // The follow calls send api_version=5 as a query parameter and use the "OAuth" prefix instead
    // of "Bearer".
    val params = ListBuffer(("api_version", "5"))

    // do request
    sendTwitchReq(url, method, params, None, "OAuth")
  }

  /** Validates the current Token
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def validateUser: (Int, String) = {
    sendTwitchReq(oauthValidateURL, "GET", ListBuffer(), None, "OAuth")
  }

  /** Revokes the current Token
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def revokeToken: (Int, String) = {
    // build params
    val params = ListBuffer(("client_id", clientID), ("token", oauthToken))
    // The current token goes in the request parameters. oauthToken itself is left as it is.
    sendTwitchReq(oauthRevokeURL, "POST", params, None, "OAuth")
  }

  /** Get the global Emotes
    * @param id
    *   \- user ID of Logged in user
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getGlobalEmotes(id: String): (Int, String) = {
    val params = ListBuffer[(String, String)]()
    sendTwitchReq(userEmotesEndpoint, "GET", params, None)
  }

  /** Get Emotes specific for a room from FrankerFaceZ
    * @param id
    *   \- id of the channel, to get the Emotes from
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getFfzRoom(id: String): (Int, String) = {
    val url = ffzRoomEndPoint.replace("<id>", id)

    // The FFZ and BTTV calls go straight to sendRequest. They send no Client-ID or Authorization
    // header and no "first" parameter, but they still get the retry loop.
    sendRequest(url, "GET")
  }

  /** Get the global Emotes from FrankerFaceZ
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getFfzGlobal: (Int, String) = {
    sendRequest(ffzGlobalEndpoint, "GET")
  }

  /** Get the global Emotes from BetterTwitchTV
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getBttvGlobal: (Int, String) = {
    sendRequest(bttvGeneralEndpoint, "GET")
  }

  /** Get Emotes specific for a room from BetterTwitchTV
    * @param id
    *   \- id of the channel, to get the Emotes from
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getBttvRoom(id: String): (Int, String) = {
    val url = bttvRoomEndpoint.replace("<id>", id)

    sendRequest(url, "GET")
  }

  /** Get Badges specific for a channel
    * @param id
    *   \- id of the channel
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getChatBadges(id: String): (Int, String) = {
    // build url
    val url = chatBadgeEndpoint.replace("<channel ID>", id)

    // build params
    val params = ListBuffer(("broadcaster_id", id))

    // do request
    sendTwitchReq(url, "GET", params, None)
  }

  /** Get general Twitch Badges
    * @return
    *   tuple of HTTP status code and body as JSON
    */
  def getBadges: (Int, String) = {
    // build params
    val params = ListBuffer[(String, String)]()

    // do request
    sendTwitchReq(generalBadgeEndpoint, "GET", params, None)
  }
}
