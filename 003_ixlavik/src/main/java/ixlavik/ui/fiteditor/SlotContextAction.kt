/*
 * Defines the actions offered for a fit editor slot, both as context menu entries and as keyboard
 * shortcuts. Each SlotContextAction holds an optional label, an enabled flag, an optional icon,
 * its shortcuts and the callback to run. The companion factories pair a fixed label and icon with
 * a FitEditorKeyShortcuts binding and wrap the caller's callback. Some wrappers add steps, such as
 * copying to the clipboard before clearing, parsing pasted text with IxlavikContext.eveData, or
 * routing cargo changes through the undo/redo queue. The mutation factories return null when the
 * action does not fit the item's mutation state.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.Clipboard
import compose.input.KeyShortcut
import compose.utils.getText
import compose.utils.setText
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.SubsystemType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.ui.FitOpener

class SlotContextAction(
    val displayName: String?,
    val enabled: Boolean = true,
    val icon: @Composable (() -> Unit)? = null,
    val shortcuts: Collection<KeyShortcut> = emptyList(),
    val action: () -> Unit
) {
    /**
     * Wraps a single nullable shortcut into the list form; a null shortcut gives an empty list, so
     * the action has no key binding.
     */
    constructor(
        displayName: String?,
        enabled: Boolean = true,
        icon: @Composable (() -> Unit)? = null,
        shortcut: KeyShortcut?,
        action: () -> Unit
    ) : this(displayName, enabled, icon, if(shortcut != null) listOf(shortcut) else emptyList(), action)

    companion object {
        // One shared instance with an empty label, no icon, no shortcuts and a callback that does
        // nothing.
        val Separator = SlotContextAction("", true, null, null) { }

        fun clear(action: () -> Unit) = SlotContextAction(
            "Remove", true, ComposableSingletonsFitEditor.deleteIcon, FitEditorKeyShortcuts.clearSlot, action
        )

        // This overload runs the amount callback with +1; the overload that takes a plain callback
        // runs it unchanged.
        fun addOneItem(addAmount: (Int) -> Unit) = SlotContextAction(
            "Add Another", true, ComposableSingletonsFitEditor.plusOneIcon, FitEditorKeyShortcuts.addOneItem, { addAmount(1) }
        )

        // The label is null when showInContextMenu is false, but this overload keeps the icon in
        // both cases. The callback gets -1.
        fun removeOneItem(addAmount: (Int) -> Unit, enabled: Boolean = true, showInContextMenu: Boolean) = SlotContextAction(
            if(showInContextMenu) "Remove One" else null, enabled, ComposableSingletonsFitEditor.minusOneIcon, FitEditorKeyShortcuts.removeOneItem, { addAmount(-1) }
        )

        fun addOneItem(addOne: () -> Unit) = SlotContextAction(
            "Add Another", true, ComposableSingletonsFitEditor.plusOneIcon, FitEditorKeyShortcuts.addOneItem, addOne
        )

        // Unlike the amount-based overload, this one also drops the icon when the action is not
        // shown in the context menu.
        fun removeOneItem(removeOne: () -> Unit, enabled: Boolean = true, showInContextMenu: Boolean) = SlotContextAction(
            if(showInContextMenu) "Remove One" else null, enabled, if(showInContextMenu) ComposableSingletonsFitEditor.minusOneIcon else null, FitEditorKeyShortcuts.removeOneItem, removeOne
        )

        // Each toggle factory sets no label and no icon, so these actions carry only a shortcut
        // and a callback.
        fun toggleEnabledState(action: () -> Unit) = SlotContextAction(
            null, true, null, FitEditorKeyShortcuts.toggleItemEnabled, action
        )

        fun togglePrimaryState(action: () -> Unit) = SlotContextAction(
            null, true, null, FitEditorKeyShortcuts.toggleItemPrimaryState, action
        )

        fun toggleOnlineState(action: () -> Unit) = SlotContextAction(
            null, true, null, FitEditorKeyShortcuts.toggleItemOnline, action
        )

        fun toggleOverloadState(action: () -> Unit) = SlotContextAction(
            null, true, null, FitEditorKeyShortcuts.toggleItemOverheated, action
        )

        fun moveSlotUp(enabled: Boolean, action: () -> Unit) = SlotContextAction(
            "Move up", enabled, ComposableSingletonsFitEditor.moveUpIcon, FitEditorKeyShortcuts.moveSlotUpKey, action
        )

        fun moveSlotDown(enabled: Boolean, action: () -> Unit) = SlotContextAction(
            "Move down", enabled, ComposableSingletonsFitEditor.moveDownIcon, FitEditorKeyShortcuts.moveSlotDownKey, action
        )

        // clipboardText runs before clearAction, so the text is read while the slot still holds
        // the item.
        fun cutToClipboard(clipboard: Clipboard, clearAction: () -> Unit, clipboardText: () -> String) = SlotContextAction(
            "Cut", true, ComposableSingletonsFitEditor.cutIcon, FitEditorKeyShortcuts.cutItemToClipboard
        ) {
            clipboard.setText(clipboardText())

            clearAction()
        }

        fun copyToClipboard(clipboard: Clipboard, clipboardText: () -> String) = SlotContextAction(
            "Copy", true, ComposableSingletonsFitEditor.copyIcon, FitEditorKeyShortcuts.copyItemToClipboard
        ) {
            clipboard.setText(clipboardText())
        }

        // Nothing happens if the clipboard holds no text or if the parser returns null for it.
        fun<T> pasteFromClipboard(clipboard: Clipboard, itemFromClipboardText: (EveData, String) -> T?, pasteItem: (T) -> Unit) = SlotContextAction(
            "Paste", true, ComposableSingletonsFitEditor.pasteIcon, FitEditorKeyShortcuts.pasteItemFromClipboard
        ) {
            clipboard.getText()?.let {
                val item = itemFromClipboardText(IxlavikContext.eveData, it)

                if(item != null) {
                    pasteItem(item)
                }
            }
        }

        // The parser may suspend here, so the work runs in a coroutine on the given scope. The
        // action returns at once and the paste lands later.
        fun<T> pasteFromClipboard(coroutineScope: CoroutineScope, clipboard: Clipboard, itemFromClipboardText: suspend (EveData, String) -> T?, pasteItem: (T) -> Unit) = SlotContextAction(
            "Paste", true, ComposableSingletonsFitEditor.pasteIcon, FitEditorKeyShortcuts.pasteItemFromClipboard
        ) {
            coroutineScope.launch {
                clipboard.getText()?.let {
                    val item = itemFromClipboardText(IxlavikContext.eveData, it)

                    if(item != null) {
                        pasteItem(item)
                    }
                }
            }
        }

        // Adds to the last cargo stack of the same type if there is one, otherwise creates a new stack
        @Suppress("NAME_SHADOWING")
        fun addToCargo(undoRedoQueue: FitEditorUndoRedoQueue, fit: Fit, itemType: EveItemType, amount: Int = 1) = SlotContextAction(
            "Add to Cargo", true, ComposableSingletonsFitEditor.addToCargoIcon, FitEditorKeyShortcuts.addToCargohold
        ) {
            with(fit.cargohold.contents) {
                // The search runs from the end of the cargo list. For contents [A x5, B x2, A x3],
                // adding 2 of A finds index 2 and sets that stack to 3+2=5. The first A stack
                // stays at 5.
                val existingItemSlotIndex = indexOfLast { it.type == itemType }
                val existingItem = if(existingItemSlotIndex == -1) null else get(existingItemSlotIndex)

                // With no stack of this type, a new stack of the given amount is created instead.
                val action = if(existingItem == null) {
                    addCargoItemAction(fit, itemType, amount)
                } else {
                    setCargoAmountAction(fit, existingItemSlotIndex, existingItem.amount + amount)
                }

                // A null action is not queued and not run, so the click has no effect.
                if(action != null) {
                    undoRedoQueue.performAndAppend(action)
                }
            }
        }

        // Already mutated types get no Mutate entry. The entry is disabled when no mutaplasmid in
        // the data can mutate this type.
        fun mutateItem(itemType: EveItemType, openMutationEditWindow: () -> Unit): SlotContextAction? {
            if(itemType.mutation != null) {
                return null
            }
            return SlotContextAction("Mutate", IxlavikContext.eveData.mutaplasmidsMutating(itemType).isNotEmpty(), ComposableSingletonsFitEditor.editMutationIcon, FitEditorKeyShortcuts.mutate, openMutationEditWindow)
        }

        // This factory and mutateItem share the mutate shortcut. For any type exactly one of them
        // returns non-null, so the two never appear together.
        fun editMutation(itemType: EveItemType, openMutationEditWindow: () -> Unit): SlotContextAction? {
            if(itemType.mutation == null) {
                return null
            }
            return SlotContextAction("Edit Mutation", true, ComposableSingletonsFitEditor.editMutationIcon, FitEditorKeyShortcuts.mutate, openMutationEditWindow)
        }

        // Like editMutation, this applies only to types that have a mutation.
        fun revertToBase(itemType: EveItemType, action: () -> Unit): SlotContextAction? {
            if(itemType.mutation == null) {
                return null
            }
            return SlotContextAction("Revert to Base", true, ComposableSingletonsFitEditor.revertMutationIcon, FitEditorKeyShortcuts.revertToBase, action)
        }

        // The label depends on the item's type. A ModuleType that is a rig gives "Rig Info", other
        // modules give "Module Info", and a type matching no branch gives "Item Info".
        fun showInfo(windowManager: IxlavikWindowManager, item: EveItem<*>) = SlotContextAction(
            when (item.type) { is ModuleType -> if (item.type.isRig()) "Rig" else "Module"; is DroneType -> "Drone"; is BoosterType -> "Booster"; is ImplantType -> "Implant"; is ChargeType -> "Charge"; is SubsystemType -> "Subsystem"; else -> "Item" } + " Info", true, ComposableSingletonsFitEditor.eveItemInfoIcon, FitEditorKeyShortcuts.itemInfo
        ) {
            windowManager.showItemInfoWindow(item)
        }

        // There is no shortcut here: the null becomes an empty list. The itemType captured at
        // creation is passed to the dialog callback.
        fun editItemPriceOverride(itemType: EveItemType, enabled: Boolean, showPriceOverrideDialog: (EveItemType) -> Unit) = SlotContextAction(
            "Edit Price Override", enabled, ComposableSingletonsFitEditor.pricesIcon, null
        ) {
            showPriceOverrideDialog(itemType)
        }

        fun openFit(fitOpener: FitOpener, fit: Fit) = SlotContextAction(
            "Open in Window", true, ComposableSingletonsFitEditor.openInNewIcon, FitEditorKeyShortcuts.openRemoteEffectSource
        ) {
            // The fit is turned into its handle from IxlavikContext.fits before it is opened in a
            // secondary window.
            fitOpener.openFitInSecondaryWindow(IxlavikContext.fits.handleOf(fit))
        }
    }
}
