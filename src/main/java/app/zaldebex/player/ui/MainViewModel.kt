/*
 * Holds the state of one Xtream session as Compose state and StateFlows for the screens, and runs
 * its loads in viewModelScope. signIn authenticates, picks or creates the playlist row and fills
 * the raw category and list fields. Every load then ends in refreshVisible, which is the only
 * place the shown categories and lists are assigned, derived from the raw fields through the
 * parental filter. The favourites follow currentPlaylistId. The search, EPG, guide and catch-up
 * loads all read the repository and credentials that signIn sets, and they do nothing once
 * clearActiveSession has nulled the repository.
 */
package app.zaldebex.player.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.FavoriteMedia
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.ui.epg.seasonEpisodes
import app.zaldebex.player.ui.epg.seriesSeasons
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.model.SeriesInfo
import app.zaldebex.player.data.repository.XtreamRepository
import app.zaldebex.player.isParentalCategory
import app.zaldebex.player.utils.AppUpdate
import app.zaldebex.player.utils.ProviderLine
import app.zaldebex.player.utils.RelayAccess
import app.zaldebex.player.utils.ZaldebexRelease
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.text.Normalizer

/**
 * The session of the active Xtream playlist: login, the live, film and series categories and lists,
 * favourites, the EPG of the channels shown, the global search and the parental filter.
 */
class MainViewModel(
    context: Context,
    val appSettings: AppSettings?,
    val playlistDao: PlaylistDao?,
) : ViewModel() {

    /** Builds the view model with the activity's context, settings and DAO. */
    class Factory(
        private val context: Context,
        private val appSettings: AppSettings?,
        private val playlistDao: PlaylistDao?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MainViewModel(context, appSettings, playlistDao) as T
    }

    /**
     * The application context is kept rather than the activity's, because this object outlives
     * activity recreation. The fallback covers a context that returns no application context.
     */
    val appContext: Context = context.applicationContext ?: context

    /**
     * Set only by a successful signIn and cleared by clearActiveSession. While it is null, every
     * load and URL method does nothing, gives null or gives an empty list.
     */
    var repository: XtreamRepository? = null

    // The active session's account.
    var host by mutableStateOf("")
        private set
    var username by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set
    /** A managed playlist's relay base for live streams, or null. */
    var liveStreamProxyBaseUrl by mutableStateOf<String?>(null)
        private set
    /** The account's expiry in epoch ms, null when unknown. */
    var expirationDate by mutableStateOf<Long?>(null)
        private set

    /** True until the start's auto-login has finished; the splash waits on it. */
    var isAutoLoggingIn by mutableStateOf(true)
    /**
     * True only inside signIn, from just after the field check until its finally block runs.
     */
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** Set before a playback that must start from the beginning rather than resume. */
    var playFromStart by mutableStateOf(false)

    // Playlists

    val playlists: Flow<List<Playlist>> = playlistDao?.getAllPlaylists() ?: flowOf(emptyList())
    /**
     * The row id of the active playlist, or null when there is no session or no DAO. The favourite
     * flows below switch their source whenever it changes.
     */
    val currentPlaylistId = MutableStateFlow<Int?>(null)
    val activePlaylistId: StateFlow<Int?> get() = currentPlaylistId

    // Parental filter

    val parentalControlEnabled: StateFlow<Boolean> =
        (appSettings?.parentalControl ?: flowOf(false)).stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * The filter state that refreshVisible and the search actually apply. It is copied from
     * parentalControlEnabled at sign-in and set by applyParentalFilter, and nothing else keeps it
     * in step with the setting.
     */
    private var parentalFilterOn = false

    // Categories and lists as the screens show them (the parental filter applied), and as loaded.

    var categories by mutableStateOf<List<Category>>(emptyList())
        private set
    var vodCategories by mutableStateOf<List<Category>>(emptyList())
        private set
    var seriesCategories by mutableStateOf<List<Category>>(emptyList())
        private set
    /**
     * The raw categories as loaded, before the parental filter. refreshVisible derives the public
     * category lists above from these.
     */
    private var allCategories: List<Category> = emptyList()
    private var allVodCategories: List<Category> = emptyList()
    private var allSeriesCategories: List<Category> = emptyList()

    var selectedCategoryId by mutableStateOf<String?>(null)
        private set
    var streams by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    /**
     * The unfiltered channels last loaded for selectedCategoryId. They are kept as they are when a
     * reload fails.
     */
    private var loadedStreams: List<LiveStream> = emptyList()
    /**
     * Set on focus and by the player, and cleared here only when the session ends.
     */
    var selectedLiveStreamId by mutableStateOf<Int?>(null)

    var selectedVodCategoryId by mutableStateOf<String?>(null)
        private set
    var vodStreams by mutableStateOf<List<Movie>>(emptyList())
        private set
    private var loadedVodStreams: List<Movie> = emptyList()

    var selectedSeriesCategoryId by mutableStateOf<String?>(null)
        private set
    var seriesList by mutableStateOf<List<Series>>(emptyList())
        private set
    private var loadedSeries: List<Series> = emptyList()

    // Film and series details

    var selectedMovie by mutableStateOf<Movie?>(null)
        private set
    var movieInfo by mutableStateOf<MovieInfo?>(null)
        private set
    var selectedSeries by mutableStateOf<Series?>(null)
        private set
    var seriesInfo by mutableStateOf<SeriesInfo?>(null)
        private set
    var seriesInfoFailed by mutableStateOf(false)
        private set

    // EPG of the channels shown: stream id to programmes.

    var currentEpgMap by mutableStateOf<Map<Int, List<EpgProgram>>>(emptyMap())
        private set

    // Favourites of the active playlist.

    @OptIn(ExperimentalCoroutinesApi::class)
    val favorites: StateFlow<List<FavoriteChannel>> = currentPlaylistId.flatMapLatest { id ->
        if (id == null || playlistDao == null) flowOf(emptyList()) else playlistDao.getFavorites(id)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Like favorites, each media flow switches with the playlist id and is empty when there is no
     * playlist or no DAO. Eagerly keeps it collecting for the view model's whole life.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val favoriteMovies: StateFlow<List<FavoriteMedia>> = currentPlaylistId.flatMapLatest { id ->
        if (id == null || playlistDao == null) flowOf(emptyList()) else playlistDao.getFavoriteMedia(id, MEDIA_MOVIE)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val favoriteSeries: StateFlow<List<FavoriteMedia>> = currentPlaylistId.flatMapLatest { id ->
        if (id == null || playlistDao == null) flowOf(emptyList()) else playlistDao.getFavoriteMedia(id, MEDIA_SERIES)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Global search

    var searchQuery by mutableStateOf("")
        private set
    var searchResultsChannels by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    var searchResultsMovies by mutableStateOf<List<Movie>>(emptyList())
        private set
    var searchResultsSeries by mutableStateOf<List<Series>>(emptyList())
        private set
    var isSearchIndexing by mutableStateOf(false)
        private set
    /**
     * All channels, films and series of the account as fetched for search. It is null until the
     * first search, and becomes null again after each sign-in or session end.
     */
    private var searchIndex: Triple<List<LiveStream>, List<Movie>, List<Series>>? = null
    private var searchJob: Job? = null

    /**
     * Makes onStart do its work only once per view model, however often the screen calls it.
     */
    private var started = false
    /**
     * Each kind of list has its own job, so a new category request cancels only the load of the
     * same kind.
     */
    private var streamsJob: Job? = null
    private var vodJob: Job? = null
    private var seriesJob: Job? = null

    fun setError(message: String) {
        errorMessage = message
    }

    fun clearError() {
        errorMessage = null
    }

    /**
     * Runs once, after access is granted: on a first start (no playlist, none ever chosen) the
     * default settings are written; then the auto-login of the last playlist.
     */
    fun onStart() {
        if (started) return
        started = true
        viewModelScope.launch {
            // Defaults are written only when the choice flag reads exactly false. A null settings
            // object or no stored value skips them, and hasNoPlaylists is then never called.
            if (appSettings?.playlistChoiceMade?.firstOrNull() == false && hasNoPlaylists()) {
                applyDefaultSettings()
            }
            autoLogin()
        }
    }

    /** Logs in again to the last active playlist, when there is one. */
    suspend fun checkAutoLogin() {
        // If there is no remembered id or no matching row, the method ends quietly without an
        // error.
        val id = appSettings?.lastPlaylistId?.firstOrNull() ?: return
        val playlist = playlistDao?.getPlaylistById(id) ?: return
        // Unlike login, this call does not catch a network failure, so it reaches the caller; only
        // a refusal message is shown here.
        signIn(playlist.name, playlist.host, playlist.user, playlist.pass, playlist.liveStreamProxyBaseUrl, playlist.managedPlaylistId)
            ?.let { setError(it) }
    }

    /**
     * Logs in to an Xtream account and, when the provider accepts it, makes it the active
     * playlist and loads its categories. onResult gets (true, null) or (false, the message).
     */
    fun login(
        name: String,
        host: String,
        user: String,
        pass: String,
        liveStreamProxyBaseUrl: String?,
        managedPlaylistId: String?,
        onResult: (Boolean, String?) -> Unit,
    ) {
        viewModelScope.launch {
            // Network failures thrown by signIn become a generic message. Cancellation is rethrown
            // so that a cleared scope is not reported as a failed login.
            val error = try {
                signIn(name, host, user, pass, liveStreamProxyBaseUrl, managedPlaylistId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Connexion au serveur impossible"
            }
            if (error != null) setError(error)
            // onResult runs after the error is stored, so on failure the screen already sees
            // errorMessage set.
            onResult(error == null, error)
        }
    }

    /** Null on success, else the refusal message. Network failures are thrown. */
    private suspend fun signIn(
        name: String,
        host: String,
        user: String,
        pass: String,
        proxyBaseUrl: String?,
        managedPlaylistId: String?,
    ): String? {
        // This check comes before isLoading is raised, so this refusal never shows the loading
        // state.
        if (host.isBlank() || user.isBlank()) return "Serveur et identifiant requis"
        isLoading = true
        try {
            errorMessage = null
            // "System" is the resolver used when no DNS choice is stored.
            val dns = appSettings?.dnsProvider?.firstOrNull() ?: "System"
            val repo = XtreamRepository(host.trim(), dns, appContext)
            val account = repo.authenticate(user, pass)
            // Returning here still runs the finally block, so isLoading drops back. The previous
            // session's account, repository and lists are all still unchanged at this point.
            if (!account.authorized) return "Identifiants refusés par le serveur"

            // The playlist row: a managed one by its id, else the one with these credentials.
            val dao = playlistDao
            // A managed id takes priority. The exact host, user and password are matched only when
            // there is no managed id or no row for it.
            var playlist = managedPlaylistId?.let { dao?.getPlaylistByManagedId(it) }
                ?: dao?.getPlaylistByCredentials(host.trim(), user, pass)
            if (playlist == null && dao != null) {
                val created = Playlist(
                    name = name, host = host.trim(), user = user, pass = pass,
                    managedPlaylistId = managedPlaylistId, liveStreamProxyBaseUrl = proxyBaseUrl,
                )
                // The row is stored first and the id returned by the insert is copied into it, so
                // the playlist id used below is the stored one.
                playlist = created.copy(id = dao.insertPlaylist(created).toInt())
            }

            // The repository must be set before the fetch calls at the end, because those return
            // at once while it is null.
            repository = repo
            this.host = host.trim()
            username = user
            password = pass
            liveStreamProxyBaseUrl = proxyBaseUrl
            RelayAccess.offer(proxyBaseUrl)
            ProviderLine.activeAccount = ProviderLine.accountKey(repo.baseUrl, user)
            // A managed playlist's own expiry comes first.
            expirationDate = playlist?.expiresAtMillis ?: account.expiresAtMillis
            // Cleared so that the next search indexes this account instead of reusing the previous
            // account's items.
            searchIndex = null
            // Changing this restarts the three favourite flows on the new playlist's rows.
            currentPlaylistId.value = playlist?.id
            playlist?.let { appSettings?.setLastPlaylistId(it.id) }

            // The setting is read once here; later changes reach the filter only through
            // applyParentalFilter.
            parentalFilterOn = parentalControlEnabled.value
            // The category loads are awaited one after another, and any failure is thrown out of
            // signIn to its caller.
            allCategories = loadCategories()
            allVodCategories = loadVodCategories()
            allSeriesCategories = loadSeriesCategories()
            // The previous account's lists and guide data are emptied before the first refresh, so
            // no old item is shown under the new categories.
            loadedStreams = emptyList()
            loadedVodStreams = emptyList()
            loadedSeries = emptyList()
            currentEpgMap = emptyMap()
            guideEpgMap = emptyMap()
            guideEpgLoading.clear()
            refreshVisible()
            // This uses the filtered list, so the first category opened is the first one the
            // parental filter leaves. This load is awaited directly rather than run in streamsJob.
            categories.firstOrNull()?.let { first ->
                selectedCategoryId = first.categoryId
                loadedStreams = repo.getStreams(user, pass, first.categoryId)
                refreshVisible()
            }
            // Films and series of every category load in their own jobs, so signIn returns without
            // waiting for them.
            fetchVodStreams("-1")
            fetchSeries("-1")
            return null
        } finally {
            isLoading = false
        }
    }

    /** Ends the session: no account, no lists. */
    suspend fun clearActiveSession() {
        // The jobs are cancelled first, so a load that is still running cannot write its result
        // into the emptied lists.
        listOf(streamsJob, vodJob, seriesJob, searchJob).forEach { it?.cancel() }
        repository = null
        host = ""
        username = ""
        password = ""
        liveStreamProxyBaseUrl = null
        ProviderLine.activeAccount = null
        expirationDate = null
        currentPlaylistId.value = null
        allCategories = emptyList()
        allVodCategories = emptyList()
        allSeriesCategories = emptyList()
        loadedStreams = emptyList()
        loadedVodStreams = emptyList()
        loadedSeries = emptyList()
        selectedCategoryId = null
        selectedVodCategoryId = null
        selectedSeriesCategoryId = null
        selectedLiveStreamId = null
        selectedMovie = null
        movieInfo = null
        selectedSeries = null
        seriesInfo = null
        seriesInfoFailed = false
        currentEpgMap = emptyMap()
        guideEpgMap = emptyMap()
        guideEpgLoading.clear()
        searchIndex = null
        searchQuery = ""
        searchResultsChannels = emptyList()
        searchResultsMovies = emptyList()
        searchResultsSeries = emptyList()
        // With every raw list empty, this also empties the shown categories and lists.
        refreshVisible()
    }

    // Lists

    /** The channels of a live category ("-1": every channel). */
    fun fetchStreams(categoryId: String) {
        val repo = repository ?: return
        selectedCategoryId = categoryId
        // Cancelling the previous load stops a slow answer for an earlier category from
        // overwriting the newer one. The selection changes at once, before the list arrives.
        streamsJob?.cancel()
        streamsJob = viewModelScope.launch {
            // On failure, runLoad sets the error and returns null, and the previous channels stay
            // shown.
            loadedStreams = runLoad { repo.getStreams(username, password, categoryId) } ?: return@launch
            refreshVisible()
        }
    }

    /** The films of a category ("-1": every film). */
    fun fetchVodStreams(categoryId: String) {
        val repo = repository ?: return
        selectedVodCategoryId = categoryId
        vodJob?.cancel()
        vodJob = viewModelScope.launch {
            loadedVodStreams = runLoad { repo.getVodStreams(username, password, categoryId) } ?: return@launch
            refreshVisible()
        }
    }

    /** The series of a category ("-1": every series). */
    fun fetchSeries(categoryId: String) {
        val repo = repository ?: return
        selectedSeriesCategoryId = categoryId
        seriesJob?.cancel()
        seriesJob = viewModelScope.launch {
            loadedSeries = runLoad { repo.getSeries(username, password, categoryId) } ?: return@launch
            refreshVisible()
        }
    }

    /**
     * Rethrowing cancellation lets a replaced or cleared job stop without an error. Any other
     * failure sets the one generic message and returns null.
     */
    private suspend fun <T> runLoad(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError("Chargement impossible")
        null
    }

    /** Opens a film's details (get_vod_info); movieInfo stays null when the provider has none. */
    fun selectMovie(movie: Movie) {
        // The selection is set and the old info cleared first, so the details screen opens at once
        // on the film's list data.
        selectedMovie = movie
        movieInfo = null
        val repo = repository ?: return
        // Raised only when a request is actually sent; without a repository the film is selected
        // with no details and no loading state.
        movieInfoLoading = true
        viewModelScope.launch {
            // Any failure, including the provider having no info, leaves the result null.
            val info = runCatching { repo.getVodInfo(username, password, movie.streamId) }.getOrNull()
            // Only the answer for the film that is still selected is applied, so moving quickly
            // between films never shows another film's details.
            if (selectedMovie == movie) {
                movieInfo = info
                movieInfoLoading = false
            }
        }
    }

    /** Opens a series' details (get_series_info); seriesInfoFailed tells a failed load. */
    fun selectSeries(series: Series) {
        selectedSeries = series
        seriesInfo = null
        seriesInfoFailed = false
        val repo = repository ?: return
        viewModelScope.launch {
            val info = runCatching { repo.getSeriesInfo(username, password, series.seriesId) }.getOrNull()
            // This is the same guard against late answers as for films. A null answer sets
            // seriesInfoFailed, whatever caused it.
            if (selectedSeries == series) {
                seriesInfo = info
                seriesInfoFailed = info == null
            }
        }
    }

    // Parental filter

    /** Hides (or shows again) adult categories and what they hold. */
    fun applyParentalFilter(enabled: Boolean) {
        parentalFilterOn = enabled
        refreshVisible()
    }

    fun setParentalControl(enabled: Boolean) {
        // The setting is stored in the background, while the filter takes effect at once.
        viewModelScope.launch { appSettings?.setParentalControl(enabled) }
        applyParentalFilter(enabled)
    }

    /**
     * Hides whole categories by id: with the filter off nothing is hidden, and with it on every
     * category whose name isParentalCategory accepts is hidden.
     */
    private fun hiddenIds(all: List<Category>): Set<String> =
        if (!parentalFilterOn) emptySet()
        else all.filter { isParentalCategory(it.categoryName) }.map { it.categoryId }.toSet()

    /**
     * Must run after any change to a raw list or to parentalFilterOn, because the shown lists are
     * assigned only here. Items are hidden by their categoryId, so an item whose category is
     * missing from the loaded categories stays visible.
     */
    private fun refreshVisible() {
        val hiddenLive = hiddenIds(allCategories)
        val hiddenVod = hiddenIds(allVodCategories)
        val hiddenSeries = hiddenIds(allSeriesCategories)
        categories = allCategories.filter { it.categoryId !in hiddenLive }
        vodCategories = allVodCategories.filter { it.categoryId !in hiddenVod }
        seriesCategories = allSeriesCategories.filter { it.categoryId !in hiddenSeries }
        // Only the channels are sorted here; films and series keep the order in which they were
        // loaded.
        streams = loadedStreams.filter { it.categoryId !in hiddenLive }.sortedWith(SortOrderComparator(1))
        vodStreams = loadedVodStreams.filter { it.categoryId !in hiddenVod }
        seriesList = loadedSeries.filter { it.categoryId !in hiddenSeries }
    }

    // EPG

    /** Loads the current and next programmes of a channel into currentEpgMap. */
    fun loadEpg(streamId: Int) {
        val repo = repository ?: return
        viewModelScope.launch {
            // A failed or null answer is dropped without an error, and the channel stays out of
            // the map, so the next focus asks for it again.
            val programs = runCatching { repo.getShortEpg(username, password, streamId) }.getOrNull() ?: return@launch
            // A new map is built each time so that Compose sees the change. Any existing entry for
            // the channel is replaced.
            currentEpgMap = currentEpgMap + (streamId to programs.sortedWith(SortOrderComparator(5)))
        }
    }

    /** Every programme the provider keeps for a channel, oldest first (guide and catch-up). */
    suspend fun fullEpg(streamId: Int): List<EpgProgram> {
        val repo = repository ?: return emptyList()
        // A failure sets the generic error and gives an empty list.
        return runLoad { repo.getFullEpg(username, password, streamId) }.orEmpty().sortedWith(SortOrderComparator(2))
    }

    // Orders

    /** The films, newest first (the "added" date). */
    val recentMovies: List<Movie> get() = vodStreams.sortedWith(SortOrderComparator(3))

    /** Live categories, most opened first by the usage counts; the others keep the provider's order. */
    fun categoriesInUsageOrder(usage: Map<String, Int>): List<Category> {
        // An entry's rank is its index in the usage entries once they are ordered by
        // SortOrderComparator(4). Categories without an entry rank as Int.MAX_VALUE, after every
        // counted one, and the stable sort keeps them in their current order. Counted ids that are
        // hidden or no longer exist are ignored.
        val rank = usage.entries.sortedWith(SortOrderComparator(4))
            .mapIndexed { index, entry -> entry.key to index }.toMap()
        return categories.sortedWith(FunctionComparator { a, b ->
            compareValues(rank[(a as Category).categoryId] ?: Int.MAX_VALUE, rank[(b as Category).categoryId] ?: Int.MAX_VALUE)
        })
    }

    /** The live category opened last, from the times each was opened. */
    fun recentLiveCategory(recency: Map<String, Long>): Category? =
        recency.map { (id, at) -> at to id }.sortedWith(SortOrderComparator(0))
            .firstNotNullOfOrNull { (_, id) -> categories.firstOrNull { it.categoryId == id } }

    fun onChannelFocused(stream: LiveStream) {
        selectedLiveStreamId = stream.streamId
        // The guide line is requested only for channels not yet in the map, so a channel that is
        // already there is not asked for again.
        if (stream.streamId !in currentEpgMap) loadEpg(stream.streamId)
    }

    // Favourites

    fun toggleFavorite(stream: LiveStream) {
        // An active playlist id is needed; without one nothing is written.
        val id = currentPlaylistId.value ?: return
        viewModelScope.launch {
            playlistDao?.toggleChannelFavorite(FavoriteChannel(stream.streamId, id, stream.name, stream.streamIcon, stream.categoryId))
        }
    }

    /**
     * Films are stored with MEDIA_MOVIE as their type, which is the key the favoriteMovies flow
     * queries by.
     */
    fun toggleFavorite(movie: Movie) {
        val id = currentPlaylistId.value ?: return
        viewModelScope.launch {
            playlistDao?.toggleMediaFavorite(
                FavoriteMedia(movie.streamId, id, MEDIA_MOVIE, movie.name, movie.streamIcon, movie.rating, movie.categoryId, movie.containerExtension)
            )
        }
    }

    /**
     * Series use the same media favourite, with MEDIA_SERIES as the type and no container
     * extension.
     */
    fun toggleFavorite(series: Series) {
        val id = currentPlaylistId.value ?: return
        viewModelScope.launch {
            playlistDao?.toggleMediaFavorite(
                FavoriteMedia(series.seriesId, id, MEDIA_SERIES, series.name, series.cover, series.rating, series.categoryId, null)
            )
        }
    }

    // Stream URLs of the active account

    fun liveStreamUrl(streamId: Int, extension: String = "ts"): String? =
        repository?.getLiveStreamUrl(username, password, streamId, extension,
            liveStreamProxyBaseUrl?.takeIf { RelayAccess.mode(appContext) == "relay" })

    /**
     * Each URL is null while no repository is set.
     */
    fun movieUrl(movie: Movie): String? =
        repository?.getVodUrl(username, password, movie.streamId, movie.containerExtension)

    fun episodeUrl(episode: Episode): String? =
        repository?.getSeriesUrl(username, password, episode.id, episode.containerExtension)

    fun catchupUrl(streamId: Int, program: EpgProgram): String? =
        repository?.getCatchupUrl(username, password, streamId, program)

    // Global search over channels, films and series

    fun onSearchQueryChange(query: String) {
        // The query is stored even when it is empty, so the field shows exactly what was typed.
        searchQuery = query
        // Every change cancels the pending search, so with the 250 ms wait below only a query left
        // unchanged for that long is searched.
        searchJob?.cancel()
        // Case and accents are removed on both sides, so "Été" and "ete" both become "ete".
        val needle = normalize(query.trim())
        // An empty or blank query clears the results at once, without building the index.
        if (needle.isEmpty()) {
            searchResultsChannels = emptyList()
            searchResultsMovies = emptyList()
            searchResultsSeries = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            delay(250)
            // The index is built once per session and then reused. If building it fails, the
            // earlier results are left as they were.
            val (channels, movies, series) = searchIndex ?: buildSearchIndex() ?: return@launch
            // The parental filter is applied at search time, so turning it on or off needs no new
            // index.
            val hiddenLive = hiddenIds(allCategories)
            val hiddenVod = hiddenIds(allVodCategories)
            val hiddenSeries = hiddenIds(allSeriesCategories)
            // Each kind keeps at most SEARCH_LIMIT matches, in the order of the index.
            searchResultsChannels = channels.filter { it.categoryId !in hiddenLive && normalize(it.name).contains(needle) }.take(SEARCH_LIMIT)
            searchResultsMovies = movies.filter { it.categoryId !in hiddenVod && normalize(it.name).contains(needle) }.take(SEARCH_LIMIT)
            searchResultsSeries = series.filter { it.categoryId !in hiddenSeries && normalize(it.name).contains(needle) }.take(SEARCH_LIMIT)
        }
    }

    /**
     * Fetches every channel, film and series with "-1", and caches the three lists only when all
     * three loads succeed. isSearchIndexing stays true for the whole fetch, which makes the
     * browser results read null during it.
     */
    private suspend fun buildSearchIndex(): Triple<List<LiveStream>, List<Movie>, List<Series>>? {
        val repo = repository ?: return null
        isSearchIndexing = true
        try {
            return runLoad {
                Triple(
                    repo.getStreams(username, password, "-1"),
                    repo.getVodStreams(username, password, "-1"),
                    repo.getSeries(username, password, "-1"),
                )
            }?.also { searchIndex = it }
        } finally {
            isSearchIndexing = false
        }
    }

    /**
     * Lowercases the text, splits letters from their accent marks with NFD, and then removes the
     * marks.
     */
    private fun normalize(text: String): String =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    // --- Films, series and search ---

    /** True while the selected film's VOD info is being fetched. */
    var movieInfoLoading by mutableStateOf(false)

    /** The season of the episode last played, and that season's episodes; the series page opens on them. */
    val playingSeason = MutableStateFlow<Int?>(null)
    /**
     * The episode list used as a fallback when no series info is loaded.
     */
    val playingEpisodes = MutableStateFlow<List<Episode>>(emptyList())

    /** The films matching the films browser's query, from the global search; null while it is being indexed. */
    val vodSearchResults: List<Movie>? get() = if (isSearchIndexing) null else searchResultsMovies

    /** The series matching the series browser's query, from the global search; null while it is being indexed. */
    val seriesSearchResults: List<Series>? get() = if (isSearchIndexing) null else searchResultsSeries

    /** A browser's query, searched like the global one; an unchanged query is not searched again. */
    fun onBrowserSearch(query: String) {
        // The raw query is compared with the stored one, so typing the same text again does not
        // restart the wait.
        if (query != searchQuery) onSearchQueryChange(query)
    }

    /** The selected series' episodes in season order, each with its season filled in. */
    private fun allEpisodes(): List<Episode> {
        // Without series info, the episodes kept from the last playback are used instead, so the
        // next-episode lookup still works.
        val info = seriesInfo ?: return playingEpisodes.value
        // Seasons come in seriesSeasons order, and an episode with no season of its own takes the
        // season it is listed under.
        return seriesSeasons(info).flatMap { season ->
            seasonEpisodes(info, season).map { it.copy(season = it.season ?: season) }
        }
    }

    /** Keeps an episode's season as the one playing and gives the episode's URL. */
    fun playEpisode(episode: Episode): String? {
        val season = episode.season
        playingSeason.value = season
        // Keeps only the episodes of the played episode's season. When none match, for instance
        // with no info and nothing kept, the list holds just this episode.
        playingEpisodes.value = allEpisodes().filter { it.season == season }.ifEmpty { listOf(episode) }
        return episodeUrl(episode)
    }

    /** "Series – S01E02 · Title", the player's title for an episode. */
    fun episodeTitle(episode: Episode): String {
        // Missing numbers print as zero: season 1, episode 2 gives S01E02, and a missing season
        // gives S00. With series "Alpha" and title "Pilot" the result is "Alpha – S01E02 · Pilot";
        // without a selected series it starts at the code.
        val code = "S%02dE%02d".format(episode.season ?: 0, episode.episodeNum ?: 0)
        val name = selectedSeries?.name
        return listOfNotNull(name, code).joinToString(" – ") + (episode.title?.let { " · $it" } ?: "")
    }

    /** The URL and title of the episode that follows the one at [url], the next season's first after a season's last. */
    fun nextEpisodeAfter(url: String): Pair<String, String>? {
        val episodes = allEpisodes()
        // Episodes are matched by the URL they would produce, so only a URL built by episodeUrl
        // for this account is found.
        val index = episodes.indexOfFirst { episodeUrl(it) == url }
        // An unknown URL gives index -1, and takeIf rejects the element at 0 that getOrNull would
        // return. After the last episode, getOrNull gives null.
        val next = episodes.getOrNull(index + 1)?.takeIf { index >= 0 } ?: return null
        val nextUrl = episodeUrl(next) ?: return null
        return nextUrl to episodeTitle(next)
    }

    // ---- App update ----

    /** A newer release found by the check; the update dialog shows it until dismissed. */
    var availableUpdate by mutableStateOf<ZaldebexRelease?>(null)
    /** 0..100 while the package downloads, else null. */
    var updateProgress by mutableStateOf<Int?>(null)
        private set
    var updateError by mutableStateOf<String?>(null)
        private set

    /** Looks for a newer release when the "check updates" setting is on. */
    suspend fun checkForUpdate() {
        // Only an explicit false skips the check; with no settings or no stored value, the check
        // still runs.
        if (appSettings?.checkUpdates?.firstOrNull() == false) return
        try {
            availableUpdate = AppUpdate.latest(appContext)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure becomes a message for the dialog, and availableUpdate keeps its previous
            // value.
            updateError = AppUpdate.errorMessage(e)
        }
    }

    fun clearUpdateError() {
        updateError = null
    }

    fun dismissUpdate() {
        availableUpdate = null
        updateError = null
    }

    suspend fun downloadAndInstallUpdate(release: ZaldebexRelease) {
        // Starts at 0 so the dialog switches to its progress state before the first callback
        // arrives.
        updateProgress = 0
        try {
            // Each progress callback writes the percentage straight into updateProgress.
            val file = AppUpdate.download(appContext, release) { updateProgress = it }
            AppUpdate.install(appContext, file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            updateError = AppUpdate.errorMessage(e)
        } finally {
            // Cleared after success, failure and cancellation alike, so the progress bar never
            // stays up.
            updateProgress = null
        }
    }

    // ---- Player: engine, live format, zapping, next episode ----

    /** Live-TV engine: "exo" (ExoPlayer) or "system" (the platform player through the loopback relay). */
    val playerEngine = mutableStateOf("exo")

    /** Live stream format: "ts" (MPEG-TS) or "hls". */
    val liveStreamFormat = mutableStateOf("ts")

    /** The playlist for which the provider was seen serving HLS behind a progressive live URL. */
    var detectedLiveHlsFor by mutableStateOf<Int?>(null)

    /** The live URL of [stream] in the format chosen or detected for the current playlist. */
    fun liveStreamUrl(stream: LiveStream): String {
        // HLS is used when it was chosen, or when a detection was recorded for the playlist that
        // is active now. A detection made under another playlist does not count.
        val hls = liveStreamFormat.value == "hls" ||
            (detectedLiveHlsFor != null && detectedLiveHlsFor == currentPlaylistId.value)
        // Gives an empty string rather than null while no repository is set.
        return liveStreamUrl(stream.streamId, if (hls) "m3u8" else "ts").orEmpty()
    }

    /** The relay saw a playlist behind a progressive URL: live streams of this playlist go HLS. */
    fun onLiveHlsDetected() {
        // An active playlist is needed. The detection takes effect in memory at once and is stored
        // for that playlist in the background.
        val id = currentPlaylistId.value ?: return
        detectedLiveHlsFor = id
        viewModelScope.launch { appSettings?.setDetectedLiveFormat(id, "hls") }
    }

    /** The channel the player switched to: selected and recorded as the last one watched. */
    fun recordPlayerChannel(stream: LiveStream) {
        selectedLiveStreamId = stream.streamId
        // The selection changes even without a playlist; only storing the last channel needs one.
        val id = currentPlaylistId.value ?: return
        viewModelScope.launch { appSettings?.recordLastLiveChannel(id, stream.streamId, stream.categoryId) }
    }

    /** Loads the guide of the channels the player's band shows. */
    fun loadPlayerEpg(streamIds: List<Int>) = streamIds.filter { it !in currentEpgMap }.forEach(::loadEpg)

    /** The player's band moves to the previous (-1) or next (1) live group. */
    fun moveLiveGroup(direction: Int) {
        // If the selected category is not in the visible list, i is -1, so moving forward opens
        // the first category and moving back does nothing. There is no wrap-around at either end.
        val i = categories.indexOfFirst { it.categoryId == selectedCategoryId }
        categories.getOrNull(i + direction)?.let { fetchStreams(it.categoryId) }
    }

    // ---- Guide and catch-up ----

    /** Programmes with a reminder set, as "streamId:startTimestamp". */
    var guideReminders by mutableStateOf<Set<String>>(emptySet())
        private set
    /** The channels that keep an archive, every live category (the parental filter applied). */
    var catchupStreams by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    /** The catch-up browser's channel, its programmes of every day, the day and programme to open on. */
    var catchupStreamId by mutableStateOf<Int?>(null)
        private set
    var catchupPrograms by mutableStateOf<List<EpgProgram>>(emptyList())
        private set
    var catchupDay by mutableStateOf(7)
    var catchupProgramStart by mutableStateOf<String?>(null)
        private set
    /** The guide's programmes of each channel, every one the provider keeps (apart from currentEpgMap). */
    var guideEpgMap by mutableStateOf<Map<Int, List<EpgProgram>>>(emptyMap())
        private set
    /**
     * Channels whose guide request has been sent. Together with guideEpgMap it makes loadGuideEpg
     * ask only once per channel, and it is emptied only at sign-in and at the end of a session.
     */
    private val guideEpgLoading = mutableSetOf<Int>()

    /**
     * The guide's programmes of a channel: the full EPG of the repository, kept in the EPG cache of
     * the playlist; when it can't be had, the cached programmes that still run or are to come.
     * Once per channel.
     */
    fun loadGuideEpg(stream: LiveStream) {
        val id = stream.streamId
        // add returns false for a channel that is already loading, so a second call made while the
        // first is running returns here.
        if (id in guideEpgMap || !guideEpgLoading.add(id)) return
        val repo = repository ?: return
        // The playlist id is read before launching, so a load started under one playlist is cached
        // under that playlist even if the session changes meanwhile.
        val playlistId = currentPlaylistId.value
        viewModelScope.launch {
            val nowMillis = System.currentTimeMillis()
            // The repository gives an empty list when the provider can't be reached.
            val loaded = runCatching { repo.getFullEpg(username, password, id) }.getOrNull().orEmpty()
            val programs = if (loaded.isEmpty()) {
                // The cache holds milliseconds while the programmes carry seconds as text, so
                // 3600000 in the cache becomes "3600" here.
                if (playlistId == null || playlistDao == null) emptyList()
                else playlistDao.getEpgCache(id.toString(), playlistId, nowMillis).firstOrNull().orEmpty().map {
                    EpgProgram(it.title, it.description, it.startStr, it.stopStr,
                        (it.startTimestamp / 1000).toString(), (it.stopTimestamp / 1000).toString())
                }
            } else {
                if (playlistId != null && playlistDao != null) {
                    // Programmes without a numeric start and stop are left out of the cache, but
                    // they are still shown from the loaded list.
                    val rows = loaded.mapNotNull { p ->
                        val start = p.startTimestamp?.toLongOrNull() ?: return@mapNotNull null
                        val stop = p.stopTimestamp?.toLongOrNull() ?: return@mapNotNull null
                        app.zaldebex.player.data.local.EpgCacheEntity(id.toString(), playlistId, p.title, p.description,
                            start * 1000, stop * 1000, p.start, p.end)
                    }.filter { it.stopTimestamp > nowMillis } // the cache only serves those still to end
                    // Old rows are cleared before the new ones are inserted. A database failure is
                    // swallowed, so the guide still shows what was loaded.
                    runCatching {
                        playlistDao.clearOldEpgCache(playlistId, nowMillis)
                        playlistDao.insertEpgCache(rows)
                    }
                }
                loaded
            }
            // Sorted by start time in seconds; a missing or non-numeric start sorts as 0, ahead of
            // the rest.
            guideEpgMap = guideEpgMap + (id to programs.sortedBy { it.startTimestamp?.toLongOrNull() ?: 0L })
        }
    }

    /**
     * Reminders are keyed by channel id and start text, so "42:3600" marks the programme starting
     * at 3600 on channel 42.
     */
    fun hasReminder(stream: LiveStream, program: EpgProgram): Boolean =
        "${stream.streamId}:${program.startTimestamp}" in guideReminders

    /** Sets the reminder of an upcoming programme, or clears it when set. */
    fun toggleReminder(stream: LiveStream, program: EpgProgram) {
        val key = "${stream.streamId}:${program.startTimestamp}"
        // A new set is assigned each time so that Compose sees the change. The reminders are kept
        // only in this state.
        guideReminders = if (key in guideReminders) guideReminders - key else guideReminders + key
    }

    /** The channels with an archive, for the catch-up browser. */
    fun loadCatchupStreams() {
        val repo = repository ?: return
        viewModelScope.launch {
            // Requested with no category. A failure sets the error and leaves the previous list in
            // place.
            val all = runLoad { repo.getStreams(username, password, null) } ?: return@launch
            val visible = categories.map { it.categoryId }.toSet()
            // A channel counts as archived only when its tvArchive is above 0, with null counting
            // as 0, and only when its category is still shown after the parental filter.
            catchupStreams = all.filter { (it.tvArchive ?: 0) > 0 && it.categoryId in visible }
        }
    }

    /**
     * Opens the catch-up of [stream] on the day at [dayIndex] of the day list (7 is today), on the
     * programme starting at [programStart] when given, and loads its programmes.
     */
    fun openCatchup(stream: LiveStream, dayIndex: Int = 7, programStart: String? = null) {
        // The day and programme are set before the channel, so the browser opens on them even when
        // the programmes are already loaded.
        catchupDay = dayIndex
        catchupProgramStart = programStart
        selectCatchupStream(stream)
    }

    fun selectCatchupStream(stream: LiveStream) {
        // The same channel is loaded again only while its programme list is empty, which includes
        // while an earlier load is still on its way.
        if (catchupStreamId == stream.streamId && catchupPrograms.isNotEmpty()) return
        catchupStreamId = stream.streamId
        catchupPrograms = emptyList()
        viewModelScope.launch {
            val programs = fullEpg(stream.streamId)
            // A result is applied only if the browser still shows that channel, so a slow answer
            // cannot replace another channel's programmes.
            if (catchupStreamId == stream.streamId) catchupPrograms = programs.sortedBy { it.startTimestamp?.toLongOrNull() ?: 0L }
        }
    }

    companion object {
        /**
         * The type values stored in FavoriteMedia and passed to getFavoriteMedia, which tell films
         * apart from series.
         */
        const val MEDIA_MOVIE = "movie"
        const val MEDIA_SERIES = "series"
        /**
         * The maximum number of results kept for each of channels, films and series.
         */
        private const val SEARCH_LIMIT = 100
    }
}
