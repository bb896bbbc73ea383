package api.types.collection

import play.api.libs.json.{Json, Reads}

/**
 * Decodes one page of a Twitch collection: the items under "data" and the pagination cursor.
 */
trait APICollectionObject[A] {
  protected val readsObject: Reads[A]

  /**
   * @return the items and the cursor of the next page, "" where there is none.
   */
  def extractFromJson(status: Int, json: String): (List[A], String) = {
    val body = Json.parse(json)
    val objects = (body \ "data").as[List[A]](Reads.list(readsObject))
    (objects, (body \ "pagination" \ "cursor").asOpt[String].getOrElse(""))
  }
}
