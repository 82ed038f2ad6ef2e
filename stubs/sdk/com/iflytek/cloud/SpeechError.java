// Stand-in for the speech SDK (com.iflytek.cloud)'s SpeechError: an error code with its description.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode) {
        super(describe(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }

    private static String describe(int errorCode) {
        switch (errorCode) {
            case ErrorCode.MSP_ERROR_NO_DATA:
                return "您好像没有说话哦";
            case ErrorCode.ERROR_AUDIO_RECORD:
                return "录音失败";
            default:
                return "错误码：" + errorCode;
        }
    }
}
