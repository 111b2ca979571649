/*
 * Declares the Retrofit endpoints used by the player's sync layer; each is a suspend function, and
 * its relative path is resolved against the base URL of the Retrofit client that builds it. Each
 * call returns a retrofit2.Response, so a non-2xx status does not throw. Callers must check
 * isSuccessful and handle a body() that may be null.
 */
package com.selronix.player.sync.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PlayTVApi {

    @POST("login.php")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("validate.php")
    suspend fun validate(@Body request: ValidateRequest): Response<ValidateResponse>

    @POST("manifest.php")
    suspend fun getManifest(@Body request: ManifestRequest): Response<ManifestResponse>

    @POST("download_status.php")
    suspend fun downloadStatus(@Body request: DownloadStatusRequest): Response<DownloadStatusResponse>

    @POST("device_info.php")
    suspend fun deviceInfo(@Body request: DeviceInfoRequest): Response<DeviceInfoResponse>

    @POST("health_check.php")
    suspend fun healthCheck(@Body request: HealthCheckRequest): Response<HealthCheckResponse>

    @POST("app_logs.php")
    suspend fun appLogs(@Body request: AppLogsRequest): Response<AppLogsResponse>

    @POST("access.php")
    suspend fun access(@Body request: AccessRequest): Response<AccessResponse>

    @POST("report_error.php")
    suspend fun reportError(@Body request: ReportErrorRequest): Response<ReportErrorResponse>

    @POST("sync_views.php")
    suspend fun syncViews(@Body request: SyncViewsRequest): Response<SyncViewsResponse>

    @POST("ping.php")
    suspend fun ping(@Body request: PingRequest): Response<PingResponse>

    /**
     * This is the only GET endpoint, so its arguments travel as query parameters rather than a
     * JSON body, and force is sent as 0 when a Kotlin caller omits it.
     */
    @GET("update_apk.php")
    suspend fun updateApk(
        @Query("package") pkg: String,
        @Query("version_code") versionCode: Int,
        @Query("force") force: Int = 0,
    ): Response<UpdateApkResponse>

    @POST("session.php")
    suspend fun session(@Body request: SessionRequest): Response<SessionResponse>
}
