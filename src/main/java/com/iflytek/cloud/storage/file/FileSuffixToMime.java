/*
 * Maps a file name's suffix to a MIME type string using one static table shared by all instances.
 * Each constructor call writes the built-in entries again, and addMime can add entries or
 * overwrite existing ones.
 */
package com.iflytek.cloud.storage.file;

import java.util.HashMap;
import java.util.Map;

public class FileSuffixToMime {
	
	private static Map<String,String> MIME_TYPES = new HashMap<String,String>(); 

    public FileSuffixToMime(){
    	MIME_TYPES.put("bmp", "application/x-bmp");
		MIME_TYPES.put("doc", "application/msword"); 
		MIME_TYPES.put("html", "text/html"); 
		MIME_TYPES.put("img", "application/x-img");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("jpg", "application/x-jpg"); 
		MIME_TYPES.put("png", "application/x-png");
		MIME_TYPES.put("ppt", "application/x-ppt");
		MIME_TYPES.put("swf", "application/x-shockwave-flash"); 
		MIME_TYPES.put("wav", "audio/wav");
		MIME_TYPES.put("xml", "text/xml"); 
		MIME_TYPES.put("apk",  "application/vnd.android.package-archive");
		MIME_TYPES.put("txt", "text/plain"); 
		MIME_TYPES.put("mp3",  "audio/mpeg");
    	
    }
	 
	/**
	 * Returns the text after the last dot, so a.tar.gz gives gz. With no dot, lastIndexOf gives -1
	 * and the whole name is returned.
	 */
	private String getSuffix(String pathname)
	  {
	    return pathname.substring(pathname.lastIndexOf(".") + 1);
	  }
	
	public void  addMime(String suffix,String mime)
	{
		MIME_TYPES.put(suffix, mime); 
	}
	
	/**
	 * The match is case-sensitive, and an unknown suffix returns null.
	 */
	public String getMime(String filename)
	{  
	    String suffix = getSuffix(filename);
		String mime = null; 
		for (Map.Entry<String, String> entry : MIME_TYPES.entrySet()) {
			if(entry.getKey().equals(suffix))
			{
				mime = entry.getValue();
				break;
			} 
		}
	    return mime;
	}
	
	
}
