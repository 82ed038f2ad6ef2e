/*
 * Edits the WiFi network the watch joins. onCreate requests the stored config and the list of
 * networks the watch reports. showConfig fills the form from the current network. Tapping a listed
 * network puts its name in the form and clears the password. onClickSaveWifi builds a WifiInfo
 * from chosenWifi plus the form, clears mac and rssi if the name was retyped, and sends it with
 * the switch state.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The WiFi the watch joins: the stored one, the ones the watch sees nearby, and a form that sends
 * the chosen name and password with the on/off state.
 */
public class SetWifiActivity extends WatchSetBaseActivity {
    private Switch enableSwitch;
    private TextView currentText;
    private EditText ssidText;
    private EditText pwdText;
    private ArrayAdapter<String> wifiAdapter;
    /**
     * Kept in the same order as the rows of wifiAdapter; a row tap picks the entry at its
     * position.
     */
    private List<WifiInfo> wifiList = new ArrayList<>();
    /**
     * The WiFi the form started from; its mac goes along while its name is kept.
     */
    private WifiInfo chosenWifi = new WifiInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchset_wifi_activity);
        setToolbarTitle(R.string.wifi_setting);
        enableSwitch = (Switch) findViewById(R.id.sw_watchset_wifi_enable);
        currentText = (TextView) findViewById(R.id.tv_watchset_wifi_current);
        ssidText = (EditText) findViewById(R.id.et_watchset_wifi_ssid);
        pwdText = (EditText) findViewById(R.id.et_watchset_wifi_pwd);

        ListView wifiListView = (ListView) findViewById(R.id.lv_watchset_wifis);
        wifiAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saving without changing the name then sends this network's mac and rssi.
                chosenWifi = wifiList.get(position);
                ssidText.setText(chosenWifi.getSsid());
                // The password is cleared so that the previous network's password is not sent with
                // the new name.
                pwdText.setText("");
            }
        });

        // Two independent requests that may finish in either order.
        loadConfig();
        loadWifis();
    }

    @Override
    protected void showConfig(WatchConfigInfo watchConfig) {
        // chosenWifi becomes the stored network, so a save that keeps its name keeps its mac.
        chosenWifi = watchConfig.getCurrentWifiInfo();
        enableSwitch.setChecked(watchConfig.getWifiEnable() == WatchConfigInfo.STATUS_ON);
        // The label and the form both show the stored name, and the password field starts with the
        // stored password.
        currentText.setText(getString(R.string.watchset_wifi_current, chosenWifi.getSsid()));
        ssidText.setText(chosenWifi.getSsid());
        pwdText.setText(chosenWifi.getPwd());
    }

    private void loadWifis() {
        // Only the success listener fills the list, so a failure leaves the list as it was.
        model().getWifis(newRequest(R.string.watchset_get_wifis_fail, new SuccessListener() {
            @Override
            public void onSuccess(ApiRequest request) {
                @SuppressWarnings("unchecked")
                List<WifiInfo> wifis = (List<WifiInfo>) request.extras.get("wifiInfoList");
                // The list taken from the extras replaces wifiList, which keeps it in step with
                // the rows rebuilt next.
                wifiList = wifis;
                wifiAdapter.clear();
                for (WifiInfo wifi : wifis) {
                    // Each row shows the network name and its rssi.
                    wifiAdapter.add(getString(R.string.watchset_wifi_item, wifi.getSsid(), wifi.getRssi()));
                }
            }
        }));
    }

    public void onClickSaveWifi(View v) {
        // Starts from chosenWifi's fields; the form then overrides the name and the password.
        WifiInfo wifi = new WifiInfo(chosenWifi);
        String ssid = ssidText.getText().toString().trim();
        // The typed name is trimmed before comparing, so " Home " still matches "Home" and keeps
        // the mac.
        if (!ssid.equals(wifi.getSsid())) {
            // a name typed in: no mac is known for it
            wifi.setMac("");
            wifi.setRssi("");
        }
        wifi.setSsid(ssid);
        // The password is sent as typed, without trimming.
        wifi.setPwd(pwdText.getText().toString());
        // The WiFi on or off state is sent alongside the network in the same request.
        int enable = enableSwitch.isChecked() ? WatchConfigInfo.STATUS_ON : WatchConfigInfo.STATUS_OFF;
        model().setWifi(newRequest(R.string.set_fail, null), enable, wifi);
    }
}
