/*
 * Parses a top-level JSON array into Comment objects and passes them to completion synchronously.
 * The callback always runs, with an empty or partial list if parsing fails.
 */
package ba.localpoint.parser

import ba.localpoint.model.comment.Comment
import org.json.JSONArray

class CommentParser {

    companion object {
        fun parse(jsonString: String, completion: (ArrayList<Comment>) -> Unit){
            val comments : ArrayList<Comment> = ArrayList()

            try {

                val json = JSONArray(jsonString)
                for (i in 0 until json.length()) {
                    val comment = json.getJSONObject(i)
                    comments.add(Comment(comment))
                }


            } catch (ex : Exception){

            }

            completion(comments)
        }
    }
}
