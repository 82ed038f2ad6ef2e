/*
 * Wraps the app's account API calls and keeps the signed-in user cached, both in memory and in
 * PreferenceStore. Each request method fills the caller's ApiRequest with a url, a POST or GET
 * method and a params map, appends a callback and submits the request through the request manager
 * from AppManager. When the callback runs it calls mapResultCode, then checks resultCode against
 * 10000 for success. On success some handlers update the cached user through setUser, which saves
 * it, replaces the field and emits on userChanges; others put results in request.extras for the
 * caller. The constructor loads the cached user from preferences, so the field is never null.
 */
package com.obsalin.watch2.Iflytek.Model.User;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserModel extends ResultParser {

    /**
     * Emits 0 after every setUser call. The value carries nothing, so subscribers read the new
     * state with getUser. As a PublishSubject it does not replay, so a subscriber sees only
     * changes made after it subscribed.
     */
    public rx.subjects.PublishSubject<Integer> userChanges = rx.subjects.PublishSubject.create();
    /**
     * Shared cached user. The request callbacks change this same instance in place before passing
     * it to setUser.
     */
    private UserInfo user;

    public UserModel() {
        super();
        // Starts from whatever was saved last; if nothing was saved, every field is an empty
        // string rather than null.
        this.user = loadUser();
    }

    // 保存用户信息到本地，并通知用户信息发生变化
    private void setUser(UserInfo user) {
        // Saving comes first, then the field, then the event, so a subscriber reacting to
        // userChanges already finds the new values both in memory and in preferences.
        saveUser(user);
        this.user = user;
        userChanges.onNext(0);
    }

    /**
     * A null user writes nothing and leaves the values saved earlier in place. Each of the five
     * fields goes under its own key, the same keys that loadUser reads back.
     */
    private void saveUser(UserInfo user) {
        if (user != null) {
            PreferenceStore.putString("APP_SP_KEY_LOGIN_USER_ID", user.getId());
            PreferenceStore.putString("APP_SP_KEY_LOGIN_USER_PHONE", user.getPhone());
            PreferenceStore.putString("APP_SP_KEY_LOGIN_USER_NAME", user.getName());
            PreferenceStore.putString("APP_SP_KEY_LOGIN_USER_HEADIMAGE", user.getHeadImage());
            PreferenceStore.putString("APP_SP_KEY_LOGIN_TOKEN", user.getToken());
        }
    }

    /**
     * Rebuilds the user from the five keys written by saveUser; any key never written reads as an
     * empty string.
     */
    private UserInfo loadUser() {
        UserInfo user = new UserInfo();
        user.setId(PreferenceStore.getString("APP_SP_KEY_LOGIN_USER_ID", ""));
        user.setPhone(PreferenceStore.getString("APP_SP_KEY_LOGIN_USER_PHONE", ""));
        user.setName(PreferenceStore.getString("APP_SP_KEY_LOGIN_USER_NAME", ""));
        user.setHeadImage(PreferenceStore.getString("APP_SP_KEY_LOGIN_USER_HEADIMAGE", ""));
        user.setToken(PreferenceStore.getString("APP_SP_KEY_LOGIN_TOKEN", ""));

        return user;
    }

    /**
     * Returns a separate UserInfo instance built from the cached one rather than the field itself;
     * changes to the cached user go through the request methods.
     */
    public UserInfo getUser() {
        return new UserInfo(user);
    }

    /**
     * Posts the logout request with no params. The callback clears the cached user on every
     * completion, whatever resultCode mapResultCode produced.
     */
    public void logout(ApiRequest request) {
        request.url = "https://api.watch.example/user/logout";
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);
                // 退出账号，清除用户信息缓存
                UserModel.this.clearUser();
                if (request.resultCode == 10000) {
                    UserModel.this.clearUser();
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 编辑用户名
	 */
    public void editUsername(ApiRequest request, String newUsername) {
        // The editinfo endpoint takes the name and the head image together, so the current head
        // image is sent unchanged alongside the new name; editHeadImage does the reverse.
        Map<String, String> params = new HashMap<>();
        params.put("username", newUsername);
        params.put("headimageurl", user.getHeadImage());
        request.url = "https://api.watch.example/user/editinfo";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {

                UserModel.this.mapResultCode(request);
                if (request.resultCode == 10000) {
                    // The new name is read back from request.params rather than from the argument,
                    // so it is the value actually sent. The cached user is changed in place and
                    // then saved and announced by setUser.
                    user.setName(request.params.get("username"));

                    UserModel.this.setUser(user);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 修改密码
	 */
    public void changePassword(ApiRequest request, String oldpwd, String newpwd) {
        // rejectWeakPwd is sent as the string "true". The cached user holds no password, so
        // success changes nothing locally and the caller reads the outcome from
        // request.resultCode.
        Map<String, String> params = new HashMap<>();
        params.put("oldpwd", oldpwd);
        params.put("newpwd", newpwd);
        params.put("rejectWeakPwd", String.valueOf(true));
        request.url = "https://api.watch.example/user/modifypwd";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);
                if (request.resultCode == 10000) {

                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 重置密码
	 */
    public void resetPassword(ApiRequest request, String phone, String smscode, String pwd) {
        // Resets the password with a phone number and an SMS code instead of the old password; as
        // with changePassword, success leaves the cached user unchanged.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smscode", smscode);
        params.put("pwd", pwd);
        params.put("rejectWeakPwd", String.valueOf(true));
        request.url = "https://api.watch.example/user/resetpwd";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {

                UserModel.this.mapResultCode(request);
                if (request.resultCode == 10000) {

                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 登录
	 */
    public void login(ApiRequest request, String phone, String pwd, String did, String factoryType) {
        // client_plat is fixed at "1", while did and factoryType come from the caller; loginBySms
        // sends the same fields but with a fixed factory_type.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("pwd", pwd);
        params.put("did", did);
        params.put("factory_type", factoryType);
        params.put("client_plat", "1");
        request.url = "https://api.watch.example/user/login";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {

                UserModel.this.mapResultCode(request);
                // 登录成功
                if (request.resultCode == 10000) {
                    // On success the body carries a userinfo object and an optional watchs array.
                    // A missing or empty array yields an empty list, which is still passed to
                    // updateWatchList.
                    JSONObject jsonObject = JSONObject.parseObject(request.responseBody);
                    JSONObject jsonUserInfo = jsonObject.getJSONObject("userinfo");
                    UserInfo userInfo = new UserInfo(jsonUserInfo);
                    List<WatchInfo> watchInfos = new ArrayList<>();
                    JSONArray jsonWatchInfos = jsonObject.getJSONArray("watchs");
                    if ((jsonWatchInfos != null) && (!jsonWatchInfos.isEmpty())) {
                        for (int i = 0; i < jsonWatchInfos.size(); i++) {
                            watchInfos.add(new WatchInfo(jsonWatchInfos.getJSONObject(i)));
                        }
                    }

                    // The user is saved and announced before the watch list is replaced. Callers
                    // read the parsed user from request.extras under "userinfo".
                    UserModel.this.setUser(userInfo);
                    AppManager.getInstance().getWatchManager().updateWatchList(watchInfos);

                    request.extras = new HashMap<>();
                    request.extras.put("userinfo", userInfo);
                }
                // 密码连续错误，服务器有重试时间限制
                else if (request.resultCode == 10011) {
                    JSONObject jsonObject = JSONObject.parseObject(request.responseBody);
                    // getIntValue gives 0 when the field is absent, so callers then see a wait of
                    // 0 seconds rather than a missing entry.
                    int retryWait = jsonObject.getIntValue("pwd_error_retry_seconds");

                    request.extras = new HashMap<>();
                    request.extras.put("pwd_error_retry_seconds", retryWait);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 注册
	 */
    public void register(ApiRequest request, String phone, String pwd, String username, String headimageurl, String smscode) {
        // factory_type is fixed here rather than taken from the caller, unlike login.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("pwd", pwd);
        params.put("username", username);
        params.put("headimageurl", headimageurl);
        params.put("smscode", smscode);
        params.put("factory_type", "examplevendor");
        params.put("rejectWeakPwd", String.valueOf(true));
        request.url = "https://api.watch.example/user/regist";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);
                // 注册成功
                if (request.resultCode == 10000) {
                    // The stored user is built only from the submitted params, with an empty
                    // token. Nothing is read from the response body, and the id is not set here.
                    UserInfo userInfo = new UserInfo();
                    userInfo.setPhone(request.params.get("phone"));
                    userInfo.setName(request.params.get("username"));
                    userInfo.setHeadImage(request.params.get("headimageurl"));
                    userInfo.setToken("");

                    // 保存新注册的用户信息
                    UserModel.this.setUser(userInfo);
                }

                // 注册失败，什么也不处理

            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 上传头像图片
	 */
    public void uploadHeadImage(ApiRequest request, byte[] imgBin) {
        // A null image is sent as an empty imgdata string instead of failing.
        String imgdata;
        // NO_WRAP: 编码结果不带换行符
        if (imgBin != null)
            imgdata = Base64.encodeToString(imgBin, Base64.NO_WRAP);
        else
            imgdata = "";

        request.url = "https://api.watch.example/user/uploadimg";
        request.params = new HashMap<>();
        request.params.put("imgdata", imgdata);
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);

                // Only the uploaded image's url is returned, in request.extras. The cached user
                // keeps its old head image until editHeadImage records a new path.
                if (request.resultCode == 10000) {
                    String url;
                    JSONObject jsonObject = JSONObject.parseObject(request.responseBody);
                    url = jsonObject.getString("url");

                    request.extras = new HashMap<>();
                    request.extras.put("url", url);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 意见反馈
	 */
    public void sendFeedback(ApiRequest request, String content) {
        // Only the result code is mapped; nothing local changes.
        request.url = "https://api.watch.example/user/feedback";
        request.params = new HashMap<>();
        request.params.put("content", content);
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

	/*
	 * 功能说明: 清除用户信息
	 */
    public void clearUser() {
        // 清除通知栏消息
        NotificationManager notificationManager = (NotificationManager)
                AppManager.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only account-related ones.
        notificationManager.cancelAll();

        // 清除用户模型数据
        user.setId("");
        // The blanking happens on the cached instance itself, before setUser saves it.
        user.setName("");
        user.setHeadImage("");
        user.setToken("");

        // setUser writes the blanks to preferences and emits on userChanges. The phone number is
        // not blanked, so it stays saved.
        setUser(user);
    }

    /*
	 * 功能说明: 更新账号里的后台头像图片路径
	 */
    public void editHeadImage(ApiRequest request, String headImage) {
        // The current name is resent unchanged with the new head image path, because editinfo
        // updates both together.
        Map<String, String> params = new HashMap<>();
        params.put("username", user.getName());
        params.put("headimageurl", headImage);
        request.url = "https://api.watch.example/user/editinfo";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);
                if (request.resultCode == 10000) {
                    user.setHeadImage(request.params.get("headimageurl"));

                    UserModel.this.setUser(user);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

	/*
	 * 功能说明: 向服务器请求短信验证码
	 */
    public void requestSmsCode(ApiRequest request, String phone, String type) {
        // Sent as GET, the only such request here; type is passed straight through from the
        // caller.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("factory_type", "examplevendor");
        params.put("type", type);
        request.url = "https://api.watch.example/user/getmsmcode";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);
                if (request.resultCode == 10000) {

                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 短信验证码登录
	 */
    public void loginBySms(ApiRequest request, String phone, String smscode, String did) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smscode", smscode);
        params.put("client_plat", "1");
        params.put("factory_type", "examplevendor");
        params.put("did", did);
        request.url = "https://api.watch.example/user/smslogin";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);

                // 登录成功
                if (request.resultCode == 10000) {
                    // Parses the response exactly as login does, but unlike login there is no
                    // branch for result code 10011.
                    JSONObject jsonObject = JSONObject.parseObject(request.responseBody);
                    JSONObject jsonUserInfo = jsonObject.getJSONObject("userinfo");
                    UserInfo userInfo = new UserInfo(jsonUserInfo);
                    List<WatchInfo> watchInfos = new ArrayList<>();
                    JSONArray jsonWatchInfos = jsonObject.getJSONArray("watchs");
                    if ((jsonWatchInfos != null) && (!jsonWatchInfos.isEmpty())) {
                        for (int i = 0; i < jsonWatchInfos.size(); i++) {
                            watchInfos.add(new WatchInfo(jsonWatchInfos.getJSONObject(i)));
                        }
                    }

                    // Here the watch list and request.extras are set before setUser, the reverse
                    // of login's order, so userChanges subscribers fire after the watch list is
                    // already updated.
                    AppManager.getInstance().getWatchManager().updateWatchList(watchInfos);

                    request.extras = new HashMap<>();
                    request.extras.put("userinfo", userInfo);

                    // 用登录返回的用户信息更新缓存
                    UserModel.this.setUser(userInfo);
                }

                // 登录失败，什么也不处理
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 更新用户的Did
	 */
    public void updateDid(ApiRequest request, String did) {
        // Posts only the did; success changes nothing locally.
        request.url = "https://api.watch.example/user/updatedid";
        request.params = new HashMap<>();
        request.params.put("did", did);
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);
                if (request.resultCode == 10000) {

                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /*
	 * 功能说明: 更新绑定手机号码
	 */
    public void changePhone(ApiRequest request, String newphone, String smscode, String oldpwd) {
        Map<String, String> params = new HashMap<>();
        // The old phone comes from the cached user, so after clearUser it is still the last saved
        // phone.
        params.put("phone_old", user.getPhone());
        params.put("phone_new", newphone);
        params.put("smscode", smscode);
        params.put("oldpwd", oldpwd);
        request.url = "https://api.watch.example/user/updatephone";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);
                if (request.resultCode == 10000) {
                    // The new phone is taken from request.params and written into the cached user,
                    // then saved and announced.
                    user.setPhone(request.params.get("phone_new"));

                    UserModel.this.setUser(user);
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * 功能说明: 获取聊天云存储的token. The server gives the account a fresh token, which also opens the chat's cloud storage. It
     * replaces the stored token, so later requests, uploads and downloads carry it, and userChanges
     * announces it. An empty token keeps the old one.
     */
    public void requestToken(ApiRequest request) {
        // Uses a different host from the other requests in this class and sends no params.
        request.url = "https://chat.example/chat/gettoken";
        request.requestMethod = OurRequest.ResRequestMethod.Post;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                UserModel.this.mapResultCode(request);
                if (request.resultCode == 10000) {
                    String token = JSONObject.parseObject(request.responseBody).getString("token");
                    // A token made only of whitespace also counts as empty, because the check
                    // trims it first.
                    if (token != null && !token.trim().isEmpty()) {
                        user.setToken(token);

                        UserModel.this.setUser(user);
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().submit(request);
    }
}
