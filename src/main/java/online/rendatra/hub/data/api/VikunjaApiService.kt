package online.rendatra.hub.data.api

import online.rendatra.hub.data.model.VikunjaTaskDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Vikunja 任务管理 API 服务
 */
interface VikunjaApiService {
    
    /**
     * 获取单个任务详情
     */
    @GET("api/v1/tasks/{id}")
    suspend fun getTask(
        @Path("id") taskId: Long
    ): VikunjaTaskDto
    
    /**
     * 获取所有任务（分页）
     */
    @GET("api/v1/tasks")
    suspend fun getAllTasks(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 100,
        @Query("sort_by[]") sortBy: List<String> = listOf("done", "priority", "id"),
        @Query("order_by[]") orderBy: List<String> = listOf("asc", "desc", "desc"),
        @Query("s") s: String? = null
    ): List<VikunjaTaskDto>
    
    /**
     * 创建新任务
     */
    @PUT("api/v1/projects/{projectId}/tasks")
    suspend fun createTask(
        @Path("projectId") projectId: Long = 1,
        @Body newTask: VikunjaTaskDto
    ): VikunjaTaskDto
    
    /**
     * 更新任务
     */
    @POST("api/v1/tasks/{id}")
    suspend fun updateTask(
        @Path("id") taskId: Long,
        @Body task: VikunjaTaskDto
    ): VikunjaTaskDto
    
    /**
     * 删除任务
     */
    @DELETE("api/v1/tasks/{id}")
    suspend fun deleteTask(
        @Path("id") taskId: Long
    )
}
