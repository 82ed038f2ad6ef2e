// Stand-in for the AMap map SDK's OfflineMapCity: one city of offline map data, its size and download state.
package com.amap.api.maps.offlinemap;

public class OfflineMapCity {
    private final String city;
    private final long size;
    private int state;
    private int completeCode;

    OfflineMapCity(String city, long size, int state) {
        this.city = city;
        this.size = size;
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    /** In bytes. */
    public long getSize() {
        return size;
    }

    /** One of the OfflineMapManager states. */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Percent downloaded. */
    public int getcompleteCode() {
        return completeCode;
    }

    public void setCompleteCode(int completeCode) {
        this.completeCode = completeCode;
    }
}
