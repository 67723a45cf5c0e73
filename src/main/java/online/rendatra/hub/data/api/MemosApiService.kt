/*
 * Declares the Retrofit suspend calls for a Memos server: sign-in, paged memo listing, memo
 * create, update and delete, user listing and creation, personal access token creation and
 * attachment upload. Most calls send a JSON body or path and query values and return the parsed
 * DTO. deleteMemo instead returns the raw Response, so the caller can read the status without
 * parsing a body.
 */
package online.rendatra.hub.data.api

import online.rendatra.hub.data.model.CreateAttachmentRequest
import online.rendatra.hub.data.model.CreateMemoRequest
import online.rendatra.hub.data.model.CreatePersonalAccessTokenRequest
import online.rendatra.hub.data.model.CreatePersonalAccessTokenResponse
import online.rendatra.hub.data.model.CreateUserRequest
import online.rendatra.hub.data.model.ListUsersResponse
import online.rendatra.hub.data.model.MemoAttachmentDto
import online.rendatra.hub.data.model.MemoDto
import online.rendatra.hub.data.model.MemosResponse
import online.rendatra.hub.data.model.SignInRequest
import online.rendatra.hub.data.model.SignInResponse
import online.rendatra.hub.data.model.UpdateMemoRequest
import online.rendatra.hub.data.model.UserDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MemosApiService {
    
    /**
     * Credentials travel in the JSON request body, not in query values or headers.
     */
    @POST("api/v1/auth/signin")
    suspend fun signIn(@Body request: SignInRequest): SignInResponse
    
    // 分页获取闪念，可选过滤条件
    @GET("api/v1/memos")
    suspend fun getMemos(
        @Query("pageSize") pageSize: Int = 100,
        @Query("pageToken") pageToken: String? = null,
        @Query("filter") filter: String? = null
    ): MemosResponse
    
    @POST("api/v1/memos")
    suspend fun createMemo(@Body request: CreateMemoRequest): MemoDto
    
    /**
     * name is a full resource path inserted without encoding, so its slashes stay as path
     * separators; for example, memos/abc gives api/v1/memos/abc.
     */
    @PATCH("api/v1/{name}")
    suspend fun updateMemo(
        @Path("name", encoded = true) name: String,
        @Body request: UpdateMemoRequest
    ): MemoDto
    
    /**
     * Uses the same unencoded name path as update, and returning Response<Unit> lets callers check
     * isSuccessful and the status code.
     */
    @DELETE("api/v1/{name}")
    suspend fun deleteMemo(@Path("name", encoded = true) name: String): Response<Unit>
    
    /**
     * 获取用户列表
     * 使用 GET /api/v1/users 端点
     */
    @GET("api/v1/users")
    suspend fun getUsers(): ListUsersResponse
    
    /**
     * 创建用户（使用 POST /api/v1/users 端点）
     */
    @POST("api/v1/users")
    suspend fun createUser(@Body request: CreateUserRequest): UserDto
    
    /**
     * 创建 Personal Access Token
     * 
     * API 端点: POST /api/v1/users/{user}/personalAccessTokens
     */
    @POST("api/v1/users/{user}/personalAccessTokens")
    suspend fun createPersonalAccessToken(
        @Path("user", encoded = true) user: String,
        @Body request: CreatePersonalAccessTokenRequest
    ): CreatePersonalAccessTokenResponse
    
    /**
     * 上传附件到 Memos
     * 使用 POST /api/v1/attachments 端点
     */
    @POST("api/v1/attachments")
    suspend fun uploadAttachment(@Body request: CreateAttachmentRequest): MemoAttachmentDto
}
