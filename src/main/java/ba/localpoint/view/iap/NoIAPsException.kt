/*
 * A marker exception with no message or cause; it can only be told apart by its type.
 */
package ba.localpoint.view.iap

class NoIAPsException: Exception()
