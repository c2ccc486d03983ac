/*
 * Runs MainViewModel's background tasks against its shared settings, repository, credentials and
 * playlist state. Auto-login reads a setting and reports failures through setError. Category
 * loaders pass the stored username and password to the repository. Default settings are written
 * before a repository is built from host; loaders return empty results until some repository is
 * set.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.repository.XtreamRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.firstOrNull

internal suspend fun MainViewModel.autoLogin() {
    try {
        // A null settings store or a flow that emits nothing counts as enabled.
        val shouldAutoLogin = appSettings?.autoLogin?.firstOrNull() ?: true
        if (shouldAutoLogin) {
            checkAutoLogin()
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a login failure.
        throw e
    } catch (_: Exception) {
        setError("Auto-login failed")
    } finally {
        // Cleared on success, failure and cancellation alike.
        isAutoLoggingIn = false
    }
}

internal suspend fun MainViewModel.clearSession() {
    appSettings?.clearLastPlaylistId()
    clearActiveSession()
}

/**
 * A null repository gives an empty result instead of null.
 */
internal suspend fun MainViewModel.loadCategories() =
    repository?.getCategories(username, password).orEmpty()

internal suspend fun MainViewModel.loadSeriesCategories() =
    repository?.getSeriesCategories(username, password).orEmpty()

internal suspend fun MainViewModel.loadVodCategories() =
    repository?.getVodCategories(username, password).orEmpty()

/**
 * Also true when the DAO is null or the flow ends without emitting.
 */
internal suspend fun MainViewModel.hasNoPlaylists(): Boolean =
    playlistDao?.getAllPlaylists()?.firstOrNull().isNullOrEmpty()

internal suspend fun MainViewModel.applyDefaultSettings() {
    appSettings?.setDnsProvider("System")
    appSettings?.setCheckUpdates(true)
    appSettings?.setAutoLogin(true)
    appSettings?.setNetworkBuffer("medium")
    appSettings?.setPreferredSubtitleLang("fra")
    appSettings?.setShowHomeBanner(true)
    appSettings?.setShowContinueWatching(true)
    appSettings?.setShowTopDocumentaries(true)
    appSettings?.setShowRecentMovies(false)
    appSettings?.setParentalControl(false)
    appSettings?.setLiveOverlayTextScale(1.0f)

    // Without a host no repository is built; its DNS argument matches the default just stored.
    if (host.isNotEmpty()) {
        repository = XtreamRepository(
            host,
            "System",
            appContext
        )
    }
}

internal fun MainViewModel.refetchVodStreams(playlistId: Int) {
    if (currentPlaylistId.value == playlistId && selectedVodCategoryId == "-1") {
        fetchVodStreams("-1")
    }
}

internal fun MainViewModel.refetchSeries(playlistId: Int) {
    if (currentPlaylistId.value == playlistId && selectedSeriesCategoryId == "-1") {
        fetchSeries("-1")
    }
}
