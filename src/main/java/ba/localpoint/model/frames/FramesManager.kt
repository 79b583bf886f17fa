/*
 * Loads an edition's article frames and then its ad frames, and groups them into pages by page
 * number. It also maps a tap on a rendered PDF page to the frame under it. fetch fills pages and
 * allFrames, which didTapFrame reads, so a tap finds a frame only after fetch's callbacks have
 * run. On a hit, the frame's id goes to openArticle if the frame has no category, otherwise to
 * openAd.
 */
package ba.localpoint.model.frames

import android.graphics.Point
import ba.localpoint.utils.api.APICallManager
import org.json.JSONObject

class FramesManager {
    private var pages = ArrayList<FramePage>()
    private var allFrames = ArrayList<Frame>()

    /**
     * These callbacks are set by the owner. If the matching one is null, a tap on a frame has no
     * effect.
     */
    var openArticle: ((String) -> Unit)? = null
    var openAd: ((String) -> Unit)? = null

    fun fetch(edition: String, completion: () -> Unit) {
        APICallManager.shared().getFrames(edition) { json ->
            if (json?.isNotEmpty() == true) {
                // A parse failure in the article response still calls completion.
                try {
                    val jsonArray = JSONObject(json).getJSONArray("results")
                    val frames = ArrayList<Frame>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val fields = FrameFields(jsonObject)
                        frames.add(Frame(fields))
                    }
                    // allFrames is replaced on each fetch, while new pages are appended to pages.
                    allFrames = frames

                    // Group the frames by their page number
                    val pagesFrames = HashMap<Int, ArrayList<Frame>>()
                    for (frame in frames) {
                        if (!pagesFrames.containsKey(frame.fields.getPageNr())) {
                            pagesFrames[frame.fields.getPageNr()] = arrayListOf(frame)
                            continue
                        }
                        pagesFrames[frame.fields.getPageNr()]?.add(frame)
                    }
                    for (pf in pagesFrames) {
                        pages.add(FramePage(pf.value, pf.key))
                    }

                    // Ad frames are requested only after the article frames parse. A null ad
                    // response calls completion with only the article pages in place.
                    APICallManager.shared().getAdFrames(edition) { adJson ->
                        if (adJson == null) {
                            completion()
                            return@getAdFrames
                        }

                        val results = JSONObject(adJson).getJSONArray("results")
                        val adFrames = ArrayList<Frame>()
                        for (i in 0 until results.length()) {
                            val jsonObject = results.getJSONObject(i)
                            val fields = FrameFields(jsonObject)
                            adFrames.add(Frame(fields))
                        }
                        allFrames.addAll(adFrames)

                        val adPages = HashMap<Int, ArrayList<Frame>>()
                        for (adFrame in adFrames) {
                            if (!adPages.containsKey(adFrame.fields.getPageNr())) {
                                adPages[adFrame.fields.getPageNr()] = arrayListOf(adFrame)
                                continue
                            }
                            adPages[adFrame.fields.getPageNr()]?.add(adFrame)
                        }
                        // Merge ad frames into existing pages, or add new pages for them
                        for (apf in adPages) {
                            // An ad page whose number matches an article page adds its frames to
                            // that page, so a tap there searches both kinds.
                            val adPage = pages.firstOrNull { it.nr == apf.key }
                            if (adPage != null) {
                                adPage.frames.addAll(apf.value)
                            } else {
                                pages.add(FramePage(apf.value, apf.key))
                            }
                        }

                        completion()
                    }
                } catch (e: Exception) { completion() }
            }
        }
    }

    fun didTapFrame(point: Point, pdfViewSize: Pair<Int, Int>, pageIndex: Int) {
        // pageIndex is zero-based, but page numbers are matched as one-based.
        val page = pages.firstOrNull { it.nr == pageIndex + 1 }
        if (page != null) {
            // The size comes from the extents of every frame in the edition. For example, with
            // extents 2000x3000 and a 1000x1500 view, a tap at (250, 300) scales to (500, 600),
            // using integer division.
            var size = page.getSize(allFrames)
            if (pdfViewSize.first > pdfViewSize.second) {
                size = Pair(size.first, size.second)
            }

            // Scale the tapped point from view coordinates to frame coordinates
            val framePoint = Point(
                (point.x * size.first) / pdfViewSize.first,
                (point.y * size.second) / pdfViewSize.second
            )

            // The first frame in list order whose rect contains the point wins. Rect.contains
            // counts the left and top edges but not the right and bottom ones.
            val frame = page.frames.filter { frame ->
                frame.rect.contains(framePoint.x, framePoint.y)
            }.firstOrNull()
            if (frame != null) {
                if (frame.fields.category == null) {
                    openArticle?.invoke(frame.fields.getArticleId())
                } else {
                    openAd?.invoke(frame.fields.getArticleId())
                }
            }
        }
    }

}
