// Stand-in for the Baidu map SDK's MapPoi: a named place tapped on the map (this plain map shows none).
package com.baidu.mapapi.map;

public class MapPoi {
}
