package app.zaldebex.player.ui.player

/** Audio formats for the FFmpeg audio decoder. */
object TvAudio {
    /** Audio MIME types only an FFmpeg decoder plays; no FFmpeg decoder is built in, so none. */
    @JvmField
    val FFMPEG_ONLY: Set<String> = emptySet()
}
