/*
 * Maps the playlists, favourites, hidden categories, cached categories and programme-guide tables
 * of a Room SQLite database to Java entity objects and back. The constructor builds one adapter
 * per entity write, each pairing a fixed SQL string with a bind method; the insert, update and
 * delete methods pass their entity to the matching adapter. The other methods prepare SQL
 * directly, bind arguments in placeholder order, step through the result rows and build entities
 * column by column. One-shot calls return through a Kotlin Continuation via
 * DBUtil.performSuspending, and watched reads return a Flow from FlowUtil.createFlow that re-runs
 * its query when a listed table changes. The four composite operations run the interface's default
 * bodies inside one transaction, and every path shares the single RoomDatabase given to the
 * constructor.
 */
package app.zaldebex.player.data.local;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Stores nothing but the database handle and the adapters, all final and set once in the
 * constructor, so no state carries over from one call to the next.
 */
public final class PlaylistDao_Impl implements PlaylistDao {
  /**
   * Every query, write and transaction in this class runs against this database; it supplies the
   * connection handed to each lambda passed to DBUtil and FlowUtil.
   */
  private final RoomDatabase __db;

  /**
   * Used only by insertPlaylist. It writes all eight playlist columns, and its SQL lets a zero id
   * be exchanged for one that the database chooses.
   */
  private final EntityInsertAdapter<Playlist> __insertAdapterOfPlaylist;

  /**
   * Used by insertFavorite. Its REPLACE conflict rule means that re-adding a favourite channel
   * that clashes on a key overwrites the stored row instead of failing.
   */
  private final EntityInsertAdapter<FavoriteChannel> __insertAdapterOfFavoriteChannel;

  /**
   * Used by insertFavoriteMedia to write a single favourite movie or series row, with the same
   * REPLACE behaviour on a key clash.
   */
  private final EntityInsertAdapter<FavoriteMedia> __insertAdapterOfFavoriteMedia;

  /**
   * Shared by insertHiddenCategory and insertHiddenCategories; the single-item and list methods go
   * through the same SQL and bind logic.
   */
  private final EntityInsertAdapter<HiddenCategory> __insertAdapterOfHiddenCategory;

  /**
   * Used by insertCategories to write a batch of cached category rows, including their numeric
   * parent and order values.
   */
  private final EntityInsertAdapter<CategoryEntity> __insertAdapterOfCategoryEntity;

  /**
   * Used by insertEpgCache to write programme-guide rows in bulk.
   */
  private final EntityInsertAdapter<EpgCacheEntity> __insertAdapterOfEpgCacheEntity;

  /**
   * Used by deletePlaylist; it matches on id alone.
   */
  private final EntityDeleteOrUpdateAdapter<Playlist> __deleteAdapterOfPlaylist;

  /**
   * Used by updatePlaylist; it rewrites every column of the row whose id equals the entity's id.
   */
  private final EntityDeleteOrUpdateAdapter<Playlist> __updateAdapterOfPlaylist;

  /**
   * Builds every adapter up front. In each one, the placeholder positions in bind must match the
   * column order in createQuery, so adding or moving a column means changing both together.
   */
  public PlaylistDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPlaylist = new EntityInsertAdapter<Playlist>() {
      @Override
      public void bind(@NonNull SQLiteStatement statement, @NonNull Playlist entity) {
        // Position 1 feeds nullif(?, 0) in the SQL below. An id of 0 is stored as NULL, which
        // SQLite swaps for a new row id when id is an integer primary key. Any other id is written
        // as given, so a row already holding that id is replaced.
        statement.bindLong(1, entity.getId());
        // Each nullable text property is tested before binding so that a Java null becomes SQL
        // NULL instead of reaching bindText; the same test-then-bind pattern repeats for every
        // nullable column in the adapters below.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getHost() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getHost());
        }
        if (entity.getUser() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUser());
        }
        if (entity.getPass() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPass());
        }
        if (entity.getManagedPlaylistId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getManagedPlaylistId());
        }
        if (entity.getLiveStreamProxyBaseUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getLiveStreamProxyBaseUrl());
        }
        // The value is a boxed Long. The null test has to come first, because unboxing a null Long
        // for bindLong would throw a NullPointerException.
        if (entity.getExpiresAtMillis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getExpiresAtMillis());
        }
      }

      // Supplies the statement the adapter prepares. Its column list fixes which property each
      // placeholder index 1 to 8 receives in bind.
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE deletes any row that conflicts on a unique or primary key before inserting.
        // Saving a playlist whose id already exists therefore overwrites that row rather than
        // raising a constraint error.
        return "INSERT OR REPLACE INTO `playlists` (`id`,`name`,`host`,`user`,`pass`,`managedPlaylistId`,`liveStreamProxyBaseUrl`,`expiresAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }
    };
    // Favourite channels are written with their keys exactly as given: there is no nullif here, so
    // a streamId of 0 is stored as 0.
    this.__insertAdapterOfFavoriteChannel = new EntityInsertAdapter<FavoriteChannel>() {
      @Override
      public void bind(@NonNull SQLiteStatement statement, @NonNull FavoriteChannel entity) {
        // streamId and playlistId come from primitive getters and are bound directly, so neither
        // of them can be NULL.
        statement.bindLong(1, entity.getStreamId());
        statement.bindLong(2, entity.getPlaylistId());
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getIcon() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getIcon());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getCategoryId());
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        // With REPLACE, toggling a channel back on or re-saving it refreshes its name, icon and
        // category in the existing slot instead of failing on the duplicate.
        return "INSERT OR REPLACE INTO `favorite_channels` (`streamId`,`playlistId`,`name`,`icon`,`categoryId`) VALUES (?,?,?,?,?)";
      }
    };
    // Mirrors the channel adapter but adds mediaType, so one content id can be stored separately
    // for each media type, provided that column is part of the table's key.
    this.__insertAdapterOfFavoriteMedia = new EntityInsertAdapter<FavoriteMedia>() {
      @Override
      public void bind(@NonNull SQLiteStatement statement, @NonNull FavoriteMedia entity) {
        // contentId and playlistId are primitives and are bound without a null branch; the six
        // text columns that follow may each be NULL.
        statement.bindLong(1, entity.getContentId());
        statement.bindLong(2, entity.getPlaylistId());
        if (entity.getMediaType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMediaType());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        if (entity.getImageUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getImageUrl());
        }
        if (entity.getRating() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getRating());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCategoryId());
        }
        if (entity.getContainerExtension() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getContainerExtension());
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        // A stored item that clashes with this one on a key is replaced whole, so re-saving
        // refreshes the title, image URL, rating, category and container extension together.
        return "INSERT OR REPLACE INTO `favorite_media` (`contentId`,`playlistId`,`mediaType`,`title`,`imageUrl`,`rating`,`categoryId`,`containerExtension`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
    // Hidden categories carry just a category id, the owning playlist and a type string; they are
    // read back by getHiddenCategories.
    this.__insertAdapterOfHiddenCategory = new EntityInsertAdapter<HiddenCategory>() {
      @Override
      public void bind(@NonNull SQLiteStatement statement, @NonNull HiddenCategory entity) {
        // categoryId is text and may be null, so it gets a null branch. playlistId at position 2
        // is a primitive and does not.
        if (entity.getCategoryId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getCategoryId());
        }
        statement.bindLong(2, entity.getPlaylistId());
        if (entity.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getType());
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        // Under REPLACE, hiding a category that is already hidden rewrites the clashing row
        // instead of failing, so callers may repeat it without checking first.
        return "INSERT OR REPLACE INTO `hidden_categories` (`categoryId`,`playlistId`,`type`) VALUES (?,?,?)";
      }
    };
    // The category cache rows written here are the ones getCachedCategories reads back, sorted by
    // the order column.
    this.__insertAdapterOfCategoryEntity = new EntityInsertAdapter<CategoryEntity>() {
      @Override
      public void bind(@NonNull SQLiteStatement statement, @NonNull CategoryEntity entity) {
        if (entity.getCategoryId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getCategoryId());
        }
        statement.bindLong(2, entity.getPlaylistId());
        if (entity.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getType());
        }
        if (entity.getCategoryName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCategoryName());
        }
        // parentId and order are primitives and always receive numeric values; positions 5 and 6
        // follow the SQL column list.
        statement.bindLong(5, entity.getParentId());
        statement.bindLong(6, entity.getOrder());
      }

      @Override
      @NonNull
      public String createQuery() {
        // order is wrapped in backticks because it is an SQL keyword. Every statement in this file
        // that names that column quotes it the same way.
        return "INSERT OR REPLACE INTO `cached_categories` (`categoryId`,`playlistId`,`type`,`categoryName`,`parentId`,`order`) VALUES (?,?,?,?,?,?)";
      }
    };
    // Programme-guide rows keep two kinds of time: the numeric timestamps used for filtering and
    // the start and stop strings stored alongside them.
    this.__insertAdapterOfEpgCacheEntity = new EntityInsertAdapter<EpgCacheEntity>() {
      @Override
      public void bind(@NonNull SQLiteStatement statement, @NonNull EpgCacheEntity entity) {
        if (entity.getChannelId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getChannelId());
        }
        statement.bindLong(2, entity.getPlaylistId());
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDescription());
        }
        // Timestamps are bound as raw longs. getEpgCache and clearOldEpgCache compare against
        // these values, so the now and threshold passed to them must use the same unit.
        statement.bindLong(5, entity.getStartTimestamp());
        statement.bindLong(6, entity.getStopTimestamp());
        if (entity.getStartStr() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getStartStr());
        }
        if (entity.getStopStr() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getStopStr());
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        // Re-caching a guide overwrites rows that clash on a key instead of aborting the whole
        // batch partway through.
        return "INSERT OR REPLACE INTO `epg_cache` (`channelId`,`playlistId`,`title`,`description`,`startTimestamp`,`stopTimestamp`,`startStr`,`stopStr`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
    // Delete needs only the key, so this adapter binds a single value.
    this.__deleteAdapterOfPlaylist = new EntityDeleteOrUpdateAdapter<Playlist>() {
      @Override
      public void bind(@NonNull SQLiteStatement statement, @NonNull Playlist entity) {
        // Only the id is bound. Because the DELETE matches on id alone, the other fields of the
        // Playlist passed in have no effect.
        statement.bindLong(1, entity.getId());
      }

      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `playlists` WHERE `id` = ?";
      }
    };
    // The update rewrites every column, so a caller must pass a complete Playlist; a null field
    // here sets that column to NULL rather than leaving it unchanged.
    this.__updateAdapterOfPlaylist = new EntityDeleteOrUpdateAdapter<Playlist>() {
      @Override
      public void bind(@NonNull SQLiteStatement statement, @NonNull Playlist entity) {
        // Position 1 writes id in the SET clause and position 9 selects the row in WHERE. Both
        // take the same getId value, so the row keeps its id, and an entity whose id matches no
        // row updates nothing.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getHost() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getHost());
        }
        if (entity.getUser() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUser());
        }
        if (entity.getPass() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPass());
        }
        if (entity.getManagedPlaylistId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getManagedPlaylistId());
        }
        if (entity.getLiveStreamProxyBaseUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getLiveStreamProxyBaseUrl());
        }
        if (entity.getExpiresAtMillis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getExpiresAtMillis());
        }
        // Binds the WHERE id. It must stay last so that it lines up with the ninth placeholder.
        statement.bindLong(9, entity.getId());
      }

      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT makes a constraint violation undo this statement and raise an error, rather
        // than quietly replacing other rows the way the insert does.
        return "UPDATE OR ABORT `playlists` SET `id` = ?,`name` = ?,`host` = ?,`user` = ?,`pass` = ?,`managedPlaylistId` = ?,`liveStreamProxyBaseUrl` = ?,`expiresAtMillis` = ? WHERE `id` = ?";
      }
    };
  }

  /**
   * Returns an empty list because every column here maps to a native long or text value, so no
   * custom type converter is needed.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insertPlaylist(final Playlist playlist,
      final Continuation<? super Long> $completion) {
    // The flags false and true mark a write that runs inside a transaction. insertAndReturnId
    // hands back the row id SQLite assigned, which lets a caller that passed id 0 learn the key to
    // use for later lookups.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfPlaylist.insertAndReturnId(_connection, playlist);
    }, $completion);
  }

  /**
   * The Flow runs the query when it is collected and again whenever a write invalidates the
   * playlists table, emitting a fresh list each time. An empty table yields an empty list, never
   * null, and there is no ORDER BY.
   */
  @Override
  public Flow<List<Playlist>> getAllPlaylists() {
    final String _sql = "SELECT * FROM playlists";
    // false means the query runs outside a transaction. The table-name array alone decides when
    // the Flow re-emits, so a query that read another table would also need that table named here.
    return FlowUtil.createFlow(__db, false, new String[] {"playlists"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up once per run, before any row is stepped.
        // getColumnIndexOrThrow fails at once if the schema lacks the column, instead of reading
        // from a wrong index.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfHost = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "host");
        final int _columnIndexOfUser = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user");
        final int _columnIndexOfPass = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pass");
        final int _columnIndexOfManagedPlaylistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "managedPlaylistId");
        final int _columnIndexOfLiveStreamProxyBaseUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "liveStreamProxyBaseUrl");
        final int _columnIndexOfExpiresAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAtMillis");
        final List<Playlist> _result = new ArrayList<Playlist>();
        // Each step moves to the next result row. The loop ends when step returns false, and a new
        // Playlist is built for every row.
        while (_stmt.step()) {
          final Playlist _item;
          final int _tmpId;
          // The column is read as a long and narrowed to int, so a value above Integer.MAX_VALUE
          // wraps; for example 2147483648 becomes -2147483648.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpHost;
          if (_stmt.isNull(_columnIndexOfHost)) {
            _tmpHost = null;
          } else {
            _tmpHost = _stmt.getText(_columnIndexOfHost);
          }
          final String _tmpUser;
          if (_stmt.isNull(_columnIndexOfUser)) {
            _tmpUser = null;
          } else {
            _tmpUser = _stmt.getText(_columnIndexOfUser);
          }
          final String _tmpPass;
          if (_stmt.isNull(_columnIndexOfPass)) {
            _tmpPass = null;
          } else {
            _tmpPass = _stmt.getText(_columnIndexOfPass);
          }
          final String _tmpManagedPlaylistId;
          if (_stmt.isNull(_columnIndexOfManagedPlaylistId)) {
            _tmpManagedPlaylistId = null;
          } else {
            _tmpManagedPlaylistId = _stmt.getText(_columnIndexOfManagedPlaylistId);
          }
          final String _tmpLiveStreamProxyBaseUrl;
          if (_stmt.isNull(_columnIndexOfLiveStreamProxyBaseUrl)) {
            _tmpLiveStreamProxyBaseUrl = null;
          } else {
            _tmpLiveStreamProxyBaseUrl = _stmt.getText(_columnIndexOfLiveStreamProxyBaseUrl);
          }
          // The type is kept as a boxed Long so that a NULL column stays null instead of
          // collapsing to 0, which a plain getLong would return.
          final Long _tmpExpiresAtMillis;
          if (_stmt.isNull(_columnIndexOfExpiresAtMillis)) {
            _tmpExpiresAtMillis = null;
          } else {
            _tmpExpiresAtMillis = _stmt.getLong(_columnIndexOfExpiresAtMillis);
          }
          // The arguments are matched to the Playlist constructor by position, not by name, so
          // this order must follow that constructor's parameter list.
          _item = new Playlist(_tmpId,_tmpName,_tmpHost,_tmpUser,_tmpPass,_tmpManagedPlaylistId,_tmpLiveStreamProxyBaseUrl,_tmpExpiresAtMillis);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or a row mapping
        // throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object getPlaylistById(final int id,
      final Continuation<? super Playlist> $completion) {
    final String _sql = "SELECT * FROM playlists WHERE id = ?";
    // The flags true and false run a read-only query outside any transaction; the single result,
    // or null, is delivered through the continuation.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Bind indexes start at 1, and the id fills the only placeholder.
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfHost = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "host");
        final int _columnIndexOfUser = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user");
        final int _columnIndexOfPass = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pass");
        final int _columnIndexOfManagedPlaylistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "managedPlaylistId");
        final int _columnIndexOfLiveStreamProxyBaseUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "liveStreamProxyBaseUrl");
        final int _columnIndexOfExpiresAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAtMillis");
        final Playlist _result;
        // Only the first row is read. If the query somehow returned more, the later rows would be
        // left unread.
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpHost;
          if (_stmt.isNull(_columnIndexOfHost)) {
            _tmpHost = null;
          } else {
            _tmpHost = _stmt.getText(_columnIndexOfHost);
          }
          final String _tmpUser;
          if (_stmt.isNull(_columnIndexOfUser)) {
            _tmpUser = null;
          } else {
            _tmpUser = _stmt.getText(_columnIndexOfUser);
          }
          final String _tmpPass;
          if (_stmt.isNull(_columnIndexOfPass)) {
            _tmpPass = null;
          } else {
            _tmpPass = _stmt.getText(_columnIndexOfPass);
          }
          final String _tmpManagedPlaylistId;
          if (_stmt.isNull(_columnIndexOfManagedPlaylistId)) {
            _tmpManagedPlaylistId = null;
          } else {
            _tmpManagedPlaylistId = _stmt.getText(_columnIndexOfManagedPlaylistId);
          }
          final String _tmpLiveStreamProxyBaseUrl;
          if (_stmt.isNull(_columnIndexOfLiveStreamProxyBaseUrl)) {
            _tmpLiveStreamProxyBaseUrl = null;
          } else {
            _tmpLiveStreamProxyBaseUrl = _stmt.getText(_columnIndexOfLiveStreamProxyBaseUrl);
          }
          final Long _tmpExpiresAtMillis;
          if (_stmt.isNull(_columnIndexOfExpiresAtMillis)) {
            _tmpExpiresAtMillis = null;
          } else {
            _tmpExpiresAtMillis = _stmt.getLong(_columnIndexOfExpiresAtMillis);
          }
          _result = new Playlist(_tmpId,_tmpName,_tmpHost,_tmpUser,_tmpPass,_tmpManagedPlaylistId,_tmpLiveStreamProxyBaseUrl,_tmpExpiresAtMillis);
        } else {
          // When no playlist has this id, the method yields null instead of throwing, so callers
          // must handle a missing playlist.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getPlaylistByCredentials(final String host, final String user, final String pass,
      final Continuation<? super Playlist> $completion) {
    // All three values must match with =. Because = NULL is never true in SQL, a null host, user
    // or pass finds no row and the method returns null. LIMIT 1 keeps one row when several
    // playlists share the same credentials, and without ORDER BY SQLite decides which one.
    final String _sql = "SELECT * FROM playlists WHERE host = ? AND user = ? AND pass = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (host == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, host);
        }
        // _argIndex is set explicitly before each bind so that host, user and pass fill
        // placeholders 1, 2 and 3 in the same order as the SQL.
        _argIndex = 2;
        if (user == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, user);
        }
        _argIndex = 3;
        if (pass == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, pass);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfHost = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "host");
        final int _columnIndexOfUser = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user");
        final int _columnIndexOfPass = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pass");
        final int _columnIndexOfManagedPlaylistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "managedPlaylistId");
        final int _columnIndexOfLiveStreamProxyBaseUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "liveStreamProxyBaseUrl");
        final int _columnIndexOfExpiresAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAtMillis");
        final Playlist _result;
        // A hit fills the Playlist from the single row that LIMIT 1 allows; a miss falls through
        // to the null branch below.
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpHost;
          if (_stmt.isNull(_columnIndexOfHost)) {
            _tmpHost = null;
          } else {
            _tmpHost = _stmt.getText(_columnIndexOfHost);
          }
          final String _tmpUser;
          if (_stmt.isNull(_columnIndexOfUser)) {
            _tmpUser = null;
          } else {
            _tmpUser = _stmt.getText(_columnIndexOfUser);
          }
          final String _tmpPass;
          if (_stmt.isNull(_columnIndexOfPass)) {
            _tmpPass = null;
          } else {
            _tmpPass = _stmt.getText(_columnIndexOfPass);
          }
          final String _tmpManagedPlaylistId;
          if (_stmt.isNull(_columnIndexOfManagedPlaylistId)) {
            _tmpManagedPlaylistId = null;
          } else {
            _tmpManagedPlaylistId = _stmt.getText(_columnIndexOfManagedPlaylistId);
          }
          final String _tmpLiveStreamProxyBaseUrl;
          if (_stmt.isNull(_columnIndexOfLiveStreamProxyBaseUrl)) {
            _tmpLiveStreamProxyBaseUrl = null;
          } else {
            _tmpLiveStreamProxyBaseUrl = _stmt.getText(_columnIndexOfLiveStreamProxyBaseUrl);
          }
          final Long _tmpExpiresAtMillis;
          if (_stmt.isNull(_columnIndexOfExpiresAtMillis)) {
            _tmpExpiresAtMillis = null;
          } else {
            _tmpExpiresAtMillis = _stmt.getLong(_columnIndexOfExpiresAtMillis);
          }
          _result = new Playlist(_tmpId,_tmpName,_tmpHost,_tmpUser,_tmpPass,_tmpManagedPlaylistId,_tmpLiveStreamProxyBaseUrl,_tmpExpiresAtMillis);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getManagedPlaylistIds(final Continuation<? super List<String>> $completion) {
    // The IS NOT NULL filter makes every returned id non-null, and with no managed playlists the
    // list is empty. Duplicates are kept, so two rows sharing a managed id both appear.
    final String _sql = "SELECT managedPlaylistId FROM playlists WHERE managedPlaylistId IS NOT NULL";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item;
          // Index 0 is used directly because the query selects exactly one column, so no name
          // lookup is needed.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getPlaylistByManagedId(final String managedPlaylistId,
      final Continuation<? super Playlist> $completion) {
    // A null managedPlaylistId binds NULL, which = never matches, so the result is null. LIMIT 1
    // returns just one row if several playlists share the id.
    final String _sql = "SELECT * FROM playlists WHERE managedPlaylistId = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (managedPlaylistId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, managedPlaylistId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfHost = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "host");
        final int _columnIndexOfUser = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user");
        final int _columnIndexOfPass = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pass");
        final int _columnIndexOfManagedPlaylistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "managedPlaylistId");
        final int _columnIndexOfLiveStreamProxyBaseUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "liveStreamProxyBaseUrl");
        final int _columnIndexOfExpiresAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAtMillis");
        final Playlist _result;
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpHost;
          if (_stmt.isNull(_columnIndexOfHost)) {
            _tmpHost = null;
          } else {
            _tmpHost = _stmt.getText(_columnIndexOfHost);
          }
          final String _tmpUser;
          if (_stmt.isNull(_columnIndexOfUser)) {
            _tmpUser = null;
          } else {
            _tmpUser = _stmt.getText(_columnIndexOfUser);
          }
          final String _tmpPass;
          if (_stmt.isNull(_columnIndexOfPass)) {
            _tmpPass = null;
          } else {
            _tmpPass = _stmt.getText(_columnIndexOfPass);
          }
          final String _tmpManagedPlaylistId;
          if (_stmt.isNull(_columnIndexOfManagedPlaylistId)) {
            _tmpManagedPlaylistId = null;
          } else {
            _tmpManagedPlaylistId = _stmt.getText(_columnIndexOfManagedPlaylistId);
          }
          final String _tmpLiveStreamProxyBaseUrl;
          if (_stmt.isNull(_columnIndexOfLiveStreamProxyBaseUrl)) {
            _tmpLiveStreamProxyBaseUrl = null;
          } else {
            _tmpLiveStreamProxyBaseUrl = _stmt.getText(_columnIndexOfLiveStreamProxyBaseUrl);
          }
          final Long _tmpExpiresAtMillis;
          if (_stmt.isNull(_columnIndexOfExpiresAtMillis)) {
            _tmpExpiresAtMillis = null;
          } else {
            _tmpExpiresAtMillis = _stmt.getLong(_columnIndexOfExpiresAtMillis);
          }
          _result = new Playlist(_tmpId,_tmpName,_tmpHost,_tmpUser,_tmpPass,_tmpManagedPlaylistId,_tmpLiveStreamProxyBaseUrl,_tmpExpiresAtMillis);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updatePlaylist(final Playlist playlist, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle runs the UPDATE for this entity. A playlist whose id has no row changes nothing,
      // and the call still completes normally with Unit.
      __updateAdapterOfPlaylist.handle(_connection, playlist);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deletePlaylist(final Playlist playlist, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Deletes by id only, and a missing id deletes nothing without error. No statement here
      // touches the favourite tables; the orphan cleanup methods further down remove rows whose
      // playlistId no longer matches a playlist.
      __deleteAdapterOfPlaylist.handle(_connection, playlist);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deletePlaylistByManagedId(final String managedPlaylistId,
      final Continuation<? super Unit> $completion) {
    // Removes every playlist carrying this managed id, not just the first. A null argument matches
    // nothing.
    final String _sql = "DELETE FROM playlists WHERE managedPlaylistId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (managedPlaylistId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, managedPlaylistId);
        }
        // A single step executes the DELETE. The statement produces no rows, so the boolean step
        // returns is not needed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object toggleChannelFavorite(final FavoriteChannel channel,
      final Continuation<? super Boolean> $completion) {
    // performInTransactionSuspending wraps the interface's default body in one transaction, so
    // whatever reads and writes it makes on this DAO commit together or roll back together. The
    // Boolean that body produces is passed straight back to the caller.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> {
      // PlaylistDao_Impl.this is passed so that the default body calls the query methods of this
      // very instance.
      return PlaylistDao.DefaultImpls.toggleChannelFavorite(PlaylistDao_Impl.this,
          channel, __cont);
    }, $completion);
  }

  @Override
  public Object insertFavorite(final FavoriteChannel item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Unlike insertPlaylist, this insert does not return a row id. A favourite that clashes with
      // a stored one replaces it.
      __insertAdapterOfFavoriteChannel.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteFavorite(final int streamId, final int playlistId,
      final Continuation<? super Unit> $completion) {
    // Both ids must match, so the same streamId saved under another playlist stays a favourite
    // there. Deleting a pair that is not stored is a silent no-op.
    final String _sql = "DELETE FROM favorite_channels WHERE streamId = ? AND playlistId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, streamId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, playlistId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteOrphanFavoriteChannels(final Continuation<? super Unit> $completion) {
    // Removes favourite channels whose playlistId matches no row in playlists. For example, after
    // deletePlaylist removes playlist 3, this deletes every favourite with playlistId 3 and leaves
    // the others.
    final String _sql = "DELETE FROM favorite_channels WHERE playlistId NOT IN (SELECT id FROM playlists)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteOrphanFavorites(final Continuation<? super Unit> $completion) {
    // The default cleanup body runs inside one transaction, so all the deletions it makes become
    // visible together.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> {
      return PlaylistDao.DefaultImpls.deleteOrphanFavorites(PlaylistDao_Impl.this, __cont);
    }, $completion);
  }

  @Override
  public Flow<List<FavoriteChannel>> getFavorites(final int playlistId) {
    final String _sql = "SELECT * FROM favorite_channels WHERE playlistId = ?";
    // Invalidation works per table, so a favourite change in any playlist re-runs this query and
    // may emit an unchanged list. With no ORDER BY, the row order is whatever SQLite returns.
    return FlowUtil.createFlow(__db, false, new String[] {"favorite_channels"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, playlistId);
        final int _columnIndexOfStreamId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamId");
        final int _columnIndexOfPlaylistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playlistId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfIcon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon");
        final int _columnIndexOfCategoryId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryId");
        final List<FavoriteChannel> _result = new ArrayList<FavoriteChannel>();
        while (_stmt.step()) {
          final FavoriteChannel _item;
          final int _tmpStreamId;
          // streamId and playlistId are narrowed from long to int, matching the int fields of
          // FavoriteChannel.
          _tmpStreamId = (int) (_stmt.getLong(_columnIndexOfStreamId));
          final int _tmpPlaylistId;
          _tmpPlaylistId = (int) (_stmt.getLong(_columnIndexOfPlaylistId));
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpIcon;
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null;
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon);
          }
          final String _tmpCategoryId;
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null;
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId);
          }
          _item = new FavoriteChannel(_tmpStreamId,_tmpPlaylistId,_tmpName,_tmpIcon,_tmpCategoryId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Flow<Boolean> isFavorite(final int streamId, final int playlistId) {
    // EXISTS produces exactly one row holding 1 or 0, which the code below turns into true or
    // false. For example, a stored pair of stream 42 and playlist 3 yields 1, so the Flow emits
    // true.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM favorite_channels WHERE streamId = ? AND playlistId = ?)";
    // The Flow re-emits after every write to favorite_channels, so a favourite toggle shows up
    // without the caller querying again.
    return FlowUtil.createFlow(__db, false, new String[] {"favorite_channels"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, streamId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, playlistId);
        final Boolean _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          // A non-zero integer becomes true and zero becomes false.
          _result = _tmp == null ? null : _tmp != 0;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object isFavoriteNow(final int streamId, final int playlistId,
      final Continuation<? super Boolean> $completion) {
    // Runs the same query as isFavorite but answers once through the continuation, for code that
    // needs the current state rather than a stream.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM favorite_channels WHERE streamId = ? AND playlistId = ?)";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, streamId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, playlistId);
        final Boolean _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp == null ? null : _tmp != 0;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<List<CategoryEntity>> getCachedCategories(final int playlistId, final String type) {
    // Rows come back sorted by the stored order value, lowest first; rows with equal order values
    // have no defined order among themselves. A null type matches no rows, because = NULL is never
    // true.
    final String _sql = "SELECT * FROM cached_categories WHERE playlistId = ? AND type = ? ORDER BY `order` ASC";
    // Only cached_categories is watched, so the list refreshes after insertCategories,
    // deleteCategoriesByType or updateCategoryOrder writes to that table.
    return FlowUtil.createFlow(__db, false, new String[] {"cached_categories"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, playlistId);
        _argIndex = 2;
        if (type == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, type);
        }
        final int _columnIndexOfCategoryId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryId");
        final int _columnIndexOfPlaylistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playlistId");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfCategoryName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryName");
        final int _columnIndexOfParentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentId");
        final int _columnIndexOfOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "order");
        final List<CategoryEntity> _result = new ArrayList<CategoryEntity>();
        while (_stmt.step()) {
          final CategoryEntity _item;
          final String _tmpCategoryId;
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null;
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId);
          }
          final int _tmpPlaylistId;
          _tmpPlaylistId = (int) (_stmt.getLong(_columnIndexOfPlaylistId));
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpCategoryName;
          if (_stmt.isNull(_columnIndexOfCategoryName)) {
            _tmpCategoryName = null;
          } else {
            _tmpCategoryName = _stmt.getText(_columnIndexOfCategoryName);
          }
          final int _tmpParentId;
          // parentId and order are read with getLong and have no null check, so a NULL in either
          // column reads as 0, which SQLite returns for NULL as an integer.
          _tmpParentId = (int) (_stmt.getLong(_columnIndexOfParentId));
          final int _tmpOrder;
          _tmpOrder = (int) (_stmt.getLong(_columnIndexOfOrder));
          _item = new CategoryEntity(_tmpCategoryId,_tmpPlaylistId,_tmpType,_tmpCategoryName,_tmpParentId,_tmpOrder);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object insertCategories(final List<CategoryEntity> categories,
      final Continuation<? super Unit> $completion) {
    // The whole list goes through one adapter call inside a single transaction, so an exception
    // partway through rolls back the rows already written; an empty list writes nothing.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCategoryEntity.insert(_connection, categories);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteCategoriesByType(final int playlistId, final String type,
      final Continuation<? super Unit> $completion) {
    // Clears the categories of one type for one playlist only. The same playlist's other types,
    // and every row of other playlists, stay in place.
    final String _sql = "DELETE FROM cached_categories WHERE playlistId = ? AND type = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, playlistId);
        _argIndex = 2;
        if (type == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, type);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object replaceCachedCategories(final int playlistId, final String type,
      final List<CategoryEntity> categories, final Continuation<? super Unit> $completion) {
    // The default body runs inside one transaction, so whatever deletes and inserts it performs
    // for this playlist and type are committed together, and a failure leaves the previous cache
    // untouched.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> {
      return PlaylistDao.DefaultImpls.replaceCachedCategories(PlaylistDao_Impl.this,
          playlistId, type, categories, __cont);
    }, $completion);
  }

  @Override
  public Object insertHiddenCategory(final HiddenCategory item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Hides a single category. It uses the same adapter as the list version below, one statement
      // run.
      __insertAdapterOfHiddenCategory.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertHiddenCategories(final List<HiddenCategory> items,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // All items are written within one transaction, so a failure partway through stores none of
      // them.
      __insertAdapterOfHiddenCategory.insert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteHiddenCategory(final String categoryId, final int playlistId,
      final Continuation<? super Unit> $completion) {
    // Both the category id and the playlist must match; a null categoryId matches nothing, so no
    // row is removed.
    final String _sql = "DELETE FROM hidden_categories WHERE categoryId = ? AND playlistId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (categoryId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, categoryId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, playlistId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAllHiddenByType(final int playlistId, final String type,
      final Continuation<? super Unit> $completion) {
    // Unhides every category of one type for a playlist in a single statement, leaving that
    // playlist's other types hidden.
    final String _sql = "DELETE FROM hidden_categories WHERE playlistId = ? AND type = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, playlistId);
        _argIndex = 2;
        if (type == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, type);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<List<HiddenCategory>> getHiddenCategories(final int playlistId) {
    final String _sql = "SELECT * FROM hidden_categories WHERE playlistId = ?";
    // No ORDER BY, so collectors receive rows in SQLite's order; the list is re-emitted after any
    // write to hidden_categories.
    return FlowUtil.createFlow(__db, false, new String[] {"hidden_categories"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, playlistId);
        final int _columnIndexOfCategoryId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryId");
        final int _columnIndexOfPlaylistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playlistId");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final List<HiddenCategory> _result = new ArrayList<HiddenCategory>();
        while (_stmt.step()) {
          final HiddenCategory _item;
          final String _tmpCategoryId;
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null;
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId);
          }
          final int _tmpPlaylistId;
          _tmpPlaylistId = (int) (_stmt.getLong(_columnIndexOfPlaylistId));
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          _item = new HiddenCategory(_tmpCategoryId,_tmpPlaylistId,_tmpType);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object insertFavoriteMedia(final FavoriteMedia item,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Stores or replaces a single favourite media row. Unlike toggleMediaFavorite, this does not
      // check whether the item is already stored.
      __insertAdapterOfFavoriteMedia.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteFavoriteMedia(final int contentId, final int playlistId,
      final String mediaType, final Continuation<? super Unit> $completion) {
    // All three keys must match. The same contentId saved under another mediaType or another
    // playlist survives, and a null mediaType deletes nothing.
    final String _sql = "DELETE FROM favorite_media WHERE contentId = ? AND playlistId = ? AND mediaType = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, contentId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, playlistId);
        _argIndex = 3;
        if (mediaType == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mediaType);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteOrphanFavoriteMedia(final Continuation<? super Unit> $completion) {
    // Counterpart of deleteOrphanFavoriteChannels for favorite_media: it removes every row whose
    // playlistId no longer has a matching playlist.
    final String _sql = "DELETE FROM favorite_media WHERE playlistId NOT IN (SELECT id FROM playlists)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object toggleMediaFavorite(final FavoriteMedia item,
      final Continuation<? super Unit> $completion) {
    // Runs the interface's default toggle body in one transaction, so its check and its write
    // cannot be split by a failure. Unlike the channel toggle, this one returns Unit, not a
    // Boolean.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> {
      return PlaylistDao.DefaultImpls.toggleMediaFavorite(PlaylistDao_Impl.this, item, __cont);
    }, $completion);
  }

  @Override
  public Object isFavoriteMediaNow(final int contentId, final int playlistId,
      final String mediaType, final Continuation<? super Boolean> $completion) {
    // A null mediaType always answers false, since = NULL never matches inside EXISTS.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM favorite_media WHERE contentId = ? AND playlistId = ? AND mediaType = ?)";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, contentId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, playlistId);
        _argIndex = 3;
        if (mediaType == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mediaType);
        }
        final Boolean _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp == null ? null : _tmp != 0;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<List<FavoriteMedia>> getFavoriteMedia(final int playlistId,
      final String mediaType) {
    // COLLATE NOCASE sorts titles while ignoring the case of ASCII letters, so alpha comes before
    // Beta. NULL titles come first, because SQLite places NULL lowest in ascending order.
    final String _sql = "SELECT * FROM favorite_media WHERE playlistId = ? AND mediaType = ? ORDER BY title COLLATE NOCASE";
    return FlowUtil.createFlow(__db, false, new String[] {"favorite_media"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, playlistId);
        _argIndex = 2;
        if (mediaType == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mediaType);
        }
        final int _columnIndexOfContentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentId");
        final int _columnIndexOfPlaylistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playlistId");
        final int _columnIndexOfMediaType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaType");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfImageUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageUrl");
        final int _columnIndexOfRating = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rating");
        final int _columnIndexOfCategoryId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryId");
        final int _columnIndexOfContainerExtension = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "containerExtension");
        final List<FavoriteMedia> _result = new ArrayList<FavoriteMedia>();
        while (_stmt.step()) {
          final FavoriteMedia _item;
          final int _tmpContentId;
          // contentId and playlistId are narrowed to int in the same way as the ids in the other
          // readers.
          _tmpContentId = (int) (_stmt.getLong(_columnIndexOfContentId));
          final int _tmpPlaylistId;
          _tmpPlaylistId = (int) (_stmt.getLong(_columnIndexOfPlaylistId));
          final String _tmpMediaType;
          if (_stmt.isNull(_columnIndexOfMediaType)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _stmt.getText(_columnIndexOfMediaType);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpImageUrl;
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null;
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl);
          }
          final String _tmpRating;
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null;
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating);
          }
          final String _tmpCategoryId;
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpCategoryId = null;
          } else {
            _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId);
          }
          final String _tmpContainerExtension;
          if (_stmt.isNull(_columnIndexOfContainerExtension)) {
            _tmpContainerExtension = null;
          } else {
            _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension);
          }
          // Positional arguments must follow the FavoriteMedia constructor's parameter order:
          // content id, playlist, type, then the five text fields.
          _item = new FavoriteMedia(_tmpContentId,_tmpPlaylistId,_tmpMediaType,_tmpTitle,_tmpImageUrl,_tmpRating,_tmpCategoryId,_tmpContainerExtension);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object updateCategoryOrder(final String categoryId, final int order,
      final String type, final int playlistId, final Continuation<? super Unit> $completion) {
    // The SQL puts the new order value first, so it binds at position 1 even though categoryId is
    // the method's first parameter. Reordering the binds to follow the parameter list would write
    // a category id into the order column.
    final String _sql = "UPDATE cached_categories SET `order` = ? WHERE categoryId = ? AND playlistId = ? AND type = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, order);
        _argIndex = 2;
        if (categoryId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, categoryId);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, playlistId);
        _argIndex = 4;
        if (type == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, type);
        }
        // Updates every row matching category, playlist and type; if none match, nothing changes
        // and no error is raised.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<List<EpgCacheEntity>> getEpgCache(final String channelId, final int playlistId,
      final long now) {
    // stopTimestamp > now keeps programmes that are still running or have yet to start. With now
    // at 1000, a row running from 900 to 1100 is kept, while one ending at exactly 1000 is
    // dropped. Results are in start order.
    final String _sql = "SELECT * FROM epg_cache WHERE channelId = ? AND playlistId = ? AND stopTimestamp > ? ORDER BY startTimestamp ASC";
    // now is bound when getEpgCache is called, so later re-emissions after epg_cache writes still
    // filter against that fixed moment. To move the window forward, call getEpgCache again with a
    // new now.
    return FlowUtil.createFlow(__db, false, new String[] {"epg_cache"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (channelId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, channelId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, playlistId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, now);
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelId");
        final int _columnIndexOfPlaylistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playlistId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfStartTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startTimestamp");
        final int _columnIndexOfStopTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopTimestamp");
        final int _columnIndexOfStartStr = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startStr");
        final int _columnIndexOfStopStr = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopStr");
        final List<EpgCacheEntity> _result = new ArrayList<EpgCacheEntity>();
        while (_stmt.step()) {
          final EpgCacheEntity _item;
          final String _tmpChannelId;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null;
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId);
          }
          final int _tmpPlaylistId;
          _tmpPlaylistId = (int) (_stmt.getLong(_columnIndexOfPlaylistId));
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpDescription;
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription);
          }
          final long _tmpStartTimestamp;
          // The timestamps are primitive longs read with no NULL check, so a NULL would come back
          // as 0.
          _tmpStartTimestamp = _stmt.getLong(_columnIndexOfStartTimestamp);
          final long _tmpStopTimestamp;
          _tmpStopTimestamp = _stmt.getLong(_columnIndexOfStopTimestamp);
          final String _tmpStartStr;
          if (_stmt.isNull(_columnIndexOfStartStr)) {
            _tmpStartStr = null;
          } else {
            _tmpStartStr = _stmt.getText(_columnIndexOfStartStr);
          }
          final String _tmpStopStr;
          if (_stmt.isNull(_columnIndexOfStopStr)) {
            _tmpStopStr = null;
          } else {
            _tmpStopStr = _stmt.getText(_columnIndexOfStopStr);
          }
          _item = new EpgCacheEntity(_tmpChannelId,_tmpPlaylistId,_tmpTitle,_tmpDescription,_tmpStartTimestamp,_tmpStopTimestamp,_tmpStartStr,_tmpStopStr);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object insertEpgCache(final List<EpgCacheEntity> items,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // One transaction covers the whole list, so a large guide download is written in a single
      // commit, and each clashing row replaces the old one.
      __insertAdapterOfEpgCacheEntity.insert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object clearOldEpgCache(final int playlistId, final long threshold,
      final Continuation<? super Unit> $completion) {
    // Uses a strict less-than: with a threshold of 1000, a programme ending at 999 is deleted and
    // one ending at 1000 stays. Only the given playlist's rows are affected, and the boundary is
    // the opposite of getEpgCache, which drops a row ending exactly at now.
    final String _sql = "DELETE FROM epg_cache WHERE playlistId = ? AND stopTimestamp < ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, playlistId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, threshold);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }
}
