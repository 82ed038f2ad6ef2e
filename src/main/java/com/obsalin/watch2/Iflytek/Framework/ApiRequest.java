package com.obsalin.watch2.Iflytek.Framework;

import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;

/**
 * The request that the app's models fill and hand to the request manager.
 */
public class ApiRequest extends OurRequest {
}
