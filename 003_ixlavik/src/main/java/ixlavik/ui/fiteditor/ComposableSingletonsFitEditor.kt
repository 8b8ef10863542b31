/*
 * Provides fixed composable lambdas for the fit editor: action icons, a key-shortcuts tooltip, a
 * "Fit Actions" menu button, suggestion row content and the table header row. Each lambda is a val
 * that is created once in this object. Callers therefore pass the same lambda instance on every
 * composition instead of building a new one. The header row reads the price setting from
 * IxlavikContext whenever it composes.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.widgets.HeaderRowScope
import compose.widgets.defaultTextItemContent
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.ui.ActionsMenuButton
import ixlavik.ui.ActionsMenuScope
import ixlavik.ui.Icons
import ixlavik.ui.widgets.TextCell

// Composable lambdas of the fit editor that capture nothing, shared as singletons.
internal object ComposableSingletonsFitEditor {

	internal val keyShortcutsTooltip: @Composable () -> Unit = @Composable {
		FitEditorKeyShortcutsTooltip()
	}

	/**
	 * The menu items are a parameter rather than captured, so one instance serves every caller.
	 * They run inside the ActionsMenuScope that ActionsMenuButton provides.
	 */
	internal val fitActionsMenuButton: @Composable (@Composable ActionsMenuScope.() -> Unit) -> Unit = @Composable { menuContent ->
		ActionsMenuButton("Fit Actions") {
			menuContent()
		}
	}

	internal val eveItemInfoIcon: @Composable () -> Unit = @Composable {
		Icons.EveItemInfo()
	}

	internal val copyIcon: @Composable () -> Unit = @Composable {
		Icons.Copy()
	}

	internal val copyWithOptionsIcon: @Composable () -> Unit = @Composable {
		Icons.CopyWithOptions()
	}

	internal val editIcon: @Composable () -> Unit = @Composable {
		Icons.Edit()
	}

	internal val hashtagIcon: @Composable () -> Unit = @Composable {
		Icons.Hashtag()
	}

	internal val pricesIcon: @Composable () -> Unit = @Composable {
		Icons.Prices()
	}

	internal val packForBattleIcon: @Composable () -> Unit = @Composable {
		Icons.PackForBattle()
	}

	internal val loadChargesIcon: @Composable () -> Unit = @Composable {
		Icons.LoadCharges()
	}

	internal val optimizeFitIcon: @Composable () -> Unit = @Composable {
		Icons.OptimizeFit()
	}

	/**
	 * Passes the suggested item type and its display text to DefaultSuggestedEveItemTypeContent.
	 */
	internal val itemTypeSuggestionContent: @Composable RowScope.(EveItemType, String) -> Unit = @Composable { itemType, text ->
		DefaultSuggestedEveItemTypeContent(itemType, text)
	}

	/**
	 * Ignores the suggested value, which may be of any type or null, and shows only its text.
	 */
	internal val textSuggestionContent: @Composable RowScope.(Any?, String) -> Unit = @Composable { _, text ->
		defaultTextItemContent(text)
	}

	internal val deleteIcon: @Composable () -> Unit = @Composable {
		Icons.Delete()
	}

	internal val plusOneIcon: @Composable () -> Unit = @Composable {
		Icons.PlusOne()
	}

	internal val minusOneIcon: @Composable () -> Unit = @Composable {
		Icons.MinusOne()
	}

	internal val moveUpIcon: @Composable () -> Unit = @Composable {
		Icons.MoveUp()
	}

	internal val moveDownIcon: @Composable () -> Unit = @Composable {
		Icons.MoveDown()
	}

	internal val cutIcon: @Composable () -> Unit = @Composable {
		Icons.Cut()
	}

	internal val pasteIcon: @Composable () -> Unit = @Composable {
		Icons.Paste()
	}

	internal val addToCargoIcon: @Composable () -> Unit = @Composable {
		Icons.AddToCargo()
	}

	internal val editMutationIcon: @Composable () -> Unit = @Composable {
		Icons.EditMutation()
	}

	internal val revertMutationIcon: @Composable () -> Unit = @Composable {
		Icons.RevertMutation()
	}

	internal val openInNewIcon: @Composable () -> Unit = @Composable {
		Icons.OpenInNew()
	}

	/**
	 * Cells are addressed by column index: columns 0 to 2 have no title, 3 to 6 name power, CPU,
	 * range and effect, and 7 is price.
	 */
	internal val headerRow: @Composable HeaderRowScope.() -> Unit = @Composable {
		EmptyCell(0)
		EmptyCell(1)
		EmptyCell(2)
		TextCell(3, "Power")
		TextCell(4, "CPU")
		TextCell(5, "Range")
		TextCell(6, "Effect")
		// The price column is only shown when enabled in the settings
		AnimatedVisibility(IxlavikContext.settings.prices.showInFitEditor) {
			TextCell(7, "Price")
		}
	}
}
