/*
 * Renders the capacitor level graph by passing the fits and modifier straight through.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun CapacitorLevelGraphContent(
    fits: List<GraphFit>,
    modifier: Modifier,
) {
    CapacitorLevelGraph(fits, modifier)
}
