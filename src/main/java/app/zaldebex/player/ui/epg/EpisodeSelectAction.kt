/*
 * Folds three click handlers into one class. The first constructor fixes mode 0 with typed
 * arguments. The second takes an untyped pair plus classId. invoke casts first and second
 * according to the mode, so the pair given must match the mode or the casts throw.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.MutableIntState

import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.LiveStream

// Three actions by [classId]: 0 stores [index] and passes the channel on; 1 passes the given episode, or else the
// first of the list; any other passes the episode at the cursor. Episodes without a season get [index] as season.
internal class EpisodeSelectAction : () -> Unit {
    private val classId: Int
    private val index: Int
    private val onResult: (Any) -> Unit
    private val first: Any?
    private val second: Any?

    constructor(index: Int, onResult: (Any) -> Unit, stream: LiveStream, state: MutableIntState) {
        this.classId = 0
        this.index = index
        this.onResult = onResult
        this.first = stream
        this.second = state
    }

    constructor(first: Any?, second: Any?, onResult: (Any) -> Unit, index: Int, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.onResult = onResult
        this.index = index
    }

    override fun invoke() {
        when (this.classId) {
            0 -> {
                val liveStream = this.first as LiveStream
                val index = this.second as MutableIntState
                // The cursor is written before the callback, so any read of this state inside
                // onResult already sees the new index.
                index.intValue = this.index
                this.onResult.invoke(liveStream)
            }

            1 -> {
                // An episode that is given is sent as it is; only the list fallback gets its
                // season filled in.
                var episode = this.first as Episode?
                val episodes = this.second as List<Episode>
                if (episode == null) {
                    val item = episodes.firstOrNull()
                    // For a first episode with season null and index 3, the copy has season 3; one
                    // with season 2 keeps 2. An empty list leaves episode null, and nothing is
                    // sent.
                    episode = if (item != null) item.copy(season = item.season ?: this.index) else null
                }
                if (episode != null) this.onResult.invoke(episode)
            }

            else -> {
                val episodes = this.first as List<Episode>
                val index = this.second as MutableIntState
                // getOrNull makes a cursor outside the list, such as -1 or the list size, send
                // nothing instead of throwing.
                val focused = episodes.getOrNull(index.intValue)
                if (focused != null) this.onResult.invoke(focused.copy(season = focused.season ?: this.index))
            }
        }
    }
}
