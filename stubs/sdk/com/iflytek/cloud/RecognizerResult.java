package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek MSC SDK's recognition result: the result JSON as text.
 */
public class RecognizerResult {
    private final String resultString;

    RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
