/*
 * Parses a JSON reply string into a file name, file id and size, which the getters return and
 * toString joins into one line.
 */
package com.iflytek.cloud.storage.parameters;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParameters {
    private String fileName;
    private String fid;
    private int size;

    public ResponseParameters(String jsonStr) {
        try {
            JSONObject responseObject = new JSONObject(jsonStr);
            fileName = responseObject.getString("FileName");
            fid = responseObject.getString("Fid");
            size =  responseObject.getInt("Size");
        } catch (JSONException e){
            // Parse errors are only printed: fields read before the failing key keep their values,
            // and the rest stay null or 0.
            e.printStackTrace();
        }

    }

    public String getFid(){
        return  fid;
    }

    public String getFileName(){
        return fileName;
    }

    public int getSize(){
        return size;
    }

    @Override
    public String toString(){
        return "fileName:" + getFileName() + "  fid:" + getFid() + " size:" + getSize();
    }
}
