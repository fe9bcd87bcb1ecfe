/*
 * Forwards each chosen NetworkIntensity to the view model's setNetworkIntensity, as a function
 * object.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.NetworkIntensity

private class NetworkIntensitySetter(private val model: AppViewModel) : (NetworkIntensity) -> Unit {
    override fun invoke(value: NetworkIntensity) = model.setNetworkIntensity(value)
}
