/*
 * Attaches a Compose autofill node to an element. The node is registered with the local autofill
 * tree, its window bounds are refreshed after each layout, and focus changes start or cancel an
 * autofill request for it. Filled values reach the caller only through onFill.
 */
package online.rendatra.hub.core.util

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree

/**
 * Registers this element in the autofill tree and requests autofill while it is focused.
 */
fun Modifier.autofill(
    autofillTypes: List<AutofillType>,
    onFill: ((String) -> Unit)? = null
): Modifier = composed {
    val autofill = LocalAutofill.current
    // Remembered so the node created in the first composition, with its types and callback,
    // survives recomposition.
    val node = remember {
        AutofillNode(autofillTypes = autofillTypes, onFill = onFill)
    }
    LocalAutofillTree.current += node

    this
        .onGloballyPositioned {
            node.boundingBox = it.boundsInWindow()
        }
        .onFocusChanged { focusState ->
            if (autofill != null) {
                if (focusState.isFocused) {
                    autofill.requestAutofillForNode(node)
                } else {
                    autofill.cancelAutofillForNode(node)
                }
            }
        }
}
