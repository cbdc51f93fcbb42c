package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek MSC SDK's engine-ready listener (code 0 = ready).
 */
public interface InitListener {
    void onInit(int code);
}
