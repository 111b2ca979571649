package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as FieldName

/**
 * Only versionCode is non-null; downloadUrl, sha256, sizeBytes and minSupportedCode may each be
 * null.
 */
data class UpdateApkResponse(
    @field:FieldName("version_code") val versionCode: Int,
    @field:FieldName("version_name") val versionName: String?,
    @field:FieldName("download_url") val downloadUrl: String?,
    @field:FieldName("sha256") val sha256: String?,
    @field:FieldName("size_bytes") val sizeBytes: Long?,
    @field:FieldName("min_supported_code") val minSupportedCode: Int?,
    @field:FieldName("release_notes") val releaseNotes: String?,
)
