/*
 * Wraps another request body and deflate-compresses its bytes through a Deflater as they are
 * written, keeping the wrapped content type.
 */
package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

class GzipRequestBody(private val requestBody: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }
    
    override fun contentLength(): Long {
        // We don't know the compressed length in advance!
        return -1
    }
    
    override fun writeTo(sink: BufferedSink) {
        // use closes the deflater sink after writing, which finishes the compressed stream and
        // flushes its remaining bytes.
        DeflaterSink(sink, Deflater()).buffer().use { gzipSink -> requestBody.writeTo(gzipSink) }
    }
}
