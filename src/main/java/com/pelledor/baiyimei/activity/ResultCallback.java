/*
 * A one-method callback that hands a String result back to its caller.
 */
package com.pelledor.baiyimei.activity;

interface ResultCallback {
    void onResult(String result);
}
