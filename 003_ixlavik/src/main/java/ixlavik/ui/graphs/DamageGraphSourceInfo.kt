/*
 * Supplies damage graph source info cells, an empty variant, and two text labels.
 */
package ixlavik.ui.graphs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope

/**
 * Precondition: source must be a DamageTarget, or the cast throws ClassCastException.
 */
@Composable
fun GridScope.GridRowScope.DamageGraphSourceInfo(source: GraphSource, firstInfoColumnIndex: Int) = DamageTargetRowInfoCells(source as DamageTarget, firstInfoColumnIndex)


/**
 * Emits no cells and ignores all of its parameters.
 */
@Composable
fun GridScope.GridRowScope.DamageGraphSourceEmpty(source: GraphSource, firstInfoColumnIndex: Int) {}


@Composable
fun DamageSignatureRadiusLabel() = Text("Signature Radius")


@Composable
fun DamageMaxVelocityLabel() = Text("Max. Velocity")
