/*
 * Declares the callback a pager uses to report which article is now on screen.
 */
package ba.localpoint.view.article

import ba.localpoint.model.article.Article

interface ArticlePagerFragmentDelegate
{

    fun didScrollToArticle( article: Article )

}
