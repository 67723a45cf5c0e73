package online.rendatra.hub.data.api

import online.rendatra.hub.data.model.FeedbackListResponse
import online.rendatra.hub.data.model.FeedbackRequest
import online.rendatra.hub.data.model.FeedbackResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 反馈 API Service
 */
interface FeedbackApiService {
    
    /**
     * 提交反馈
     */
    @POST("api/public/feedback")
    suspend fun submitFeedback(
        @Body request: FeedbackRequest
    ): Response<FeedbackResponse>
    
    /**
     * 拉取反馈列表
     * 
     * @param limit 返回记录数上限，默认50
     * @param cursor 分页游标
     * @param status 筛选状态
     * @param type 筛选类型
     * @param since 只返回此时间之后的记录，用于增量拉取
     */
    @GET("api/public/feedback")
    suspend fun getFeedbackList(
        @Query("limit") limit: Int = 50,
        @Query("cursor") cursor: String? = null,
        @Query("status") status: String? = null,
        @Query("type") type: String? = null,
        @Query("since") since: String? = null
    ): Response<FeedbackListResponse>
}
