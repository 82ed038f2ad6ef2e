package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgLocationInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Description:数据库, 账号使用过的设备保存于同一个数据库中
 */
public class WatchDatabase {
    /**
     * One writable connection opened in the constructor is used by every method. All devices of
     * the account share this database, so most tables are keyed by watch_id.
     */
    private SQLiteDatabase database;
    private String dbName;

    public rx.subjects.PublishSubject<Integer> unreadChangeSubject = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Integer> dataChangeSubject = rx.subjects.PublishSubject.create();

    /**
     * The database named dbName is opened writable at construction, so a failure to open surfaces
     * here and not on first use.
     */
    public WatchDatabase(Context context, String dbName){
        DatabaseHelper dbBuilder = new DatabaseHelper(context, dbName);
        database = dbBuilder.getWritableDatabase();
        this.dbName = dbName;
    }

    public String getDbName() {
        return dbName;
    }

    public String getCachedPhotoUri(String watchId, String filename){
        String query = String.format("select %s from %s where %s = ? and %s = ?",
                "cache_photo_uri",
                "tb_album_photo_cache",
                "watch_id",
                "photo_id");
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(watchId), String.valueOf(filename)});
        // Returns an empty string when no row matches.
        String cachePhotoUri = "";
        if(cursor.moveToFirst()){
            cachePhotoUri = cursor.getString(cursor.getColumnIndex("cache_photo_uri"));
        }
        cursor.close();
        return cachePhotoUri;
    }

    public void saveCachedPhotoUri(String watchId, String filename, String cachePhotoUri){
        // Upsert keyed by (watch_id, photo_id); an existing row gets its URI overwritten.
        boolean hasCachedPhoto = hasCachedPhoto(watchId, filename);
        ContentValues values = new ContentValues();
        values.put("watch_id", watchId);
        values.put("photo_id", filename);
        values.put("cache_photo_uri", cachePhotoUri);

        if(hasCachedPhoto){
            database.update("tb_album_photo_cache",
                    values,
                    "watch_id=? and photo_id=?",
                    new String[]{watchId, filename});
        } else {
            database.insert("tb_album_photo_cache", null, values);
        }

    }

    public boolean hasCachedPhoto(String watchId, String filename){
        boolean hasCache = false;
        String query = String.format("select * from %s where %s = ? and %s = ?",
                "tb_album_photo_cache",
                "watch_id",
                "photo_id");
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(watchId), String.valueOf(filename)});
        if(cursor.moveToFirst()){
            hasCache = true;
        }
        cursor.close();
        return hasCache;
    }

    public void clearMsgNotifications(){
        // Deletes notifications for all watches and categories.
        database.delete("tb_msg_notification", null, null);
    }

    private void saveMsgNotification(MsgInfo msgInfo){
        String query = String.format("select * from %s where %s = ?",
                "tb_msg_notification",
                "msg_id");
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(msgInfo.getId())});
        // Deduplicates by msg_id. A message that is already stored is left untouched, including
        // its is_read state and its position in insertion order.
        if(cursor.moveToFirst()){
            cursor.close();
            return;
        }
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("msg_id", msgInfo.getId());
        values.put("watch_id", msgInfo.getWatchId());
        values.put("type", msgInfo.getType());
        values.put("msg", msgInfo.getTitle());
        values.put("time", msgInfo.getTime());
        values.put("data", msgInfo.getData());
        values.put("is_read", msgInfo.getState());
        values.put("category", msgInfo.getCategory());

        database.insert("tb_msg_notification", null, values);
    }

    public void saveMsgNotifications(List<MsgInfo> msgInfos){
        if(msgInfos == null) return;
        int size = msgInfos.size();
        // The list is walked from its end, so its first element is inserted last and gets the
        // highest rowid. Saving [A, B, C] inserts C, B, A. Together with the reversed build in
        // queryMsgNotificationsByCategory and the moveToLast in getLatestMsgNotification, this
        // puts A first in both reads.
        for(int i = size; i > 0; i--)
        saveMsgNotification(msgInfos.get(i - 1));
    }

    /**
     * Removes every notification in the category, read or unread.
     */
    public void deleteMsgNotificationsByCategory(int category){
        database.delete("tb_msg_notification",
                "category= ?",
                new String[]{String.valueOf(category)});
    }

    public List<MsgInfo> queryMsgNotificationsByCategory(int category){
        List<MsgInfo> msgInfos = new ArrayList<>();
        // category is an int, so only digits reach the SQL text.
        String query = String.format("select * from %s where %s = \"%s\"",
                "tb_msg_notification",
                "category",
                category);


        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            do{
                MsgInfo msgInfo = new MsgInfo();
                msgInfo.setId(cursor.getString(cursor.getColumnIndex("msg_id")));
                msgInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
                msgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                msgInfo.setTitle(cursor.getString(cursor.getColumnIndex("msg")));
                msgInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
                String msgData = cursor.getString(cursor.getColumnIndex("data"));
                // Only type 1 keeps the raw data string. The listed location types get parsed
                // objects instead, and every other type leaves data unset.
                if(msgInfo.getType() == MsgInfo.MSG_TYPE_SHORT_MESSAGE){
                    msgInfo.setData(msgData);
                }
                if(msgInfo.getType() == MsgInfo.MSG_TYPE_EMERGENCY_CALL
                        || msgInfo.getType() == MsgInfo.MSG_TYPE_WATCH_TAKEOFF
                        || msgInfo.getType() == MsgInfo.MSG_TYPE_FENCE_ALERT
                        || msgInfo.getType() == MsgInfo.MSG_TYPE_TIMING_FENCE_ALERT
                        || msgInfo.getType() == MsgInfo.MSG_TYPE_CALL
                        || msgInfo.getType() == MsgInfo.MSG_TYPE_STRANGE_CALL
                        || msgInfo.getType() == MsgInfo.MSG_TYPE_CALL_RECORD_DURING_NO_DISTURB) {
                    // An empty or null data column skips parsing, so location and fence stay
                    // unset. A non-empty value must be a JSON object, because parseObject is
                    // called on it directly.
                    if(!TextUtils.isEmpty(msgData)){
                        JSONObject msgJo = JSONObject.parseObject(msgData);
                        JSONObject locJo = msgJo.getJSONObject("location");
                        if(locJo != null && !locJo.isEmpty()){
                            msgInfo.setMsgLocationInfo(new MsgLocationInfo(locJo));
                        }
                        // Only types 55 and 53 carry a fence object. The other location types read
                        // just "location".
                        if(msgInfo.getType() == MsgInfo.MSG_TYPE_FENCE_ALERT
                                || msgInfo.getType() == MsgInfo.MSG_TYPE_TIMING_FENCE_ALERT){
                            JSONObject fenceJo = msgJo.getJSONObject("fence");
                            if(fenceJo != null && !fenceJo.isEmpty()){
                                msgInfo.setElectronicFenceInfo(new ElectronicFenceInfo(fenceJo));
                            }
                        }
                    }
                }
                msgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
                msgInfo.setCategory(cursor.getInt(cursor.getColumnIndex("category")));

                // Inserting at index 0 reverses the order in which the cursor returned rows. With
                // no order by, that order is the table scan, so rows inserted C, B, A come back as
                // [A, B, C].
                msgInfos.add(0, msgInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return msgInfos;
    }


    public MsgInfo getLatestMsgNotification(int category){
        MsgInfo msgInfo = null;
        String query = String.format("select * from %s where %s = \"%s\"",
                "tb_msg_notification",
                "category",
                category);

        Cursor cursor = database.rawQuery(query, null);
        // The row taken is the one the query returns last. With no order by this follows insertion
        // order, so it is the first element of the most recent list passed to
        // saveMsgNotifications. Returns null when the category has no rows.
        if(cursor.moveToLast()){
            msgInfo = new MsgInfo();
            msgInfo.setId(cursor.getString(cursor.getColumnIndex("msg_id")));
            msgInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
            msgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
            msgInfo.setTitle(cursor.getString(cursor.getColumnIndex("msg")));
            msgInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
            String msgData = cursor.getString(cursor.getColumnIndex("data"));
            if(msgInfo.getType() == MsgInfo.MSG_TYPE_SHORT_MESSAGE){
                msgInfo.setData(msgData);
            }
            if(msgInfo.getType() == MsgInfo.MSG_TYPE_EMERGENCY_CALL
                    || msgInfo.getType() == MsgInfo.MSG_TYPE_WATCH_TAKEOFF
                    || msgInfo.getType() == MsgInfo.MSG_TYPE_FENCE_ALERT
                    || msgInfo.getType() == MsgInfo.MSG_TYPE_TIMING_FENCE_ALERT
                    || msgInfo.getType() == MsgInfo.MSG_TYPE_CALL
                    || msgInfo.getType() == MsgInfo.MSG_TYPE_STRANGE_CALL
                    || msgInfo.getType() == MsgInfo.MSG_TYPE_CALL_RECORD_DURING_NO_DISTURB) {
                if(!TextUtils.isEmpty(msgData)){
                    JSONObject msgJo = JSONObject.parseObject(msgData);
                    JSONObject locJo = msgJo.getJSONObject("location");
                    if(locJo != null && !locJo.isEmpty()){
                        msgInfo.setMsgLocationInfo(new MsgLocationInfo(locJo));
                    }
                    if(msgInfo.getType() == MsgInfo.MSG_TYPE_FENCE_ALERT
                            || msgInfo.getType() == MsgInfo.MSG_TYPE_TIMING_FENCE_ALERT){
                        JSONObject fenceJo = msgJo.getJSONObject("fence");
                        if(fenceJo != null && !fenceJo.isEmpty()){
                            msgInfo.setElectronicFenceInfo(new ElectronicFenceInfo(fenceJo));
                        }
                    }
                }
            }
            msgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
            msgInfo.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
        }
        cursor.close();
        return msgInfo;
    }


    public void markMsgNotificationRead(String msgId){
        ContentValues values = new ContentValues();
        values.put("is_read", MsgInfo.MSG_STATE_READ);
        // Marks every row with this msg_id as read, whatever its watch or category.
        database.update("tb_msg_notification",
                values,
                "msg_id=?",
                new String[]{msgId});
    }

    public void markAllMsgNotificationsRead(){
        ContentValues values = new ContentValues();
        values.put("is_read", MsgInfo.MSG_STATE_READ);
        // Applies to all rows, across watches and categories.
        database.update("tb_msg_notification",
                values,
                null,
                null);
    }

    public int countAllUnreadMsgNotifications(){
        int unreadCount = 0;
        String query = String.format("select * from %s where %s = \"%s\"",
                "tb_msg_notification",
                "is_read",
                MsgInfo.MSG_STATE_UNREAD);

        Cursor cursor = database.rawQuery(query, null);
        // Counts unread rows over all categories and watches; the rows themselves are not used.
        unreadCount = cursor.getCount();
        cursor.close();
        return unreadCount;
    }

    public int countUnreadMsgNotificationsByCategory(int category){
        int unreadCount = 0;
        // Same as countAllUnreadMsgNotifications, limited to one category.
        String query = String.format("select * from %s where %s = \"%s\" and %s = \"%s\"",
                "tb_msg_notification",
                "is_read",
                MsgInfo.MSG_STATE_UNREAD,
                "category",
                category);

        Cursor cursor = database.rawQuery(query, null);
        unreadCount = cursor.getCount();
        cursor.close();
        return unreadCount;
    }

    public WatchConfigInfo getWatchConfig(String watchId){
        WatchConfigInfo watchConfigInfo = null;
        // Returns null for a null or empty watchId and when no row exists.
        if(!TextUtils.isEmpty(watchId)){
            String query = String.format("select * from %s where %s = ?",
                    "tb_watch_config",
                    "watch_id");
            Cursor cursor = database.rawQuery(query, new String[]{watchId});
            if(cursor.moveToFirst()){
                watchConfigInfo = new WatchConfigInfo();
                watchConfigInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
                watchConfigInfo.setAlertMode(cursor.getInt(cursor.getColumnIndex("alert_mode")));
                watchConfigInfo.setPicSyncMode(cursor.getInt(cursor.getColumnIndex("pic_sync_mode")));
                watchConfigInfo.setVolume(cursor.getInt(cursor.getColumnIndex("volume")));
                watchConfigInfo.setSwitches(cursor.getString(cursor.getColumnIndex("switches")));
                watchConfigInfo.setWifiEnable(cursor.getInt(cursor.getColumnIndex("wifi_enable")));

                TimingSwitchInfo tsi = new TimingSwitchInfo();
                // Enable flags are stored as 1 or 0 and read back as true only for exactly 1.
                tsi.setOnEnable(cursor.getInt(cursor.getColumnIndex("time_switch_on_enable")) == 1);
                tsi.setOnTime(cursor.getLong(cursor.getColumnIndex("time_switch_on_time")));
                tsi.setOffEnable(cursor.getInt(cursor.getColumnIndex("time_switch_off_enable")) == 1);
                tsi.setOffTime(cursor.getLong(cursor.getColumnIndex("time_switch_off_time")));
                watchConfigInfo.setTimingSwitchInfo(tsi);

                WifiInfo wifiInfo = new WifiInfo();
                wifiInfo.setSsid(cursor.getString(cursor.getColumnIndex("wifi_ssid")));
                wifiInfo.setPwd(cursor.getString(cursor.getColumnIndex("wifi_pwd")));
                wifiInfo.setMac(cursor.getString(cursor.getColumnIndex("wifi_mac")));
                watchConfigInfo.setCurrentWifiInfo(wifiInfo);

                watchConfigInfo.setDataLimitNumber(cursor.getInt(cursor.getColumnIndex("data_limit_number")));
            }
            cursor.close();
        }

        return watchConfigInfo;
    }

    private boolean hasWatchConfig(WatchConfigInfo watchConfigInfo){
        String selections = "watch_id=?";
        String[] selectionArgs = {watchConfigInfo.getWatchId()};
        Cursor cursor = database.query("tb_watch_config",
                null,
                selections,
                selectionArgs,
                null,
                null,
                null);
        boolean isEmpty = !cursor.moveToFirst();
        cursor.close();

        return !isEmpty;
    }

    private void insertWatchConfig(WatchConfigInfo watchConfigInfo) {
        String query = String.format("select * from %s where %s = ?",
                "tb_watch_config",
                "watch_id");
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(watchConfigInfo.getWatchId())});
        if(cursor.moveToFirst()){
            cursor.close();
        } else {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("watch_id", watchConfigInfo.getWatchId());
            values.put("alert_mode", watchConfigInfo.getAlertMode());
            values.put("pic_sync_mode", watchConfigInfo.getPicSyncMode());
            values.put("volume", watchConfigInfo.getVolume());
            values.put("switches", watchConfigInfo.getSwitches());
            // The timing-switch and wifi objects are dereferenced, so both must be non-null when
            // saving.
            TimingSwitchInfo tsi = watchConfigInfo.getTimingSwitchInfo();
            values.put("time_switch_on_enable", tsi.isOnEnable() ? 1 : 0);
            values.put("time_switch_on_time", tsi.getOnTime());
            values.put("time_switch_off_enable", tsi.isOffEnable() ? 1 : 0);
            values.put("time_switch_off_time", tsi.getOffTime());
            values.put("wifi_enable", watchConfigInfo.getWifiEnable());
            WifiInfo wifiInfo = watchConfigInfo.getCurrentWifiInfo();
            values.put("wifi_ssid", wifiInfo.getSsid());
            values.put("wifi_pwd", wifiInfo.getPwd());
            values.put("wifi_mac", wifiInfo.getMac());
            values.put("data_limit_number", watchConfigInfo.getDataLimitNumber());

            database.insert("tb_watch_config", null, values);
        }
    }

    private void updateWatchConfig(WatchConfigInfo watchConfigInfo){
        ContentValues values = new ContentValues();
        // watch_id is also written, but it equals the where argument, so the key does not change.
        values.put("watch_id", watchConfigInfo.getWatchId());
        values.put("alert_mode", watchConfigInfo.getAlertMode());
        values.put("pic_sync_mode", watchConfigInfo.getPicSyncMode());
        values.put("volume", watchConfigInfo.getVolume());
        values.put("switches", watchConfigInfo.getSwitches());
        TimingSwitchInfo tsi = watchConfigInfo.getTimingSwitchInfo();
        values.put("time_switch_on_enable", tsi.isOnEnable() ? 1 : 0);
        values.put("time_switch_on_time", tsi.getOnTime());
        values.put("time_switch_off_enable", tsi.isOffEnable() ? 1 : 0);
        values.put("time_switch_off_time", tsi.getOffTime());
        values.put("wifi_enable", watchConfigInfo.getWifiEnable());
        WifiInfo wifiInfo = watchConfigInfo.getCurrentWifiInfo();
        values.put("wifi_ssid", wifiInfo.getSsid());
        values.put("wifi_pwd", wifiInfo.getPwd());
        values.put("wifi_mac", wifiInfo.getMac());
        values.put("data_limit_number", watchConfigInfo.getDataLimitNumber());

        database.update("tb_watch_config",
                values,
                "watch_id=?",
                new String[]{watchConfigInfo.getWatchId()});
    }

    public void saveWatchConfig(WatchConfigInfo watchConfigInfo){
        // This checks for the row, and insertWatchConfig checks again. As a result, an insert
        // never adds a second row for the same watch_id.
        boolean hasWatchConfig = hasWatchConfig(watchConfigInfo);
        if(hasWatchConfig) {
            updateWatchConfig(watchConfigInfo);
        } else {
            insertWatchConfig(watchConfigInfo);
        }
    }

    public WatchStatusInfo getWatchStatus(String watchId){
        WatchStatusInfo watchStatusInfo = null;
        // Returns null for a null or empty watchId and when no row exists.
        if(!TextUtils.isEmpty(watchId)){
            String query = String.format("select * from %s where %s = ?",
                    "tb_watch_status",
                    "watch_id");
            Cursor cursor = database.rawQuery(query, new String[]{watchId});
            if(cursor.moveToFirst()){
                watchStatusInfo = new WatchStatusInfo();
                watchStatusInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
                watchStatusInfo.setAccuracy(cursor.getInt(cursor.getColumnIndex("accuracy")));
                watchStatusInfo.setElectricity(cursor.getInt(cursor.getColumnIndex("electric")));
                watchStatusInfo.setGpsTime(cursor.getLong(cursor.getColumnIndex("gps_time")));
                watchStatusInfo.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
                // is_online is stored as 1 or 0, and any non-zero value reads back as online.
                watchStatusInfo.setIsOnline(cursor.getInt(cursor.getColumnIndex("is_online")) != 0);
                watchStatusInfo.setLat(cursor.getString(cursor.getColumnIndex("lat")));
                watchStatusInfo.setLon(cursor.getString(cursor.getColumnIndex("lon")));
                watchStatusInfo.setNetType(cursor.getString(cursor.getColumnIndex("net_type")));
                watchStatusInfo.setLocationType(cursor.getInt(cursor.getColumnIndex("location_type")));
                watchStatusInfo.setWalkNum(cursor.getInt(cursor.getColumnIndex("walk_num")));
            }
            cursor.close();
        }
        return watchStatusInfo;
    }

    private boolean hasWatchStatus(WatchStatusInfo watchStatusInfo){
        String selections = "watch_id=?";
        String[] selectionArgs = {watchStatusInfo.getWatchId()};
        Cursor cursor = database.query("tb_watch_status",
                null,
                selections,
                selectionArgs,
                null,
                null,
                null);
        boolean isEmpty = !cursor.moveToFirst();
        cursor.close();

        return !isEmpty;
    }

    private void insertWatchStatus(WatchStatusInfo watchStatusInfo){
        String query = String.format("select * from %s where %s = ?",
                "tb_watch_status",
                "watch_id");
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(watchStatusInfo.getWatchId())});
        if(cursor.moveToFirst()){
            cursor.close();
        } else {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("watch_id", watchStatusInfo.getWatchId());
            values.put("accuracy", watchStatusInfo.getAccuracy());
            values.put("electric",watchStatusInfo.getElectricity());
            values.put("gps_time",watchStatusInfo.getGpsTime());
            values.put("timestamp",watchStatusInfo.getTime());
            values.put("is_online",watchStatusInfo.isOnline() ? 1 : 0);
            values.put("lat",watchStatusInfo.getLat());
            values.put("lon",watchStatusInfo.getLon());
            values.put("net_type",watchStatusInfo.getNetType());
            values.put("location_type", watchStatusInfo.getLocationType());
            values.put("walk_num", watchStatusInfo.getWalkNum());

            database.insert("tb_watch_status", null, values);
        }
    }

    private void updateWatchStatus(WatchStatusInfo watchStatusInfo){
        ContentValues values = new ContentValues();
        values.put("watch_id",watchStatusInfo.getWatchId());
        values.put("accuracy",watchStatusInfo.getAccuracy());
        values.put("electric",watchStatusInfo.getElectricity());
        values.put("gps_time",watchStatusInfo.getGpsTime());
        values.put("timestamp",watchStatusInfo.getTime());
        values.put("is_online",watchStatusInfo.isOnline() ? 1 : 0);
        values.put("lat",watchStatusInfo.getLat());
        values.put("lon",watchStatusInfo.getLon());
        values.put("net_type",watchStatusInfo.getNetType());
        values.put("location_type", watchStatusInfo.getLocationType());
        values.put("walk_num", watchStatusInfo.getWalkNum());

        database.update("tb_watch_status",
                values,
                "watch_id=?",
                new String[]{watchStatusInfo.getWatchId()});
    }


    public void saveWatchStatus(WatchStatusInfo watchStatusInfo){
        // Upsert keyed by watch_id. insertWatchStatus repeats the existence check and does nothing
        // if a row appears in between.
        boolean hasWatchStatus = hasWatchStatus(watchStatusInfo);
        if(hasWatchStatus) {
            updateWatchStatus(watchStatusInfo);
        } else {
            insertWatchStatus(watchStatusInfo);
        }
    }

    public int getUnreadPictureCount(String watchId, int albumType){
        int unreadCount = 0;
        // album_type is an int formatted into the SQL text, while watch_id is bound as an
        // argument.
        String query = String.format("select %s from %s where %s = ? and %s = %s ",
                "unread_picture_count",
                "tb_album_picture_read_statues",
                "watch_id",
                "album_type",
                albumType);

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(watchId)});
        if(cursor.moveToFirst()){
             unreadCount =  cursor.getInt(cursor.getColumnIndex("unread_picture_count"));
        }
        cursor.close();

        // Returns 0 when the watch and album have no row, the same as a stored 0.
        return unreadCount;
    }

    public boolean hasAlbumPictureStatus(String watchId, int albumType){
        String query = String.format("select %s from %s where %s = ? and %s = %s ",
                "unread_picture_count",
                "tb_album_picture_read_statues",
                "watch_id",
                "album_type",
                albumType);
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(watchId)});

        if(cursor.moveToFirst()){
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    public void resetAlbumUnreadCount(String watchId, int albumType){
        // Writes a 0 row, creating one if none exists yet.
        saveUnreadPictureCount(watchId, albumType, 0);
    }

    public void saveUnreadPictureCount(String watchId, int albumType, int count){
        // Upsert keyed by (watch_id, album_type), so each pair keeps one count row.
        boolean hasAlbumStatus = hasAlbumPictureStatus(watchId, albumType);
        ContentValues values = new ContentValues();
        values.put("watch_id", watchId);
        values.put("album_type", albumType);
        values.put("unread_picture_count", count);
        if(hasAlbumStatus){
            database.update("tb_album_picture_read_statues",
                    values,
                    "watch_id = ? and album_type = ?",
                    new String[]{watchId, String.valueOf(albumType)});
        } else {
            database.insert("tb_album_picture_read_statues",
                    null,
                    values);
        }
    }

    public List<WatchInfo> getWatchList() {
        List<WatchInfo> watchInfos = new ArrayList<>();

        String query = String.format("select * from %s",
                "tb_watch_list");
        Cursor cursor = database.rawQuery(query, null);

        if(cursor.moveToFirst()){
            do{
                WatchInfo watchInfo = new WatchInfo();
                watchInfo.setId(cursor.getString(cursor.getColumnIndex("watch_id")));
                watchInfo.setName(cursor.getString(cursor.getColumnIndex("nickname")));
                watchInfo.setWatchPhone(cursor.getString(cursor.getColumnIndex("phone")));
                watchInfo.setShortPhoneNum(cursor.getString(cursor.getColumnIndex("short_phone")));
                watchInfo.setSecondPhoneNum(cursor.getString(cursor.getColumnIndex("another_phone")));
                watchInfo.setIsOnline(cursor.getInt(cursor.getColumnIndex("is_online")) != 0);
                watchInfo.setBirth(cursor.getString(cursor.getColumnIndex("birthday")));
                watchInfo.setElectricity(cursor.getInt(cursor.getColumnIndex("electric")));
                watchInfo.setHeight(cursor.getString(cursor.getColumnIndex("height")));
                watchInfo.setWeight(cursor.getString(cursor.getColumnIndex("weight")));
                watchInfo.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("firmware_version")));
                watchInfo.setHeadImageUrl(cursor.getString(cursor.getColumnIndex("headimage_url")));
                watchInfo.setIsAdmin(cursor.getInt(cursor.getColumnIndex("is_admin")) != 0);
                watchInfo.setProductType(cursor.getString(cursor.getColumnIndex("product_type")));
                watchInfo.setRelation(cursor.getString(cursor.getColumnIndex("relation")));
                // sex is stored as an int via toIntValue and mapped back through Sex.valueOf.
                watchInfo.setSex(Sex.valueOf(cursor.getInt(cursor.getColumnIndex("sex"))));
                watchInfo.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));

                watchInfos.add(watchInfo);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return watchInfos;
    }


    public void deleteOrphanWatchData() {
        // Keeps only config and status rows whose watch_id is still in tb_watch_list. Photo cache,
        // notifications, chat and album counts are not touched.
        String deleteConfigQuery = String.format("delete from %s where %s not in (select %s from %s)",
                "tb_watch_config",
                "watch_id",
                "watch_id",
                "tb_watch_list");
        database.execSQL(deleteConfigQuery);

        String deleteStatusQuery = String.format("delete from %s where %s not in (select %s from %s)",
                "tb_watch_status",
                "watch_id",
                "watch_id",
                "tb_watch_list");
        database.execSQL(deleteStatusQuery);
    }

    public void clearWatchList() {
        String query = "delete from tb_watch_list";
        database.execSQL(query);
    }

    public void replaceWatchList(List<WatchInfo> list){

        // The old list is removed before the new one is written. A null list leaves the table
        // empty and skips orphan cleanup, so config and status rows for the old watches remain.
        clearWatchList();
        if(list != null){
            for(WatchInfo  info : list){
                saveWatchInfo(info);
            }
            // Must run after the new rows are inserted. Run earlier, it would delete config and
            // status for every watch, since the list table would still be empty.
            deleteOrphanWatchData();
        }
    }

    public void saveWatchInfo(WatchInfo watchInfo){
        String query = String.format("select * from %s where %s = ?",
                "tb_watch_list",
                "watch_id");
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(watchInfo.getId())});
        // Skips a watch_id already in the table. Within one replaceWatchList call, the first
        // occurrence of a duplicate id wins.
        if(cursor.moveToFirst()){
            cursor.close();
        } else {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("watch_id", watchInfo.getId());
            values.put("nickname", watchInfo.getName());
            values.put("phone", watchInfo.getWatchPhoneNum());
            values.put("short_phone", watchInfo.getShortPhoneNum());
            values.put("another_phone", watchInfo.getSecondPhoneNum());
            values.put("is_online", watchInfo.isOnline() ? 1 : 0);
            values.put("birthday", watchInfo.getBirth());
            values.put("electric", watchInfo.getElectricity());
            values.put("height", watchInfo.getHeight());
            values.put("weight", watchInfo.getWeight());
            values.put("firmware_version", watchInfo.getFirmwareVersion());
            values.put("headimage_url", watchInfo.getHeadImageUrl());
            values.put("is_admin", watchInfo.isAdmin() ? 1 : 0);
            values.put("product_type", watchInfo.getProductType());
            values.put("relation", watchInfo.getRelation());
            values.put("sex", watchInfo.getSex().toIntValue());
            values.put("timestamp", watchInfo.getTime());
            database.insert("tb_watch_list", null, values);
        }
    }

    public void clearChatData(){
        String queryPath = String.format("select %s from %s ",
                "voice_local_path",
                "tb_chat");
        Cursor cursor = database.rawQuery(queryPath, null);

        // Local voice files are deleted before the rows, because the paths come from those rows.
        // Walking from last to first does not affect the outcome.
        if(cursor.moveToLast()){
            do{
                String mp3Path = cursor.getString(cursor.getColumnIndex("voice_local_path"));
                if(mp3Path != null && new File(mp3Path).exists()){
                    new File(mp3Path).delete();
                }
            } while (cursor.moveToPrevious());
        }
        cursor.close();

        database.delete("tb_chat", null, null);
    }

    public void deleteChatByGroup(String groupId){
        // Removes rows only; local voice files for the group stay on disk.
        database.delete("tb_chat", "group_id=?", new String[]{groupId});
    }

    public void saveChatMsg(ChatMsgInfo chat){
        String query = String.format("select * from %s where %s = ? and %s = ?",
                "tb_chat",
                "group_id",
                "msg_id");
        Cursor cursor = database.rawQuery(query,
                new String[]{String.valueOf(chat.getGroupId()), String.valueOf(chat.getMsgId())});
        // A chat row is unique per (group_id, msg_id). A repeat is dropped without refreshing any
        // fields; use updateChatMsg for that.
        if(cursor.moveToFirst()){
            cursor.close();
        } else {
            cursor.close();


            query = String.format("select * from %s where %s = ?",
                    "tb_chat",
                    "sender_id");
            Cursor senderCursor = database.rawQuery(query, new String[]{String.valueOf(chat.getSenderId())});
            if(senderCursor.moveToFirst()){
                // The update below rewrites name and head image on every earlier row from this
                // sender, so older messages show the sender's current profile. It runs before the
                // new row is inserted.
                String headImageUrl = senderCursor.getString(senderCursor.getColumnIndex("sender_headimage_url"));
                if(!TextUtils.equals(headImageUrl, chat.getSenderHeadImageUrl())){
                    ContentValues values = new ContentValues();
                    values.put("sender_headimage_url", chat.getSenderHeadImageUrl());
                    database.update("tb_chat",
                            values,
                            "sender_id=?",
                            new String[]{chat.getSenderId()});
                }
                String senderName = senderCursor.getString(senderCursor.getColumnIndex("sender_name"));
                if(!TextUtils.equals(senderName, chat.getSenderName())){
                    ContentValues values = new ContentValues();
                    values.put("sender_name", chat.getSenderName());
                    database.update("tb_chat",
                            values,
                            "sender_id=?",
                            new String[]{chat.getSenderId()});
                }
            }
            senderCursor.close();

            ContentValues values = new ContentValues();
            values.put("group_id", chat.getGroupId());
            values.put("msg_id", chat.getMsgId());
            values.put("sender_name",chat.getSenderName());
            values.put("sender_id",chat.getSenderId());
            values.put("sender_headimage_url", chat.getSenderHeadImageUrl());
            values.put("type",chat.getType());
            values.put("content_url",chat.getContent());
            values.put("send_time", chat.getTime());
            values.put("voice_duration",chat.getDuration());
            values.put("is_read",chat.getState());
            values.put("voice_local_path", chat.getFilePath());
            database.insert("tb_chat", null, values);
        }
    }

    public void saveChatMsgs(List<ChatMsgInfo> chatList){
        if(chatList != null && chatList.size() > 0) {
            for(ChatMsgInfo cm : chatList){
                // 丢弃到收到了自己发的chat消息
                if(cm.getSenderId().equals(AppManager.getInstance().getUserModel().getUser().getId())) {
                    continue;
                }
                saveChatMsg(cm);
            }
        }
    }

    public void updateChatMsg(ChatMsgInfo chat){
        ContentValues values = new ContentValues();
        values.put("group_id", chat.getGroupId());
        values.put("msg_id", chat.getMsgId());
        values.put("sender_name",chat.getSenderName());
        values.put("sender_id",chat.getSenderId());
        values.put("sender_headimage_url", chat.getSenderHeadImageUrl());
        values.put("type",chat.getType());
        values.put("content_url",chat.getContent());
        values.put("send_time", chat.getTime());
        values.put("voice_duration",chat.getDuration());
        values.put("is_read",chat.getState());
        values.put("voice_local_path", chat.getFilePath());

        // Rewrites every column of the row matched by (msg_id, group_id). A message that is not
        // stored is not inserted.
        database.update("tb_chat",
                values,
                "msg_id=? and group_id=?",
                new String[]{String.valueOf(chat.getMsgId()), chat.getGroupId()});
    }

    public List<ChatMsgInfo> queryChatMsgsAfter(String groupId, long msgId){
        long rowId = 0;
        List<ChatMsgInfo> chatList = new ArrayList<>();
        String query = String.format("select rowid from %s where %s = ? and %s = ?",
                "tb_chat",
                "group_id",
                "msg_id");
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(msgId)});
        // If msgId is not found, rowId stays 0 and every row of the group is returned. The result
        // follows rowid, meaning insertion order, not msg_id order.
        if(cursor.moveToFirst()){
            rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
        }
        cursor.close();
        // Filters on rowid, so only rows inserted after the anchor qualify. A message stored late
        // with a smaller msg_id is still returned.
        query = String.format("select * from %s where %s = ? and rowid > ?",
                "tb_chat",
                "group_id");
        cursor = database.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(rowId)});

        if(cursor.moveToFirst()){
            do {
                ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
                chatMsgInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                chatMsgInfo.setMsgId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                chatMsgInfo.setSenderName(cursor.getString(cursor.getColumnIndex("sender_name")));
                chatMsgInfo.setSenderId(cursor.getString(cursor.getColumnIndex("sender_id")));
                chatMsgInfo.setSenderHeadImageUrl(cursor.getString(cursor.getColumnIndex("sender_headimage_url")));
                chatMsgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                chatMsgInfo.setContent(cursor.getString(cursor.getColumnIndex("content_url")));
                chatMsgInfo.setTime(cursor.getString(cursor.getColumnIndex("send_time")));
                chatMsgInfo.setDuration(cursor.getInt(cursor.getColumnIndex("voice_duration")));
                chatMsgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
                chatMsgInfo.setFilePath(cursor.getString(cursor.getColumnIndex("voice_local_path")));
                chatList.add(chatMsgInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Reading marks the group as read. Because the count is set to 0, no unread notification
        // is emitted.
        resetGroupUnreadCount(groupId);
        return chatList;
    }

    public List<ChatMsgInfo> queryChatMsgsBefore(String groupId, long msgId, int count){
        long rowId = 0;
        List<ChatMsgInfo> chatList = new ArrayList<>();

        String query = String.format("select rowid from %s where %s = ? and %s = ?",
                "tb_chat",
                "group_id",
                "msg_id");
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(msgId)});
        if(cursor.moveToFirst()){
            rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
        }
        cursor.close();
        // Without a stored anchor nothing is returned, and the unread count is left unchanged.
        if(rowId > 0){
            // Rows are picked by rowid below the anchor, but sorted by msg_id. The count is
            // formatted straight into the SQL as an int.
            query = String.format("select * from %s where %s = ? and rowid < ? order by cast(%s as LONG) desc limit %s",
                    "tb_chat",
                    "group_id",
                    "msg_id",
                    count);
            cursor = database.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(rowId)});

            // 实现：先找到目标rowID，查询出小于目标rowID的前N条数据，按正序加入
            if(cursor.moveToLast()){
                do {
                    ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
                    chatMsgInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                    chatMsgInfo.setMsgId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                    chatMsgInfo.setSenderName(cursor.getString(cursor.getColumnIndex("sender_name")));
                    chatMsgInfo.setSenderId(cursor.getString(cursor.getColumnIndex("sender_id")));
                    chatMsgInfo.setSenderHeadImageUrl(cursor.getString(cursor.getColumnIndex("sender_headimage_url")));
                    chatMsgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    chatMsgInfo.setContent(cursor.getString(cursor.getColumnIndex("content_url")));
                    chatMsgInfo.setTime(cursor.getString(cursor.getColumnIndex("send_time")));
                    chatMsgInfo.setDuration(cursor.getInt(cursor.getColumnIndex("voice_duration")));
                    chatMsgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
                    chatMsgInfo.setFilePath(cursor.getString(cursor.getColumnIndex("voice_local_path")));
                    chatList.add(chatMsgInfo);
                } while (cursor.moveToPrevious());
            }
            cursor.close();
            resetGroupUnreadCount(groupId);
        }
        return chatList;
    }

    public List<ChatMsgInfo> queryLatestChatMsgs(String groupId, int count){
        List<ChatMsgInfo> chatList = new ArrayList<>();
        // Takes the newest `count` messages by numeric msg_id. The backward walk below returns
        // them oldest first, as in queryChatMsgsBefore.
        String query = String.format("select * from %s where %s = ? order by cast(%s as LONG) desc limit %s",
                "tb_chat",
                "group_id",
                "msg_id",
                count);
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(groupId)});

        if(cursor.moveToLast()){
            do {
                ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
                chatMsgInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                chatMsgInfo.setMsgId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                chatMsgInfo.setSenderName(cursor.getString(cursor.getColumnIndex("sender_name")));
                chatMsgInfo.setSenderId(cursor.getString(cursor.getColumnIndex("sender_id")));
                chatMsgInfo.setSenderHeadImageUrl(cursor.getString(cursor.getColumnIndex("sender_headimage_url")));
                chatMsgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                chatMsgInfo.setContent(cursor.getString(cursor.getColumnIndex("content_url")));
                chatMsgInfo.setTime(cursor.getString(cursor.getColumnIndex("send_time")));
                chatMsgInfo.setDuration(cursor.getInt(cursor.getColumnIndex("voice_duration")));
                chatMsgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
                chatMsgInfo.setFilePath(cursor.getString(cursor.getColumnIndex("voice_local_path")));
                chatList.add(chatMsgInfo);
            } while (cursor.moveToPrevious());
        }
        cursor.close();

        // The group's unread count is reset on every call, even when the group has no messages.
        resetGroupUnreadCount(groupId);
        return chatList;
    }


    public int getGroupUnreadCount(String groupId) {
        int unreadCount = 0;
        // Reading has a side effect: a missing group gets a row with count 0, and 0 is returned.
        if(!hasGroupReadStatus(groupId)){
            insertGroupReadStatus(groupId, 0);
        } else {
            String[] columns = {"group_id", "unread_count"};
            Cursor cursor = database.query("tb_group_read_status", columns, "group_id=?", new String[]{groupId}, null, null, null);
            if(cursor.moveToFirst()){
                unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
            }
            cursor.close();
        }

        return unreadCount;
    }

    /**
     * Drops every group's row, and later reads recreate them at 0.
     */
    public void clearGroupReadStatus() {
        database.delete("tb_group_read_status", null, null);
    }

    public void increaseGroupUnreadCount(String groupId, int increasedValue) {
        // A read followed by a write. A group seen for the first time starts at 0, so adding 3 to
        // an unknown group stores 3, and adding 3 to a group at 2 stores 5.
        int originalValue = getGroupUnreadCount(groupId);
        setGroupUnreadCount(groupId, originalValue + increasedValue);
    }

    public void resetGroupUnreadCount(String groupId) {
        setGroupUnreadCount(groupId, 0);
    }

    /**
     * Upsert keyed by group_id.
     */
    public void setGroupUnreadCount(String groupId, int unreadCount) {
        if(!hasGroupReadStatus(groupId)){
            insertGroupReadStatus(groupId, unreadCount);
        } else {
            ContentValues values = new ContentValues();
            values.put("group_id", groupId);
            values.put("unread_count", unreadCount);
            database.update("tb_group_read_status",
                    values,
                    "group_id=?",
                    new String[]{groupId});
        }

        // Emits only when the new count is positive, so resets and zero writes produce no event.
        // The emitted 0 is a signal; it is not the count.
        if(unreadCount > 0){
            unreadChangeSubject.onNext(0);
        }
    }

    public boolean hasGroupReadStatus(String groupId) {
        boolean hasGroupReadStatus = false;

        String[] columns = {"group_id", "unread_count"};
        Cursor cursor = database.query("tb_group_read_status", columns, "group_id=?", new String[]{groupId}, null, null, null);
        if(cursor.moveToFirst()){
            hasGroupReadStatus = true;
            cursor.close();
        } else {
            cursor.close();
        }

        return hasGroupReadStatus;
    }

    /**
     * Does not check for an existing row; callers check hasGroupReadStatus first.
     */
    private void insertGroupReadStatus(String groupId, int unreadCount){
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("unread_count", unreadCount);
        database.insert("tb_group_read_status", null, values);
    }
}
