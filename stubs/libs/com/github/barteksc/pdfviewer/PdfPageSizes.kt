/*
 * Part of the stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), whose renderer, pdfium,
 * does not load on the JVM: reads a PDF file's pages and their sizes in points from the file's own
 * objects. It walks the page tree from the catalog's /Pages (in /Kids order), takes each page's
 * /CropBox or else /MediaBox (inherited from its parents when the page has none) and turns it by
 * the page's /Rotate. Objects packed into Flate-compressed object streams are read too. Nothing of
 * the pages' content is read. Not part of the library's API.
 */
package com.github.barteksc.pdfviewer

import com.shockwave.pdfium.util.SizeF
import java.io.File
import java.io.IOException
import java.util.zip.Inflater

internal object PdfPageSizes {

    /** The size in points of each page of the PDF in [file], in page order. */
    @Throws(IOException::class)
    fun read(file: File): List<SizeF> {
        val bytes = file.readBytes()
        if (!startsWithPdfHeader(bytes)) throw IOException("$file is not a PDF file")
        val objects = readObjects(bytes)
        val pages = pagesFromTree(objects).ifEmpty { pagesByType(objects) }
        if (pages.isEmpty()) throw IOException("No pages found in $file")
        return pages.map { sizeOf(it, objects) }
    }

    /** One object: its text up to any stream, and the bounds of its stream data (or null). */
    private class PdfObject(val text: String, val stream: IntRange?)

    private val objectHeader = Regex("""(\d+)\s+\d+\s+obj\b""")
    private val reference = Regex("""(\d+)\s+\d+\s+R\b""")
    private val pageType = Regex("""/Type\s*/Page(?![A-Za-z0-9])""")
    private val pagesType = Regex("""/Type\s*/Pages(?![A-Za-z0-9])""")
    private val catalogType = Regex("""/Type\s*/Catalog(?![A-Za-z0-9])""")
    private val objStmType = Regex("""/Type\s*/ObjStm(?![A-Za-z0-9])""")
    private val flate = Regex("""/Filter\s*\[?\s*/FlateDecode\s*]?""")
    private val number = Regex("""[-+]?(\d+\.?\d*|\.\d+)""")

    private fun startsWithPdfHeader(bytes: ByteArray): Boolean =
            indexOf(bytes, "%PDF-".toByteArray(Charsets.ISO_8859_1), 0).let { it in 0 until 1024 }

    /**
     * All "n g obj ... endobj" objects of the file, scanned from start to end so that stream data
     * is stepped over; a later definition of a number replaces an earlier one, as an incremental
     * update does. Objects inside object streams come first and are replaced by direct ones.
     */
    private fun readObjects(bytes: ByteArray): Map<Int, PdfObject> {
        val direct = LinkedHashMap<Int, PdfObject>()
        var position = 0
        while (true) {
            val objKeyword = indexOfKeyword(bytes, "obj", position)
            if (objKeyword < 0) break
            val headerStart = maxOf(0, objKeyword - 40)
            val header = objectHeader.findAll(latin1(bytes, headerStart, objKeyword + 3))
                    .lastOrNull { it.range.last + headerStart == objKeyword + 2 }
            if (header == null) {
                position = objKeyword + 3
                continue
            }
            val bodyStart = objKeyword + 3
            val endObj = indexOfKeyword(bytes, "endobj", bodyStart).let { if (it < 0) bytes.size else it }
            val streamKeyword = indexOfKeyword(bytes, "stream", bodyStart)
            if (streamKeyword in 0 until endObj) {
                var dataStart = streamKeyword + "stream".length
                if (dataStart < bytes.size && bytes[dataStart] == '\r'.code.toByte()) dataStart++
                if (dataStart < bytes.size && bytes[dataStart] == '\n'.code.toByte()) dataStart++
                val endStream = indexOfKeyword(bytes, "endstream", dataStart).let { if (it < 0) bytes.size else it }
                val objectEnd = indexOfKeyword(bytes, "endobj", endStream).let { if (it < 0) bytes.size else it }
                direct[header.groupValues[1].toInt()] =
                        PdfObject(latin1(bytes, bodyStart, streamKeyword), dataStart until endStream)
                position = objectEnd + "endobj".length
            } else {
                direct[header.groupValues[1].toInt()] = PdfObject(latin1(bytes, bodyStart, endObj), null)
                position = endObj + "endobj".length
            }
        }

        val all = LinkedHashMap<Int, PdfObject>()
        for (container in direct.values) {
            val stream = container.stream ?: continue
            if (objStmType.containsMatchIn(container.text) && flate.containsMatchIn(container.text)) {
                runCatching { all.putAll(unpackObjectStream(container.text, inflate(bytes, stream))) }
            }
        }
        all.putAll(direct)
        return all
    }

    /** The objects packed in an object stream, from its decoded data. */
    private fun unpackObjectStream(dictionary: String, data: String): Map<Int, PdfObject> {
        val count = intValue(dictionary, "N", emptyMap()) ?: return emptyMap()
        val first = intValue(dictionary, "First", emptyMap()) ?: return emptyMap()
        val header = number.findAll(data.substring(0, minOf(first, data.length))).map { it.value.toInt() }.toList()
        val entries = (0 until minOf(count, header.size / 2)).map { header[2 * it] to first + header[2 * it + 1] }
        return entries.mapIndexed { index, (objectNumber, start) ->
            val end = if (index + 1 < entries.size) entries[index + 1].second else data.length
            objectNumber to PdfObject(data.substring(minOf(start, data.length), minOf(end, data.length)), null)
        }.toMap()
    }

    private fun inflate(bytes: ByteArray, range: IntRange): String {
        val inflater = Inflater()
        try {
            inflater.setInput(bytes, range.first, range.last - range.first + 1)
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (!inflater.finished()) {
                val n = inflater.inflate(buffer)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buffer, 0, n)
            }
            return String(out.toByteArray(), Charsets.ISO_8859_1)
        } finally {
            inflater.end()
        }
    }

    /** The page objects in the order of the page tree that the catalog names. */
    private fun pagesFromTree(objects: Map<Int, PdfObject>): List<Int> {
        val catalog = objects.values.lastOrNull { catalogType.containsMatchIn(it.text) } ?: return emptyList()
        val root = refValue(catalog.text, "Pages") ?: return emptyList()
        val pages = ArrayList<Int>()
        val visited = HashSet<Int>()
        fun walk(node: Int) {
            if (!visited.add(node)) return
            val text = objects[node]?.text ?: return
            when {
                pagesType.containsMatchIn(text) -> kids(text, objects).forEach { walk(it) }
                pageType.containsMatchIn(text) -> pages.add(node)
            }
        }
        walk(root)
        return pages
    }

    /** Every page object, in object-number order: for files whose page tree cannot be followed. */
    private fun pagesByType(objects: Map<Int, PdfObject>): List<Int> =
            objects.filter { pageType.containsMatchIn(it.value.text) }.keys.sorted()

    private fun kids(text: String, objects: Map<Int, PdfObject>): List<Int> {
        val match = Regex("""/Kids\s*(\[[^\]]*]|\d+\s+\d+\s+R)""").find(text) ?: return emptyList()
        var array = match.groupValues[1]
        if (!array.startsWith("[")) {
            array = reference.find(array)?.let { objects[it.groupValues[1].toInt()]?.text } ?: return emptyList()
        }
        return reference.findAll(array).map { it.groupValues[1].toInt() }.toList()
    }

    private fun sizeOf(page: Int, objects: Map<Int, PdfObject>): SizeF {
        val box = inherited(page, objects) { boxValue(it, "CropBox", objects) }
                ?: inherited(page, objects) { boxValue(it, "MediaBox", objects) }
                ?: floatArrayOf(0f, 0f, 612f, 792f)
        val width = Math.abs(box[2] - box[0])
        val height = Math.abs(box[3] - box[1])
        val rotation = inherited(page, objects) { intValue(it, "Rotate", objects) } ?: 0
        return if (rotation.mod(180) == 90) SizeF(height, width) else SizeF(width, height)
    }

    /** [read] of the page's own dictionary, else of its nearest parent that has the entry. */
    private fun <T> inherited(page: Int, objects: Map<Int, PdfObject>, read: (String) -> T?): T? {
        var node: Int? = page
        val visited = HashSet<Int>()
        while (node != null && visited.add(node)) {
            val text = objects[node]?.text ?: return null
            read(text)?.let { return it }
            node = refValue(text, "Parent")
        }
        return null
    }

    private fun boxValue(text: String, key: String, objects: Map<Int, PdfObject>): FloatArray? {
        val match = Regex("""/$key\s*(\[[^\]]*]|\d+\s+\d+\s+R)""").find(text) ?: return null
        var array = match.groupValues[1]
        if (!array.startsWith("[")) {
            array = reference.find(array)?.let { objects[it.groupValues[1].toInt()]?.text } ?: return null
        }
        val values = number.findAll(array).map { it.value.toFloat() }.toList()
        return if (values.size >= 4) values.take(4).toFloatArray() else null
    }

    private fun intValue(text: String, key: String, objects: Map<Int, PdfObject>): Int? {
        val match = Regex("""/$key\s+([-+]?\d+)(\s+\d+\s+R\b)?""").find(text) ?: return null
        if (match.groupValues[2].isEmpty()) return match.groupValues[1].toInt()
        val target = objects[match.groupValues[1].toInt()]?.text ?: return null
        return number.find(target)?.value?.toFloatOrNull()?.toInt()
    }

    private fun refValue(text: String, key: String): Int? =
            Regex("""/$key\s+(\d+)\s+\d+\s+R\b""").find(text)?.groupValues?.get(1)?.toInt()

    private fun latin1(bytes: ByteArray, from: Int, to: Int): String =
            String(bytes, from, maxOf(0, minOf(to, bytes.size) - from), Charsets.ISO_8859_1)

    /** Index of [keyword] at or after [from] that stands as a word of its own, or -1. */
    private fun indexOfKeyword(bytes: ByteArray, keyword: String, from: Int): Int {
        val pattern = keyword.toByteArray(Charsets.ISO_8859_1)
        var at = from
        while (true) {
            val found = indexOf(bytes, pattern, at)
            if (found < 0) return -1
            val before = if (found > 0) (bytes[found - 1].toInt() and 0xFF).toChar() else ' '
            val afterIndex = found + pattern.size
            val after = if (afterIndex < bytes.size) (bytes[afterIndex].toInt() and 0xFF).toChar() else ' '
            if (!before.isLetterOrDigit() && !after.isLetterOrDigit()) return found
            at = found + 1
        }
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray, from: Int): Int {
        if (pattern.isEmpty()) return from
        val first = pattern[0]
        var i = maxOf(from, 0)
        val last = bytes.size - pattern.size
        outer@ while (i <= last) {
            if (bytes[i] != first) {
                i++
                continue
            }
            for (j in 1 until pattern.size) {
                if (bytes[i + j] != pattern[j]) {
                    i++
                    continue@outer
                }
            }
            return i
        }
        return -1
    }
}
