package errors

/**
 * The API answered with a status code outside 2xx.
 */
case class APIError(status: Int, msg: String) extends Exception(f"$status%d: $msg%s")
