/*
 * Answers feature-flag and settings queries about the current watch from up to three JSON layers.
 * The layers are a per-watch override file, a per-product config file and a built-in default per
 * product type. fetchWatchConfig downloads a product config into the app's files directory as
 * "feidian_<product>". It also copies the timeout and refresh period into PreferenceStore.
 * fetchCustomizedConfig writes or deletes the per-watch file "feidian_<product>_<watchId>" and
 * then emits on configUpdates. Readers such as isFeatureEnabled and getHomeFunctionKeys try the
 * per-watch file first, then the product file, then the defaults.
 */
package com.obsalin.watch2.Iflytek.Model.config;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inherits mapResultCode, which every request callback below calls on its request before it checks
 * the request's state.
 */
public class WatchConfigManager extends ResultParser{

    /**
     * Emits 0 each time fetchCustomizedConfig has finished writing or deleting a per-watch file,
     * so screens can re-read their flags; as a PublishSubject it replays nothing to late
     * subscribers.
     */
    private rx.subjects.PublishSubject<Integer> configUpdates = rx.subjects.PublishSubject.create();

    // 加载配置文件
    private String loadConfigJson(Context context){
        WatchInfo watch = AppManager.getInstance().getWatchManager().getCurrentWatch();
        // Without a current watch or product type there is nothing to look up, so an empty JSON
        // object is returned, and every key lookup on it falls through to the caller's own
        // default.
        if(watch == null || watch.getProductType() == null) {
            return "{}";
        }
        String productType = watch.getProductType();
        // This file is written by fetchWatchConfig; an empty result means it has not been
        // downloaded yet or could not be read.
        String configJson = readCacheFile(context, "feidian", productType);
        if(TextUtils.isEmpty(configJson)){
            // Recording the type here lets a later preloadConfigs call fetch this product's config
            // even though no download has succeeded yet.
            rememberProductType(productType);
            // FD1 and every other product type get a built-in default; the two literals hold the
            // same keys and values, so a change meant for one product must be made in its own
            // branch.
            switch (watch.getProductType())
            {
                case "FD1":
                    // Flags are stored as strings such as "1" and "0"; readers use getIntValue,
                    // which turns "1" into 1, and only the value 1 counts as enabled.
                    configJson = "{" +
                            "\"is_show_no_disturb\": \"0\"," +      // 免打扰
                            "\"is_show_reserve_power\": \"0\"," +   // 低电模式
                            "\"is_show_volte\": \"0\"," +           // VOLTE 开关
                            "\"is_show_data_limit\": \"0\"," +      // 流量限制器
                            "\"is_show_watch_alert_mode\": \"0\"," + // 手表震动模式
                            "\"is_show_watch_volume\": \"0\"," +     // 手表铃声音量调节

                            "\"refresh_current_state_timer_period\": \"60\"," +     // 定时刷新设备状态的周期间隔,单位:秒
                            "\"network_timeout\": \"150\"," +     // 网络请求超时时间,单位:秒

                            "\"max_contacts\": \"20\"," +           // 手表最大联系人数
                            "\"#\": \"手表相册。1=开启；0=关闭；注意加双引号。\", " +
                            "\"is_show_album\": \"0\"," +            // 手表是否支持相册功能

                            "\"#\": \"远程拍照。1=开启；0=关闭；注意加双引号。\", " +
                            "\"is_show_remote_camera\": \"0\"," +            // 手表是否支持远程拍照功能
                            "\"#\": \"使用统计。1=开启；0=关闭；注意加双引号。\"," +
                            "\"is_show_statistic\":\"0\"," +
                            "\"#\": \"上课禁用。1=开启；0=关闭；注意加双引号。\"," +
                            "\"is_show_classtime\":\"1\"," +
                            "\"main_home_function_info_list\" :" +
                            "[" +
                            "{" +
                            "\"#\": \"使用统计\", " +
                            "\"key\":\"statistic\" " +
                            "}, " +
                            "{" +
                            "\"#\": \"日程提醒\", " +
                            "\"key\":\"schedule\" " +
                            "}, " +
                            "{" +
                            "\"#\": \"通讯录\", " +
                            "\"key\":\"contacts\" " +
                            "}, " +
                            "{" +
                            "\"#\": \"单向聆听\", " +
                            "\"key\":\"single_listen\" " +
                            "}, " +
                            "{" +
                            "\"#\": \"英语\", " +
                            "\"key\":\"english\" " +
                            "}," +
                            "{" +
                            "\"#\": \"打电话\", " +
                            "\"key\":\"call\" " +
                            "}" +
                            "]," +
                            "\"#\": \"------注意：编辑完成后要进行 [Json校验] ------\"" +
                            "}";
                    break;
                default:
                    // Default for product types with no branch of their own.
                    configJson = "{" +
                            "\"is_show_no_disturb\": \"0\"," +      // 免打扰
                            "\"is_show_reserve_power\": \"0\"," +   // 低电模式
                            "\"is_show_volte\": \"0\"," +           // VOLTE 开关
                            "\"is_show_data_limit\": \"0\"," +      // 流量限制器
                            "\"is_show_watch_alert_mode\": \"0\"," + // 手表震动模式
                            "\"is_show_watch_volume\": \"0\"," +     // 手表铃声音量调节

                            "\"refresh_current_state_timer_period\": \"60\"," +     // 定时刷新设备状态的周期间隔,单位:秒
                            "\"network_timeout\": \"150\"," +     // 网络请求超时时间,单位:秒

                            "\"max_contacts\": \"20\"," +           // 手表最大联系人数
                            "\"#\": \"手表相册。1=开启；0=关闭；注意加双引号。\", " +
                            "\"is_show_album\": \"0\"," +            // 手表是否支持相册功能

                            "\"#\": \"远程拍照。1=开启；0=关闭；注意加双引号。\", " +
                            "\"is_show_remote_camera\": \"0\"," +            // 手表是否支持远程拍照功能
                            "\"#\": \"使用统计。1=开启；0=关闭；注意加双引号。\"," +
                            "\"is_show_statistic\":\"0\"," +
                            "\"#\": \"上课禁用。1=开启；0=关闭；注意加双引号。\"," +
                            "\"is_show_classtime\":\"1\"," +
                            "\"main_home_function_info_list\" :" +
                            "[" +
                            "{" +
                            "\"#\": \"使用统计\", " +
                            "\"key\":\"statistic\" " +
                            "}, " +
                            "{" +
                            "\"#\": \"日程提醒\", " +
                            "\"key\":\"schedule\" " +
                            "}, " +
                            "{" +
                            "\"#\": \"通讯录\", " +
                            "\"key\":\"contacts\" " +
                            "}, " +
                            "{" +
                            "\"#\": \"单向聆听\", " +
                            "\"key\":\"single_listen\" " +
                            "}, " +
                            "{" +
                            "\"#\": \"英语\", " +
                            "\"key\":\"english\" " +
                            "}," +
                            "{" +
                            "\"#\": \"打电话\", " +
                            "\"key\":\"call\" " +
                            "}" +
                            "]," +
                            "\"#\": \"------注意：编辑完成后要进行 [Json校验] ------\"" +
                            "}";
                    break;
            }
        }
        // Returns the cached text when the file has content, otherwise the built-in default for
        // the product type.
        return configJson;
    }

    /**
     * Returns "" when the file is missing or cannot be read, and the caller treats that the same
     * as no cache.
     */
    private String readCacheFile(Context context, String factory, String product){
        String configJson = "";
        // The cache name joins factory and product with an underscore, so ("feidian", "FD1") reads
        // the file "feidian_FD1" that fetchWatchConfig writes.
        File pFile = new File(context.getFilesDir(), factory + "_" + product);
        if(pFile.exists()){
            try {
                StringBuilder builder = new StringBuilder();
                FileInputStream in = context.openFileInput(pFile.getName());
                int content = 0;
                // Reads one byte at a time and appends each byte as a char until read returns -1
                // at the end of the stream.
                while ((content = in.read()) != -1) {
                    builder.append((char) content);
                }
                in.close();
                configJson = builder.toString();
            }catch (Exception ex){
                // A read failure leaves configJson as "", so the built-in default is used instead.
                ex.printStackTrace();
            }
        }
        return configJson;
    }

    /**
     * Keeps the set of product types that preloadConfigs refreshes, adding each type at most once.
     */
    private void rememberProductType(String productType){
        // FD1 is left out because preloadConfigs always loads it explicitly before going through
        // the stored set.
        if(!productType.equals("FD1")){
            // The fresh HashSet is the default when no set has been stored yet; the set is written
            // back only when a new type was added.
            Set<String> productSet = PreferenceStore.get("APP_SP_KEY_PRODUCT_TYPE_SET", new HashSet<String>());
            if(!productSet.contains(productType)){
                productSet.add(productType);
                PreferenceStore.put("APP_SP_KEY_PRODUCT_TYPE_SET", productSet);
            }
        }

    }

    /**
     * fetchWatchConfig builds and submits the request and adds the callback that saves the result;
     * the callback added afterwards returns without further work.
     */
    private void loadProductConfig(Context context, final String productType){
        final ApiRequest request = new ApiRequest();
        fetchWatchConfig(request, context, "feidian", productType);
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(request.state == OurRequest.ResRequestState.Getting || !request.isFinished()){
                    return;
                }
            }
        });
    }

    /**
     * Precedence is per-watch override, then product config or default, then true when neither has
     * the key; any exception, such as unparsable JSON, yields false.
     */
    private boolean isFeatureEnabled(Activity activity, String featureKey){
        try{
            String watchEntityConfig = loadWatchConfigCache(activity);
            // A missing per-watch file gives "" and skips this layer; with no current watch the
            // method returns "{}", which parses but holds no key.
            if(!TextUtils.isEmpty(watchEntityConfig)){
                JSONObject jWatchConfig = JSON.parseObject(watchEntityConfig);
                if(jWatchConfig.containsKey(featureKey)) {
                    // Example: with "is_show_classtime":"1" in the override this returns true at
                    // once, whatever the product config says.
                    return jWatchConfig.getIntValue(featureKey) == 1;
                }
            }
            // Reached when the override lacks the key; the built-in defaults set is_show_classtime
            // to "1" and is_show_album to "0", for example.
            String config = loadConfigJson(activity);
            JSONObject jConfig = JSON.parseObject(config);
            if(jConfig.containsKey(featureKey)){
                return jConfig.getIntValue(featureKey) == 1;
            }
            // A key that no layer mentions is treated as enabled; is_show_fence, absent from the
            // defaults, is shown unless a downloaded config sets it.
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Reads the per-watch file that fetchCustomizedConfig writes; returns "{}" when there is no
     * watch, product type or id, and "" when the file is missing or unreadable.
     */
    private String loadWatchConfigCache(Context context){
        WatchInfo watch = AppManager.getInstance().getWatchManager().getCurrentWatch();
        if(watch == null || watch.getProductType() == null || watch.getId() == null) {
            return "{}";
        }
        String configJson = "";
        String factory = "feidian";
        // Example: product "FD1" and watch id "42" give the file name "feidian_FD1_42".
        String cacheFileName = factory + "_" + watch.getProductType() + "_" + watch.getId();
        File pFile = new File(context.getFilesDir(), cacheFileName);
        if(pFile.exists()){
            try {
                StringBuilder builder = new StringBuilder();
                FileInputStream in = context.openFileInput(pFile.getName());
                int content = 0;
                while ((content = in.read()) != -1) {
                    builder.append((char) content);
                }
                in.close();
                configJson = builder.toString();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return configJson;
    }

    /**
     * Reads only the product config or built-in default, never the per-watch override; falls back
     * to 20 when the key is absent or parsing fails.
     */
    public int getMaxContacts(Context context){
        int retval = 20;
        try{
            String config = loadConfigJson(context);
            JSONObject jConfig = JSON.parseObject(config);
            // Example: the built-in "max_contacts":"20" gives 20, while a config of "{}" leaves
            // retval at 20.
            if(jConfig.containsKey("max_contacts")){
                retval = jConfig.getIntValue("max_contacts");
            }
        }catch (Exception e){
            retval = 20;
        }
        return retval;
    }

    /**
     * Subscribe before calling fetchCustomizedConfig to receive its update.
     */
    public rx.subjects.PublishSubject<Integer> getConfigUpdates() {
        return this.configUpdates;
    }

    /**
     * 获取厂商产品名配置文件
     */
    public void fetchWatchConfig(ApiRequest request, final Context context, final String factory, final String product){
        // Sends factory and product as GET parameters; the request is not running until submit at
        // the end of this method.
        Map<String, String> params = new HashMap<>();
        params.put("factory", factory);
        params.put("product", product);
        request.params = params;
        request.url = "https://config.example/Watch/GetWatchConfig";
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Result codes are mapped before the check below reads isFinished and state.
                mapResultCode(request);
                // Only a finished request whose state is Success updates the cache; any other
                // outcome leaves the old file and preferences as they were.
                if(!request.isFinished() || request.state != OurRequest.ResRequestState.Success){
                    return;
                }
                try{
                    // The config itself is the JSON text in the reply's "content" field, saved
                    // unparsed so loadConfigJson can return it unchanged.
                    JSONObject response = JSON.parseObject(request.responseBody);
                    if(response!=null && ! response.isEmpty()){
                        String configJson = response.getString("content");
                        // Same name that readCacheFile builds, so the next loadConfigJson call for
                        // this product reads this download.
                        String cacheFileName = factory + "_" + product;
                        File pFile = new File(context.getFilesDir(), cacheFileName);
                        if (!pFile.exists()) {
                            try {
                                pFile.createNewFile();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // MODE_PRIVATE replaces any existing content, so the file always holds the
                        // latest download only.
                        try (FileOutputStream out = context.openFileOutput(pFile.getName(), Context.MODE_PRIVATE)) {
                            out.write(configJson.getBytes());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // 保存请求超时时间,单位:ms
                        JSONObject jConfig = JSON.parseObject(configJson);
                        if(jConfig != null && jConfig.containsKey("network_timeout")){
                            // The config gives seconds and the preference stores milliseconds as a
                            // long: "network_timeout":"150" becomes 150000.
                            PreferenceStore.put("APP_SP_KEY_NETWORK_TIMEOUT", jConfig.getIntValue("network_timeout") * 1000L);
                        }
                        if(jConfig != null && jConfig.containsKey("refresh_current_state_timer_period")){
                            // Stored as an int in milliseconds: a refresh period of "60" becomes
                            // 60000.
                            PreferenceStore.put("APP_SP_KEY_REFRESH_CURRENT_STATE_TIMER_PERIOD", jConfig.getIntValue("refresh_current_state_timer_period") * 1000);
                        }
                    }
                    // Runs once the reply is parsed, even when it was empty, so the product is
                    // refreshed again by preloadConfigs.
                    rememberProductType(product);
                }catch (JSONException e){
                    e.printStackTrace();
                    // Unparsable reply bodies are sent to the analytics error report so they can
                    // be looked at later.
                    MobclickAgent.reportError(context, request.responseBody);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * 获取每个手表的个性化配置
     */
    public void fetchCustomizedConfig(final WatchInfo watch){
        // Same name that loadWatchConfigCache builds, so a later read finds exactly this watch's
        // override.
        final String cacheFileName = "feidian" + "_" + watch.getProductType() + "_" + watch.getId();
        final ApiRequest request = new ApiRequest();
        Map<String, String> params = new HashMap<>();
        params.put("factory", "feidian");
        params.put("product", watch.getProductType());
        // The watch id is what separates this request from fetchWatchConfig, which sends only
        // factory and product.
        params.put("watchid", watch.getId());
        request.params = params;
        request.url = "https://config.example/watch/GetWatchConfigCustomize";
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Same success gate as fetchWatchConfig: a failed request neither changes the file
                // nor emits an update.
                mapResultCode(request);
                if(!request.isFinished() || request.state != OurRequest.ResRequestState.Success){
                    return;
                }
                try {
                    Context context = AppManager.getInstance().getContext();
                    JSONObject response = JSON.parseObject(request.responseBody);
                    // A reply without "content" means no customized config, like an empty one.
                    if(response!=null && response.getString("content") != null){
                        String configJson = response.getString("content");
                        // The reply's content replaces the previous override in full.
                        File pFile = new File(context.getFilesDir(), cacheFileName);
                        if (!pFile.exists()) {
                            pFile.createNewFile();
                        }
                        FileOutputStream out = context.openFileOutput(pFile.getName(), Context.MODE_PRIVATE);
                        out.write(configJson.getBytes());
                        out.close();
                    }else{
                        // Deleting the file makes loadWatchConfigCache return "", so the readers
                        // fall back to the product config.
                        File pFile = new File(context.getFilesDir(), cacheFileName);
                        if (pFile.exists()) {
                            pFile.delete();
                        }
                    }
                    // Emitted only after the file was written or deleted, so subscribers that
                    // re-read flags see the new state.
                    WatchConfigManager.this.configUpdates.onNext(0);
                }catch (Exception ex){
                    // Any I/O or parse failure skips the emission, so subscribers are not told
                    // about a change that did not happen.
                    ex.printStackTrace();
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    /**
     * @brief 是否显示手表身高
     */
    public boolean isWatchHeightShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_watch_height");
    }

    /**
     * @brief 预加载各个产品的配置文件
     */
    public void preloadConfigs(Context context){
        // 加载FD1配置
        loadProductConfig(context, "FD1");
        // Holds the types that rememberProductType stored; an empty set means only FD1 is
        // requested.
        Set<String> productSet = PreferenceStore.get("APP_SP_KEY_PRODUCT_TYPE_SET", new HashSet<String>());
        // Each product gets its own request, and they are all submitted one after another without
        // waiting for earlier replies.
        for(String productType:productSet){
            loadProductConfig(context, productType);
        }
    }

    /**
     * @brief 是否显示手表体重
     */
    public boolean isWatchWeightShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_watch_weight");
    }

    /**
     * @brief 是否显示手表震动模式
     */
    public boolean isWatchAlertModeShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_watch_alert_mode");
    }

    /**
     * @brief 是否显示手表铃声音量调节
     */
    public boolean isWatchVolumeShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_watch_volume");
    }

    /**
     * @brief 是否显示定时开关机
     */
    public boolean isTimingSwitchShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_timing_switch");
    }

    /**
     * @brief 是否显示电子围栏
     */
    public boolean isFenceShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_fence");
    }

    /**
     * @brief 是否显示上课禁用
     */
    public boolean isClassTimeShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_classtime");
    }

    /**
     * @brief 是否显示轨迹功能
     */
    public boolean isTrackShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_track");
    }

    /**
     * @brief 是否显示WiFi设置
     */
    public boolean isWifiSettingShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_wifi_setting");
    }

    /**
     * @brief 是否显示运动统计
     */
    public boolean isExerciseShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_exercise");
    }

    /**
     * @brief 是否显示手表相册功能
     */
    public boolean isAlbumShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_album");
    }

    /**
     * @brief 是否显示远程拍摄功能
     */
    public boolean isRemoteCameraShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_remote_camera");
    }

    /**
     * @brief 是否显示免打扰
     */
    public boolean isNoDisturbShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_no_disturb");
    }

    /**
     * @brief 是否显示低电模式
     */
    public boolean isReservePowerShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_reserve_power");
    }

    /**
     * @brief 是否显示VOLTE开关
     */
    public boolean isVolteShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_volte");
    }

    /**
     * @brief 是否显示流量限制器
     */
    public boolean isDataLimitShown(Activity activity) {
        return isFeatureEnabled(activity, "is_show_data_limit");
    }

    /**
     * @brief 是否显示使用统计
     */
    public boolean isStatSupported(Activity activity) {
        return isFeatureEnabled(activity, "is_show_statistic");
    }

    /**
     * @brief 获取首页显示项列表对应的key
     */
    public List<String> getHomeFunctionKeys(Activity activity) {
        // Same precedence as isFeatureEnabled, but a list is returned in place of a flag; an entry
        // without "key" adds null to the list.
        try {
            String watchEntityConfig = loadWatchConfigCache(activity);
            if(!TextUtils.isEmpty(watchEntityConfig)){
                JSONObject jWatchConfig = JSON.parseObject(watchEntityConfig);
                // A per-watch list, even an empty one, replaces the product list completely and is
                // not merged with it.
                if (jWatchConfig.containsKey("main_home_function_info_list")) {
                    List<String> keys = new ArrayList<>();
                    JSONArray jArray = jWatchConfig.getJSONArray("main_home_function_info_list");
                    // The raw Iterable cast lets the loop treat each array element as a
                    // JSONObject; an element of another type makes the cast fail and leads to the
                    // empty list at the end.
                    for (JSONObject item : (Iterable<JSONObject>) (Iterable) jArray) {
                        keys.add(item.getString("key"));
                    }
                    return keys;
                }
            }
            // With the built-in defaults the result is statistic, schedule, contacts,
            // single_listen, english, call, in that order.
            String config = loadConfigJson(activity);
            JSONObject jConfig = JSON.parseObject(config);
            List<String> keys = new ArrayList<>();
            // A config without the list key gives an empty list and not an error.
            if (jConfig.containsKey("main_home_function_info_list")) {
                JSONArray jArray = jConfig.getJSONArray("main_home_function_info_list");
                for (JSONObject item : (Iterable<JSONObject>) (Iterable) jArray) {
                    keys.add(item.getString("key"));
                }
            }
            return keys;
        } catch (Exception e) {
        }
        // Reached only when an exception was caught above, so the caller always gets a list and
        // never null.
        return new ArrayList<>();
    }

}
