/*
 * Reports how SDK init ended, Unit on success or an Int on failure, with its region.
 */
package com.moloco.sdk.internal.services.init

import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.internal.Result

internal interface InitStatusReporter {
    fun reportInitStatus(initStatus: Result<Unit, Int>, region: SDKInitResponse.Region)
}
