/*
 * Starts the desktop application and drives it from loading to the running UI. It exits if another
 * instance is already running, copies stdout and stderr into a log file, and loads Skiko resources
 * and EVE data on IO threads while settings load on the calling thread. Inside the Compose
 * application an AppState status decides what the main window shows. While the status is
 * WarmingUp, an offscreen fit editor is rendered on the event thread before the status becomes
 * Initialized. Once Initialized, the secondary windows appear after 200 ms and four endless
 * background loops start, all cancelled if the status changes again.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package ixlavik

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposeUiFlags
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.useLegacyRenderNodeLayers
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindowState
import compose.utils.TooltipHost
import compose.utils.WindowState
import java.awt.EventQueue
import java.io.File
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.random.Random
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import javax.swing.SwingUtilities
import ixlavik.esi.refreshEveSsoTokens
import ixlavik.fitting.items.Module
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.AboutDialog
import ixlavik.ui.FitOpener
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.market.MiniMarketTree
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ProvideStandardDialogs
import ixlavik.ui.widgets.StandardDialogs
import ixlavik.utils.ProvideAdditionalWindowExceptionHandler
import ixlavik.utils.TeeOutputStream

/**
 * runBlocking waits for its children, so the launch and async jobs started below belong to this
 * scope and are finished before main returns.
 */
fun main() = runBlocking {
    try {
        // A false result means another instance already holds the name, so this process exits with
        // status 0; any exception thrown by the check is swallowed and startup goes on.
        if (!SingleAppInstanceManager.ensureFirstAppInstance("Ixlavik")) {
            println("Application is already running; shutting down this one")
            exitProcess(0)
        }
    } catch(e: Throwable) {
        // If the check fails, startup continues anyway
    }

    // User directories are created before configureStdStreams, which opens log.txt under
    // IxlavikPaths.LOGS_DIR.
    IxlavikPaths.createUserDirs()
    configureStdStreams()

    // Both loads run at the same time on IO threads; eveDataDeferred is not awaited here but
    // handed to appState.initialize, so the window can show the Initializing screen while the data
    // is still loading.
    val skikoLoading = launch(Dispatchers.IO) { loadSkikoResources() }
    val eveDataDeferred = async(Dispatchers.IO) { loadEveData() }

    // Settings must be set before application starts, because IxlavikWindows reads
    // IxlavikContext.settings.mainWindow in its first composition; the timing is printed rounded
    // to whole milliseconds.
    IxlavikContext.settings =
        measureTimedValue { IxlavikSettings.load() }
            .also { println("Loading settings took ${it.duration.toString(DurationUnit.MILLISECONDS, 0)}") }
            .value

    // Compose rendering must not start until the Skiko resources have loaded.
    skikoLoading.join()

    // The flag is set before application so it applies to every window created afterwards.
    ComposeUiFlags.useLegacyRenderNodeLayers = true

    application {
        ProvideCompositionExceptionsLogger {
            // remember keeps one AppState across recompositions, starting at Initializing with the
            // message "Initializing".
            val appState = remember { AppState(AppState.Status.Initializing("Initializing")) }

            LaunchedEffect(Unit) {
                appState.initialize(eveDataDeferred)
            }

            IxlavikWindows(appState)
            LaunchOnStartupIoProcesses(appState)
        }
    }
}

/**
 * Both streams go to their original target and to the same log file; File.outputStream truncates,
 * so log.txt holds only the current run.
 */
private fun configureStdStreams() {
    val logFile = File(IxlavikPaths.LOGS_DIR, "log.txt")
    val logFileStream = PrintStream(logFile.outputStream())
    System.setOut(PrintStream(TeeOutputStream(System.out, logFileStream)))
    System.setErr(PrintStream(TeeOutputStream(System.err, logFileStream)))
}

private val MainWindowMinimumSize = DpSize(1300.dp, 600.dp)

@Composable
private fun ApplicationScope.IxlavikWindows(appState: AppState) {
    // The window's position and size are taken from and written back to settings.mainWindow; the
    // lambdas supply the platform-default position and the theme's default size for when the
    // settings have none.
    val mainWindowState = rememberWindowStateAndUpdateSettings(
        IxlavikContext.settings.mainWindow,
        { WindowPosition.PlatformDefault },
        { IxlavikTheme.sizes.mainWindowDefaultSize },
        MainWindowMinimumSize
    )
    val coroutineScope = rememberCoroutineScope()
    // One manager is created for the composition's lifetime; it holds the main window state and
    // this composition's coroutine scope.
    val windowManager = remember { IxlavikWindowManager(mainWindowState, coroutineScope) }

    CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager) {
        IxlavikTheme {
            MainWindow(appState, mainWindowState)

            if (appState.status == AppState.Status.Initialized) {
                // Show the secondary windows shortly after the main window is initialized
                var delayPassed by remember { mutableStateOf(false) }
                // delayPassed is remembered, so once set it stays true and the secondary windows
                // stay composed while the status remains Initialized.
                LaunchedEffect(Unit) {
                    delay(200.milliseconds)
                    delayPassed = true
                }

                if (delayPassed) {
                    with(windowManager) {
                        AllSecondaryWindows()
                    }
                }
            }
        }
    }

    // The callback may be called off the AWT event thread, so bringing the window to front is
    // posted there with invokeLater.
    LaunchedEffect(windowManager) {
        SingleAppInstanceManager.setBringToFrontCallback {
            SwingUtilities.invokeLater {
                windowManager.bringMainWindowToFront()
            }
        }
    }
}

@Composable
private fun ApplicationScope.MainWindow(appState: AppState, windowState: WindowState) {
    val activeTournamentId = IxlavikContext.settings.activeTournamentId
    // The title is recomputed only when the active tournament id changes; an id with no descriptor
    // gives the plain "Ixlavik" title, and a match gives "Ixlavik  ·  " followed by the tournament
    // name.
    val windowTitle = remember(activeTournamentId) {
        val activeTournament = activeTournamentId?.let { tournamentDescriptorById[it] }
        if (activeTournament == null) "Ixlavik"
        else "Ixlavik  ·  ${activeTournament.name}"
    }
    // dialogs is assigned inside the window content; onCloseRequest reads it, which works only
    // after that content has been composed once.
    lateinit var dialogs: StandardDialogs

    val handler = remember { MainWindowExceptionHandler() }
    handler.ProvideMainWindowExceptionHandlerFactory {
        IxlavikWindow(
            onCloseRequest = {
                if (handler.exceptionThrown) {
                    // After an exception the window closes at once, without the confirm dialog and
                    // without IxlavikContext.close.
                    exitApplication()
                } else {
                    dialogs.showConfirmDialog("Quit Ixlavik?", "Quit") {
                        IxlavikContext.close()
                        exitApplication()
                    }
                }
            },
            state = windowState,
            title = windowTitle,
            minimumSize = MainWindowMinimumSize
        ) {
            dialogs = LocalStandardDialogs.current

            MainWindowContent(appState)

            val windowManager = LocalIxlavikWindowManager.current
            // Keyed on both values, so the window is attached again if either the manager or the
            // AWT window object changes.
            LaunchedEffect(windowManager, window) {
                windowManager.attach(window)
            }

            // The effect runs on the composition's dispatcher, the AWT event thread, which meets
            // the check in warmup; when warmup returns, setting Initialized swaps in the real
            // content and starts the background loops.
            if (appState.status == AppState.Status.WarmingUp) {
                val density = LocalDensity.current
                LaunchedEffect(Unit) {
                    IxlavikContext.warmup(density)
                    appState.status = AppState.Status.Initialized
                }
            }

            AboutDialog(window)
        }
    }
}

/**
 * Sets the AWT window's background to the theme's background color, to avoid the window flashing in a
 * different color when it is closed.
 */
@Composable
fun WindowScope.windowBackgroundFlashingOnCloseWorkaround() {
    val backgroundColor = IxlavikTheme.colors.base().background
    // The AWT background is set again whenever the theme's background color changes.
    LaunchedEffect(window, backgroundColor) {
        window.background = java.awt.Color(backgroundColor.toArgb())
    }
}

@ExperimentalComposeUiApi
@Composable
private fun ProvideCompositionExceptionsLogger(content: @Composable () -> Unit) {
    val handler = remember {
        // Each composition exception writes its stack trace to a crashlog file named by local time
        // down to the second, so two exceptions in the same second write to the same file.
        WindowExceptionHandler { ex ->
            val time = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date())
            val crashlogFile = File(IxlavikPaths.LOGS_DIR, "crashlog_${time}.txt")
            crashlogFile.writeText(ex.stackTraceToString())
        }
    }
    ProvideAdditionalWindowExceptionHandler(handler, content)
}

@Composable
private fun SplashScreenLayout(content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(IxlavikTheme.colors.base().background),
        contentAlignment = Alignment.Center,
        content = content
    )
}

@Composable
private fun AppLoading(message: String) {
    SplashScreenLayout {
        Text(text = message, style = IxlavikTheme.textStyles.hugeTitle)
    }
}

@Composable
private fun AppLoadingFailed(message: String) {
    SplashScreenLayout {
        Column(
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxlarge)
        ) {
            Text(text = message, textAlign = TextAlign.Center, style = IxlavikTheme.textStyles.hugeTitle)
            // Close ends the process with status 1 without calling IxlavikContext.close.
            IxlavikTheme.RaisedButtonWithText(
                "Close",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = { exitProcess(status = 1) }
            )
        }
    }
}

@Composable
private fun MainWindowContent(appState: AppState) {
    // Each status maps to exactly one screen; WarmingUp shows the loading screen with a fixed
    // message.
    when (val status = appState.status) {
        is AppState.Status.Initializing -> AppLoading(status.message)
        is AppState.Status.WarmingUp -> AppLoading("Warming up")
        is AppState.Status.Initialized -> ixlavik.ui.MainWindowContent()
        is AppState.Status.Failed -> AppLoadingFailed(status.message)
    }
}

/**
 * Builds a temporary Caracal fit, fits a neutralizer and a charged cap booster (both set ACTIVE)
 * plus a damage control, renders the fit editor, fit stats and a market tree into a 1000 by 1000
 * offscreen scene, and then removes the fit. It does this three times and prints the total time.
 */
suspend fun IxlavikContext.warmup(density: Density) {
    val time = TimeSource.Monotonic.markNow()

    // The check throws IllegalStateException when called off the AWT event thread.
    check(EventQueue.isDispatchThread()) { "Warmup must be done on the main thread because ImageComposeScene can't be used concurrently with another composition"}

    val caracal = eveData.shipType("Caracal")
    val neut = eveData.moduleType("Small Energy Neutralizer I")
    val capBooster = eveData.moduleType("Small Capacitor Booster I")
    val capBoosterCharge = eveData.chargeType("Cap Booster 100")
    val damageControl = eveData.moduleType("Damage Control I")
    fits.withTemporaryFit(caracal) {
        repeat(3) {
            val fit = modify {
                newFit(caracal).also { fit ->
                    fitModule(fit, neut, 0).run { setState(this, Module.State.ACTIVE) }
                    fitModule(fit, capBooster, 0).run {
                        setCharge(this, capBoosterCharge)
                        setState(this, Module.State.ACTIVE)
                    }
                    fitModule(fit, damageControl, 0)
                }
            }

            // The rendered image is discarded; the call matters only for the composition and
            // layout work it performs.
            renderComposeScene(1000, 1000, density) {
                OffscreenApplicationUi {
                    FitEditor(fit)
                    FitStats(fit)
                    MiniMarketTree(
                        listOf(eveData.marketGroups.shipEquipment),
                        "Warmup",
                        { true },
                        { },
                        { }
                    )
                }
            }

            // Each pass removes its own fit, so the three passes never leave fits behind.
            modify { remove(fit) }
        }
    }

    println("Warmup took ${time.elapsedNow().toString(DurationUnit.MILLISECONDS, decimals = 0)}")
}

@Composable
fun OffscreenApplicationUi(content: @Composable () -> Unit) {
    // The anonymous object overrides nothing, so it relies on the interface's own member bodies.
    val fitOpener = object : FitOpener {}
    val coroutineScope = rememberCoroutineScope()
    val windowInfo = LocalWindowInfo.current
    // This WindowState is built at position 0,0 from the current window info and is not
    // remembered, so it is rebuilt on recomposition, while the remembered manager keeps the first
    // one.
    val mainWindowState = WindowState(windowInfo, WindowPosition(0.dp, 0.dp), LocalDensity.current)
    val windowManager = remember { IxlavikWindowManager(mainWindowState, coroutineScope) }

    IxlavikTheme {
        CompositionLocalProvider(
            LocalIxlavikWindowManager provides windowManager,
            LocalWindowState provides mainWindowState,
            LocalSnackbarHost provides remember { SnackbarHostState() },
            LocalFitOpener provides fitOpener,
            LocalKeyShortcutsManager provides remember { KeyShortcutsManager() },
        ) {
            ProvideStandardDialogs {
                TooltipHost {
                    content()
                }
            }
        }
    }
}

@Composable
private fun LaunchOnStartupIoProcesses(appState: AppState) {
    LaunchedEffect(Unit) {
        // collectLatest cancels the previous block when the status changes; coroutineScope
        // suspends until all four children end, and they loop forever, so they stop only through
        // that cancellation.
        snapshotFlow { appState.status }.collectLatest { status ->
            if (status == AppState.Status.Initialized) {
                coroutineScope {
                    launch { periodicallyRefreshEveSsoTokens() }
                    launch { checkLatestIxlavikReleases() }
                    launch { reportAppLaunchAndUse() }
                    launch { loadEveItemPricesIfShown() }
                }
            }
        }
    }
}

/**
 * The first pass runs 30 seconds after startup, then once a day; each pass looks only at character
 * skill sets.
 */
private suspend fun periodicallyRefreshEveSsoTokens() {
    delay(30.seconds)
    while (true) {
        val skillSets = IxlavikContext.skillSets
        val timeNow = System.currentTimeMillis()
        for (userHandle in skillSets.userHandles) {
            if (!userHandle.isCharacterSkillSet) continue

            // A token set is refreshed only if a full day has passed since its last refresh, so
            // one refreshed 20 hours earlier is skipped and checked again on the next daily pass.
            if (timeNow < userHandle.ssoTokens.lastRefreshedUtcMillis + 1.days.inWholeMilliseconds) {
                // Skip tokens refreshed within the last day
                continue
            }

            val name = userHandle.ssoTokens.characterName
            println("Refreshing SSO tokens for \"$name\"")
            // On success the new tokens are stored through setEveSsoTokens; on failure the tokens
            // are left unchanged and only the error is printed.
            val tokens = userHandle.ssoTokens.refreshEveSsoTokens()
                .result
            if (tokens.isSuccess) {
                println("Successfully refreshed SSO tokens for \"$name\"")
                skillSets.setEveSsoTokens(userHandle, tokens.value())
            } else {
                println("Failed to refresh SSO tokens for \"$name\": ${tokens.failure()}")
            }
        }
        delay(1.days)
    }
}

/**
 * The first check runs 20 seconds after startup; a success waits a day before the next check.
 */
private suspend fun checkLatestIxlavikReleases() {
    delay(20.seconds)
    while (true) {
        println("Fetching latest release versions from $ixlavikReleasesUrl")
        val result = loadLatestIxlavikReleases()
        if (result.isSuccess) {
            val releases = result.value()
            println("Successfully fetched latest release versions")
            IxlavikContext.settings.ixlavikReleases.updateReleaseVersionCodes(releases)
            delay(1.days)
        } else {
            System.err.println("Failed to fetch latest release versions: ${result.failure()}")
            // Retry sooner after a failure
            delay(Random.nextInt(10, 31).minutes)
        }
    }
}

private suspend fun reportAppLaunchAndUse() {
    // Consent is read again before every report, so a change in settings takes effect without a
    // restart.
    fun userConsented() =
        IxlavikContext.settings.analytics.consent == AnalyticsConsent.Yes

    // The launch is reported at most once, 5 seconds after startup; after that, use is reported
    // once per day while consent is Yes.
    delay(5.seconds)
    if (userConsented()) {
        reportAppLaunch()
    }
    while (true) {
        delay(1.days)
        if (userConsented()) {
            reportAppUse()
        }
    }
}
