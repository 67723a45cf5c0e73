package online.rendatra.hub.data.api

import online.rendatra.hub.data.model.HaloPostListResponse
import online.rendatra.hub.data.model.PublicTodosResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface BlogAndPublicApiService {

    /**
     * Paging goes out as page and size query values, defaulting to page 1 with ten posts.
     */
    @GET("apis/api.content.halo.run/v1alpha1/posts")
    suspend fun getHaloPosts(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 10
    ): HaloPostListResponse

    /**
     * 极速版公开待办接口
     */
    @GET("api/public/todos")
    suspend fun getPublicTodosFast(): PublicTodosResponse
}
