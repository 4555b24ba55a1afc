/*
 * Keeps a local SQLite record of voice recordings and of playlists built from them, and mirrors
 * the recording rows in memory. loadVoices reads the recording rows and drops those whose file is
 * gone. It splits the rest into active recordings and recordings moved out of their stored folder,
 * then indexes the active ones by path in voicesByPath. The changing methods pair each database
 * write with matching changes to the two lists and the path map. Every database access goes
 * through the shared, reference-counted openDatabase and closeDatabase pair, and the path map
 * stays null until loadVoices has run once.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceDatabase extends SQLiteOpenHelper {
    /**
     * Single shared helper handed out by getInstance; it is created on the first call and kept in
     * this static field afterwards.
     */
    public static VoiceDatabase instance;
    public Context context;
    /**
     * Full schema of the recordings table for fresh installs. loadVoices and findVoiceByPath read
     * columns 0 to 4 by position, so the order id, file_path, bookmark, creat_time, file_path_old
     * matters, while time_move_trash is read by name.
     */
    public String createVoiceTableSql = "CREATE TABLE IF NOT EXISTS voice_table(id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL,file_path TEXT ,bookmark TEXT ,creat_time TEXT ,file_path_old TEXT, time_move_trash INTEGER )";
    public SQLiteDatabase database;
    public String addCreatTimeSql = "ALTER TABLE voice_table ADD COLUMN creat_time TEXT;";
    public String addFilePathOldSql = "ALTER TABLE voice_table ADD COLUMN file_path_old TEXT;";
    public String addTimeMoveTrashSql = "ALTER TABLE voice_table ADD COLUMN time_move_trash INTEGER";
    public String createPlaylistSql = "CREATE TABLE playlist(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT ,sort INTEGER ,creat_time INTEGER )";
    public String createPlaylistDetailSql = "CREATE TABLE playlist_detail(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,playlist_id INTEGER ,voice_order INTEGER ,voice_path TEXT )";
    /**
     * Number of callers currently holding the database from openDatabase; the connection is opened
     * when it goes from 0 to 1 and closed when it returns to 0.
     */
    public AtomicInteger openCount = new AtomicInteger();
    /**
     * Recordings whose file exists and still sits in its stored folder, or that have no stored
     * folder; newest row first after loadVoices.
     */
    public ArrayList<FileItem> voices = new ArrayList();
    /**
     * Recordings whose file exists but whose stored original folder differs from the folder it is
     * in now, such as items passed through moveVoice.
     */
    public ArrayList<FileItem> movedVoices = new ArrayList();
    /**
     * Path-to-item index over the active list only. While it is null, the cache helpers do nothing
     * and hasVoicePath returns false.
     */
    public HashMap<String, FileItem> voicesByPath;

    public static synchronized VoiceDatabase getInstance(Context context) {
        if (instance == null) {
            // Wrapping the application context keeps the helper from holding on to whatever
            // shorter-lived context the first caller passed.
            instance = new VoiceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public VoiceDatabase(Context context) {
        // Version 4 is the schema onCreate builds; opening a file at a lower version runs
        // onUpgrade.
        super(context, "voice_recorder_v5", null, 4);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets all three tables at the current schema, so no upgrade step runs
        // after it.
        db.execSQL(this.createVoiceTableSql);
        db.execSQL(this.createPlaylistSql);
        db.execSQL(this.createPlaylistDetailSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every handled version falls through to adding time_move_trash. From 1, the two older
        // columns and both playlist tables come first; from 2, only the playlist tables; from 3,
        // nothing else. For example, a version 2 file ends with playlist, playlist_detail and the
        // new column. Any other old version returns without changes.
        switch (oldVersion) {
            case 1:
                db.execSQL(this.addCreatTimeSql);
                db.execSQL(this.addFilePathOldSql);
                db.execSQL(this.createPlaylistSql);
                db.execSQL(this.createPlaylistDetailSql);
                break;
            case 2:
                db.execSQL(this.createPlaylistSql);
                db.execSQL(this.createPlaylistDetailSql);
                break;
            case 3:
                break;
            default:
                return;
        }
        db.execSQL(this.addTimeMoveTrashSql);
    }

    public ArrayList<FileItem> getVoices() {
        // Returns the live list itself, so later changes made here show through; loadVoices swaps
        // in a new list, which callers must fetch again.
        return this.voices;
    }

    public ArrayList<FileItem> getMovedVoices() {
        return this.movedVoices;
    }

    public long insertVoice(FileItem file) {
        // Inserts a plain row with path, bookmark and creation time, leaving the trash columns
        // empty. Returns the new row id, or -1 when the insert fails or throws, and copies a
        // successful id onto the item as an int.
        long ret = -1;
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("file_path", file.getPath());
            values.put("bookmark", file.getBookmark());
            values.put("creat_time", file.getCreateTime());
            ret = db.insert("voice_table", null, values);
            if (ret >= 0) {
                file.setId((int) ret);
            }
        } catch (Exception e) {
        } finally {
            closeDatabase();
        }
        return ret;
    }

    public void addVoice(FileItem appFile) {
        // The item is listed and cached even when the insert fails, in which case it keeps
        // whatever id it had.
        insertVoice(appFile);
        this.voices.add(appFile);
        cacheVoice(appFile);
    }

    public void loadVoices() {
        // A new list is made rather than clearing the old one, so lists handed out earlier by
        // getVoices keep their old contents; movedVoices is cleared in place.
        this.voices = new ArrayList();
        this.movedVoices.clear();
        HashSet<String> voicePaths = new HashSet();
        // Descending id puts the newest rows first, so when two rows share a path the newest one
        // is kept and older duplicates are skipped through voicePaths.
        String sql = "SELECT *  FROM voice_table " + "ORDER BY id DESC";
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();
        // Exceptions are swallowed. In that case voices holds only the rows read so far, and
        // voicesByPath keeps its earlier value.
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                FileItem file = new FileItem();
                file.setId(cursor.getInt(0));
                String voiceLocation = cursor.getString(1);
                file.setPath(voiceLocation);
                file.setBookmark(cursor.getString(2));
                file.setCreateTime(cursor.getString(3));
                file.setOriginalFolder(cursor.getString(4));
                file.setTrashTime(cursor.getLong(cursor.getColumnIndex("time_move_trash")));
                // Rows with a blank path, a path already seen or a file no longer on disk are left
                // out of both lists but stay in the table.
                if (voiceLocation != null && !voiceLocation.trim().isEmpty()) {
                    if (!voicePaths.contains(voiceLocation)) {
                        voicePaths.add(voiceLocation);
                        File voice = new File(voiceLocation);
                        if (voice.exists()) {
                            String currentFolder = voice.getParent();
                            // A recording whose stored folder differs from its current one has been moved away
                            if (file.getOriginalFolder() == null || file.getOriginalFolder().trim().isEmpty() || file.getOriginalFolder().equals(currentFolder)) {
                                this.voices.add(file);
                            } else {
                                this.movedVoices.add(file);
                            }
                        }
                    }
                }
            }
            cursor.close();
            // The index is built completely before being assigned, so a failure while building it
            // leaves the previous map in place.
            HashMap<String, FileItem> voicesByPath = new HashMap();
            Iterator<FileItem> it = this.voices.iterator();
            while (it.hasNext()) {
                FileItem appFile = it.next();
                voicesByPath.put(appFile.getPath(), appFile);
            }
            this.voicesByPath = voicesByPath;
        } catch (Exception e) {
        } finally {
            // On success the cursor was already closed above; this check closes it only when the
            // loop threw.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            closeDatabase();
        }
    }

    // Reference-counted access to the shared writable database
    public synchronized SQLiteDatabase openDatabase() {
        // Only the first holder opens the connection, and concurrent holders share it. Each method
        // here pairs one openDatabase with one closeDatabase in a finally block.
        if (this.openCount.incrementAndGet() == 1) {
            this.database = getWritableDatabase();
        }
        return this.database;
    }

    public synchronized void closeDatabase() {
        // The connection closes only when the last holder releases it; both methods are
        // synchronized so the count change and the open or close happen together.
        if (this.openCount.decrementAndGet() == 0) {
            this.database.close();
        }
    }

    public void moveVoice(FileItem voice, String newPath) {
        // Looked up by the old path before anything changes, so an existing row is updated in
        // place rather than duplicated.
        FileItem voiceInDB = findVoiceByPath(voice.getPath());
        this.voices.remove(voice);
        removeFromCache(voice.getPath());
        if (voiceInDB != null) {
            voice.setId(voiceInDB.getId());
            // The original folder is read from the item's file before setPath replaces the path;
            // loadVoices later finds it differs from the new folder and files the item as moved.
            // The trash time written is whatever the item already holds.
            voice.setOriginalFolder(voice.getFile().getParent());
            voice.setPath(newPath);
            updateTrashedVoice(voice);
        } else {
            voice.setOriginalFolder(voice.getFile().getParent());
            voice.setPath(newPath);
            // No row exists for the old path, so one is inserted with the trash fields, giving the
            // item a fresh id.
            insertTrashedVoice(voice);
        }
        this.movedVoices.add(voice);
    }

    public void removeVoice(FileItem file) {
        // Moved items are never in the path index, so only an active item needs its cache entry
        // removed; the row is deleted either way.
        if (!this.movedVoices.remove(file)) {
            this.voices.remove(file);
            removeFromCache(file.getPath());
        }
        deleteVoice(file);
    }

    public long insertTrashedVoice(FileItem appFile) {
        // Like insertVoice but also stores the original folder and trash time; returns the new id
        // or -1.
        long ret = -1;
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("file_path", appFile.getPath());
            values.put("bookmark", appFile.getBookmark());
            values.put("creat_time", appFile.getCreateTime());
            values.put("file_path_old", appFile.getOriginalFolder());
            values.put("time_move_trash", Long.valueOf(appFile.getTrashTime()));
            ret = db.insert("voice_table", null, values);
            if (ret >= 0) {
                appFile.setId((int) ret);
            }
        } catch (Exception e) {
        } finally {
            closeDatabase();
        }
        return ret;
    }

    public boolean updateTrashedVoice(FileItem appFile) {
        // Rewrites the row matched by the item's id and is true only when a row changed. The
        // returns inside try still run closeDatabase through finally, and an id of 0 matches no
        // row.
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("creat_time", appFile.getCreateTime());
            values.put("file_path", appFile.getPath());
            values.put("file_path_old", appFile.getOriginalFolder());
            values.put("time_move_trash", Long.valueOf(appFile.getTrashTime()));
            if (db.update("voice_table", values, "id = ?", new String[]{Integer.toString(appFile.getId())}) != 0) {
                return true;
            }
            Log.d("Sql", "Alex: updateFileTrash = false");
        } catch (Exception e) {
            return false;
        } finally {
            closeDatabase();
        }
        return false;
    }

    public boolean resetVoicePath(FileItem voice, String path) {
        // Clears the trash fields to empty strings and 0, so loadVoices treats the row as active
        // again, and points it at path.
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("file_path", path);
            values.put("creat_time", "");
            values.put("file_path_old", "");
            values.put("time_move_trash", Integer.valueOf(0));
            // An id of 0 means the item has no known row id, so the row is matched by its current,
            // still unchanged path.
            if (voice.getId() == 0) {
                result = db.update("voice_table", values, "file_path = ?", new String[]{voice.getPath()}) != 0;
            } else {
                result = db.update("voice_table", values, "id = ?", new String[]{Integer.toString(voice.getId())}) != 0;
            }
        } catch (Exception e) {
        } finally {
            closeDatabase();
        }
        // The item is changed only when the database row was, keeping the two in step.
        if (result) {
            voice.setOriginalFolder("");
            voice.setTrashTime(0);
            voice.setPath(path);
            return true;
        }
        return false;
    }

    public boolean updateVoicePath(FileItem voice, String path) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("file_path", path);
            // Matches by id when positive, else by the old path. The item itself is not modified
            // here, which is why renameVoice sets its path afterwards.
            if (voice.getId() > 0) {
                result = db.update("voice_table", values, "id = ?", new String[]{Integer.toString(voice.getId())}) != 0;
            } else {
                result = db.update("voice_table", values, "file_path = ?", new String[]{voice.getPath()}) != 0;
            }
        } catch (Exception e) {
        } finally {
            closeDatabase();
        }
        return result;
    }

    /**
     * Saves the item's path and bookmarks to its row, found by id or, without an id, by path.
     * An item with no row yet is added. The path cache follows a changed path.
     */
    public void update(FileItem voice) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("file_path", voice.getPath());
            values.put("bookmark", voice.getBookmark());
            // With no id, the path match finds only a row already stored under the item's current
            // path.
            if (voice.getId() > 0) {
                result = db.update("voice_table", values, "id = ?", new String[]{Integer.toString(voice.getId())}) != 0;
            } else {
                result = db.update("voice_table", values, "file_path = ?", new String[]{voice.getPath()}) != 0;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            closeDatabase();
        }
        // A false result, from no matched row or a thrown exception, falls back to addVoice, which
        // inserts the item and lists it.
        if (!result) {
            addVoice(voice);
        } else if (this.voicesByPath != null) {
            // Removing by value drops an entry holding this item whatever key it was stored under.
            // For example, an item cached under a.m4a and now at b.m4a ends up only under b.m4a.
            this.voicesByPath.values().remove(voice);
            cacheVoice(voice);
        }
    }

    public int deleteVoice(FileItem voice) {
        // Deletes by id, or by path when the id is 0, and returns the number of rows removed, 0 on
        // error. Lists and cache are left to the callers.
        int result = 0;
        SQLiteDatabase db = openDatabase();
        try {
            if (voice.getId() == 0) {
                result = db.delete("voice_table", "file_path = ?", new String[]{voice.getPath()});
            } else {
                result = db.delete("voice_table", "id = ?", new String[]{Integer.toString(voice.getId())});
            }
        } catch (Exception e) {
        } finally {
            closeDatabase();
        }
        return result;
    }

    public boolean hasVoicePath(String path) {
        // Answers from the in-memory index only, so moved recordings report false.
        if (this.voicesByPath != null) {
            return this.voicesByPath.containsKey(path);
        }
        return false;
    }

    public final FileItem findVoiceByPath(String path) {
        // Always queries the table rather than the index, so it also finds moved rows. Only the
        // first matching row is read, and null means no row or an error.
        FileItem voice = null;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT *  FROM voice_table where file_path = ?", new String[]{path});
            if (cursor.moveToNext()) {
                voice = new FileItem();
                voice.setId(cursor.getInt(0));
                voice.setPath(cursor.getString(1));
                voice.setBookmark(cursor.getString(2));
                voice.setCreateTime(cursor.getString(3));
                voice.setOriginalFolder(cursor.getString(4));
                voice.setTrashTime(cursor.getLong(cursor.getColumnIndex("time_move_trash")));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return voice;
    }

    public void cacheVoice(FileItem voice) {
        // Keyed by the item's current path, so a later path change needs renameCachedPath or
        // update to move the key.
        if (this.voicesByPath != null) {
            this.voicesByPath.put(voice.getPath(), voice);
        }
    }

    public void removeFromCache(String path) {
        if (this.voicesByPath != null) {
            this.voicesByPath.remove(path);
        }
    }

    public void renameCachedPath(String oldPath, String newPath) {
        // Moves the entry to the new key and also updates the cached item's path; unknown old
        // paths are ignored.
        if (this.voicesByPath != null) {
            FileItem voice = this.voicesByPath.remove(oldPath);
            if (voice != null) {
                voice.setPath(newPath);
                this.voicesByPath.put(newPath, voice);
            }
        }
    }

    public int insertPlaylist(Playlist appPlaylist) {
        // Returns the new playlist id narrowed to int, or -1 on failure; unlike insertVoice it
        // does not store the id on the Playlist.
        long ret = -1;
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("name", appPlaylist.getName());
            values.put("sort", Integer.valueOf(appPlaylist.getSortOrder()));
            values.put("creat_time", Long.valueOf(appPlaylist.getCreateTime()));
            ret = db.insert("playlist", null, values);
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            closeDatabase();
        }
        return (int) ret;
    }

    public boolean renamePlaylist(Playlist appPlaylist, String newName) {
        // Returns true whenever nothing throws, even if no row has that id.
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("name", newName);
            db.update("playlist", values, "id=" + appPlaylist.getId(), null);
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    public void updatePlaylistSort(int playlistId, int sort) {
        // Writes one playlist's sort value, logging a failure rather than reporting it.
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("sort", Integer.valueOf(sort));
            db.update("playlist", values, "id=" + playlistId, null);
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            closeDatabase();
        }
    }

    public void updatePlaylistOrder(ArrayList<FileItem> details) {
        // Writes each item's order to its playlist_detail row by detail id. The updates run one by
        // one, so an exception stops the loop and earlier rows keep their new order.
        SQLiteDatabase db = openDatabase();
        try {
            Iterator<FileItem> it = details.iterator();
            while (it.hasNext()) {
                FileItem detail = it.next();
                ContentValues values = new ContentValues();
                values.put("voice_order", Integer.valueOf(detail.getOrder()));
                db.update("playlist_detail", values, "id=" + detail.getDetailId(), null);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            closeDatabase();
        }
    }

    public final ArrayList<Playlist> queryPlaylists(String sql) {
        // The query must return id, creat_time, name and sort columns, since they are read by
        // name. Returns null, not an empty list, when the query or a read throws.
        ArrayList<Playlist> playlists = new ArrayList();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Playlist playlist = new Playlist();
                playlist.setId(cursor.getInt(cursor.getColumnIndex("id")));
                playlist.setCreateTime(cursor.getLong(cursor.getColumnIndex("creat_time")));
                playlist.setName(cursor.getString(cursor.getColumnIndex("name")));
                playlist.setSortOrder(cursor.getInt(cursor.getColumnIndex("sort")));
                playlists.add(playlist);
            }
            return playlists;
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
    }

    public ArrayList<Playlist> getPlaylists() {
        return queryPlaylists(("SELECT *  FROM playlist " + "ORDER BY name ASC"));
    }

    public ArrayList<FileItem> getPlaylistVoices(int playlistId) {
        // Builds one item per detail row from its stored path, carrying the row's detail id and
        // order; the query sets no row order.
        ArrayList<FileItem> voices = new ArrayList();
        SQLiteDatabase db = openDatabase();
        String sql = "select * from playlist_detail where playlist_id=" + playlistId;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String voiceLocation = cursor.getString(cursor.getColumnIndex("voice_path"));
                FileItem appFile = new FileItem(new File(voiceLocation));
                appFile.setDetailId(cursor.getInt(cursor.getColumnIndex("id")));
                appFile.setOrder(cursor.getInt(cursor.getColumnIndex("voice_order")));
                // Bookmark, original folder and id are copied from the cached recording with the
                // same path; without the index or a matching entry, those fields keep their
                // defaults.
                if (this.voicesByPath != null) {
                    FileItem voiceInfo = this.voicesByPath.get(appFile.getPath());
                    if (voiceInfo != null) {
                        appFile.setBookmark(voiceInfo.getBookmark());
                        appFile.setOriginalFolder(voiceInfo.getOriginalFolder());
                        appFile.setId(voiceInfo.getId());
                    }
                }
                voices.add(appFile);
            }
            // Errors return null, so an empty list means the playlist has no entries.
            return voices;
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
    }

    public int countPlaylistVoices(int playlistId) {
        int count = 0;
        SQLiteDatabase db = openDatabase();
        // A count query yields a single row, so 0 comes back both for an empty playlist and on an
        // error.
        String sql = "select count(*) from playlist_detail where playlist_id=" + playlistId;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return count;
    }

    public void addVoiceToPlaylist(int playlistId, String voicePath) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select max(voice_order) from playlist_detail where playlist_id=" + playlistId, null);
            // The new entry goes one past the highest existing order; for example, orders 1, 2 and
            // 5 give 6. The same path can be added twice, and isVoiceInPlaylist is the separate
            // check.
            int newOrder = 1;
            if (cursor.moveToNext()) {
                newOrder = cursor.getInt(0) + 1;
            }
            // Closed before the insert; the finally block covers a throw during the query or the
            // read.
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("playlist_id", Integer.valueOf(playlistId));
            values.put("voice_order", Integer.valueOf(newOrder));
            values.put("voice_path", voicePath);
            db.insert("playlist_detail", null, values);
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
    }

    public boolean isVoiceInPlaylist(int playlistId, String voicePath) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        // True when at least one entry of that playlist has the path; false on error.
        String sql = "select 1 from playlist_detail where playlist_id=" + playlistId + " and voice_path=?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{voicePath});
            result = cursor.moveToNext();
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return result;
    }

    public void addVoicesToPlaylist(int playlistId, ArrayList<FileItem> voices) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select max(voice_order) from playlist_detail where playlist_id=" + playlistId, null);
            // Orders continue from the current maximum, one per item in list order; for example,
            // with a maximum of 3, three items get 4, 5 and 6.
            int newOrder = 1;
            if (cursor.moveToNext()) {
                newOrder = cursor.getInt(0) + 1;
            }
            cursor.close();
            Iterator<FileItem> it = voices.iterator();
            while (it.hasNext()) {
                FileItem voice = it.next();
                ContentValues values = new ContentValues();
                values.put("playlist_id", Integer.valueOf(playlistId));
                values.put("voice_order", Integer.valueOf(newOrder));
                values.put("voice_path", voice.getPath());
                long detailId = db.insert("playlist_detail", null, values);
                voice.setOrder(newOrder);
                // Each item receives its new order and detail id; a failed insert leaves -1 as the
                // detail id.
                voice.setDetailId((int) detailId);
                newOrder++;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
    }

    public void updatePlaylistDetailPath(String oldPath, String newPath) {
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("voice_path", newPath);
            // Rewrites the path in every playlist that holds it, not only one.
            db.update("playlist_detail", values, "voice_path=?", new String[]{oldPath});
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            closeDatabase();
        }
    }

    public void restoreVoice(FileItem voice, String newPath) {
        // Moves an item from movedVoices back to voices at newPath. It is listed and cached even
        // when resetVoicePath matches no row, and then its path and trash fields stay as they
        // were.
        this.movedVoices.remove(voice);
        resetVoicePath(voice, newPath);
        this.voices.add(voice);
        cacheVoice(voice);
    }

    public void renameVoice(FileItem voice, String newPath) {
        // The old path is captured first because updateVoicePath may match on it and the playlist
        // entries are found by it; the item's own path changes last.
        String oldPath = voice.getPath();
        updateVoicePath(voice, newPath);
        updatePlaylistDetailPath(oldPath, newPath);
        // indexOf finds the active entry equal to the item, and only then is the index re-keyed; a
        // moved item gets just its rows and path updated.
        int cacheIndex = this.voices.indexOf(voice);
        if (cacheIndex >= 0) {
            this.voices.get(cacheIndex).setPath(newPath);
            renameCachedPath(oldPath, newPath);
        }
        voice.setPath(newPath);
    }

    public void deletePlaylistDetail(int detailId) {
        SQLiteDatabase db = openDatabase();
        try {
            // Removes one playlist entry by its detail id; the recording's own row is untouched.
            db.delete("playlist_detail", "id=" + detailId, null);
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            closeDatabase();
        }
    }

    public boolean deletePlaylist(int playlistId) {
        SQLiteDatabase db = openDatabase();
        try {
            // Two separate deletes, first the playlist row and then every entry with its id.
            // Returns false only when one throws, not when nothing matched.
            db.delete("playlist", "id=" + playlistId, null);
            db.delete("playlist_detail", "playlist_id=" + playlistId, null);
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    public void deletePlaylistDetails(ArrayList<FileItem> voices) {
        SQLiteDatabase db = openDatabase();
        try {
            // Each entry is deleted by the item's detail id, which getPlaylistVoices and
            // addVoicesToPlaylist set.
            Iterator<FileItem> it = voices.iterator();
            while (it.hasNext()) {
                FileItem voice = it.next();
                db.delete("playlist_detail", "id=" + voice.getDetailId(), null);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            closeDatabase();
        }
    }

    public void deletePlaylistDetailsByPath(String voicePath) {
        SQLiteDatabase db = openDatabase();
        try {
            // Removes the path from every playlist.
            db.delete("playlist_detail", "voice_path=?", new String[]{voicePath});
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            closeDatabase();
        }
    }

    public void deleteMovedVoice(FileItem voice) {
        // Moved items are not in the path index, so only the row and the moved list need updating.
        deleteVoice(voice);
        this.movedVoices.remove(voice);
    }

    public void deleteVoiceCompletely(FileItem voice) {
        // Removes the row, every playlist entry for the path, the active-list entry and the cache
        // key. movedVoices is left untouched.
        deleteVoice(voice);
        deletePlaylistDetailsByPath(voice.getPath());
        this.voices.remove(voice);
        removeFromCache(voice.getPath());
    }
}
