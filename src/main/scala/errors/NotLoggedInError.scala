package errors

/**
 * The stored token is missing, expired or revoked.
 */
class NotLoggedInError extends Exception("Not logged in")
