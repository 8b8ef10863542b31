/*
 * Renders the distance travelled graph by passing the fits and modifier straight through.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun DistanceTravelledGraphContent(
    fits: List<GraphFit>,
    modifier: Modifier,
) {
    DistanceTravelledGraph(fits, modifier)
}
