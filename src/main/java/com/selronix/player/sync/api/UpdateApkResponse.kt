/*
 * Describes an APK update read through Gson. Only versionCode is non-nullable, and since an Int
 * becomes a primitive field, a missing version_code key reads as 0 rather than null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class UpdateApkResponse(
    @field:SerializedName("version_code") val versionCode: Int,
    @field:SerializedName("version_name") val versionName: String?,
    @field:SerializedName("download_url") val downloadUrl: String?,
    @field:SerializedName("sha256") val sha256: String?,
    @field:SerializedName("size_bytes") val sizeBytes: Long?,
    @field:SerializedName("min_supported_code") val minSupportedCode: Int?,
    @field:SerializedName("release_notes") val releaseNotes: String?,
)
