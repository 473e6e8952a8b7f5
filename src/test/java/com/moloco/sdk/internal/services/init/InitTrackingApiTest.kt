/*
 * Checks that InitTrackingApi fills the {{region}} placeholder in the URL and reports status as
 * query parameters to a local RecordingServer.
 */
package com.moloco.sdk.internal.services.init

import com.moloco.sdk.Init.SDKInitResponse.Region
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.HttpRequestClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.RecordingServer
import testsupport.await

@RunWith(RobolectricTestRunner::class)
class InitTrackingApiTest {
    @Test
    fun reportsStatusToTheRegionsEndpoint() {
        val server = RecordingServer()
        val api = InitTrackingApi("${server.url}/{{region}}/init", "com.example.game", HttpRequestClient())

        api.reportInitStatus(Result.Success(Unit), Region.UNRECOGNIZED)
        api.reportInitStatus(Result.Success(Unit), Region.US)
        // Failure(42) must add err_code=42 with status=false, and INDIA must map to the asia path.
        api.reportInitStatus(Result.Failure(42), Region.INDIA)

        // Exactly two requests are expected because UNRECOGNIZED must send nothing; the short
        // sleep gives a stray third request time to arrive before the exact list is compared.
        await { server.requests.size == 2 }
        Thread.sleep(200)
        assertEquals(
            listOf(
                "/us/init?package_name=com.example.game&status=true",
                "/asia/init?package_name=com.example.game&status=false&err_code=42",
            ),
            server.requests,
        )
        server.stop()
    }
}
