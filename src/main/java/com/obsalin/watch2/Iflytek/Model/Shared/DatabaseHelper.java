/*
 * Creates the app's SQLite schema of eight plain tables when the database file is first opened.
 * When DB_VERSION rises, it drops every table named in TABLES and builds the schema again. TABLES
 * and onCreate must name the same tables. A table that is created but not listed would survive the
 * drop, and the next create statement would then fail because that table already exists. None of
 * the tables declares a key or unique constraint, so rules such as one row per watch rest on the
 * code that writes them.
 */
package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Description:建表, 表和列与 WatchDatabase 的读写一一对应
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which wipes all stored rows.
     */
    private static final int DB_VERSION = 1;

    /**
     * Each name here must match a create statement below for onUpgrade to remove it.
     */
    private static final String[] TABLES = {
            "tb_album_photo_cache",
            "tb_album_picture_read_statues",
            "tb_chat",
            "tb_group_read_status",
            "tb_msg_notification",
            "tb_watch_config",
            "tb_watch_list",
            "tb_watch_status"
    };

    // 相册图片本地缓存, 以 (watch_id, photo_id) 区分
    private static final String CREATE_ALBUM_PHOTO_CACHE = "create table tb_album_photo_cache("
            + "watch_id TEXT, "
            + "photo_id TEXT, "
            + "cache_photo_uri TEXT)";

    // 相册未读图片数, 以 (watch_id, album_type) 区分
    private static final String CREATE_ALBUM_PICTURE_READ_STATUES = "create table tb_album_picture_read_statues("
            + "watch_id TEXT, "
            + "album_type INTEGER, "
            + "unread_picture_count INTEGER)";

    /**
     * No INTEGER PRIMARY KEY column: WatchDatabase reads the implicit rowid by that name and uses
     * it as the insertion order.
     */
    private static final String CREATE_CHAT = "create table tb_chat("
            + "group_id TEXT, "
            + "msg_id INTEGER, "
            + "sender_id TEXT, "
            + "sender_name TEXT, "
            + "sender_headimage_url TEXT, "
            + "type INTEGER, "
            + "content_url TEXT, "
            + "send_time TEXT, "
            + "voice_duration INTEGER, "
            + "is_read INTEGER, "
            + "voice_local_path TEXT)";

    // 群聊未读消息数
    private static final String CREATE_GROUP_READ_STATUS = "create table tb_group_read_status("
            + "group_id TEXT, "
            + "unread_count INTEGER)";

    // 消息通知, 读出的顺序依赖插入顺序
    private static final String CREATE_MSG_NOTIFICATION = "create table tb_msg_notification("
            + "msg_id TEXT, "
            + "watch_id TEXT, "
            + "type INTEGER, "
            + "msg TEXT, "
            + "time TEXT, "
            + "data TEXT, "
            + "is_read INTEGER, "
            + "category INTEGER)";

    // 手表设置, 每块手表一行
    private static final String CREATE_WATCH_CONFIG = "create table tb_watch_config("
            + "watch_id TEXT, "
            + "alert_mode INTEGER, "
            + "pic_sync_mode INTEGER, "
            + "volume INTEGER, "
            + "switches TEXT, "
            + "time_switch_on_enable INTEGER, "
            + "time_switch_on_time INTEGER, "
            + "time_switch_off_enable INTEGER, "
            + "time_switch_off_time INTEGER, "
            + "wifi_enable INTEGER, "
            + "wifi_ssid TEXT, "
            + "wifi_pwd TEXT, "
            + "wifi_mac TEXT, "
            + "data_limit_number INTEGER)";

    // 账号绑定的手表列表
    private static final String CREATE_WATCH_LIST = "create table tb_watch_list("
            + "watch_id TEXT, "
            + "nickname TEXT, "
            + "phone TEXT, "
            + "short_phone TEXT, "
            + "another_phone TEXT, "
            + "is_online INTEGER, "
            + "birthday TEXT, "
            + "electric INTEGER, "
            + "height TEXT, "
            + "weight TEXT, "
            + "firmware_version TEXT, "
            + "headimage_url TEXT, "
            + "is_admin INTEGER, "
            + "product_type TEXT, "
            + "relation TEXT, "
            + "sex INTEGER, "
            + "timestamp INTEGER)";

    // 手表状态, 每块手表一行
    private static final String CREATE_WATCH_STATUS = "create table tb_watch_status("
            + "watch_id TEXT, "
            + "accuracy INTEGER, "
            + "electric INTEGER, "
            + "gps_time INTEGER, "
            + "timestamp INTEGER, "
            + "is_online INTEGER, "
            + "lat TEXT, "
            + "lon TEXT, "
            + "net_type TEXT, "
            + "location_type INTEGER, "
            + "walk_num INTEGER)";

    /**
     * dbName picks the file, so different names give separate databases with the same schema. The
     * file is only opened or created when a database is first requested from the helper.
     */
    public DatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order does not matter because no table refers to another; this runs only when the
        // file is new.
        db.execSQL(CREATE_ALBUM_PHOTO_CACHE);
        db.execSQL(CREATE_ALBUM_PICTURE_READ_STATUES);
        db.execSQL(CREATE_CHAT);
        db.execSQL(CREATE_GROUP_READ_STATUS);
        db.execSQL(CREATE_MSG_NOTIFICATION);
        db.execSQL(CREATE_WATCH_CONFIG);
        db.execSQL(CREATE_WATCH_LIST);
        db.execSQL(CREATE_WATCH_STATUS);
    }

    /**
     * Drops every table and creates them again, so stored data is lost on a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            // "if exists" lets the drop succeed even when an older file lacks one of the tables.
            db.execSQL("drop table if exists " + table);
        }
        // Reusing onCreate makes an upgraded database identical to a fresh install.
        onCreate(db);
    }
}
