package app.http

import android.os.Looper
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinnedHttpClientTest {
  private val server = MockWebServer()
  private val url get() = "https://admin.portal.example:${server.port}/items"

  @Before
  fun startServer() {
    val cert = HeldCertificate.Builder().addSubjectAlternativeName("admin.portal.example").build()
    val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
    HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
    server.start()
  }

  @After
  fun stopServer() = server.shutdown()

  private fun get(body: ByteArray? = null) = PinnedHttpClient.request("GET", url, emptyMap(), body)

  @Test
  fun requestRunsOnExecutorAndPostsResultToMainThread() {
    server.enqueue(MockResponse().setResponseCode(201).setBody("made").addHeader("X-A", "a").addHeader("X-A", "b"))
    var result: Map<String, Any?>? = null
    PinnedHttpClient().executor.submit {
      val response = PinnedHttpClient.request("post", url, mapOf("X-Token" to "t"), "hi".toByteArray())
      PinnedHttpClient.postToMainThread { result = response }
    }.get()
    assertNull(result)
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(201, result!!["statusCode"])
    assertEquals("made", result!!["body"])
    assertEquals("OK", result!!["reasonPhrase"])
    // The JDK lists repeated values newest first.
    assertEquals(setOf("a", "b"), ((result!!["headers"] as Map<*, *>)["X-A"] as String).split(", ").toSet())
    val received = server.takeRequest()
    assertEquals("POST", received.method)
    assertEquals("t", received.getHeader("X-Token"))
    assertEquals("hi", received.body.readUtf8())
  }

  @Test
  fun refusesPlainHttpAndHostsOffTheList() {
    for (refused in listOf(url.replace("https", "http"), "https://localhost:${server.port}/")) {
      assertThrows(SecurityException::class.java) { PinnedHttpClient.request("GET", refused, emptyMap(), null) }
    }
    assertEquals(0, server.requestCount)
  }

  @Test
  fun errorAndRedirectAreReturnedAsTheyAre() {
    server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
    server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://localhost/").setBody("moved"))
    server.enqueue(MockResponse().setResponseCode(500))
    assertEquals(listOf(404, "missing"), get().let { listOf(it["statusCode"], it["body"]) })
    assertEquals(listOf(302, "moved"), get().let { listOf(it["statusCode"], it["body"]) })
    assertEquals("", get()["body"])
    assertEquals(3, server.requestCount)
  }

  @Test
  fun getSendsNoBody() {
    server.enqueue(MockResponse())
    get("ignored".toByteArray())
    assertEquals(0L, server.takeRequest().bodySize)
  }

  @Test
  fun toStringMapDropsNullsAndStringifiesValues() {
    assertEquals(mapOf("a" to "1"), PinnedHttpClient.toStringMap(mapOf("a" to 1, null to "x", "b" to null)))
    assertEquals(emptyMap<String, String>(), PinnedHttpClient.toStringMap(null))
  }
}
