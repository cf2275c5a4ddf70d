/*
 * Checks that services built through NetworkManager send the default user agent on each request,
 * and add a bearer Authorization header only once a login is saved in UserPrefs. The test
 * initialises NetworkManager against a MockWebServer base URL, queues two canned responses and
 * builds a Retrofit proxy for the local Ping interface. It then reads each request back with
 * takeRequest in the order it was sent. tearDown shuts the server and resets NetworkManager again.
 */
package com.dalnoren.hulitong

import com.dalnoren.hulitong.net.api.ApiConfig
import com.dalnoren.hulitong.net.http.NetworkManager
import com.dalnoren.hulitong.util.UserPrefs
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    /**
     * Minimal Retrofit interface. The relative path "ping" is resolved against the base URL passed
     * to init, which is why the server sees /api/ping.
     */
    interface Ping {
        @GET("ping")
        fun ping(): Call<ResponseBody>
    }

    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        NetworkManager.resetForTest()
    }

    @Test
    fun requestsCarryUserAgentAndTheTokenOnlyWhenSignedIn() {
        // Reset before init as well as in tearDown, so init always starts from the reset state
        // whatever ran earlier.
        NetworkManager.resetForTest()
        NetworkManager.init(RuntimeEnvironment.getApplication(), server.url("/api/").toString())
        // The test makes two calls, so it queues two responses, and MockWebServer serves them in
        // order.
        server.enqueue(MockResponse().setBody("ok"))
        server.enqueue(MockResponse().setBody("ok"))
        val ping = NetworkManager.createService<Ping>()

        assertEquals("ok", ping.ping().execute().body()!!.string())
        val anonymous = server.takeRequest()
        assertEquals("/api/ping", anonymous.path)
        assertEquals(ApiConfig.USER_AGENT_DEFAULT, anonymous.getHeader("User-Agent"))
        // No token has been saved yet, so the header must be absent.
        assertNull(anonymous.getHeader("Authorization"))

        // The service was created before this login. The assertion below therefore requires the
        // token to be read when each request is made, not fixed when the client is built.
        UserPrefs.saveLogin("tok-1", "13812345678", "长者")
        ping.ping().execute()
        assertEquals("Bearer tok-1", server.takeRequest().getHeader("Authorization"))
    }
}
