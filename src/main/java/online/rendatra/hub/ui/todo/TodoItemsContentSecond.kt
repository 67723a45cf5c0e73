package online.rendatra.hub.ui.todo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import online.rendatra.hub.data.model.TodoItem

// Compose 懒列表 item 内的可重启 lambda, 由 androidx.compose.foundation.lazy.items 合成.
internal class TodoItemsContentSecond(
    private val items: List<TodoItem>,
    private val viewModel: TodoViewModel,
    private val detailTodoIdDelegate: MutableState<Long?>,
    private val itemToEditDelegate: MutableState<TodoItem?>,
    private val itemToDeleteDelegate: MutableState<TodoItem?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemsIndexed: LazyItemScope,
        index: Int,
        composer: Composer,
        changed1: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits the caller already decided are kept as they are; only the undecided argument slots
        // are filled in below.
        var dirty = changed1
        // Example: changed1 = 0x84 means the caller already marked the scope as changed, so this
        // comparison is skipped and the 0x4 stays.
        if ((changed1 and 0x6) == 0) {
            dirty = changed1 or (if (composer.changed(itemsIndexed)) 0x4 else 0x2)
        }
        // Continuing that example, an unchanged index adds 0x10, which gives dirty 0x94.
        if ((changed1 and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // 0x94 masked with 0x93 is 0x90, not 0x92, so that row recomposes. Any dirty value with
        // the 0x1 bit set also fails the test and forces the body to run.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // The lookup uses the items list captured at construction, so index must be valid for
            // that list.
            val item = items.get(index)
            composer.startReplaceGroup(952167755)
            sourceInformation(
                composer,
                "C*362@19625L30,363@19716L26,364@19797L21,365@19875L23,360@19499L441:TodoDashboardScreen.kt#1qbuew",
            )
            composer.startReplaceGroup(-800565283)
            sourceInformation(composer, "CC(remember):TodoDashboardScreen.kt#9igjgp")
            // viewModel is compared by instance and item by equality. A change in either replaces
            // the stored toggle action.
            var tmpCachedValue = composer.changedInstance(viewModel) or composer.changed(item)
            var tmpCachedValue2 = composer.rememberedValue()
            var onToggle: Function0<Unit>
            // A rebuilt action is stored with updateRememberedValue so later passes can read it
            // back from this slot.
            if (tmpCachedValue || tmpCachedValue2 === Composer.Empty) {
                tmpCachedValue2 = TodoItemToggleActionAlt(viewModel, item)
                composer.updateRememberedValue(tmpCachedValue2)
                onToggle = tmpCachedValue2
            } else {
                onToggle = tmpCachedValue2 as Function0<Unit>
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-800562375)
            sourceInformation(composer, "CC(remember):TodoDashboardScreen.kt#9igjgp")
            // A new detailTodoIdDelegate holder or a different item invalidates the cached open
            // action.
            tmpCachedValue = composer.changed(detailTodoIdDelegate) or composer.changed(item)
            tmpCachedValue2 = composer.rememberedValue()
            var onOpen: Function0<Unit>
            if (tmpCachedValue || tmpCachedValue2 === Composer.Empty) {
                tmpCachedValue2 = TodoItemOpenActionAlt(item, detailTodoIdDelegate)
                composer.updateRememberedValue(tmpCachedValue2)
                onOpen = tmpCachedValue2
            } else {
                onOpen = tmpCachedValue2 as Function0<Unit>
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-800559788)
            sourceInformation(composer, "CC(remember):TodoDashboardScreen.kt#9igjgp")
            // The edit and delete actions below depend only on item for invalidation.
            tmpCachedValue = composer.changed(item)
            tmpCachedValue2 = composer.rememberedValue()
            var onEdit: Function0<Unit>
            if (tmpCachedValue || tmpCachedValue2 === Composer.Empty) {
                tmpCachedValue2 = TodoItemEditActionAlt(item, itemToEditDelegate)
                composer.updateRememberedValue(tmpCachedValue2)
                onEdit = tmpCachedValue2
            } else {
                onEdit = tmpCachedValue2 as Function0<Unit>
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-800557290)
            sourceInformation(composer, "CC(remember):TodoDashboardScreen.kt#9igjgp")
            tmpCachedValue = composer.changed(item)
            tmpCachedValue2 = composer.rememberedValue()
            var onDelete: Function0<Unit>
            if (tmpCachedValue || tmpCachedValue2 === Composer.Empty) {
                // The delete action captures this item together with itemToDeleteDelegate.
                tmpCachedValue2 = TodoItemDeleteActionAlt(item, itemToDeleteDelegate)
                composer.updateRememberedValue(tmpCachedValue2)
                onDelete = tmpCachedValue2
            } else {
                onDelete = tmpCachedValue2 as Function0<Unit>
            }
            composer.endReplaceGroup()
            // The card receives the item plus the four cached callbacks. A change bit of 0 asks it
            // to check every argument.
            TodoItemCard(
                item,
                onToggle,
                onOpen,
                onEdit,
                onDelete,
                composer,
                0,
            )
            // This closes the group opened after the item lookup, so the slot layout stays
            // balanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
