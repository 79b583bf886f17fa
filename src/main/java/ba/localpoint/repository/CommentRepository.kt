/*
 * Loads and posts comments for one article through APICallManager, turning a null reply into an
 * empty list or false.
 */
package ba.localpoint.repository

import ba.localpoint.model.comment.Comment
import ba.localpoint.parser.CommentParser
import ba.localpoint.utils.api.APICallManager

class CommentRepository(private val articleId: String) {

    fun fetch(completion: (ArrayList<Comment>) -> Unit) {
        APICallManager.shared().getComments(articleId) { strData ->
            if (strData != null) {
                // CommentParser does the parsing and invokes the completion itself.
                CommentParser.parse(strData, completion)
            } else {
                completion(arrayListOf())
            }
        }
    }

    fun post(text: String, firstName: String, lastName: String, email: String, completion: (Boolean) -> Unit) {
        APICallManager.shared().postComment(articleId, text, firstName, lastName, email) { strData ->
            if (strData != null) {
                // Success is read from the reply's first character, so "201" gives true and "404"
                // gives false.
                completion(strData.first() == '2')
            } else {
                completion(false)
            }
        }
    }
}
