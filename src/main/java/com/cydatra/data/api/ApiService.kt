/*
 * Declares the backend's REST endpoints for Retrofit and turns their responses into values or
 * errors. Each suspend method returns the raw Response, so callers still see the status code.
 * bodyOrThrow then yields the parsed body or throws with the server's message. Sign-in calls take
 * no header, while the rest take the full Authorization value, which the repositories build as
 * "Bearer " plus the token.
 */
package com.cydatra.data.api

import com.cydatra.data.models.AuthResponse
import com.cydatra.data.models.ChangePasswordRequest
import com.cydatra.data.models.GoogleLoginRequest
import com.cydatra.data.models.LoginRequest
import com.cydatra.data.models.MessageResponse
import com.cydatra.data.models.ProfileRoomsResponse
import com.cydatra.data.models.RegisterRequest
import com.cydatra.data.models.RoomManagementResponse
import com.cydatra.data.models.SupportReportRequest
import com.cydatra.data.models.UpdateRoomMemberRequest
import com.cydatra.data.models.UpdateRoomRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

/** The backend's REST calls; authorised ones take "Bearer <token>". */
interface ApiService {
    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @POST("api/auth/google")
    suspend fun loginWithGoogle(@Body request: GoogleLoginRequest): Response<AuthResponse>

    /**
     * AuthRepository uses this to check a stored token and treats 401 or 403 here as rejection.
     */
    @GET("api/auth/me")
    suspend fun getCurrentUser(@Header("Authorization") authorization: String): Response<AuthResponse>

    @POST("api/auth/logout")
    suspend fun logout(@Header("Authorization") authorization: String): Response<MessageResponse>

    @GET("api/profile/rooms")
    suspend fun getProfileRooms(@Header("Authorization") authorization: String): Response<ProfileRoomsResponse>

    @POST("api/profile/password")
    suspend fun changePassword(
        @Header("Authorization") authorization: String,
        @Body request: ChangePasswordRequest
    ): Response<MessageResponse>

    @POST("api/support/reports")
    suspend fun submitSupportReport(
        @Header("Authorization") authorization: String,
        @Body request: SupportReportRequest
    ): Response<MessageResponse>

    /**
     * The GET and the PATCH share one path, and both answer with the room's full management data.
     */
    @GET("api/rooms/{roomId}/manage")
    suspend fun getRoomManagement(
        @Header("Authorization") authorization: String,
        @Path("roomId") roomId: String
    ): Response<RoomManagementResponse>

    @PATCH("api/rooms/{roomId}/manage")
    suspend fun updateRoom(
        @Header("Authorization") authorization: String,
        @Path("roomId") roomId: String,
        @Body request: UpdateRoomRequest
    ): Response<RoomManagementResponse>

    @PATCH("api/rooms/{roomId}/members/{userId}")
    suspend fun updateRoomMember(
        @Header("Authorization") authorization: String,
        @Path("roomId") roomId: String,
        @Path("userId") userId: Int,
        @Body request: UpdateRoomMemberRequest
    ): Response<RoomManagementResponse>
}

/** The body of a successful response, or an exception carrying the server's error text. */
internal fun <T> Response<T>.bodyOrThrow(): T {
    // body() is read first, so a successful reply without a body still falls to the error branch:
    // a 204 ends as "Request failed (HTTP 204)".
    val body = body()
    if (isSuccessful && body != null) return body
    // errorBody() can be read only once, and parse errors or non-JSON bodies are caught and leave
    // null. A 403 with {"error":"Room is full"} throws with the message Room is full.
    val serverError = runCatching {
        org.json.JSONObject(errorBody()?.string().orEmpty()).optString("error")
    }.getOrNull()
    // A blank or missing error field falls back to the status code, so an HTML 502 page becomes
    // "Request failed (HTTP 502)".
    throw IllegalStateException(serverError?.ifBlank { null } ?: "Request failed (HTTP ${code()})")
}
