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
internal class TodoItemsContentFirst(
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
        // dirty starts as the caller's change bits and gains a verdict for each argument the
        // caller left undecided.
        var dirty = changed1
        // A zero under 0x6 means the caller gave no verdict on itemsIndexed, so the composer
        // compares it: 0x4 marks it changed and 0x2 marks it unchanged.
        if ((changed1 and 0x6) == 0) {
            dirty = changed1 or (if (composer.changed(itemsIndexed)) 0x4 else 0x2)
        }
        // The index gets the same treatment in the 0x30 bits: 0x20 means changed and 0x10 means
        // unchanged.
        if ((changed1 and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Example: changed1 = 0x80 with both arguments unchanged gives dirty 0x92, so the row is
        // skipped while the composer is skipping. A changed index gives 0xA2 and the card is
        // rebuilt. With changed1 = 0 the masked value can never reach 0x92, so the body always
        // runs.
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
            // index must lie within items; otherwise List.get throws IndexOutOfBoundsException.
            val item = items.get(index)
            composer.startReplaceGroup(949317243)
            sourceInformation(
                composer,
                "C*318@16737L30,319@16820L26,320@16893L21,321@16963L23,316@16627L393:TodoDashboardScreen.kt#1qbuew",
            )
            composer.startReplaceGroup(-800657699)
            sourceInformation(composer, "CC(remember):TodoDashboardScreen.kt#9igjgp")
            // The non-short-circuit or makes both checks run every time, so each records its value
            // in the slot table even when the first already reports a change.
            var tmpCachedValue = composer.changedInstance(viewModel) or composer.changed(item)
            var tmpCachedValue2 = composer.rememberedValue()
            var onToggle: Function0<Unit>
            // Composer.Empty means nothing has been remembered in this slot yet, as on the row's
            // first composition.
            if (tmpCachedValue || tmpCachedValue2 === Composer.Empty) {
                tmpCachedValue2 = TodoItemToggleAction(viewModel, item)
                composer.updateRememberedValue(tmpCachedValue2)
                onToggle = tmpCachedValue2
            } else {
                // The slot holds the action stored by an earlier pass of this same group, so the
                // cast matches what was written.
                onToggle = tmpCachedValue2 as Function0<Unit>
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-800655047)
            sourceInformation(composer, "CC(remember):TodoDashboardScreen.kt#9igjgp")
            // The open action is rebuilt when the item or the detailTodoIdDelegate holder changes.
            tmpCachedValue = composer.changed(detailTodoIdDelegate) or composer.changed(item)
            tmpCachedValue2 = composer.rememberedValue()
            var onOpen: Function0<Unit>
            if (tmpCachedValue || tmpCachedValue2 === Composer.Empty) {
                tmpCachedValue2 = TodoItemOpenAction(item, detailTodoIdDelegate)
                composer.updateRememberedValue(tmpCachedValue2)
                onOpen = tmpCachedValue2
            } else {
                onOpen = tmpCachedValue2 as Function0<Unit>
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-800652716)
            sourceInformation(composer, "CC(remember):TodoDashboardScreen.kt#9igjgp")
            // The edit action is keyed on item alone.
            tmpCachedValue = composer.changed(item)
            tmpCachedValue2 = composer.rememberedValue()
            var onEdit: Function0<Unit>
            if (tmpCachedValue || tmpCachedValue2 === Composer.Empty) {
                tmpCachedValue2 = TodoItemEditAction(item, itemToEditDelegate)
                composer.updateRememberedValue(tmpCachedValue2)
                onEdit = tmpCachedValue2
            } else {
                onEdit = tmpCachedValue2 as Function0<Unit>
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-800650474)
            sourceInformation(composer, "CC(remember):TodoDashboardScreen.kt#9igjgp")
            tmpCachedValue = composer.changed(item)
            tmpCachedValue2 = composer.rememberedValue()
            var onDelete: Function0<Unit>
            if (tmpCachedValue || tmpCachedValue2 === Composer.Empty) {
                tmpCachedValue2 = TodoItemDeleteAction(item, itemToDeleteDelegate)
                composer.updateRememberedValue(tmpCachedValue2)
                onDelete = tmpCachedValue2
            } else {
                onDelete = tmpCachedValue2 as Function0<Unit>
            }
            composer.endReplaceGroup()
            TodoItemCard(
                item,
                onToggle,
                onOpen,
                onEdit,
                onDelete,
                composer,
                0,
            )
            composer.endReplaceGroup()
            // This closes the trace section opened above; both ends depend on the same
            // isTraceInProgress check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
