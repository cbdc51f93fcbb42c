package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek MSC SDK's error: code and description.
 */
public class SpeechError {
    private final int errorCode;
    private final String errorDescription;

    SpeechError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
