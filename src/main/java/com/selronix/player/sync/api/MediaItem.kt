/*
 * Describes one media entry of a manifest: its playlist and station ids, source url, layout,
 * ordering position, and schedule strings for both the item and its playlist. Gson fills each
 * property from the JSON key named in its SerializedName annotation.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * The key mudo fills mute, while semana and playlist_semana keep their key names. Dates and times
 * such as start, expires and playlist_time_start stay as raw strings and are not parsed here. Only
 * id, playlistId, stationId, url and position are non-nullable, and position is a Double, so
 * fractional values are accepted.
 */
data class MediaItem(
    @SerializedName("id") val id: String,
    @SerializedName("playlist_id") val playlistId: String,
    @SerializedName("station_id") val stationId: String,
    @SerializedName("url") val url: String,
    @SerializedName("layout_json") val layoutJson: String?,
    @SerializedName("module_id") val moduleId: Int?,
    @SerializedName("position") val position: Double,
    @SerializedName("playlist_duration") val playlistDuration: Int?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("mudo") val mute: String?,
    @SerializedName("priority") val priority: Int?,
    @SerializedName("start") val start: String?,
    @SerializedName("expires") val expires: String?,
    @SerializedName("semana") val semana: String?,
    @SerializedName("playlist_start") val playlistStart: String?,
    @SerializedName("playlist_expires") val playlistExpires: String?,
    @SerializedName("playlist_time_start") val playlistTimeStart: String?,
    @SerializedName("playlist_time_end") val playlistTimeEnd: String?,
    @SerializedName("playlist_semana") val playlistSemana: String?,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("checksum") val checksum: String?,
    @SerializedName("layout_version") val layoutVersion: String?,
    @SerializedName("content_updated_at") val contentUpdatedAt: String?,
    @SerializedName("is_dynamic_content") val isDynamicContent: Boolean?,
    @SerializedName("file_size") val fileSize: Long?,
    @SerializedName("last_rss_update") val lastRssUpdate: String?
)
