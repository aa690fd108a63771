/*
 * Sends one HTTPS request to a host on a fixed allow-list and returns its status, body, headers
 * and reason phrase as a string-keyed map. The request method runs synchronously on the calling
 * thread. toStringMap turns a loosely typed map into string pairs, and postToMainThread hands a
 * block to the Android main looper.
 */
package app.http

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

class PinnedHttpClient {
  val executor: ExecutorService = Executors.newCachedThreadPool()

  companion object {
    private const val LOG_TAG = "PinnedHttpClient"

    // Only these hosts may be contacted.
    private val allowedHosts = setOf(
      "admin.portal.example",
      "admint.portal.example"
    )

    @JvmStatic
    fun request(
      method: String,
      url: String,
      headers: Map<String, String>,
      body: ByteArray?
    ): Map<String, Any?> {
      val uri = URL(url)
      if (!uri.protocol.equals("https", ignoreCase = true)) {
        throw SecurityException("Only HTTPS connections are allowed.")
      }

      // Hosts are compared in lowercase, so "Admin.Portal.Example" matches its allow-list entry.
      val host = uri.host.lowercase(Locale.ROOT)
      if (host !in allowedHosts) {
        throw SecurityException("Host is not allowed: $host")
      }

      Log.d(LOG_TAG, "Opening HTTPS connection to $host")
      val connection = uri.openConnection() as HttpsURLConnection

      try {
        connection.requestMethod = method.uppercase(Locale.ROOT)
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // Redirects are not followed, so a 3xx response is returned as-is rather than reaching a
        // host that skipped the allow-list check.
        connection.instanceFollowRedirects = false

        headers.forEach { (name, value) ->
          connection.setRequestProperty(name, value)
        }

        // A body is written only for methods other than GET and HEAD. For those two methods it is
        // silently dropped.
        if (body != null && method.uppercase(Locale.ROOT) !in setOf("GET", "HEAD")) {
          connection.doOutput = true
          connection.outputStream.use { stream ->
            stream.write(body)
            stream.flush()
          }
        }

        val statusCode = connection.responseCode
        // Status 400 and above reads from errorStream, which can be null. orEmpty then yields an
        // empty body.
        val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
        val responseBody = stream?.use { input ->
          BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            reader.readText()
          }
        }.orEmpty()

        val responseHeaders = linkedMapOf<String, String>()
        // The status line sits in headerFields under a null key, hence the null check. Repeated
        // headers are joined, so two Set-Cookie values become "a, b".
        connection.headerFields.forEach { (name, values) ->
          if (name != null && !values.isNullOrEmpty()) {
            responseHeaders[name] = values.joinToString(", ")
          }
        }

        return mapOf(
          "statusCode" to statusCode,
          "body" to responseBody,
          "headers" to responseHeaders,
          "reasonPhrase" to connection.responseMessage
        )
      } finally {
        // Runs after the result map is built, so every read finishes before the connection is
        // released.
        connection.disconnect()
      }
    }

    @JvmStatic
    fun toStringMap(map: Map<*, *>?): Map<String, String> {
      if (map == null) return emptyMap()
      val result = linkedMapOf<String, String>()
      // Entries with a null key or value are dropped. The rest keep their insertion order.
      map.forEach { (key, value) ->
        if (key != null && value != null) {
          result[key.toString()] = value.toString()
        }
      }
      return result
    }

    @JvmStatic
    fun postToMainThread(block: () -> Unit) {
      Handler(Looper.getMainLooper()).post(block)
    }
  }
}
