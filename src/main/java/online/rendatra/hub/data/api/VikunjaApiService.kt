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
        @retrofit2.http.Path("id") taskId: Long
    ): VikunjaTaskDto
    
    /**
     * 获取所有任务（分页）
     */
    @GET("api/v1/tasks")
    suspend fun getAllTasks(
        @retrofit2.http.Query("page") page: Int = 1,
        @retrofit2.http.Query("per_page") perPage: Int = 100,
        @retrofit2.http.Query("sort_by[]") sortBy: List<String> = listOf("done", "priority", "id"),
        @retrofit2.http.Query("order_by[]") orderBy: List<String> = listOf("asc", "desc", "desc"),
        @retrofit2.http.Query("s") s: String? = null
    ): List<VikunjaTaskDto>
    
    /**
     * 创建新任务
     */
    @PUT("api/v1/projects/{projectId}/tasks")
    suspend fun createTask(
        @retrofit2.http.Path("projectId") projectId: Long = 1,
        @retrofit2.http.Body newTask: online.rendatra.hub.data.model.VikunjaTaskDto
    ): VikunjaTaskDto
    
    /**
     * 更新任务
     */
    @POST("api/v1/tasks/{id}")
    suspend fun updateTask(
        @retrofit2.http.Path("id") taskId: Long,
        @retrofit2.http.Body task: VikunjaTaskDto
    ): VikunjaTaskDto
    
    /**
     * 删除任务
     */
    @DELETE("api/v1/tasks/{id}")
    suspend fun deleteTask(
        @retrofit2.http.Path("id") taskId: Long
    )
}
