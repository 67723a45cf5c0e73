/*
 * Wraps a flow of MemoEntity lists so that collectors receive MemoDto lists, with each element
 * converted by toDto.
 */
package online.rendatra.hub.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import online.rendatra.hub.core.database.MemoEntity
import online.rendatra.hub.core.database.toDto
import online.rendatra.hub.data.model.MemoDto

class MemoDtoFlow(
    private val upstream: Flow<List<MemoEntity>>
) : Flow<List<MemoDto>> {
    override suspend fun collect(collector: FlowCollector<List<MemoDto>>) {
        // Each upstream list, including an empty one, produces exactly one mapped list with the
        // same order.
        upstream.collect { entities ->
            collector.emit(entities.map { it.toDto() })
        }
    }
}
