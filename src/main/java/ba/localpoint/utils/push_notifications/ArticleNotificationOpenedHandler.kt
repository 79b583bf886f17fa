/*
 * Routes a tapped OneSignal push notification to a screen: if its extra data has a "url", "link"
 * or "article_json" key it opens ArticleActivity with that target, otherwise it opens
 * StreamActivity. Activities are started from the application context, so each intent carries
 * FLAG_ACTIVITY_NEW_TASK.
 */
package ba.localpoint.utils.push_notifications

import android.content.Intent

import ba.localpoint.App
import ba.localpoint.view.article.ArticleActivity
import ba.localpoint.view.article_stream.StreamActivity

import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

class ArticleNotificationOpenedHandler : OneSignal.NotificationOpenedHandler {
    override fun notificationOpened(result: OSNotificationOpenResult?) {
        if (result != null) {
            val data = result.notification.payload.additionalData
            if (data != null) {
                val articleActivityIntent = Intent(App.context, ArticleActivity::class.java)
                articleActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // "url" wins over "link", which wins over "article_json". For "article_json" the
                // whole data object, not just that key, goes in as "json".
                if (data.has("url")) {
                    articleActivityIntent.putExtra("url", data.getString("url"))
                } else if (data.has("link")) {
                    articleActivityIntent.putExtra("url", data.getString("link"))
                } else if (data.has("article_json")) {
                    articleActivityIntent.putExtra("json", data.toString())
                }
                // Assigning flags replaces the NEW_TASK added above, so it is repeated here.
                // REORDER_TO_FRONT brings an existing ArticleActivity forward instead of stacking
                // another.
                articleActivityIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                if (data.has("url") || data.has("link") || data.has("article_json")) {
                    App.context.startActivity(articleActivityIntent)
                } else {
                    val intent = Intent(App.context, StreamActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    App.context.startActivity(intent)
                }
            } else {
                // With no extra data, the stream screen opens, as it also does for a null result.
                val intent = Intent(App.context, StreamActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                App.context.startActivity(intent)
            }
        } else {
            val intent = Intent(App.context, StreamActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            App.context.startActivity(intent)
        }
    }
}
