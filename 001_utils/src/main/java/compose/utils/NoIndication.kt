package compose.utils

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode

object NoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode {
        return NoIndicationInstance()
    }

    override fun toString() = "NoIndication"
    override fun hashCode(): Int = 2084368918

    /**
     * Equality by type keeps modifiers using this indication equal across recompositions, so nodes
     * are not recreated.
     */
    override fun equals(other: Any?): Boolean {
        return other is NoIndication
    }

    /**
     * A new stateless node for each interaction source, since a node can be attached only once; it
     * draws the content and never reacts to press or hover.
     */
    private class NoIndicationInstance : Modifier.Node(), DrawModifierNode {
        override fun ContentDrawScope.draw() {
            drawContent()
        }
    }
}
