/*
 * Declares one Retrofit suspend POST that sends a chat request and returns the parsed completion.
 */
package online.rendatra.hub.data.api

import online.rendatra.hub.data.model.DeepSeekChatRequest
import online.rendatra.hub.data.model.DeepSeekChatResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface DeepSeekApiService {
    /**
     * The Authorization header is nullable, and Retrofit leaves out a header whose value is null.
     */
    @POST("chat/completions")
    suspend fun createChatCompletion(
        @Header("Authorization") authHeader: String?,
        @Body request: DeepSeekChatRequest
    ): DeepSeekChatResponse
}
