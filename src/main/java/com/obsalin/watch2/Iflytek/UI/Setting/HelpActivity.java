/*
 * Loads the help page of the current product model into a WebView, once, in onCreate.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;
import com.obsalin.watch2.Iflytek.productmanager.ProductModelResolver;

/**
 * Help for the current watch's product model: its help page in a WebView. Without a known model
 * or help link the page stays empty.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_help_activity);
        setToolbarTitle(R.string.help);
        WebView webView = (WebView) findViewById(R.id.wv_help);
        ProductModel productModel = ProductModelResolver.getCurrentProductModel();
        // A null model or an empty help link skips loading. Otherwise the link goes through
        // OurHttpClient.redirect, and the returned address is loaded.
        if (productModel != null && !TextUtils.isEmpty(productModel.getHelpUrl())) {
            webView.loadUrl(OurHttpClient.redirect(productModel.getHelpUrl()));
        }
    }
}
