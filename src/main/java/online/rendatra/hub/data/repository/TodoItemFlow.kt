package online.rendatra.hub.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import online.rendatra.hub.core.database.TodoEntity
import online.rendatra.hub.core.database.toDomain
import online.rendatra.hub.data.model.TodoItem

/** 数据层 Flow 映射转换器，用于在领域/数据边界转换实体列表 */
class TodoItemFlow(
    private val upstream: Flow<List<TodoEntity>>
) : Flow<List<TodoItem>> {
    override suspend fun collect(collector: FlowCollector<List<TodoItem>>) {
        // One mapped list is emitted for each upstream list, keeping the order, and an empty list
        // is emitted as empty.
        upstream.collect { entities ->
            collector.emit(entities.map { it.toDomain() })
        }
    }
}
