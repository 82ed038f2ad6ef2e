/*
 * Keeps the product list in memory as a process-wide singleton and refreshes it from a remote list
 * service. fetchProductList requests one factory's list asynchronously. On success it replaces the
 * memory list and has BackgroundExecutor write the raw JSON array to CACHE_PATH. On a network
 * failure it sets the list to null, so ProductModelResolver falls back to that cache and then to
 * the bundled asset that loadBackupProducts reads. The list is read from callers and replaced from
 * the OkHttp callback thread without any locking.
 */
package com.obsalin.watch2.Iflytek.productmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.storage.StoragePaths;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProductRepository {
    /**
     * Public and mutable; getInstance creates it lazily while holding the class lock.
     */
    public static ProductRepository instance = null;
    /**
     * Starts empty, which ProductModelResolver treats the same as null. A refresh replaces the
     * list as a whole and never merges into it.
     */
    public List<ProductModel> productModels = new ArrayList<>();
    private boolean initialized = false;
    /**
     * The file fetchProductList writes and ProductModelResolver reads back, built from
     * StoragePaths.appDataDir when the class loads.
     */
    public static final String CACHE_PATH = StoragePaths.appDataDir + "/projectCate.txt";

    public static synchronized ProductRepository getInstance() {
        if (instance == null) {
            instance = new ProductRepository();
        }
        return instance;
    }

    /**
     * Unlike the resolver's method of the same name, this one does not check for empty input and
     * does not store the result in the repository.
     */
    public static List<ProductModel> parseProductList(String result) {
        return JSON.parseArray(result, ProductModel.class);
    }

    private void writeToFile(final String path, final String result) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    // mkdirs on the parent creates any missing directories first, so createNewFile
                    // does not fail in a fresh data directory.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();///不存在就创建
                    } else {
                        // Deleting and recreating the file means the append-mode writer holds only
                        // the new content. A reader that opens the file in between finds it
                        // missing or partly written.
                        file.delete();
                        file.createNewFile();
                    }
                    FileWriter fileWritter = new FileWriter(file, true);
                    BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
                    bufferWritter.write(result);
                    // The trailing newline is harmless, because readFileText drops line breaks
                    // when it joins lines.
                    bufferWritter.newLine();
                    bufferWritter.close();
                    fileWritter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 加载本地内置型号配置文件
     */
    public String readAssetProductJson(Context context) {
        String result = null;
        InputStream inputStream = null;
        try {
            // A missing asset is printed and leaves inputStream null, so the method returns null.
            inputStream = context.getAssets().open("projectCate.json");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (inputStream != null) {
            try {
                // readStream closes the stream itself in its finally block.
                result = StreamReader.readStream(inputStream, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void setProductModels(List<ProductModel> productModels) {
        this.productModels = productModels;
    }

    public List<ProductModel> loadBackupProducts() {
        List<ProductModel> models = null;
        String result = readAssetProductJson(AppManager.getInstance().getContext());
        if (!TextUtils.isEmpty(result)) {
            models = parseProductList(result);
        }
        return models;
    }


    public void fetchProductList( String factory) {
        String url = String.format("http://api.watchlist.example:8099/api/watchList/?fType=%s", factory);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(OurHttpClient.redirect(url)).get().build();
        // enqueue returns at once and the callbacks run later on an OkHttp thread, so
        // getProductModels called straight after this still returns the old list.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                e.printStackTrace();
                // Setting null on failure makes the next lookup read the cache file rather than
                // keep a list from an earlier fetch.
                setProductModels(null);
                Log.d("ProductHelper", "onFailure: ");

            }

            @Override
            public void onResponse(Call call, Response response) throws java.io.IOException {
                // string() reads and closes the whole body. The status code is not consulted, so
                // any body goes through the same parsing.
                String responseString = response.body().string();
                if (!TextUtils.isEmpty(responseString)) {
                    Log.d("ProductHelper", "onResponse: responseString==" + responseString);
                    JSONArray result = null;
                    try {
                        result = JSON.parseObject(responseString).getJSONArray("result");
                    } catch (JSONException e) {
                        // a body that is no JSON object, such as an error page, keeps the list
                        e.printStackTrace();
                    }
                    // A missing or empty "result" array leaves both the memory list and the cache
                    // file as they were.
                    if (result != null && !result.isEmpty()) {
                        try {
                            writeToFile(CACHE_PATH, result.toJSONString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The old list is cleared in place before it is replaced, so code still
                        // holding the previous reference sees it empty.
                        if (productModels != null) {
                            productModels.clear();
                        } else {
                            productModels = new ArrayList<>();
                        }

                        // The array is turned back into text and parsed into typed ProductModel
                        // objects, the same text that was queued for the cache file.
                        productModels = JSONObject.parseArray(result.toJSONString(), ProductModel.class);
                    }
                }
            }
        });
    }


    public List<ProductModel> getProductModels() {
        return productModels;
    }
}
