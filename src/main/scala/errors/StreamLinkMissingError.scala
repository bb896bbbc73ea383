/*
 * Declares a plain Exception subclass with no added fields or message.
 */
package errors

class StreamLinkMissingError extends Exception {
}
