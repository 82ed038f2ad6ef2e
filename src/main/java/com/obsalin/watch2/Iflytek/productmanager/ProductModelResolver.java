/*
 * Finds the product entry for a watch. It takes the current watch's product type and firmware
 * version from the app manager and searches the product list for a match. The list comes first
 * from ProductRepository's memory copy, then from the cache file the repository writes, then from
 * the JSON bundled in the app's assets. A list parsed from the cache is stored back into the
 * repository so later lookups skip the file.
 */
package com.obsalin.watch2.Iflytek.productmanager;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ProductModelResolver {

    public static ProductModel getCurrentProductModel(){
        ProductModel productModel = null;
        WatchInfo watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatch();
        if (watchInfo != null) {
            // A null firmware version becomes "" so the contains test has a non-null receiver. An
            // empty version then matches only entries whose prefix is also empty.
            String version = watchInfo.getFirmwareVersion()==null?"":watchInfo.getFirmwareVersion();
            // The factory is always the fixed string "feidian" here, so only entries with that
            // factoryType can match.
            productModel = findProductModel("feidian", watchInfo.getProductType(), version);
        }
        return productModel;
    }
    /**
     * 获取型号信息
     */
    public static ProductModel findProductModel(String factoryType, String productType, String version) {
        List<ProductModel> productModelList = ProductRepository.getInstance().getProductModels();
        if (productModelList == null || productModelList.size() <= 0) {
            Log.d("ProductFeaturesImpl", "getProductModel: productModelList1数据丢失了，继续读取本地");
            //尝试从缓存文件中读取
            String result = readFileText(ProductRepository.CACHE_PATH);
            Log.d("ProductFeaturesImpl", "getProductModel: result==" + result);

            productModelList = parseProductList(result);
            // A cache that is missing, unreadable or parses to an empty array falls through to the
            // bundled copy. That copy is returned for this lookup only and is not stored in the
            // repository.
            if (productModelList == null || productModelList.size() <= 0) {//再从app内置配置读取
                Log.d("ProductFeaturesImpl", "getProductModel: 读取app内部备份配置");
                productModelList = ProductRepository.getInstance().loadBackupProducts();
            }
        }
        if (productModelList != null) {
            for (int i = 0; i < productModelList.size(); i++) {
                ProductModel item = productModelList.get(i);
                // The first matching entry in list order wins. For version "V1.2.3", an earlier
                // entry with prefix "V1" is returned before a later one with "V1.2".
                if (item.getFactoryType().equals(factoryType)
                        && item.getProductType().equals(productType)
                        && version.contains(item.getVersionPrefix())) {
                    return item;
                }
            }
        }
        return null;
    }

    public static List<ProductModel> parseProductList(String result) {
        List<ProductModel> productModelList = null;
        if (!TextUtils.isEmpty(result)) {
            // Text that is not a JSON array makes fastjson throw, and nothing here catches it, so
            // the exception reaches the caller of findProductModel.
            productModelList = JSON.parseArray(result, ProductModel.class);

            // Replaces the repository list even when the parsed array is empty, so an empty cache
            // also clears the memory copy.
            ProductRepository.getInstance().setProductModels(productModelList);
        }
        return productModelList;
    }

    private static String readFileText(String fileName) {
        String result = "";
        try {
            File file = new File(fileName);
            if (file.exists()) {
                try (InputStreamReader read = new InputStreamReader(new FileInputStream(file), "UTF-8");//考虑到编码格式
                     BufferedReader bufferedReader = new BufferedReader(read)) {
                    String lineTxt = null;
                    while ((lineTxt = bufferedReader.readLine()) != null) {
                        // Lines are joined without separators. This leaves JSON unchanged because
                        // line breaks between tokens carry no meaning and cannot occur inside JSON
                        // strings.
                        result += lineTxt;
                    }
                }
            } else {
                return result;
            }
        } catch (Exception e) {
            // A read error is printed, and whatever text was read up to that point is returned,
            // possibly empty.
            e.printStackTrace();
        }
        return result;
    }

}
