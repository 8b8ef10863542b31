/*
 * Provides composition locals for the current window state and AWT window, and builds window and
 * dialog states for child windows centered over the parent state read from LocalWindowState. A
 * caller must provide LocalWindowState before either centered helper runs, or reading it throws.
 * closeDialog returns a key handler that consumes the close and Esc shortcuts but runs its
 * callback only on key down.
 */
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import compose.input.KeyShortcut
import java.awt.Window

/**
 * There is no default, so reading this without a provider throws.
 */
val LocalWindowState = compositionLocalOf<WindowState> { error("No window state provided") }
val LocalWindow = compositionLocalOf<Window?> { null }

@Composable
fun FrameWindowScope.ProvideLocalWindow(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalWindow provides window, content = content)
}

@Composable
fun DialogWindowScope.ProvideLocalWindow(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalWindow provides window, content = content)
}

/**
 * The size is the container's pixel size converted to dp with the given density, and the window
 * opens floating and not minimized.
 */
fun WindowState(windowInfo: WindowInfo, position: WindowPosition, density: Density) =
    WindowState(
        placement = WindowPlacement.Floating,
        isMinimized = false,
        position = position,
        size = with(density) { windowInfo.containerSize.toSize().toDpSize() }
    )

@Composable
fun rememberCenteredWindowState(baseWindowState: WindowState, size: DpSize): WindowState {
    // remember has no keys, so the position is computed once and later changes to the base state
    // or the size are ignored.
    return remember {
        // For example, a base at x=100 with width 800 and a child width of 400 gives x = 100 +
        // (800 - 400) / 2 = 300.
        WindowState(
            position = WindowPosition(
                x = baseWindowState.position.x + (baseWindowState.size.width - size.width) / 2,
                y = baseWindowState.position.y + (baseWindowState.size.height - size.height) / 2,
            ),
            size = size
        )
    }
}

@Composable
fun rememberCenteredChildWindowState(size: DpSize) = rememberCenteredWindowState(LocalWindowState.current, size)

fun closeDialog(onCloseRequest: () -> Unit): (KeyEvent) -> Boolean =
    {
        if (KeyShortcut.CloseUi.matches(it) || KeyShortcut.Esc.matches(it)) {
            // Both key down and key up are consumed, so the callback runs once per press.
            if (it.type == KeyEventType.KeyDown) {
                onCloseRequest()
            }
            true
        } else {
            false
        }
    }

@Composable
fun rememberCenteredDialogState(size: DpSize): DialogState {
    val window = LocalWindowState.current
    // Like the window variant, this is computed once and does not follow later parent moves.
    return remember {
        DialogState(
            position = WindowPosition(
                x = window.position.x + (window.size.width - size.width) / 2,
                y = window.position.y + (window.size.height - size.height) / 2,
            ),
            size = size
        )
    }
}
