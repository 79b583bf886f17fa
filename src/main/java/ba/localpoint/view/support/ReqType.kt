/*
 * The kind of support request; the value is sent to the backend as reqType.
 */
package ba.localpoint.view.support

enum class ReqType(val value: Int) {
    PUBLISHER(0),
    SUPPORT(1),
    OTHER(2)
}
