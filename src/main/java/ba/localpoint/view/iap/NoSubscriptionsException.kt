/*
 * A marker exception with no message or cause; catchers can only distinguish it by type.
 */
package ba.localpoint.view.iap

class NoSubscriptionsException: Exception()
