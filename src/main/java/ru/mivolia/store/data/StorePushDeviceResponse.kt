/*
 * Holds a decoded push-device reply; missing keys decode as ok false, a null device id and
 * linked_user false.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StorePushDeviceResponse(
    val ok: Boolean = false,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("linked_user") val linkedUser: Boolean = false,
)
