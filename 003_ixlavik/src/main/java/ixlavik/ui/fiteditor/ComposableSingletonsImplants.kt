/*
 * Keeps composable lambdas for implant rows in the fit editor. The suggestion row branches on
 * whether the item is a single implant type or an implant set and draws an icon and names for it.
 * When a price setting is on, the row also adds a fixed-width price column. The set icon lambda
 * supplies the icon for set rows.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import compose.utils.HSpacer
import compose.widgets.GridScope
import eve.data.ImplantSet
import eve.data.types.ImplantType
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName

object ComposableSingletonsImplants {

    /**
     * Serves as the icon of an implant-set suggestion row below and fills whatever space its
     * container gives it.
     */
    internal val pirateSetIconContent: @Composable () -> Unit = {
        PirateSetIcon(Modifier.fillMaxSize())
    }

    // Row content for an implant or an implant set in the suggested items list
    internal val implantSuggestionContent: @Composable RowScope.(Any, String) -> Unit = { item, _ ->
        when (item) {
            is ImplantType -> {
                DefaultSuggestedEveItemTypeIcon(item)
                // Weight 1 lets the name take the leftover width, which pushes the slot name, and
                // the price if shown, to the row's end.
                Text(item.shortName(), Modifier.weight(1f))
                HSpacer(IxlavikTheme.spacing.medium)
                Text(item.slotName())
            }
            is ImplantSet -> {
                DefaultSuggestedIconContainer(pirateSetIconContent)
                Text(item.displayName, Modifier.weight(1f))
            }
        }

        if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
            HSpacer(IxlavikTheme.spacing.medium)
            val prices = IxlavikContext.eveItemPrices
            // Any item other than the two handled types gets a null price. Any item also gets a
            // null price when eveItemPrices is null. Price is called with that null.
            val priceInfo = when (item) {
                is ImplantType -> prices?.priceInfoOf(item)
                is ImplantSet -> prices?.priceInfoOf(item.implantTypes)
                else -> null
            }
            Price(
                priceInfo,
                TextAlign.End,
                Modifier.width(IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth)
            )
        }
    }

    internal val emptyImplantSlotContent: @Composable GridScope.GridRowScope.() -> Unit = {
        EmptyRowContent(text = "Empty implant slot")
    }
}
