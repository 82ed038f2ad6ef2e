/*
 * Creates its own AMap OfflineMapManager in the constructor, registers itself as the manager's
 * download listener, and takes the city list from it once. getView reuses rows through a
 * ViewHolder whose OfflineMapItemController is made once per row view and rebound to a city on
 * every call. A download event only calls notifyDataSetChanged, so the list calls getView again
 * and each controller redraws its city. Callers that start downloads reach this same manager
 * through getOfflineMapManager.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.hbxwatchfeidian.cn.R;

import java.util.List;

/**
 * The cities of the offline-map manager, one row each, driven by its OfflineMapItemController.
 * The adapter owns the manager and listens to it: every download change rebinds the rows.
 */
public class OfflineMapCityAdapter extends BaseAdapter implements OfflineMapManager.OfflineMapDownloadListener {

    public static class ViewHolder {
        public TextView cityName;
        public TextView citySize;
        public TextView statusText;
        public Button downloadButton;
        public ProgressBar progressBar;
        /**
         * Made together with the holder and kept for the row view's whole life.
         */
        OfflineMapItemController controller;
    }

    private final Context context;
    private final OfflineMapManager offlineMapManager;
    private final List<OfflineMapCity> cities;

    public OfflineMapCityAdapter(Context context) {
        this.context = context;
        offlineMapManager = new OfflineMapManager(context, this);
        // Taken once, so the row count follows this list as the manager returned it.
        cities = offlineMapManager.getOfflineMapCityList();
    }

    public OfflineMapManager getOfflineMapManager() {
        return offlineMapManager;
    }

    @Override
    public void onDownload(int state, int completeCode, String name) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public OfflineMapCity getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the list has no ids of its own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new view, holder and controller are created only when there is no recycled view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.offline_map_city_item, parent, false);
            holder = new ViewHolder();
            holder.cityName = (TextView) convertView.findViewById(R.id.tv_offline_city_name);
            holder.citySize = (TextView) convertView.findViewById(R.id.tv_offline_city_size);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_offline_status);
            holder.downloadButton = (Button) convertView.findViewById(R.id.btn_offline_download);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_offline_progress);
            holder.controller = new OfflineMapItemController(context, offlineMapManager, holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rebound on every call, because a recycled row may have shown a different city before.
        holder.controller.bindCity(getItem(position));
        return convertView;
    }
}
