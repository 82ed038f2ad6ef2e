/*
 * Tracks notification ids by string key and cancels them through the system NotificationManager.
 * getInstance keeps one instance, whose map and manager come from the context given at first
 * creation. Removing a record only drops it from the map, while cancelling also clears the shown
 * notification.
 */
package com.iflytek.notice;

import android.app.NotificationManager;
import android.content.Context;

import com.iflytek.util.log.Logger;

import java.util.Random;
import java.util.TreeMap;

/**
 * NotificationCache
 * 通知栏缓存类
 *
 */
public class NotificationCache {
	private static final String TAG = NotificationCache.class.getSimpleName();
	
	/**
	 * 通知栏管理器
	 */
	private NotificationManager notificationManager;
	/**
	 * 系统上下文
	 */
	private Context context;
	/**
	 * 唯一实例
	 */
	private static NotificationCache instance;
	/**
	 * 随机数生成器
	 */
	private Random random;
	/**
	 * 消息通知栏列表
	 */
	private TreeMap<String, Integer> notifications; 
	
	public NotificationCache(Context context) {
		this.context = context;
		this.random = new Random();
		this.notifications = new TreeMap<String, Integer>();
		this.notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
	}
	
	public static NotificationCache getInstance(Context context) {
		if (null == instance) {
			instance = new NotificationCache(context);
		}
		
		return instance;
	}
	
	/**
	 * 获取消息通知列表
	 * @return
	 */
	public TreeMap<String, Integer> getNotifications() {
		// Returns the live map, so any change the caller makes affects this cache.
		return notifications;
	}
	/**
	 * 移除消息通知记录
	 * @param key
	 * @param from
	 */
	public void removeNotification(String key, long from) {
		// Records are keyed by key joined with from, e.g. key msg and from 42 give msg42, so
		// callers must pass the same pair used when the record was added.
		notifications.remove(key + from);
	}
	/**
	 * 取消消息通知
	 * @param key
	 * @param from
	 */
	public void cancelNotification(String key, long from) {
		
		// The long is narrowed to int, keeping its low 32 bits, to form the notification id.
		int id = (int) from;
		if (Logger.isEnabled()) {
			Logger.d(TAG, "cancelNotification id = " + from);
		}
		notificationManager.cancel(id);
		notifications.remove(key + from);
	}
}
