// Stand-in for the AMap search SDK's GeocodeResult: the answer to an address search (never made here).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
