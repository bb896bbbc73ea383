package api.types

import java.time.{Duration, LocalDateTime}

import api.RESTClient
import api.types.collection.Users._
import errors.NotLoggedInError
import play.api.libs.json.{Json, Reads}
import requests.RequestFailedException

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

case class User(login: String,
                id: String,
                display_name: String,
                profile_image_url: String) {

	def getThumbnail(width: Int, height: Int): String = {
		profile_image_url.replace("{width}", width.toString).replace("{height}", height.toString)
	}

	/**
	 * Follow a channel
	 *
	 * @param channelID Id of the channel to follow
	 */
	def follow(channelID: String): Future[Unit] = Future {
		RESTClient.editFollow(id, channelID, delete = false)
	}

	/**
	 * Unfollow a channel
	 *
	 * @param channelID Id of the channel to unfollow
	 */
	def unfollow(channelID: String): Future[Unit] = Future {
		RESTClient.editFollow(id, channelID, delete = true)
	}

}

object User extends APIObject[User] {
	override protected val decoder: Reads[User] = Json.reads[User]

	@volatile private var locked: Boolean = false
	private var cachedUser: Option[User] = None
	/**
	 * MIN makes the first age check exceed 60 minutes.
	 */
	private var lastValidationDate = LocalDateTime.MIN

	def clearCache(): Unit = {
		cachedUser = None
	}

	/**
	 * Get the authenticated user
	 *
	 * @return the authenticated User
	 */
	def authenticatedUser: User = {
		// wait in case this method might be called by multiple threads simultaneously; the check and
		// the set are one step, so only one caller goes on
		while (synchronized { val busy = locked; locked = true; busy }) {
			Thread.sleep(50)
		}
		val delta = Duration.between(lastValidationDate, LocalDateTime.now)
		// A user cached over an hour is dropped so the token gets revalidated.
		if (delta.toMinutes > 60) {
			clearCache()
		}
		cachedUser match {
			case Some(user) =>
				// Release before returning, or later callers would spin forever.
				locked = false
				user
			case None       =>
				try {
					// this request will fail if the token expires or is invalid
					RESTClient.validateUser
					cachedUser = Some(getAuthenticatedUser)
					// Timestamp is set only after both requests succeed.
					lastValidationDate = LocalDateTime.now
					cachedUser.get
				} catch {
					case exception: RequestFailedException =>
						// A 401 means an expired or invalid token; other failures propagate
						// unchanged.
						if (exception.response.statusCode == 401) throw new NotLoggedInError
						else throw exception
				} finally {
					// Also runs on failure, so one failed validation never blocks later callers.
					locked = false
				}
		}
	}

}
