/*
 * Maps the comment status codes to disabled, read-only and enabled for parcels, JSON and Gson.
 */
package ba.localpoint.model.article

import com.google.gson.annotations.SerializedName

enum class ArticleCommentsStatus(val value: Int) {
        @SerializedName("0") DISABLED(0),
        @SerializedName("2") ENABLED(2),
        @SerializedName("1") READONLY(1);

        companion object {
                fun from(value: Int): ArticleCommentsStatus {
                        // Unlike ArticleUI.from, there is no fallback: an unknown code throws
                        // NullPointerException.
                        return values().find { it.value == value }!!
                }
        }
}
