/*
 * Renders a scrollable panel of fit statistics as titled sections stacked top to bottom. FitStats
 * wraps the panel in a key so its whole subtree is rebuilt when changeKey changes. FitStatsImpl
 * lays out each section through StatsSection, which draws a title between two faint rules and
 * indents the content under it. The Firepower and Remote Repairs sections show or hide based on
 * isLogistics and the fit's totals. StatsTable is a public helper that arranges Stat items into
 * rows of a fixed column count, each with an optional tooltip and a flash when its values change.
 */
package ixlavik.ui.fitstats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import compose.utils.EasyTooltipPlacement
import compose.utils.equalRoomCentered
import compose.widgets.ContentWithScrollbar

import eve.data.types.ShipType

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.fiteditor.ValueWithDescriptionTable
import ixlavik.ui.tooltip
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetY

@Composable
fun FitStats(
    fit: Fit,
    changeKey: Any? = fit,
    fitEditorInteractionSource: FitEditorInteractionSource? = null,
    modifier: Modifier = Modifier
) {
    // When changeKey is not equal to its previous value, Compose discards all state remembered
    // inside FitStatsImpl and starts fresh. The default of fit means that passing a different fit
    // resets the panel.
    key(changeKey) {
        FitStatsImpl(fit, fitEditorInteractionSource, modifier)
    }
}

@Composable
private fun FitStatsImpl(
    fit: Fit,
    fitEditorInteractionSource: FitEditorInteractionSource?,
    modifier: Modifier
) {
    ContentWithScrollbar(
        modifier
    ) {
        // The scroll state comes from the ContentWithScrollbar receiver, so the column and its
        // scrollbar share one scroll position.
        Column(
            modifier = Modifier
                .verticalScroll(this.scrollState)
                .padding(vertical = IxlavikTheme.spacing.larger),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Every section reuses this bottom gap except the final "Misc." section, so no gap is
            // left after the last one.
            val spaceBetweenSections = Modifier.padding(bottom = IxlavikTheme.spacing.xxlarge)

            StatsSection("Fitting", spaceBetweenSections) {
                FittingResourceStats(fit)
            }

            StatsSection(
                "Defenses", spaceBetweenSections
            ) {
                DefenseStats(fit, fitEditorInteractionSource)
            }

            val dps = fit.firepower.totalDps
            val remoteRepsPerSecond = fit.remoteRepairs.total
            val isLogisticsShip = isLogistics(fit.ship.type)

            // Non-logistics ships always show Firepower. A logistics ship shows it only when its
            // total DPS is above zero, so a logistics ship at 0.0 DPS hides the section.
            AnimatedVisibility(visible = !isLogisticsShip || dps > 0.0) {
                StatsSection(
                    "Firepower", spaceBetweenSections
                ) {
                    FirepowerStats(fit)
                }
            }

            // This is the mirror of the Firepower rule. Logistics ships always show Remote
            // Repairs, and any other ship shows it only when its remote repair total is positive.
            AnimatedVisibility(visible = isLogisticsShip || remoteRepsPerSecond > 0.0) {
                StatsSection("Remote Repairs", spaceBetweenSections) {
                    RemoteRepairStats(fit)
                }
            }

            StatsSection("Mobility", spaceBetweenSections) {
                MobilityStats(fit)
            }

            StatsSection("Targeting", spaceBetweenSections) {
                TargetingStats(fit)
            }

            StatsSection("Misc.") {
                MiscStats(fit)
            }
        }
    }
}

@Composable
private fun HorizontalLine(modifier: Modifier) {
    // Uses the current content color at 20% alpha, so the rule follows the theme's text color but
    // stays faint.
    val color = LocalContentColor.current.copy(alpha = 0.2f)
    Box(
        modifier.drawBehind {
            // Draws a single stroke across the box's vertical middle, from its left edge to its
            // right edge.
            drawLine(
                color = color,
                start = Offset(0f, size.height / 2),
                end = Offset(size.width, size.height / 2)
            )
        }
    )
}

@Composable
private fun TitleWithLine(text: String, modifier: Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This short leading rule is as wide as the horizontal edge margin, so the title starts
        // just past the margin that StatsSection uses to indent content.
        HorizontalLine(Modifier.width(IxlavikTheme.spacing.horizontalEdgeMargin))
        Text(text, style = IxlavikTheme.textStyles.mediumHeading)
        // Because fillMaxWidth is applied after the text, this rule takes whatever row width the
        // title leaves.
        HorizontalLine(Modifier.fillMaxWidth())
    }

}

@Composable
private fun StatsSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)
    ) {
        TitleWithLine(
            title,
            Modifier.fillMaxWidth()
        )

        // Only the content is indented by the edge margin; the title row above it spans the full
        // width.
        Box(
            modifier = Modifier
                .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

@Composable
fun StatsTable(
    columns: Int,
    vararg stats: Stat
) {
    val statsList = stats.asList()
    // Ceiling division: with 5 stats and 2 columns, (5 + 1) / 2 gives 3 rows. The columns value
    // must be positive, since zero would divide by zero.
    val rows = (statsList.size + columns - 1) / columns
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
    ) {
        for (rowIdx in 0 until rows) {
            // The end index is clamped so the last row may be short. In the 5-stat, 2-column case,
            // row 2 takes indices 4 until min(6, 5) = 5, which is one stat.
            val row = statsList.subList(
                columns * rowIdx,
                (columns * (rowIdx + 1)).coerceAtMost(statsList.size)
            )
            val isLastRow = rowIdx == rows - 1

            // Rows other than the last get extra bottom padding on top of the Column's own
            // spacing, so the gap between rows is doubled.
            Row(
                modifier = Modifier
                    .padding(bottom = if (isLastRow) 0.dp else IxlavikTheme.spacing.small)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.equalRoomCentered,
                verticalAlignment = Alignment.Top
            ) {
                for (stat in row) {
                    // The tooltip is null when a stat has neither tooltip values nor extra
                    // content, so no empty tooltip is shown.
                    Column(
                        modifier = Modifier
                            .tooltip(
                                placement = EasyTooltipPlacement.ElementBottomCenter(
                                    DpOffsetY(IxlavikTheme.spacing.xxsmall)
                                ),
                                tooltip = if (stat.tooltipValues.isEmpty() && stat.extraTooltipContent == null) null else {
                                    {
                                        Column(
                                            verticalArrangement = Arrangement.spacedBy(
                                                IxlavikTheme.spacing.small
                                            ),
                                            horizontalAlignment = Alignment.Start
                                        ) {
                                            if (stat.tooltipValues.isNotEmpty()) {
                                                ValueWithDescriptionTable(
                                                    stat.tooltipValues
                                                )
                                            }

                                            // The extra content runs with this Column as its
                                            // receiver and is placed below the value table.
                                            stat.extraTooltipContent?.invoke(this)
                                        }
                                    }
                                }
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stat.label,
                            textAlign = TextAlign.Center,
                            style = IxlavikTheme.textStyles.caption
                        )

                        // Flash when either the value or any of the tooltip values change
                        val attentionAttractor =
                            if (stat.tooltipValues.isEmpty()) stat.value else {
                                // Joining the value and tooltip values into one list makes a
                                // change to any element produce an unequal key, since lists
                                // compare element by element.
                                buildList {
                                    add(stat.value)
                                    addAll(stat.tooltipValues)
                                }
                            }

                        attentionAttractor.AttractAttentionOnValueChange {
                            Text(
                                stat.value,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns true if isAncestorOf reports the logistics, logisticsFrigates or forceAuxiliaries market
 * group as an ancestor of the ship's group. A ship with no market group skips straight to the name
 * check.
 */
private fun isLogistics(shipType: ShipType): Boolean {
    with(IxlavikContext.eveData.marketGroups) {
        shipType.marketGroup?.let { group ->
            if (isAncestorOf(logistics, group)) return true
            if (isAncestorOf(logisticsFrigates, group)) return true
            if (isAncestorOf(forceAuxiliaries, group)) return true
        }
    }

    // These names are checked whatever the market group is. Any name not listed falls through to
    // false.
    when (shipType.name) {
        "Osprey", "Scythe", "Navitas" -> return true
        "Burst" -> return true
        "Inquisitor", "Augoror", "Bantam", "Exequror" -> return true
    }

    return false
}
