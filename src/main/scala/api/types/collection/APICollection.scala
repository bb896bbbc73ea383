/*
 * Paged API result contract: the items plus a continuation cursor.
 */
package api.types.collection

trait APICollection[A] {
  def objects: List[A]
  def cursor: String
}
