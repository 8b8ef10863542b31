/*
 * Supplies ECM effectiveness source info cells, an empty variant, and a sensor strength label.
 */
package ixlavik.ui.graphs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope

/**
 * Precondition: source must be an EcmTarget, or the cast throws ClassCastException.
 */
@Composable
fun GridScope.GridRowScope.EcmEffectivenessSourceInfo(source: GraphSource, firstInfoColumnIndex: Int) = EcmTargetRowInfoCells(source as EcmTarget, firstInfoColumnIndex)


@Composable
fun GridScope.GridRowScope.EcmEffectivenessSourceEmpty(source: GraphSource, firstInfoColumnIndex: Int) {}


@Composable
fun EcmSensorStrengthLabel() = Text("Sensor Strength")
