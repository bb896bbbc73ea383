package stubs

import play.api.libs.json.{JsObject, JsValue, Json}

/**
 * Stand-in data: the small data set in standin-data.json that the API and chat stand-ins serve.
 */
object StandInData {
  val data: JsValue = Json.parse(getClass.getResourceAsStream("/standin-data.json"))

  /** Token issued from the start to the signed-in user (data's "me"). */
  val token: String = (data \ "token").as[String]
  val me: String = (data \ "me").as[String]

  def users: List[JsObject] = (data \ "users").as[List[JsObject]]
  def userById(id: String): Option[JsObject] = users.find(u => (u \ "id").as[String] == id)
  def userByLogin(login: String): Option[JsObject] = users.find(u => (u \ "login").as[String] == login.toLowerCase)
  /** Global Twitch emotes, each with an id and a name. */
  def twitchEmotes: List[JsObject] = (data \ "twitch_emotes").as[List[JsObject]]
}
