/*
 * Builds the list of graphs that the graphs window offers, along with the composable pieces its
 * grid rows share. Each GraphKind pairs a title with a lambda that draws its pane for a FitHandle.
 * The damage and ECM kinds also supply a target's info cells, an empty-state cell, column labels
 * and a starting target. Every other kind falls back to the no-op cell renderer, no labels and a
 * null default target. fitHandleRow renders a fit as its ship icon and a one-line name, and
 * addFitCell renders the label of the cell used to add a fit.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName
import ixlavik.utils.localTextStyle

/**
 * Each pane lambda is a top-level val, so graphKinds refers to one shared instance per graph; it
 * only forwards the fit to that graph's pane composable.
 */
private val damageGraphContent: @Composable (FitHandle) -> Unit = { DamageGraphPane(it) }
private val remoteRepairsGraphContent: @Composable (FitHandle) -> Unit = { RemoteRepairsGraphPane(it) }
private val energyNeutralizationGraphContent: @Composable (FitHandle) -> Unit = { EnergyNeutralizationGraphPane(it) }
private val ecmEffectivenessGraphContent: @Composable (FitHandle) -> Unit = { EcmEffectivenessGraphPane(it) }
private val webificationGraphContent: @Composable (FitHandle) -> Unit = { WebificationGraphPane(it) }
private val targetingRangeDampeningGraphContent: @Composable (FitHandle) -> Unit = { TargetingRangeDampeningGraphPane(it) }
private val scanResolutionDampeningGraphContent: @Composable (FitHandle) -> Unit = { ScanResolutionDampeningGraphPane(it) }
private val turretRangeDisruptionGraphContent: @Composable (FitHandle) -> Unit = { TurretRangeDisruptionGraphPane(it) }
private val missileRangeDisruptionGraphContent: @Composable (FitHandle) -> Unit = { MissileRangeDisruptionGraphPane(it) }
private val targetPaintingGraphContent: @Composable (FitHandle) -> Unit = { TargetPaintingGraphPane(it) }
private val capacitorLevelGraphContent: @Composable (FitHandle) -> Unit = { CapacitorLevelGraphPane(it) }
private val capacitorRegenerationGraphContent: @Composable (FitHandle) -> Unit = { CapacitorRegenerationGraphPane(it) }
private val shieldRegenerationGraphContent: @Composable (FitHandle) -> Unit = { ShieldRegenerationGraphPane(it) }
private val speedGraphContent: @Composable (FitHandle) -> Unit = { SpeedGraphPane(it) }
private val distanceTravelledGraphContent: @Composable (FitHandle) -> Unit = { DistanceTravelledGraphPane(it) }
private val lockTimeGraphContent: @Composable (FitHandle) -> Unit = { LockTimeGraphPane(it) }
/**
 * Unlike the other panes, GenericEffectGraphPane takes no arguments, so this lambda drops the
 * FitHandle it receives.
 */
private val genericEffectGraphContent: @Composable (FitHandle) -> Unit = { GenericEffectGraphPane() }

/**
 * The default for both sourceInfo and sourceEmpty in GraphKind: it ignores the source and the
 * index and emits no cells, so graphs without targets add nothing to a target's row.
 */
private val noSourceInfoCells: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = { _, _ ->
}
/**
 * The String parameter is ignored, so callers passing any text get the same row: a small ship icon
 * followed by the fit label, centred vertically with small spacing between them.
 */
internal val fitHandleRow: @Composable RowScope.(FitHandle, String) -> Unit = { fitHandle, _ ->
    Row(
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The ship type is looked up once from the shared eve data by the fit's shipTypeId, and
        // that one value feeds both the icon and the short name in the label.
        val shipType =
            IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
        // The icon size comes from the theme's small eve-type icon size, which keeps this row in
        // line with other small type icons.
        Icons.EveItemType(shipType, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
        // The label reads as the fit name followed by the ship's short name in parentheses;
        // maxLines of 1 with ellipsis overflow cuts a long name at the row's width instead of
        // wrapping it onto a second line.
        Text(
            "${fitHandle.name} (${shortName(shipType)})", maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            style = localTextStyle()
        )
    }
}
/**
 * This fixed "Add fit" label uses the current local text style with only the weight changed to
 * extra-light, so it keeps the surrounding size and colour but looks lighter than the rows of real
 * fits.
 */
internal val addFitCell: @Composable GridScope.GridCellScope.() -> Unit = {
    Text(
        "Add fit", maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = true,
        style = LocalTextStyle.current.copy(fontWeight = FontWeight.ExtraLight)
    )
}

/**
 * The graphs the window offers, in its list; the damage and ECM graphs have targets.
 */
internal val graphKinds = listOf(
    GraphKind("Damage", damageGraphContent, { s, i -> DamageGraphSourceInfo(s, i) },
        { s, i -> DamageGraphSourceEmpty(s, i) }, listOf({ DamageSignatureRadiusLabel() }, { DamageMaxVelocityLabel() }), DefaultDamageTarget),
    GraphKind("Remote Repairs", remoteRepairsGraphContent),
    GraphKind("Energy Neutralization", energyNeutralizationGraphContent),
    GraphKind("ECM Effectiveness", ecmEffectivenessGraphContent, { s, i -> EcmEffectivenessSourceInfo(s, i) },
        { s, i -> EcmEffectivenessSourceEmpty(s, i) }, listOf({ EcmSensorStrengthLabel() }), DefaultEcmTarget),
    GraphKind("Webification", webificationGraphContent),
    GraphKind("Targeting Range Dampening", targetingRangeDampeningGraphContent),
    GraphKind("Scan Resolution Dampening", scanResolutionDampeningGraphContent),
    GraphKind("Turret Range Disruption", turretRangeDisruptionGraphContent),
    GraphKind("Missile Range Disruption", missileRangeDisruptionGraphContent),
    GraphKind("Target Painting", targetPaintingGraphContent),
    GraphKind("Capacitor Level", capacitorLevelGraphContent),
    GraphKind("Capacitor Regeneration", capacitorRegenerationGraphContent),
    GraphKind("Shield Regeneration", shieldRegenerationGraphContent),
    GraphKind("Speed", speedGraphContent),
    GraphKind("Distance Travelled", distanceTravelledGraphContent),
    GraphKind("Lock Time", lockTimeGraphContent),
    GraphKind("Generic Effect", genericEffectGraphContent),
)

/**
 * A graph of the window: its pane, and for graphs with targets, how a target's row shows its info
 * (or nothing, for a fit targeted), the info columns' labels and the target it starts with.
 */
internal class GraphKind(
    val title: String,
    val content: @Composable (FitHandle) -> Unit,
    val sourceInfo: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = noSourceInfoCells,
    val sourceEmpty: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = noSourceInfoCells,
    val infoLabels: List<@Composable () -> Unit> = emptyList(),
    val defaultSource: GraphSource? = null,
)
