// Stand-in for the speech SDK (com.iflytek.cloud)'s UnderstanderResult: the JSON text of one understanding result.
package com.iflytek.cloud;

public class UnderstanderResult {
    private final String resultString;

    public UnderstanderResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
