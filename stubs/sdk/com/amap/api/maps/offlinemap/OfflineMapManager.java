// Stand-in for the AMap map SDK's OfflineMapManager: keeps the offline cities and downloads one at a time, 10 % per tick on the main thread.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfflineMapManager {
    public static final int LOADING = 0;
    public static final int UNZIP = 1;
    public static final int WAITING = 2;
    public static final int PAUSE = 3;
    public static final int SUCCESS = 4;
    /** Not downloaded yet. */
    public static final int CHECKUPDATES = 6;

    /** Milliseconds between two steps of a download. */
    public static final long TICK_MS = 200;

    public interface OfflineMapDownloadListener {
        /** Each change of a city: its state, percent done and name. */
        void onDownload(int state, int completeCode, String name);
    }

    private final OfflineMapDownloadListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OfflineMapCity> cities = new ArrayList<>();
    /** Cities waiting, in the order asked; the first one loads. */
    private final List<OfflineMapCity> queue = new ArrayList<>();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
        // A fixed list of six cities with set sizes; AMap's manager lists every city it has
        // offline data for.
        String[] names = {"北京市", "上海市", "广州市", "深圳市", "杭州市", "合肥市"};
        long[] sizes = {98_304_000L, 83_886_080L, 61_341_696L, 52_953_088L, 47_185_920L, 33_554_432L};
        for (int i = 0; i < names.length; i++) {
            cities.add(new OfflineMapCity(names[i], sizes[i], CHECKUPDATES));
        }
    }

    public List<OfflineMapCity> getOfflineMapCityList() {
        return Collections.unmodifiableList(cities);
    }

    public OfflineMapCity getItemByCityName(String name) {
        for (OfflineMapCity c : cities) {
            if (c.getCity().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** Queues the city; a paused one goes on from where it stopped, a finished one stays finished. */
    public void downloadByCityName(String name) throws AMapException {
        OfflineMapCity c = getItemByCityName(name);
        if (c == null) {
            throw new AMapException("无此城市: " + name);
        }
        if (c.getState() != SUCCESS && !queue.contains(c)) {
            queue.add(c);
            set(c, WAITING, c.getcompleteCode());
            next();
        }
    }

    /** Pauses every queued city. */
    public void pause() {
        main.removeCallbacks(tick);
        for (OfflineMapCity c : new ArrayList<>(queue)) {
            set(c, PAUSE, c.getcompleteCode());
        }
        queue.clear();
    }

    /** Queues every paused city again. */
    public void restart() {
        for (OfflineMapCity c : cities) {
            if (c.getState() == PAUSE && !queue.contains(c)) {
                queue.add(c);
                set(c, WAITING, c.getcompleteCode());
            }
        }
        next();
    }

    private void next() {
        if (!queue.isEmpty() && queue.get(0).getState() == WAITING) {
            set(queue.get(0), LOADING, queue.get(0).getcompleteCode());
            main.postDelayed(tick, TICK_MS);
        }
    }

    private void step() {
        if (queue.isEmpty()) {
            return;
        }
        OfflineMapCity c = queue.get(0);
        if (c.getState() == UNZIP) {
            queue.remove(0);
            set(c, SUCCESS, 100);
            next();
            return;
        }
        // No data is fetched: progress rises 10 points a tick, so a city from 0 reaches 100 after
        // ten ticks (about 2 s) and finishes on the next one, whereas AMap downloads the data over
        // the network.
        int code = Math.min(100, c.getcompleteCode() + 10);
        set(c, code == 100 ? UNZIP : LOADING, code);
        main.postDelayed(tick, TICK_MS);
    }

    private void set(final OfflineMapCity c, final int state, final int code) {
        c.setState(state);
        c.setCompleteCode(code);
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownload(state, code, c.getCity());
                }
            });
        }
    }
}
