/*
 * Lays out the radio app's main screen as a Compose content lambda, using state holders supplied
 * by the caller and the view model. It reads one UiState snapshot and shows one of three things:
 * the About screen, the Contact screen, or the tabbed pages inside a crossfade. User actions
 * either go to RadioViewModel methods or flip the MutableState flags the caller owns, so the
 * caller sees the player, profile and password requests on its next recomposition. On television a
 * side rail replaces the bottom navigation bar, and the content is inset from the screen edges.
 */
package com.welderel.radio.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.welderel.radio.WebPageActivity
import com.welderel.radio.data.Station
import com.welderel.radio.ui.screens.AboutScreen
import com.welderel.radio.ui.screens.AccountScreen
import com.welderel.radio.ui.screens.AccountSheets
import com.welderel.radio.ui.screens.BrowseScreen
import com.welderel.radio.ui.screens.ContactScreen
import com.welderel.radio.ui.screens.DiscoverScreen
import com.welderel.radio.ui.screens.LibraryScreen
import com.welderel.radio.ui.screens.LibraryTab
import com.welderel.radio.ui.screens.MessagesScreen

private class RadioAppContent(
    private val device: DeviceProfile,
    private val tabState: MutableState<RadioTab>,
    private val uiState: UiState,
    private val showPlayerState: MutableState<Boolean>,
    private val viewModel: RadioViewModel,
    private val showAboutState: MutableState<Boolean>,
    private val showContactState: MutableState<Boolean>,
    private val libraryTabState: MutableState<LibraryTab>,
    private val onOpenWeb: (String, String) -> Unit,
    private val stationMenuState: MutableState<Station?>,
    private val showProfileState: MutableState<Boolean>,
    private val showPasswordState: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Recomposes whenever the caller's state objects read here change, because reading them during
     * composition subscribes this function to them.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // These delegated vars read from and write to the caller's MutableState objects. Assigning
        // one inside a click lambda, such as tab = it, updates the shared state rather than a
        // local copy.
        var tab by tabState
        var showPlayer by showPlayerState
        var showAbout by showAboutState
        var showContact by showContactState
        var showProfile by showProfileState
        var showPassword by showPasswordState
        // A tap on the station that is playing opens the player; any other tap plays the station
        // with the list it was tapped in as the queue.
        val onPlay: (Station, List<Station>) -> Unit = { station, queue ->
            if (uiState.player.playing && station.id == uiState.player.station?.id) {
                showPlayer = true
            } else {
                viewModel.play(station, queue)
            }
        }

        // On television the content is kept inside the safe drawing area with extra margins.
        val tvModifier = if (device.isTelevision) {
            Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 12.dp)
        } else {
            Modifier
        }
        // The caller's padding is applied first and the television insets and margins go inside
        // it. On a phone, tvModifier is the empty Modifier, so then() adds nothing.
        Row(modifier = Modifier.padding(padding).fillMaxSize().then(tvModifier)) {
            if (device.isTelevision) {
                // The rail writes the same shared tab state as the phone bottom bar. Its
                // now-playing action only raises showPlayer, leaving the caller to show the
                // player.
                TvNavRail(
                    selected = tab,
                    onSelect = { tab = it },
                    currentStation = uiState.player.station,
                    playing = uiState.player.playing,
                    onNowPlaying = { showPlayer = true },
                )
                // Separates the rail from the content column, and exists only when the rail does.
                Spacer(Modifier.width(16.dp))
            }
            // weight(1f) gives the column all the width the rail leaves. Without a rail it takes
            // the whole row.
            Column(Modifier.weight(1f).fillMaxSize()) {
                // Shown above every screen while offline. hasCache is true when either the
                // discover list or the recent list hold data, and retry refreshes everything
                // rather than just the current tab.
                if (uiState.offline) {
                    OfflineBanner(
                        hasCache = uiState.discover.isNotEmpty() || uiState.recent.isNotEmpty(),
                        onRetry = viewModel::retry,
                    )
                }
                // Fills the column area under the optional banner, so the overlay screens and the
                // tabs take the same space.
                Box(Modifier.fillMaxSize()) {
                    // Branch order sets priority: About wins over Contact, and Contact wins over
                    // the tabs. If both flags are true, Contact stays hidden until About is
                    // closed.
                    when {
                        // Both start listening and back only clear the flag (start listening also
                        // returns to Home); neither calls the view model.
                        // The About data is requested only when the You tab opens this screen through
                        // viewModel.loadAbout().
                        showAbout -> Box(Modifier.fillMaxSize()) {
                            AboutScreen(
                                liveStationCount = uiState.about.stationCount,
                                loading = uiState.about.loading,
                                onStartListening = {
                                    showAbout = false
                                    tab = RadioTab.Discover
                                },
                                onBack = { showAbout = false },
                            )
                        }

                        // The form is prefilled from the signed-in user, and gets empty strings
                        // when no user is set. Back hides the screen and calls resetContact(),
                        // which clears the sent or failed state before the You tab opens it again.
                        showContact -> Box(Modifier.fillMaxSize()) {
                            ContactScreen(
                                contact = uiState.contact,
                                initialUsername = uiState.user?.username.orEmpty(),
                                initialEmail = uiState.user?.email.orEmpty(),
                                onSubmit = viewModel::sendContact,
                                onBack = {
                                    showContact = false
                                    viewModel.resetContact()
                                },
                            )
                        }

                        else -> Crossfade(
                            targetState = tab,
                            modifier = Modifier.fillMaxSize(),
                            label = "tab",
                        ) { current ->
                            Scaffold(
                                bottomBar = {
                                    if (!device.isTelevision) {
                                        // The bottom bar is built only off television. Because
                                        // each Scaffold sits inside the Crossfade, the bar fades
                                        // together with its tab's content.
                                        NavigationBar {
                                            // Items follow the RadioTab declaration order.
                                            // Selection compares against current, the value this
                                            // crossfade frame is drawing, so the fading-out page
                                            // keeps its own tab highlighted. Icons carry no
                                            // content description because the text label names the
                                            // item.
                                            RadioTab.entries.forEach { entry ->
                                                NavigationBarItem(
                                                    selected = current == entry,
                                                    onClick = { tab = entry },
                                                    icon = { Icon(entry.icon, contentDescription = null) },
                                                    label = { Text(entry.label) },
                                                )
                                            }
                                        }
                                    }
                                },
                            ) { scaffoldPadding ->
                                // Switches on current rather than tab, so the outgoing page keeps
                                // drawing its own content during the fade.
                                Box(Modifier.padding(scaffoldPadding).fillMaxSize()) {
                                    when (current) {
                                        // Everything the screen shows comes from uiState. Retry,
                                        // reload and Shuffle reload the discover list, and a long
                                        // press anywhere opens the station menu.
                                        RadioTab.Discover -> DiscoverScreen(
                                            state = uiState,
                                            onRefresh = viewModel::loadDiscover,
                                            onPlay = onPlay,
                                            onFavorite = viewModel::toggleFavorite,
                                            onOpenSearch = { tab = RadioTab.Browse },
                                            onOpenHistory = {
                                                libraryTabState.value = LibraryTab.Recent
                                                tab = RadioTab.Library
                                            },
                                            onOpenAccount = { tab = RadioTab.Account },
                                            onLongPress = { stationMenuState.value = it },
                                        )

                                        // Everything the screen shows comes from uiState, and each
                                        // action goes straight to one view model method.
                                        // The first visit runs an empty search, which lists the
                                        // popular stations under the search field.
                                        RadioTab.Browse -> {
                                            LaunchedEffect(Unit) {
                                                if (!uiState.browser.started) viewModel.browse(query = "")
                                            }
                                            BrowseScreen(
                                                state = uiState,
                                                onQuery = { viewModel.browse(query = it) },
                                                onRememberQuery = viewModel::rememberSearch,
                                                onTag = { viewModel.browse(tag = it) },
                                                onCountry = { viewModel.browse(country = it, clearCountry = it == null) },
                                                onSelectLanguage = { viewModel.browse(language = it) },
                                                onClear = viewModel::clearFilters,
                                                onLoadMore = { viewModel.browse(loadMore = true) },
                                                onPlay = onPlay,
                                                onFavorite = viewModel::toggleFavorite,
                                                onLongPress = { stationMenuState.value = it },
                                            )
                                        }

                                        // The Saved/Recent sub-tab is read from and written to
                                        // libraryTabState directly, so the selection is kept while
                                        // other tabs are shown. Sign-in raises the account sheet,
                                        // and Clear History runs only after the screen's own confirm.
                                        RadioTab.Library -> LibraryScreen(
                                            state = uiState,
                                            tab = libraryTabState.value,
                                            onTab = { libraryTabState.value = it },
                                            onSignIn = viewModel::requestSignIn,
                                            onPlay = onPlay,
                                            onFavorite = viewModel::toggleFavorite,
                                            onRefresh = { viewModel.loadFavorites(force = true) },
                                            onClear = viewModel::clearHistory,
                                            onStationAction = { stationMenuState.value = it },
                                        )

                                        // The inbox loads its conversations and talks to the view
                                        // model itself.
                                        RadioTab.Messages -> MessagesScreen(uiState, viewModel)

                                        // Contact and About each set their overlay flag, and About
                                        // then calls loadAbout, so the data request starts
                                        // as the screen appears. Edit profile and change password only
                                        // raise the caller's flags, without any view model call.
                                        // onOpenWeb is handed through unchanged from the constructor.
                                        RadioTab.Account -> AccountScreen(
                                            state = uiState,
                                            viewModel = viewModel,
                                            onEditProfile = { showProfile = true },
                                            onChangePassword = { showPassword = true },
                                            onOpenAbout = {
                                                showAbout = true
                                                viewModel.loadAbout()
                                            },
                                            onOpenContact = { showContact = true },
                                            onOpenWeb = onOpenWeb,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}


/**
 * The app's whole screen, called by MainActivity. It creates the state holders RadioAppContent
 * reads and writes, runs it, and draws the player, station and account sheets and the dialogs
 * over it. It also turns the view model's one-shot requests (tab switches, toasts) into UI
 * changes and reports the activity's start and stop to the view model.
 */
@Composable
fun MainContent(viewModel: RadioViewModel, state: UiState) {
    val context = LocalContext.current
    val device = rememberDeviceProfile()
    val tabState = rememberSaveable { mutableStateOf(RadioTab.Discover) }
    val libraryTabState = rememberSaveable { mutableStateOf(LibraryTab.Saved) }
    val showPlayerState = remember { mutableStateOf(false) }
    val showAboutState = remember { mutableStateOf(false) }
    val showContactState = remember { mutableStateOf(false) }
    val stationMenuState = remember { mutableStateOf<Station?>(null) }
    val showProfileState = remember { mutableStateOf(false) }
    val showPasswordState = remember { mutableStateOf(false) }
    val onOpenWeb: (String, String) -> Unit = { title, url ->
        context.startActivity(WebPageActivity.intent(context, title, url))
    }

    // Start and stop of the activity reach the view model; on a television leaving also stops
    // playback.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.onAppForeground()
                Lifecycle.Event.ON_STOP -> {
                    viewModel.onAppBackground()
                    if (stopsPlaybackOnExit(device)) viewModel.stopPlayback()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverRemover(lifecycleOwner, observer)
    }

    // Each new token is one tab request (Search for similar stations, the recent and favorites
    // shortcuts); the overlays close so the tab is seen.
    LaunchedEffect(state.tabRequestToken) {
        when (state.tabRequest) {
            "browse" -> tabState.value = RadioTab.Browse
            "library_recent" -> {
                libraryTabState.value = LibraryTab.Recent
                tabState.value = RadioTab.Library
            }
            "library_saved" -> {
                libraryTabState.value = LibraryTab.Saved
                tabState.value = RadioTab.Library
            }
            else -> return@LaunchedEffect
        }
        showAboutState.value = false
        showContactState.value = false
        viewModel.consumeTabRequest()
    }

    LaunchedEffect(state.toast) {
        val message = state.toast ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.consumeToast()
    }

    // Back closes the About and Contact overlays before it leaves the app.
    BackHandler(enabled = showAboutState.value) { showAboutState.value = false }
    BackHandler(enabled = showContactState.value) {
        showContactState.value = false
        viewModel.resetContact()
    }

    Box(Modifier.fillMaxSize()) {
        // On a phone the shell starts below the status bar, and the inset is consumed so the tabs'
        // Scaffold does not add it again. Television keeps its safe-drawing margins.
        Box(if (device.isTelevision) Modifier else Modifier.windowInsetsPadding(WindowInsets.statusBars)) {
            RadioAppContent(
                device = device,
                tabState = tabState,
                uiState = state,
                showPlayerState = showPlayerState,
                viewModel = viewModel,
                showAboutState = showAboutState,
                showContactState = showContactState,
                libraryTabState = libraryTabState,
                onOpenWeb = onOpenWeb,
                stationMenuState = stationMenuState,
                showProfileState = showProfileState,
                showPasswordState = showPasswordState,
            )(PaddingValues())
        }
        // Drawn after the content, so the sheets lie over every tab.
        PlayerSheets(state, viewModel, showPlayerState, stationMenuState)
        AccountSheets(state, viewModel, showProfileState, showPasswordState)
    }

    // The first play over a metered network waits for this answer.
    state.pendingMobilePlay?.let { pending ->
        AlertDialog(
            onDismissRequest = viewModel::dismissMobilePlay,
            title = { Text("Play over mobile data?") },
            text = { Text("${pending.station.name} will stream over your mobile connection, which may count against your data plan.") },
            confirmButton = { TextButton(onClick = viewModel::confirmMobilePlay) { Text("Play") } },
            dismissButton = { TextButton(onClick = viewModel::dismissMobilePlay) { Text("Cancel") } },
        )
    }

    // A newer version from version.json: Update downloads it and hands it to the installer,
    // Later hides it until a still newer one ships.
    state.update.available?.let { version ->
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdate,
            title = { Text("Update available") },
            text = { Text("Version ${version.versionName}\n\n${version.changelog}") },
            confirmButton = {
                Button(
                    onClick = viewModel::installUpdate,
                    enabled = !state.update.downloading,
                    content = updateButtonLabel(state.update.downloading),
                )
            },
            dismissButton = { TextButton(onClick = viewModel::dismissUpdate) { Text("Later") } },
        )
    }
}
