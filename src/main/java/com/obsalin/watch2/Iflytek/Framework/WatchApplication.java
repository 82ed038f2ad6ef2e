/*
 * Application subclass whose onCreate sets up app-wide singletons once, before any screen runs.
 * AppManager.init must come first because the later lines reach AppManager.getInstance(). The
 * config preload and the product fetch follow only after the request setup in Initializer.
 */
package com.obsalin.watch2.Iflytek.Framework;

import android.app.Application;

import com.obsalin.watch2.Iflytek.OurUtility.init.Initializer;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityHolder;
import com.obsalin.watch2.Iflytek.productmanager.ProductRepository;

/**
 * The application named in the manifest: makes AppManager with its Context before any screen,
 * follows the Activity in front, sets up the HTTP client and fetches the products' feature
 * configs (Model/config) for the screens to read, and the product list (productmanager).
 */
public class WatchApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppManager.init(this);
        ActivityHolder.register(this);
        Initializer.initialize();
        AppManager.getInstance().getFunctionConfig().preloadConfigs(this);
        ProductRepository.getInstance().fetchProductList("feidian");
    }
}
