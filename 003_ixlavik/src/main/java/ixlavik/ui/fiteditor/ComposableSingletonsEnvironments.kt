/*
 * Keeps composable lambdas as object fields for environment rows: one draws a suggested
 * environment, the other draws a placeholder for an empty slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.types.EnvironmentType

object ComposableSingletonsEnvironments {

    // Row content for an environment in the suggested items list
    internal val environmentSuggestionContent: @Composable RowScope.(EnvironmentType, String) -> Unit =
        { envType, _ ->
            DefaultSuggestedEveItemTypeIcon(envType)
            Text(envType.name)
        }

    internal val emptyEnvironmentSlotContent: @Composable GridScope.GridRowScope.() -> Unit = {
        EmptyRowContent(text = "Empty environment slot")
    }
}
