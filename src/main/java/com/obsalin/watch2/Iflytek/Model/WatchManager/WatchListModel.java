/*
 * Keeps the app's list of watches and the id of the current one, and sends watch requests to the
 * server to fetch, edit, check, bind and unbind watches. Each request method fills in the given
 * ApiRequest, adds a completion callback and submits it to the request manager. On resultCode
 * 10000 some callbacks change local state; callers read other results from the request, such as
 * its extras. List changes go through updateWatchList, which keeps the watch cache, data store,
 * stored current id and both subjects in step. WatchPoller reruns fetchWatchList every 60 seconds
 * until a 10002 result.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityHolder;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatchListModel extends ResultParser {
	
	/**
	 * Live list; getWatchList hands out copies of the list but not of its WatchInfo objects.
	 */
	private List<WatchInfo> watchList;
	/**
	 * Emits 0 after each list update; the value carries nothing, so subscribers re-read the model.
	 * currentWatchSubject works the same way for current id changes.
	 */
	private rx.subjects.PublishSubject<Integer> watchListSubject;
	private String currentWatchId;
	private rx.subjects.PublishSubject<Integer> currentWatchSubject;
	/**
	 * new Handler() binds to the constructing thread's Looper, so the poller's reruns are posted
	 * to that thread.
	 */
	private Handler handler;
	private WatchPoller poller;
	private boolean pollingEnabled;
	
	public WatchListModel() {
		
		super();
		
		watchList = new ArrayList<WatchInfo>();
		watchListSubject = rx.subjects.PublishSubject.create();
		
		currentWatchId = "";
		currentWatchSubject = rx.subjects.PublishSubject.create();
		
		handler = new Handler();
		poller = new WatchPoller();
		pollingEnabled = true;
		
		// Restores the id saved by setCurrentWatchId, or "" if none; it is not checked against the
		// loaded list here.
		currentWatchId = PreferenceStore.getString(
				"APP_SP_KEY_CURRENT_WATCH_ID", "");
		
		// The model keeps the data store's list object itself, replacing the ArrayList created
		// above, and registers each loaded watch in the watch cache.
		watchList = AppManager.getInstance().getWatchDataStore().getWatchList();
		for (WatchInfo watchInfo : watchList) {
			AppManager.getInstance().getWatchCache().add(watchInfo);
		}
		
	}
	
	/**
	 * Shallow copy: callers may add or remove entries without touching watchList, but setting
	 * fields on an entry changes the model's own WatchInfo.
	 */
	public List<WatchInfo> getWatchList() {
		List<WatchInfo> res = new ArrayList<WatchInfo>();
		res.addAll(watchList);
		return res;
	}
	
	/**
	 * On 10000 each "list" entry becomes a WatchInfo; a missing or empty "list" yields an empty
	 * list, which updateWatchList treats as no watches and clears the current id.
	 */
	public void fetchWatchList(ApiRequest request) {
		
		request.url = "https://api.watch.example/watch/getwatchlist";
		request.requestMethod = OurRequest.ResRequestMethod.Get;
		
		request.callbacks.add(new RequestCallback() {
			
			@Override
			public void onComplete() {
				
				mapResultCode(request);
				
				if (request.resultCode == 10000) {
					
					JSONObject jsonObj = JSON.parseObject(request.responseBody);
					
					List<WatchInfo> watchInfoList = new ArrayList<WatchInfo>();
					JSONArray jsonArr = jsonObj.getJSONArray("list");
					if (jsonArr != null && !jsonArr.isEmpty()) {
						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject json = jsonArr.getJSONObject(i);
							WatchInfo watchInfo = new WatchInfo(json);
							watchInfoList.add(watchInfo);
						}
					}
					
					updateWatchList(watchInfoList);
				
				}
				
			}
			
		});
		
		AppManager.getInstance().getRequestManager().submit(request);
		
	}
	
	public void editWatchInfo(ApiRequest request, WatchInfo editWatchInfo) {
		
		request.url = "https://api.watch.example/watch/editinfo";
		request.params = new HashMap<String, String>();
		request.params.put("watchid", editWatchInfo.getId());
		request.params.put("watchname", editWatchInfo.getName());
		request.params.put("sex", editWatchInfo.getSex().toIntString());
		request.params.put("headimageurl", editWatchInfo.getHeadImageUrl());
		request.params.put("height", editWatchInfo.getHeight());
		request.params.put("weight", editWatchInfo.getWeight());
		request.params.put("watchphone", editWatchInfo.getWatchPhone());
		request.params.put("relation", editWatchInfo.getRelation());
		request.params.put("birth", editWatchInfo.getBirth());
		request.requestMethod = OurRequest.ResRequestMethod.Post;
		
		request.callbacks.add(new RequestCallback() {

			@Override
			public void onComplete() {
				mapResultCode(request);
				
				// Values are read back from request.params, not from editWatchInfo, and set on the
				// model's own objects, since getWatchList copies only the list.
				if (request.resultCode == 10000) {
					
					List<WatchInfo> watchInfoList = getWatchList();
					for (WatchInfo watchInfo : watchInfoList) {
						if (watchInfo.getId().equals(request.params.get("watchid"))) {
							watchInfo.setHeadImageUrl(request.params.get("headimageurl"));
							watchInfo.setName(request.params.get("watchname"));
							// Sex was sent as toIntString's text and is parsed back with
							// Integer.valueOf before Sex.valueOf.
							watchInfo.setSex(Sex.valueOf(Integer.valueOf(request.params.get("sex")).intValue()));
							watchInfo.setBirth(request.params.get("birth"));
							watchInfo.setHeight(request.params.get("height"));
							watchInfo.setWeight(request.params.get("weight"));
							// watchphone holds the joined form, so setWatchPhone splits it back
							// into its three parts.
							watchInfo.setWatchPhone(request.params.get("watchphone"));
							watchInfo.setRelation(request.params.get("relation"));
						}
					}
					
					updateWatchList(watchInfoList);
					
				}
			}
			
		});
		
		AppManager.getInstance().getRequestManager().submit(request);
		
	}
	
	/**
	 * Changes no local state; the caller reads resultCode and, for 31800 or 31802, the single
	 * value placed in extras.
	 */
	public void checkWatch(ApiRequest request, String bindCode) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("bindcode", bindCode);
		
		request.url = "https://api.watch.example/watch/checkwatch";
		request.params = params;
		request.requestMethod = OurRequest.ResRequestMethod.Post;
		
		request.callbacks.add(new RequestCallback() {

			@Override
			public void onComplete() {
				
				mapResultCode(request);
				
				// The body is parsed only for 31800 and 31802, the codes that set extras; any
				// other code leaves extras untouched.
				JSONObject jsonObj = (request.resultCode == 31800 || request.resultCode == 31802)
						? JSON.parseObject(request.responseBody) : null;
				
				if (request.resultCode == 31800) {
					String watchPhone = jsonObj.getString("watchphone");
					request.extras = new HashMap<String, Object>();
					request.extras.put("watchphone", watchPhone);
				} else if (request.resultCode == 31802) {
					String adminphone = jsonObj.getString("adminphone");
					request.extras = new HashMap<String, Object>();
					request.extras.put("adminphone", adminphone);
				}
			}
		});
		
		AppManager.getInstance().getRequestManager().submit(request);
		
	}
	
	/**
	 * Stores nothing in the model: on 10000 the contacts go into extras under "watchbindlist", as
	 * an empty list when "list" is missing.
	 */
	public void fetchWatchBindList(ApiRequest request, String watchId, int type) {
		
		Map<String, String> bodyParam = new HashMap<String, String>();
		bodyParam.put("watchid", watchId);
		bodyParam.put("type", String.valueOf(type));
		
		request.url = "https://api.watch.example/watch/getwatchbind";
		request.params = bodyParam;
		request.requestMethod = OurRequest.ResRequestMethod.Get;
		
		request.callbacks.add(new RequestCallback() {

			@Override
			public void onComplete() {
				
				mapResultCode(request);
				
				if (request.resultCode == 10000) {
					
					JSONObject jsonObj = JSONObject.parseObject(request.responseBody);
					List<WatchBindInfo> watchBindInfoList = new ArrayList<WatchBindInfo>();
					
					JSONArray jsonArr = jsonObj.getJSONArray("list");
					if (jsonArr != null && !jsonArr.isEmpty()) {
						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject jObj = jsonArr.getJSONObject(i);
							WatchBindInfo watchBindInfo = new WatchBindInfo(jObj);
							watchBindInfoList.add(watchBindInfo);
						}
					}
					
					request.extras = new HashMap<String, Object>();
					request.extras.put("watchbindlist", watchBindInfoList);
					
				}
				
			}
			
		});
		
		AppManager.getInstance().getRequestManager().submit(request);
		
	}
	
	public void unbindWatch(ApiRequest request, String watchId, int type, String userId) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("watchid", watchId);
		params.put("type", String.valueOf(type));
		params.put("userid", userId);
		
		request.url = "https://api.watch.example/watch/unbind";
		request.params = params;
		request.requestMethod = OurRequest.ResRequestMethod.Post;
		
		request.callbacks.add(new RequestCallback() {

			@Override
			public void onComplete() {
				
				mapResultCode(request);
				
				if (request.resultCode == 10000) {
					
					// A type 1 unbind only removes the watch locally when it concerns the current user
					if (type != 1 || userId.equals(AppManager.getInstance().getUserModel().getUser().getId())) {
						// Removes only the first entry with watchId from a copy, then hands the
						// copy to updateWatchList, which may move the current id.
						List<WatchInfo> watchlist = getWatchList();
						if (watchlist != null) {
							for (WatchInfo watch : watchlist) {
								if (watch.getId().equals(watchId)) {
									watchlist.remove(watch);
									// Leaving the for-each right after remove stops the iterator
									// before it can see the changed list.
									break;
								}
							}
							updateWatchList(watchlist);
						}
					}
					
				}
				
			}
			
		});
		
		AppManager.getInstance().getRequestManager().submit(request);
		
	}
	
	public void bindWatch(ApiRequest request, String bindCode,
			String watchPhone, String nickName, String relation) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("bindcode", bindCode);
		// watchphone is sent only when non-empty; the other params are always sent.
		if(!TextUtils.isEmpty(watchPhone)) {
			params.put("watchphone", watchPhone);
		}
		params.put("nickname", nickName);
		params.put("relation", relation);
		
		request.url = "https://api.watch.example/watch/watchbind";
		request.params = params;
		request.requestMethod = OurRequest.ResRequestMethod.Post;
		
		request.callbacks.add(new RequestCallback() {
			
			@Override
			public void onComplete() {
				
				mapResultCode(request);
				
				if (request.resultCode == 10000) {
					
					JSONObject jsonObj = JSON.parseObject(request.responseBody);
					WatchInfo watchInfo = new WatchInfo(jsonObj.getJSONObject("watchinfo"));
					request.extras = new HashMap<String, Object>();
					request.extras.put("watchinfo", watchInfo);
					
					// Appends the new watch and makes it current. With no watches and an empty
					// current id, updateWatchList already picks the new watch, so
					// currentWatchSubject emits twice.
					List<WatchInfo> watchInfoList = getWatchList();
					watchInfoList.add(watchInfo);
					updateWatchList(watchInfoList);
					setCurrentWatchId(watchInfo.getId());
					
				}
				
			}
			
		});
		
		AppManager.getInstance().getRequestManager().submit(request);
		
	}
	
	/**
	 * Persists under the key the constructor reads, then notifies currentWatchSubject even if the
	 * id did not change.
	 */
	public void setCurrentWatchId(String id) {

		currentWatchId = id;
		PreferenceStore.putString(
				"APP_SP_KEY_CURRENT_WATCH_ID", id);
		currentWatchSubject.onNext(0);

	}
	
	/**
	 * listInfo becomes the whole list, so it must not be watchList itself, which clear() would
	 * empty first; callers here pass copies. Current-id changes are signalled before
	 * watchListSubject fires.
	 */
	public void updateWatchList(List<WatchInfo> listInfo) {
		

		// Only ids absent from the old list are added to the watch cache, so this runs before
		// watchList is replaced; entries dropped from the list are not removed from the cache.
		for (WatchInfo info : listInfo) {
			boolean isExist = false;
			for (WatchInfo watchInfo : watchList) {
				if (info.getId().equals(watchInfo.getId())) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				AppManager.getInstance().getWatchCache().add(info);
			}
		}

		watchList.clear();
		watchList.addAll(listInfo);
		
		AppManager.getInstance().getWatchDataStore().replaceWatchList(listInfo);
		
		// Example: current "W2" with new list [W1, W3] switches the current id to W1, the first
		// entry.
		if (watchList.isEmpty() == false) {
			boolean currentFound = false;
			for (WatchInfo info : listInfo) {
				if (info.getId().equals(currentWatchId))
					currentFound = true;
			}

			if (currentFound == false) {
				setCurrentWatchId(listInfo.get(0).getId());
			}
		} else {
			// An empty list clears the current id, skipping the call when it is already empty to
			// avoid a needless notification.
			if (TextUtils.isEmpty(currentWatchId) == false) {
				setCurrentWatchId("");
			}
		}
		
		watchListSubject.onNext(0);

	}
	
	/**
	 * Returns a copy, so edits do not reach the list; null when no watch matches. id must be
	 * non-null.
	 */
	public WatchInfo getWatchById(String id) {

		if (getWatchList() != null) {
			for (WatchInfo watchInfo : getWatchList()) {
				if (id.equals(watchInfo.getId())) {
					return new WatchInfo(watchInfo);
				}
			}
		}
		return null;
	}
	
	public rx.subjects.PublishSubject<Integer> getWatchListSubject() {
		return watchListSubject;
	}
	
	/**
	 * Posts watchid; a 10000 result changes no local state.
	 */
	public void requestUpdateWatchPhone(ApiRequest request, String watchId) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("watchid", watchId);
		
		request.url = "https://api.watch.example/watch/UpdateWatchPhone";
		request.params = params;
		request.requestMethod = OurRequest.ResRequestMethod.Post;
		
		request.callbacks.add(new RequestCallback() {
			
			@Override
			public void onComplete() {
				
				mapResultCode(request);
				
				if (request.resultCode == 10000) {}
				
			}
			
		});
		
		AppManager.getInstance().getRequestManager().submit(request);
		
	}
	
	public String getCurrentWatchId() {
		return currentWatchId;
	}
	
	/**
	 * Returns a copy of the current watch, or null when the list or current id is empty or no
	 * entry matches.
	 */
	public WatchInfo getCurrentWatch() {
		
		if (watchList == null || watchList.isEmpty() || TextUtils.isEmpty(currentWatchId))
			return null;

		for (WatchInfo info : watchList) {
			if (info.getId().equals(currentWatchId))
				return new WatchInfo(info);
		}

		return null;
		
	}
	
	/**
	 * Builds its own ApiRequest, adds a callback and submits it through requestUpdateWatchPhone.
	 */
	public void updateWatchPhone(String watchId) {
		
		ApiRequest request = new ApiRequest();
		request.callbacks.add(new RequestCallback() {
			
			@Override
			public void onComplete() {
				
				if (request.state == OurRequest.ResRequestState.Getting || !request.isFinished()) {}
				
			}
			
		});
		requestUpdateWatchPhone(request, watchId);
		
	}
	
	public rx.subjects.PublishSubject<Integer> getCurrentWatchSubject() {
		return currentWatchSubject;
	}
	
	/**
	 * Each run issues one fetchWatchList and, once that request is finished, schedules the next
	 * run.
	 */
	private class WatchPoller implements Runnable {

		@Override
		public void run() {
			
			ApiRequest request = new ApiRequest();
			request.callbacks.add(new RequestCallback() {
				
				@Override
				public void onComplete() {
					
					if (request.state != OurRequest.ResRequestState.Getting && request.isFinished()) {
						
						// A 10002 result shows the login-elsewhere toast with no reschedule, which
						// ends polling.
						if (request.resultCode == 10002) {
							if (ActivityHolder.getCurrentActivity() != null) 
								ToastUtils.showToast(ActivityHolder.getCurrentActivity(), R.string.message_login_in_other_place, request.resultCode);
						} else {
							// Any other finished result, failures included, reruns the poller
							// 60000 ms (60 s) later.
							handler.postDelayed(poller, 60000L);
						}
						
					}
					
				}
				
			});
			fetchWatchList(request);
			
		}
		
	};
		
}
