/*
 * Lays out the radio app's main screen as a Compose content lambda, using state holders supplied
 * by the caller and the view model. It reads one UiState snapshot and shows one of three things:
 * the About screen, the Contact screen, or the tabbed pages inside a crossfade. User actions
 * either go to RadioViewModel methods or flip the MutableState flags the caller owns, so the
 * caller sees the player, profile and password requests on its next recomposition. On television a
 * side rail replaces the bottom navigation bar, and the content is inset from the screen edges.
 */
package com.welderel.radio.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welderel.radio.data.Station
import com.welderel.radio.ui.screens.DiscoverScreen
import com.welderel.radio.ui.screens.LibraryTab
import com.welderel.radio.ui.screens.PlaylistsScreen
import com.welderel.radio.ui.screens.SearchScreen
import com.welderel.radio.ui.screens.SettingsScreen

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
                // discover pages or the recent list hold data, and retry refreshes everything
                // rather than just the current tab.
                if (uiState.offline) {
                    OfflineBanner(
                        hasCache = uiState.discover.isNotEmpty() || uiState.recent.isNotEmpty(),
                        onRetry = viewModel::refreshAll,
                    )
                }
                // Fills the column area under the optional banner, so the overlay screens and the
                // tabs take the same space.
                androidx.compose.foundation.layout.Box(Modifier.fillMaxSize()) {
                    // Branch order sets priority: About wins over Contact, and Contact wins over
                    // the tabs. If both flags are true, Contact stays hidden until About is
                    // closed.
                    when {
                        // Both retry and back only clear the flag; neither calls the view model.
                        // The About data is requested only when Settings opens this screen through
                        // viewModel.openAbout().
                        showAbout -> androidx.compose.foundation.layout.Box(Modifier.fillMaxSize()) {
                            com.welderel.radio.ui.screens.AboutScreen(
                                stationCount = uiState.about.stationCount,
                                loading = uiState.about.loading,
                                onRetry = { showAbout = false },
                                onBack = { showAbout = false },
                            )
                        }

                        // The form is prefilled from the signed-in user, and gets empty strings
                        // when no user is set. Back hides the screen and calls resetContact(),
                        // which pairs with the openContact() call made when Settings opens it.
                        showContact -> androidx.compose.foundation.layout.Box(Modifier.fillMaxSize()) {
                            com.welderel.radio.ui.screens.ContactScreen(
                                departments = uiState.contact,
                                initialUsername = uiState.user?.username.orEmpty(),
                                initialEmail = uiState.user?.email.orEmpty(),
                                onSubmit = viewModel::submitContact,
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
                                                    icon = { Icon(entry.icon(), contentDescription = null) },
                                                    label = { Text(entry.label) },
                                                )
                                            }
                                        }
                                    }
                                },
                            ) { scaffoldPadding ->
                                val tabModifier = Modifier.padding(scaffoldPadding).fillMaxSize()
                                // Switches on current rather than tab, so the outgoing page keeps
                                // drawing its own content during the fade.
                                when (current) {
                                    // The pager state lives in the view model, so the page
                                    // position survives leaving and returning to this tab. Pages
                                    // without data get an empty slide list; for example, with two
                                    // lists in discover, page 3 shows nothing. The loading flag
                                    // reaches only the page currently shown: when loading while on
                                    // page 1, pages 0 and 2 show no spinner. The floating
                                    // now-playing button is turned off here.
                                    RadioTab.DISCOVER -> HorizontalPager(
                                        state = viewModel.discoverPager,
                                        modifier = tabModifier,
                                    ) { page ->
                                        DiscoverScreen(
                                            slides = uiState.discover.getOrElse(page) { emptyList() },
                                            current = uiState.player.station,
                                            playing = uiState.player.playing,
                                            favorites = uiState.library.favoriteIds,
                                            error = uiState.discoverError,
                                            loading = uiState.discoverLoading && page == viewModel.discoverPager.currentPage,
                                            isTelevision = device.isTelevision,
                                            showNowPlayingFab = false,
                                            onPlay = viewModel::play,
                                            onFavorite = viewModel::toggleFavorite,
                                            onNowPlaying = { showPlayer = true },
                                            onRefresh = viewModel::refreshDiscover,
                                        )
                                    }

                                    // Everything the screen shows comes from uiState, and each
                                    // action goes straight to one view model method.
                                    // Pull-to-refresh calls refreshAll, not a search-only reload.
                                    RadioTab.SEARCH -> SearchScreen(
                                        query = uiState.searchQuery,
                                        results = uiState.searchResults,
                                        current = uiState.player.station,
                                        playing = uiState.player.playing,
                                        favorites = uiState.library.favoriteIds,
                                        loading = uiState.searchLoading,
                                        hasMore = uiState.searchHasMore,
                                        sortOptions = uiState.filters.sortOptions,
                                        selectedState = uiState.filters.selectedState,
                                        selectedTypeId = uiState.filters.selectedTypeId,
                                        selectedOrderField = uiState.filters.selectedOrderField,
                                        selectedOrderDirection = uiState.filters.selectedOrderDirection,
                                        onQueryChange = viewModel::setQuery,
                                        onRefresh = viewModel::refreshAll,
                                        onStateSelect = viewModel::selectState,
                                        onTypeSelect = viewModel::selectType,
                                        onSortSelect = viewModel::selectSort,
                                        onPlay = viewModel::play,
                                        onFavorite = viewModel::toggleFavorite,
                                        onLoadMore = viewModel::loadMoreSearch,
                                    )

                                    // The Favourites/Playlists sub-tab is read from and written to
                                    // libraryTabState directly, so the selection is kept while
                                    // other tabs are shown. Back clears the active playlist. Retry
                                    // reloads tracks only when a playlist is active and does
                                    // nothing when activePlaylistId is null. Track errors come
                                    // from library.error.
                                    RadioTab.PLAYLISTS -> PlaylistsScreen(
                                        playlists = uiState.library.playlists,
                                        activeId = uiState.library.activePlaylistId,
                                        tracksById = uiState.library.playlistTracksById,
                                        isTelevision = device.isTelevision,
                                        selectedTab = libraryTabState.value,
                                        favorites = uiState.library.favorites,
                                        onTabSelect = { libraryTabState.value = it },
                                        onOpenPlaylist = viewModel::setActivePlaylist,
                                        onDeletePlaylist = viewModel::deletePlaylist,
                                        onUnfavorite = viewModel::unfavorite,
                                        onBack = { viewModel.setActivePlaylist(null) },
                                        onShuffle = viewModel::shufflePlaylist,
                                        onShuffleFavorites = viewModel::shuffleFavorites,
                                        nowPlayingStation = uiState.player.station,
                                        playing = uiState.player.playing,
                                        onPlay = viewModel::play,
                                        onFavorite = viewModel::toggleFavorite,
                                        onClearHistory = viewModel::clearPlayHistory,
                                        onRetryActiveTracks = {
                                            val id = uiState.library.activePlaylistId
                                            if (id != null) viewModel.loadPlaylistTracks(id)
                                        },
                                        loadingTracks = uiState.library.loadingTracks,
                                        tracksError = uiState.library.error,
                                    )

                                    // Contact and About each set their overlay flag and then call
                                    // the matching view model opener, so the data request starts
                                    // as the screen appears. Edit profile and change password only
                                    // raise the caller's flags, without any view model call. The
                                    // password callback forwards email, password, name and the
                                    // create flag to submitEmailAuth in that order, and onOpenWeb
                                    // is handed through unchanged from the constructor.
                                    RadioTab.SETTINGS -> SettingsScreen(
                                        user = uiState.user,
                                        theme = uiState.theme,
                                        autoSource = uiState.autoSource.settings,
                                        isTelevision = device.isTelevision,
                                        loading = uiState.loginLoading,
                                        onAutoSourceChange = viewModel::applyAutoSourceSettings,
                                        onLoginGoogle = viewModel::loginGoogle,
                                        onPassword = { email, password, name, create ->
                                            viewModel.submitEmailAuth(
                                                email,
                                                password,
                                                name,
                                                create,
                                            )
                                        },
                                        onForgotPassword = viewModel::forgotPassword,
                                        onTheme = viewModel::setTheme,
                                        onLogout = viewModel::logout,
                                        onContact = {
                                            showContact = true
                                            viewModel.openContact()
                                        },
                                        onOpenWeb = onOpenWeb,
                                        onEditProfile = { showProfile = true },
                                        onChangePassword = { showPassword = true },
                                        onDeleteAccount = viewModel::deleteAccount,
                                        onInstallUpdate = viewModel::installUpdate,
                                        onOpenAbout = {
                                            showAbout = true
                                            viewModel.openAbout()
                                        },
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
