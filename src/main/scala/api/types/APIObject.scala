package api.types

import play.api.libs.json.{Json, Reads}

/**
 * Decodes a single object from an API response.
 */
trait APIObject[A] {
  protected val decoder: Reads[A]

  def extractFromJson(json: String): A = Json.parse(json).as[A](decoder)
}
