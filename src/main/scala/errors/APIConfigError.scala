package errors

/*
* --------------------------------------------------------------------------
*                                   error
* **************************************************************************
* Description          | The API is configured incorrectly and can't be used
* --------------------------------------------------------------------------
* */
class APIConfigError(message: String = "") extends Exception(String.valueOf(message)) {}
