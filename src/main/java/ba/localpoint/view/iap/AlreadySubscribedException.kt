/*
 * Declares a plain exception type carrying no message, cause or fields.
 */
package ba.localpoint.view.iap

class AlreadySubscribedException: Exception()
