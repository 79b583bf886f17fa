/*
 * Marker interface with no members; Article implements it so it can be handled as this shared
 * type.
 */
package ba.localpoint.model.article

interface ArticleStreamItem
