/*
 * Declares an empty view model class with no state or behaviour.
 */
package ba.localpoint.view_model.article_gallery

class GalleryItemViewModel
