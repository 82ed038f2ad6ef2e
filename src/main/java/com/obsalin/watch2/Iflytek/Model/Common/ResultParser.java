/*
 * Converts a finished request's state into a numeric resultCode: Success defers to the body, Fail
 * becomes 12 and Timeout 14, and any other state leaves resultCode as it was. parseResultCode
 * returns the object's "result" integer, or 15 when that field is absent; it returns 10000 for any
 * JSON array and 13 for unparsable or scalar JSON.
 */
package com.obsalin.watch2.Iflytek.Model.Common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;

public class ResultParser {
	/**
	 * The same request it mutates is returned, so the call can be used inline.
	 */
	public OurRequest mapResultCode(OurRequest request)
	{
		switch (request.state)
		{
			case Success:
			{
				request.resultCode = parseResultCode(request.responseBody);
				break;
			}
			case Fail:
			{
				// request failed
				request.resultCode = 12;
				break;
			}
			case Timeout:
			{
				// request timed out
				request.resultCode = 14;
				break;
			}
		}
		return request;
	}

	public int parseResultCode(String responseJson)
	{
		Object obj;
		try
		{
			obj = JSON.parse(responseJson);
		}
		catch (JSONException ex)
		{
			// unparsable response
			return 13;
		}
		if (obj instanceof JSONObject)
		{
			Integer code = ((JSONObject) obj).getInteger("result");
			// 15: response without "result" field
			return (code == null) ? 15 : code;
		}
		else if (obj instanceof JSONArray)
		{
			return 10000;
		}
		else
		{
			return 13;
		}
	}
}
