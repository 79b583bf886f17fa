/*
 * Backend stand-in: a local replacement of the publisher's backend that the app ba.localpoint talks to
 * (articles, menu tiles, accounts and subscriptions, e-paper editions and their frames, ads, galleries,
 * comments, support requests and the remote config). The real service cannot be reached from here, so this
 * one answers every call the app makes, in the shapes the app's parsers read, from the data files under
 * stubs/backend/data/. It is not the real backend and holds only sample data.
 *
 * It listens on http://127.0.0.1:8089/ (JDK built-in HTTP server) with this layout:
 *   /<publisher>/...      the calls relative to the app's API base (one prefix per publisher folder in data/publishers)
 *   /api/...              the calls the app's config gives an absolute base_url (article_v2, frames, ad_frames,
 *                         ad_data, editions, support, support_error); they look across all publishers
 *   /config/<package>.json, /img/<name>.png, /pdf/<edition>.pdf, /pages/<name>.html   files
 * Start it in-process with BackendStandIn.start(), or on its own with the main function below.
 * It prints one line per request: method, path, form fields, answer status.
 */
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** One request as received: method, path, raw query, decoded form fields of the body, and the answer's status. */
data class ReceivedRequest(val method: String, val path: String, val query: String, val form: Map<String, String>, val status: Int)

/** A subscription of an account to one publisher, valid until [to] ("yyyy-MM-dd HH:mm:ss"). */
data class Subscription(val publisher: String, val to: String)

/** An account; [fields] holds the other registration fields (phone, city, address, zip, abo_nr). */
data class Account(
    val id: Int,
    val email: String,
    val password: String,
    val firstName: String,
    val lastName: String,
    val fields: Map<String, String>,
    val subscriptions: MutableList<Subscription>
)

/** A comment of an article; [createdDate] in Unix seconds. */
data class Comment(val id: String, val articleId: String, val text: String, val username: String, val email: String, val createdDate: Long)

/** A support request; [kind] is "support" (post_support_request) or "error" (post_error_support_request). */
data class SupportRequest(val kind: String, val message: String, val type: String, val email: String, val sysInfo: String)

private class Answer(val status: Int, val body: ByteArray, val type: String)

private class PublisherData(
    val name: String,
    val drawerTiles: JsonArray,
    val moreTiles: JsonArray,
    val articles: List<JsonObject>,
    val editions: List<JsonObject>,
    val ads: JsonObject,
    val galleries: List<JsonObject>
)

object BackendStandIn {
    const val PORT = 8089
    const val ROOT = "http://127.0.0.1:$PORT/"
    const val PAGE_SIZE = 5
    const val EDITION_PAGES = 2
    private const val NO_SUBSCRIPTION = "1970-01-01 00:00:00"

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var publishers = mapOf<String, PublisherData>()
    private val requestLog = mutableListOf<ReceivedRequest>()
    private val accountStore = mutableListOf<Account>()
    private val printSubscriptions = mutableListOf<JsonObject>()
    private val claimedPrintSubscriptions = mutableMapOf<String, Int>()
    private val commentStore = linkedMapOf<String, MutableList<Comment>>()
    private val supportStore = mutableListOf<SupportRequest>()
    private val purchaseStore = mutableListOf<Map<String, String>>()

    /** The folder of the data files: system property backend.data, else stubs/backend/data in the working folder or above. */
    val dataDir: File by lazy {
        System.getProperty("backend.data")?.let { return@lazy File(it) }
        var dir: File? = File("").absoluteFile
        while (dir != null) {
            val candidate = File(dir, "stubs/backend/data")
            if (candidate.isDirectory) return@lazy candidate
            dir = dir.parentFile
        }
        throw IllegalStateException("stubs/backend/data not found above ${File("").absolutePath}; set -Dbackend.data")
    }

    // Public API for tests: snapshots of what was received and of the stores.
    val requests: List<ReceivedRequest> get() = synchronized(lock) { requestLog.toList() }
    val accounts: List<Account> get() = synchronized(lock) { accountStore.toList() }
    val comments: Map<String, List<Comment>> get() = synchronized(lock) { commentStore.mapValues { it.value.toList() } }
    val supportRequests: List<SupportRequest> get() = synchronized(lock) { supportStore.toList() }
    val subscriptionRegistrations: List<Map<String, String>> get() = synchronized(lock) { purchaseStore.toList() }
    val publisherNames: List<String> get() = synchronized(lock) { publishers.keys.toList() }

    /**
     * Starts the stand-in on 127.0.0.1:[PORT] unless it already runs. Returns true when this process serves
     * the port (started now or before), false when something else already answers there, in which case the
     * stores above are not the ones that answer.
     */
    fun start(): Boolean = synchronized(lock) {
        if (server != null) return true
        if (portAnswers()) return false
        loadData()
        val executor = Executors.newCachedThreadPool { task -> Thread(task, "backend-stand-in").apply { isDaemon = true } }
        var created: HttpServer? = null
        var failure: Exception? = null
        // Created and started from a daemon thread, so that the server's dispatcher thread is a daemon too and
        // does not keep a test JVM alive.
        val starter = Thread {
            try {
                val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50)
                httpServer.createContext("/") { exchange -> handle(exchange) }
                httpServer.executor = executor
                httpServer.start()
                created = httpServer
            } catch (e: Exception) {
                failure = e
            }
        }
        starter.isDaemon = true
        starter.start()
        starter.join()
        if (created == null) {
            executor.shutdownNow()
            System.err.println("backend: could not start on port $PORT: $failure")
            return false
        }
        server = created
        pool = executor
        return true
    }

    /** Stops the stand-in if this process started it. */
    fun stop() = synchronized(lock) {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Reloads the data files and empties the request log and the in-memory additions (accounts, comments, requests). */
    fun reset() = synchronized(lock) {
        loadData()
    }

    /** Empties the request log only. */
    fun clearRequests() = synchronized(lock) { requestLog.clear() }

    private fun portAnswers(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 300) }
        true
    } catch (e: Exception) {
        false
    }

    // ---------------------------------------------------------------------------------------------------------
    // Data
    // ---------------------------------------------------------------------------------------------------------

    private fun base(publisher: String) = "$ROOT$publisher/"

    private fun readJson(file: File, publisher: String?): JsonElement? {
        if (!file.isFile) return null
        var text = file.readText().replace("{root}", ROOT)
        if (publisher != null) text = text.replace("{base}", base(publisher))
        return JsonParser.parseString(text)
    }

    private fun loadData() {
        val loaded = linkedMapOf<String, PublisherData>()
        val folders = File(dataDir, "publishers").listFiles { f -> f.isDirectory }?.sortedBy { it.name } ?: emptyList()
        for (folder in folders) {
            val name = folder.name
            val tiles = readJson(File(folder, "tiles.json"), name)?.asJsonObject ?: JsonObject()
            loaded[name] = PublisherData(
                name = name,
                drawerTiles = tiles.arr("drawer"),
                moreTiles = tiles.arr("more"),
                articles = objects(readJson(File(folder, "articles.json"), name)),
                editions = objects(readJson(File(folder, "editions.json"), name)),
                ads = readJson(File(folder, "ads.json"), name)?.asJsonObject ?: JsonObject(),
                galleries = objects(readJson(File(folder, "galleries.json"), name))
            )
        }
        publishers = loaded

        val accountData = readJson(File(dataDir, "accounts.json"), null)?.asJsonObject ?: JsonObject()
        accountStore.clear()
        for (a in objects(accountData.get("accounts"))) {
            val subscriptions = objects(a.get("subscriptions")).map { Subscription(it.str("publisher") ?: "", it.str("to") ?: "") }
            val other = a.entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
            accountStore.add(
                Account(
                    a.get("id").asInt, a.str("email") ?: "", a.str("password") ?: "", a.str("first_name") ?: "",
                    a.str("last_name") ?: "", other - listOf("id", "email", "password", "first_name", "last_name"),
                    subscriptions.toMutableList()
                )
            )
        }
        printSubscriptions.clear()
        printSubscriptions.addAll(objects(accountData.get("print_subscriptions")))
        claimedPrintSubscriptions.clear()

        commentStore.clear()
        readJson(File(dataDir, "comments.json"), null)?.asJsonObject?.entrySet()?.forEach { (articleId, list) ->
            commentStore[articleId] = objects(list).map {
                Comment(it.str("comment_id") ?: "", articleId, it.str("text") ?: "", it.str("username") ?: "", "", it.get("created_date").asLong)
            }.toMutableList()
        }
        supportStore.clear()
        purchaseStore.clear()
        requestLog.clear()
    }

    private fun objects(element: JsonElement?): List<JsonObject> =
        if (element != null && element.isJsonArray) element.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject } else emptyList()

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    private fun allArticles(): List<JsonObject> = publishers.values.flatMap { it.articles }

    private fun findArticle(id: String?): JsonObject? = allArticles().firstOrNull { it.str("id") == id }

    private fun findEdition(key: String?): Pair<PublisherData, JsonObject>? {
        for (p in publishers.values) {
            val e = p.editions.firstOrNull { it.str("fusionPublicID") == key || it.str("id") == key }
            if (e != null) return Pair(p, e)
        }
        return null
    }

    private fun findAd(id: String?): JsonObject? =
        publishers.values.mapNotNull { p -> p.ads.getAsJsonObject("ad_data")?.getAsJsonObject(id ?: "") }.firstOrNull()

    // ---------------------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod.uppercase()
            val uri = exchange.requestURI
            val query = parseForm(uri.rawQuery ?: "")
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val form = if (method == "POST") parseForm(body) else emptyMap()
            val parts = uri.path.split("/").filter { it.isNotEmpty() }
            val answer = try {
                synchronized(lock) { route(method, parts, query + form) }
            } catch (e: Exception) {
                text(500, "500 ${e.javaClass.simpleName}: ${e.message}")
            }
            synchronized(lock) { requestLog.add(ReceivedRequest(method, uri.path, uri.rawQuery ?: "", form, answer.status)) }
            println("backend: $method ${uri.path}${uri.rawQuery?.let { "?$it" } ?: ""} $form -> ${answer.status}")
            exchange.responseHeaders.set("Content-Type", answer.type)
            if (method == "HEAD" || answer.body.isEmpty()) {
                exchange.sendResponseHeaders(answer.status, -1)
            } else {
                exchange.sendResponseHeaders(answer.status, answer.body.size.toLong())
                exchange.responseBody.write(answer.body)
            }
        } finally {
            exchange.close()
        }
    }

    private fun parseForm(text: String): Map<String, String> {
        val fields = linkedMapOf<String, String>()
        for (pair in text.split("&")) {
            if (pair.isEmpty()) continue
            val key = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
            fields[key] = URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
        }
        return fields
    }

    private fun json(status: Int, value: Any): Answer =
        Answer(status, gson.toJson(value).toByteArray(), "application/json; charset=utf-8")

    private fun text(status: Int, value: String) = Answer(status, value.toByteArray(), "text/plain; charset=utf-8")

    private fun html(status: Int, value: String) = Answer(status, value.toByteArray(), "text/html; charset=utf-8")

    private fun notFound(what: String) = text(404, "404 $what not found")

    private fun escape(value: String?): String =
        (value ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** A failed account call: HTTP 200 (so the app gets the body) with "success" "0" and the "error" the app shows. */
    private fun accountError(message: String) = json(200, mapOf("success" to "0", "error" to message))

    private fun route(method: String, parts: List<String>, fields: Map<String, String>): Answer {
        val head = parts.firstOrNull() ?: return html(200, "<h1>Backend stand-in</h1><p>Publishers: ${publishers.keys.joinToString()}</p>")
        val rest = parts.drop(1)
        return when (head) {
            "api" -> globalCall(rest, fields)
            "config" -> file("config", rest, "application/json; charset=utf-8")
            "pages" -> file("pages", rest, "text/html; charset=utf-8")
            "img" -> image(rest.firstOrNull(), fields)
            "pdf" -> editionPdf(rest.firstOrNull()?.removeSuffix(".pdf"))
            else -> publishers[head]?.let { publisherCall(it, method, rest, fields) } ?: notFound("/$head")
        }
    }

    /** A file of data/<folder>; a path that leaves the folder is not found. */
    private fun file(folder: String, path: List<String>, type: String): Answer {
        val root = File(dataDir, folder).canonicalFile
        val file = File(root, path.joinToString("/")).canonicalFile
        return if (file.path.startsWith(root.path + File.separator) && file.isFile) Answer(200, file.readBytes(), type)
        else notFound(path.joinToString("/"))
    }

    private fun globalCall(rest: List<String>, fields: Map<String, String>): Answer = when (rest.firstOrNull()) {
        "article_v2" -> articleDetail(rest.getOrNull(1))
        "frames" -> frames(fields["edition"], "frames")
        "ad_frames" -> frames(fields["edition"], "ad_frames")
        "ad_data" -> findAd(rest.getOrNull(1))?.let { json(200, it) } ?: notFound("ad ${rest.getOrNull(1)}")
        "editions" -> publishers[fields["publisher"]?.lowercase()]?.let { editionList(it, fields["page"]) }
            ?: notFound("publisher ${fields["publisher"]}")
        "support" -> support("support", fields)
        "support_error" -> support("error", fields)
        else -> notFound("/api/${rest.joinToString("/")}")
    }

    private fun publisherCall(p: PublisherData, method: String, rest: List<String>, fields: Map<String, String>): Answer =
        when (rest.firstOrNull()) {
            null -> if (fields["a"] != null) articleDetail(fields["a"]) else json(200, mapOf("publisher" to p.name))
            "articles" -> articleList(p, p.articles, fields["from"], paged = true)
            "category" -> categoryList(p, rest.getOrNull(1), fields["from"])
            "article" -> articleDetail(fields["a"])
            "share" -> sharePage(rest.getOrNull(1))
            "login" -> login(fields)
            "register" -> register(fields)
            "register_digital_access" -> registerDigitalAccess(fields)
            "refresh_login" -> refresh(fields)
            "tiles" -> json(200, p.drawerTiles)
            "all_tiles" -> json(200, JsonArray().apply { addAll(p.drawerTiles); addAll(p.moreTiles) })
            "ad_rotator" -> rotator(p, fields["category"])
            "editions" -> editionList(p, fields["page"])
            "comments" -> commentList(fields["id"])
            "post_comment" -> postComment(fields)
            "register_subscription" -> registerSubscription(p, fields)
            "galleries" -> json(200, mapOf("data" to p.galleries.map { g ->
                mapOf("id" to g.str("id"), "title" to g.str("title"), "image_uri" to g.str("image_uri"))
            }))
            "gallery" -> p.galleries.firstOrNull { it.str("id") == rest.getOrNull(1) }
                ?.let { json(200, mapOf("images" to it.arr("images"))) } ?: notFound("gallery ${rest.getOrNull(1)}")
            "reset_password" -> resetPassword(p, method, fields)
            else -> notFound("/${p.name}/${rest.joinToString("/")}")
        }

    // ---------------------------------------------------------------------------------------------------------
    // Articles, tiles, ads
    // ---------------------------------------------------------------------------------------------------------

    /** The articles of a category tile and of its sub-tiles; paged only when the request gives "from". */
    private fun categoryList(p: PublisherData, tileId: String?, fromField: String?): Answer {
        val tile = (p.drawerTiles + p.moreTiles).map { it.asJsonObject }.flatMap { listOf(it) + objects(it.get("children")) }
            .firstOrNull { it.str("id") == tileId } ?: return notFound("category $tileId")
        val ids = setOf(tileId) + objects(tile.get("children")).map { it.str("id") }
        val inCategory = p.articles.filter { it.str("category") in ids }
        return articleList(p, inCategory, fromField, paged = fromField != null)
    }

    /** A list answer: the articles newest first without their text, one page of [PAGE_SIZE] from "from" when paged, and the stream ads. */
    private fun articleList(p: PublisherData, articles: List<JsonObject>, fromField: String?, paged: Boolean): Answer {
        val from = if (fromField.isNullOrBlank()) 0 else fromField.toIntOrNull() ?: return text(400, "400 from is not a number")
        val sorted = articles.sortedByDescending { it.str("date") ?: "" }
        val page = if (paged) sorted.drop(maxOf(from, 0)).take(PAGE_SIZE) else sorted
        val summaries = page.map { article -> article.deepCopy().apply { remove("text") } }
        return json(200, mapOf("data" to summaries, "ads" to streamAds(p)))
    }

    private fun articleDetail(id: String?): Answer {
        if (id.isNullOrBlank()) return text(400, "400 article id missing")
        return findArticle(id)?.let { json(200, it) } ?: notFound("article $id")
    }

    private fun sharePage(id: String?): Answer {
        val article = findArticle(id) ?: return notFound("article $id")
        val title = escape(article.str("title"))
        return html(200, "<!DOCTYPE html><html><head><title>$title</title></head><body>" +
            "<h1>$title</h1><p><i>${escape(article.str("description"))}</i></p>${article.str("text") ?: ""}</body></html>")
    }

    /** The ads of the publisher's stream; an "epaper" entry names an edition and is sent as that edition. */
    private fun streamAds(p: PublisherData): JsonArray {
        val ads = JsonArray()
        for (ad in objects(p.ads.get("stream"))) {
            if (ad.str("type") == "epaper") {
                val edition = p.editions.firstOrNull { it.str("id") == ad.str("edition") } ?: continue
                ads.add(editionJson(edition).apply { addProperty("type", "epaper") })
            } else {
                ads.add(ad)
            }
        }
        return ads
    }

    private fun rotator(p: PublisherData, category: String?): Answer {
        val rotator = p.ads.getAsJsonObject("rotator") ?: return notFound("ad rotator of ${p.name}")
        val feed = objects(rotator.get("feed")).filter { category.isNullOrBlank() || it.str("category").equals(category, true) }
        return json(200, mapOf("settings" to rotator.get("settings"), "feed" to feed))
    }

    // ---------------------------------------------------------------------------------------------------------
    // E-paper
    // ---------------------------------------------------------------------------------------------------------

    private fun editionJson(edition: JsonObject): JsonObject {
        val id = edition.str("id")
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("title", edition.str("title"))
            addProperty("date", edition.str("date"))
            addProperty("pro", edition.str("pro"))
            addProperty("fusionPublicID", edition.str("fusionPublicID"))
            addProperty("thumbnail", "${ROOT}img/edition-$id.png?w=120&h=160")
            addProperty("url", "${ROOT}pdf/$id.pdf")
        }
    }

    /** The publisher's editions, newest first; with "page" (from 1) only that page of [PAGE_SIZE]. */
    private fun editionList(p: PublisherData, pageField: String?): Answer {
        val sorted = p.editions.sortedByDescending { it.str("date") ?: "" }
        val page = pageField?.trim()?.toIntOrNull()
        val shown = if (page == null) sorted else sorted.drop((maxOf(page, 1) - 1) * PAGE_SIZE).take(PAGE_SIZE)
        return json(200, mapOf("editions" to shown.map { editionJson(it) }))
    }

    private fun frames(edition: String?, kind: String): Answer {
        if (edition.isNullOrBlank()) return text(400, "400 edition missing")
        val found = findEdition(edition) ?: return notFound("edition $edition")
        return json(200, mapOf("results" to found.second.arr(kind)))
    }

    private fun box(frame: JsonObject): IntArray {
        val a = frame.arr("frames")
        return if (a.size() == 4) IntArray(4) { a[it].asInt }
        else intArrayOf(frame.get("left").asInt, frame.get("top").asInt, frame.get("right").asInt, frame.get("bottom").asInt)
    }

    /** A two-page PDF of the edition: each page draws its frames (article and ad boxes) with their titles. */
    private fun editionPdf(id: String?): Answer {
        val (_, edition) = findEdition(id) ?: return notFound("edition $id")
        val frames = objects(edition.get("frames")) + objects(edition.get("ad_frames"))
        val boxes = frames.map { box(it) }
        val width = boxes.maxOfOrNull { it[2] } ?: 300
        val height = boxes.maxOfOrNull { it[3] } ?: 400
        val pages = (1..EDITION_PAGES).map { n ->
            val content = StringBuilder()
            frames.forEachIndexed { i, frame ->
                if (frame.get("page_nr").asInt != n) return@forEachIndexed
                val b = boxes[i]
                val label = if (frame.has("category")) "Ad: " + (findAd(frame.str("id"))?.str("title") ?: frame.str("id"))
                else findArticle(frame.str("id"))?.str("title") ?: frame.str("id")
                content.append("${b[0] + 3} ${height - b[3] + 3} ${b[2] - b[0] - 6} ${b[3] - b[1] - 6} re S\n")
                content.append("BT /F1 9 Tf ${b[0] + 8} ${height - b[1] - 24} Td (${pdfText(label ?: "")}) Tj ET\n")
            }
            content.append("BT /F1 7 Tf 8 ${height - 12} Td (${pdfText(edition.str("title") ?: "")} - page $n) Tj ET")
            content.toString()
        }
        return Answer(200, pdf(width, height, pages), "application/pdf")
    }

    private fun pdfText(value: String): String =
        value.map { if (it.code in 32..126) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    private fun pdf(width: Int, height: Int, pages: List<String>): ByteArray {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        pages.forEachIndexed { i, content ->
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>")
            objects.add("<< /Length ${content.length} >>\nstream\n$content\nendstream")
        }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o ->
            val offset = out.length
            out.append("${i + 1} 0 obj\n$o\nendobj\n")
            offset
        }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }

    /** A solid-colour PNG; the colour follows from the name, the size from "w" and "h" (default 320 x 200). */
    private fun image(fileName: String?, fields: Map<String, String>): Answer {
        if (fileName == null || !fileName.endsWith(".png")) return notFound("image $fileName")
        val width = (fields["w"]?.toIntOrNull() ?: 320).coerceIn(1, 1024)
        val height = (fields["h"]?.toIntOrNull() ?: 200).coerceIn(1, 1024)
        val palette = intArrayOf(0x1E88E5, 0x43A047, 0xE53935, 0xFB8C00, 0x8E24AA, 0x00897B, 0x6D4C41, 0x546E7A)
        val rgb = palette[(fileName.hashCode() and 0x7fffffff) % palette.size]
        return Answer(200, png(width, height, rgb), "image/png")
    }

    private fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + 3 * width)
        for (x in 0 until width) {
            row[1 + 3 * x] = (rgb shr 16).toByte()
            row[2 + 3 * x] = (rgb shr 8).toByte()
            row[3 + 3 * x] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { zip -> repeat(height) { zip.write(row) } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        fun chunk(type: String, bytes: ByteArray) {
            val crc = CRC32()
            crc.update(type.toByteArray())
            crc.update(bytes)
            data.writeInt(bytes.size)
            data.write(type.toByteArray())
            data.write(bytes)
            data.writeInt(crc.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // ---------------------------------------------------------------------------------------------------------
    // Accounts
    // ---------------------------------------------------------------------------------------------------------

    private fun findAccount(email: String?): Account? =
        accountStore.firstOrNull { email != null && it.email.equals(email.trim(), ignoreCase = true) }

    /** The answer the app's LoginViewModel reads: "success" "1", "userID", names, "expiration" and result.abos. */
    private fun accountAnswer(account: Account): Answer {
        val expiration = account.subscriptions.maxOfOrNull { it.to } ?: NO_SUBSCRIPTION
        val abos = account.subscriptions.map {
            mapOf("publisher" to it.publisher, "to" to it.to, "firstname" to account.firstName, "lastname" to account.lastName)
        }
        return json(200, mapOf(
            "success" to "1", "userID" to account.id, "email" to account.email,
            "first_name" to account.firstName, "last_name" to account.lastName,
            "expiration" to expiration, "result" to mapOf("abos" to abos)
        ))
    }

    private fun login(fields: Map<String, String>): Answer {
        val email = fields["email"]
        val password = fields["password"]
        if (email.isNullOrBlank() || password.isNullOrEmpty()) return accountError("Please enter your e-mail and password.")
        val account = findAccount(email)
        if (account == null || account.password != password) return accountError("Wrong e-mail or password.")
        return accountAnswer(account)
    }

    private fun addAccount(fields: Map<String, String>, firstName: String, lastName: String, subscriptions: List<Subscription>): Account {
        val account = Account(
            (accountStore.maxOfOrNull { it.id } ?: 0) + 1, fields.getValue("email").trim(), fields.getValue("password"),
            firstName, lastName, fields - listOf("email", "password", "first_name", "last_name", "name"), subscriptions.toMutableList()
        )
        accountStore.add(account)
        return account
    }

    private fun register(fields: Map<String, String>): Answer {
        val email = fields["email"]?.trim()
        if (email.isNullOrBlank() || !email.contains("@")) return accountError("Please enter a valid e-mail address.")
        if (fields["password"].isNullOrEmpty()) return accountError("Please choose a password.")
        if (findAccount(email) != null) return accountError("An account with this e-mail already exists.")
        return accountAnswer(addAccount(fields, fields["first_name"] ?: "", fields["last_name"] ?: "", emptyList()))
    }

    /** Links a print subscription ("abo_nr") to an account, creating the account when the e-mail is new. */
    private fun registerDigitalAccess(fields: Map<String, String>): Answer {
        val email = fields["email"]?.trim()
        val password = fields["password"]
        val aboNr = fields["abo_nr"]?.replace(" ", "")
        if (email.isNullOrBlank() || password.isNullOrEmpty() || aboNr.isNullOrBlank()) {
            return accountError("Please enter your e-mail, password and subscription number.")
        }
        val print = printSubscriptions.firstOrNull { it.str("abo_nr") == aboNr } ?: return accountError("Unknown subscription number.")
        val subscription = Subscription(print.str("publisher") ?: "", print.str("to") ?: "")
        val existing = findAccount(email)
        val claimedBy = claimedPrintSubscriptions[aboNr]
        if (claimedBy != null && claimedBy != existing?.id) return accountError("This subscription number is linked to another account.")
        val account = when {
            existing == null -> addAccount(fields, fields["name"] ?: "", "", listOf(subscription))
            existing.password != password -> return accountError("Wrong e-mail or password.")
            else -> existing.also { if (subscription !in it.subscriptions) it.subscriptions.add(subscription) }
        }
        claimedPrintSubscriptions[aboNr] = account.id
        return accountAnswer(account)
    }

    private fun refresh(fields: Map<String, String>): Answer {
        val userId = fields["userID"]
        val account = if (!userId.isNullOrBlank()) accountStore.firstOrNull { it.id.toString() == userId.trim() }
        else findAccount(fields["email"])
        return account?.let { accountAnswer(it) } ?: accountError("Unknown user.")
    }

    private fun registerSubscription(p: PublisherData, fields: Map<String, String>): Answer {
        if (fields["purchaseToken"].isNullOrBlank()) return json(400, mapOf("success" to "0", "error" to "purchaseToken missing"))
        purchaseStore.add(fields + ("publisher" to p.name))
        return json(200, mapOf("success" to "1"))
    }

    private fun resetPassword(p: PublisherData, method: String, fields: Map<String, String>): Answer {
        if (method == "POST") {
            val email = fields["email"] ?: ""
            return html(200, "<!DOCTYPE html><html><body style=\"font-family:sans-serif\"><h1>Check your mail</h1>" +
                "<p>If ${escape(email)} belongs to a ${p.name} account, a link to set a new password is on its way.</p></body></html>")
        }
        val page = File(dataDir, "pages/reset_password.html")
        if (!page.isFile) return notFound("reset password page")
        return html(200, page.readText().replace("{publisher}", p.name).replace("{base}", base(p.name)))
    }

    // ---------------------------------------------------------------------------------------------------------
    // Comments and support
    // ---------------------------------------------------------------------------------------------------------

    private fun commentList(articleId: String?): Answer {
        if (findArticle(articleId) == null) return notFound("article $articleId")
        val list = commentStore[articleId].orEmpty().sortedBy { it.createdDate }
        return json(200, list.map { mapOf("comment_id" to it.id, "text" to it.text, "username" to it.username, "created_date" to it.createdDate) })
    }

    /** Keeps a comment of an article whose comments are open (has_comments 2 or absent); answers "200" as text. */
    private fun postComment(fields: Map<String, String>): Answer {
        val articleId = fields["id"]
        val article = findArticle(articleId) ?: return text(404, "404 article $articleId not found")
        val status = article.str("has_comments") ?: "2"
        if (status != "2") return text(403, "403 comments of article $articleId are closed")
        val text = fields["comment"]?.trim()
        if (text.isNullOrEmpty()) return text(400, "400 comment is empty")
        val nextId = (commentStore.values.flatten().mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: 0) + 1
        val username = "${fields["first_name"] ?: ""} ${fields["last_name"] ?: ""}".trim()
        val comment = Comment(nextId.toString(), articleId!!, text, username, fields["email"] ?: "", System.currentTimeMillis() / 1000)
        commentStore.getOrPut(articleId) { mutableListOf() }.add(comment)
        return text(200, "200")
    }

    private fun support(kind: String, fields: Map<String, String>): Answer {
        val message = fields["reqMessage"]
        if (message.isNullOrBlank()) return json(400, mapOf("success" to "0", "error" to "reqMessage missing"))
        supportStore.add(SupportRequest(kind, message, fields["reqType"] ?: "", fields["email"] ?: "", fields["sysInfo"] ?: ""))
        return json(200, mapOf("success" to "1", "id" to supportStore.size, "received" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())))
    }
}

/** Starts the stand-in on its own and keeps it running until the process is stopped. */
fun main() {
    if (!BackendStandIn.start()) {
        System.err.println("backend: port ${BackendStandIn.PORT} already answers on 127.0.0.1; not started")
        kotlin.system.exitProcess(1)
    }
    println("backend: stand-in of the publisher's backend on ${BackendStandIn.ROOT} " +
        "(publishers ${BackendStandIn.publisherNames.joinToString()}; data ${BackendStandIn.dataDir})")
    while (true) Thread.sleep(60_000)
}
