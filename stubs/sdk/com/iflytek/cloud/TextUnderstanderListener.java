// Stand-in for the speech SDK (com.iflytek.cloud)'s TextUnderstanderListener: the outcome of one text understanding.
package com.iflytek.cloud;

public interface TextUnderstanderListener {
    void onResult(UnderstanderResult result);

    void onError(SpeechError error);
}
