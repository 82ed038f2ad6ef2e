// Stand-in for the speech SDK (com.iflytek.cloud)'s ErrorCode: the codes the stand-in understanders give.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** Nothing was said: the speech setting is empty. */
    public static final int MSP_ERROR_NO_DATA = 10118;
    /** The microphone could not record. */
    public static final int ERROR_AUDIO_RECORD = 20006;
}
