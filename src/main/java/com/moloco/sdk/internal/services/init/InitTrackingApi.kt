/*
 * Reports the SDK init outcome to a region-specific tracking endpoint. The {{region}} placeholder
 * in the endpoint template is filled first, then package name, status and, for a failure with a
 * code, err_code are appended as query parameters before the URL goes to the HTTP client. Any
 * exception while building or sending is logged and swallowed, so reporting never propagates to
 * the caller.
 */
package com.moloco.sdk.internal.services.init

import android.net.Uri
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.HttpRequestClient

internal class InitTrackingApi(
    private val endpoint: String,
    private val applicationPackageName: String,
    private val httpRequestClient: HttpRequestClient,
) : InitStatusReporter {

    override fun reportInitStatus(initStatus: Result<Unit, Int>, region: SDKInitResponse.Region) {
        try {
            logInitStatus(initStatus)
            // A region without a code stops here after logging, so nothing is sent for it.
            val regionCode = region.regionCodeOf() ?: return
            // Example: template "host/{{region}}/init", region EU, failure with code 5 gives
            // host/eu/init?package_name=<pkg>&status=false&err_code=5.
            val url = endpoint
                .replace("{{region}}", regionCode)
                .let { Uri.parse(it) }
                .buildUpon()
                .appendQueryParameter("package_name", applicationPackageName)
                .appendQueryParameter("status", if (initStatus is Result.Success) "true" else "false")
                .let {
                    // A failure whose value is null still sends status=false but no err_code.
                    if (initStatus is Result.Failure && initStatus.value != null) it.appendQueryParameter(
                        "err_code",
                        initStatus.value.toString(),
                    ) else {
                        it
                    }
                }
                .build()
                .toString()
            httpRequestClient.send(url)
        } catch (e: Exception) {
            MolocoLogger.error("InitTrackingApi", "invoke()", e)
        }
    }

    fun logInitStatus(initStatus: Result<Unit, Int>) {
        when (initStatus) {
            is Result.Success -> MolocoLogger.debug("InitTrackingApi", "Reporting InitTracking success")
            is Result.Failure -> MolocoLogger.debug(
                "InitTrackingApi",
                "Reporting InitTracking failure: ${initStatus.value}",
            )
        }
    }

    companion object {
        const val defaultRegion = "asia"
        /**
         * ASIA and INDIA share the asia code; every other region maps to null, which suppresses
         * the report.
         */
        private fun SDKInitResponse.Region.regionCodeOf(): String? = when (this) {
            SDKInitResponse.Region.US -> "us"
            SDKInitResponse.Region.EU -> "eu"
            SDKInitResponse.Region.ASIA, SDKInitResponse.Region.INDIA -> defaultRegion
            else -> null
        }
    }
}
