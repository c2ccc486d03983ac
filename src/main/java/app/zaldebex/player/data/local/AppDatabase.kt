package app.zaldebex.player.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's Room database: playlists, favourites, hidden and cached categories, and the EPG cache. */
@Database(
    entities = [
        Playlist::class, FavoriteChannel::class, FavoriteMedia::class,
        HiddenCategory::class, CategoryEntity::class, EpgCacheEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao

    companion object {
        const val DATABASE_NAME = "zaldebex.db"

        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process. */
        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .build().also { instance = it }
            }
    }
}
