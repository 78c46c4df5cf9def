/*
 * An OkHttp interceptor that logs each request line and its text body, forwards the request, and
 * then logs the status, URL and text body of the response. It copies bodies into okio buffers and
 * reads from clones, so the response it returns can still be read downstream. Binary bodies are
 * skipped, and so are bodies with an encoding other than identity or gzip.
 */
package com.talvotix.sdk.network.interceptor

import com.talvotix.sdk.utils.Logger

import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.promisesBody

import okio.Buffer
import okio.GzipSource

class HttpLogInterceptor : Interceptor {
    /**
     * Fallback charset for bodies whose content type names none.
     */
    private val utf8: Charset = Charset.forName("UTF-8")

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Logger.log("--> " + request.method + ' ' + request.url)

        val requestBody = request.body
        if (requestBody != null) {
            val buffer = Buffer()
            requestBody.writeTo(buffer)

            var charset: Charset? = utf8
            val contentType = requestBody.contentType()
            if (contentType != null) {
                // charset(utf8) returns the fallback when the header has no charset parameter, so
                // charset is not null afterwards.
                charset = contentType.charset(utf8)
            }
            Logger.log("")
            if (isPlaintext(buffer)) {
                Logger.log(buffer.readString(charset!!))
                Logger.log("--> END " + request.method)
            } else {
                Logger.log("--> END " + request.method)
            }
        }

        val response: Response
        try {
            response = chain.proceed(chain.request())
        } catch (e: Exception) {
            Logger.logError("<-- HTTP FAILED: $e")
            // Rethrown after logging, so the caller still sees the failure.
            throw e
        }

        Logger.log(
            ("<-- HTTP RESULT: " + response.code
                    + (if (response.message.isEmpty()) "" else " " + response.message)) + ' ' + response.request.url
        )

        val responseBody = response.body
        // OkHttp reports -1 for an unknown length, so a chunked body still reaches the printing
        // branch below; only an explicit 0 is silent.
        val contentLength = responseBody?.contentLength() ?: 0L

        val headers = response.headers


        // promisesBody is false for a HEAD request and for statuses such as 204 and 304, which
        // have no body to print.
        if (responseBody == null || !response.promisesBody()) {
            Logger.log("<-- END HTTP")
        } else if (bodyHasUnknownEncoding(response.headers)) {
            Logger.log("<-- END HTTP (encoded body omitted)")
        } else {
            val source = responseBody.source()
            // request() pulls the body into the source's own buffer without consuming it, so
            // downstream readers still get every byte.
            source.request(Long.MAX_VALUE) // Buffer the entire body.
            var buffer = source.buffer

            if ("gzip".equals(headers.get("Content-Encoding"), ignoreCase = true)) {
                // A clone is decompressed so that the shared buffer stays compressed and intact
                // for the caller.
                GzipSource(buffer.clone()).use { gzippedResponseBody ->
                    buffer = Buffer()
                    buffer.writeAll(gzippedResponseBody)
                }
            }

            var charset: Charset? = utf8
            val contentType = responseBody.contentType()
            if (contentType != null) {
                charset = contentType.charset(utf8)
            }

            if (!isPlaintext(buffer)) {
                Logger.log("")
                Logger.log("<-- END HTTP")
                return response
            }

            if (contentLength != 0L) {
                Logger.log("")
                // The buffer is cloned again because readString drains whatever it reads.
                Logger.log(buffer.clone().readString(charset!!))
            }

            Logger.log("<-- END HTTP")
        }

        return response
    }

    companion object {

        fun isPlaintext(buffer: Buffer): Boolean {
            try {
                val prefix = Buffer()
                val byteCount = if (buffer.size < 64) buffer.size else 64
                buffer.copyTo(prefix, 0, byteCount)
                for (i in 0..15) {
                    if (prefix.exhausted()) {
                        break
                    }
                    val codePoint = prefix.readUtf8CodePoint()
                    if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                        return false
                    }
                }
                return true
            } catch (e: EOFException) {
                return false
            }

        }

        /**
         * A missing header means no encoding and gives false. "br" gives true and the body is left
         * unlogged, while "identity" and "gzip" are both handled.
         */
        private fun bodyHasUnknownEncoding(headers: Headers): Boolean {
            val contentEncoding = headers.get("Content-Encoding") ?: return false
            return !contentEncoding.equals("identity", ignoreCase = true) && !contentEncoding.equals("gzip", ignoreCase = true)
        }
    }
}
