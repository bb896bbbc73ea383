package api.types.collection

import api.RESTClient
import api.types.User
import play.api.libs.json.{Json, Reads}

class Users(private[this] val _users: List[User]) extends APICollection[User] {

  /**
   * The sequence of objects
   */
  override def objects: List[User] = _users

  /**
   * Cursor leading to the next page of data
   */
  override def cursor: String = ""

  /**
   * Logins a, b give " - a\n - b"; an empty list still gives " - ".
   */
  override def toString: String = _users.map(_.login).mkString(" - ", "\n - ", "")
}

object Users extends APICollectionObject[User] {
  /**
   * Gets the details of the current authenticated user
   *
   * @return A User object
   */
  def getAuthenticatedUser: User = {
    val result = RESTClient.getUsersDetails(None)
    val (users_, _) = extractFromJson(result._1, result._2)
    // Throws NoSuchElementException if the response holds no user.
    users_.head
  }

  def getUsers(ids: List[String]): Users = {
    val result = RESTClient.getUsersDetails(Some(ids))
    val (users_, _) = extractFromJson(result._1, result._2)
    new Users(users_)
  }

  override protected val readsObject: Reads[User] = Json.reads[User]
}
