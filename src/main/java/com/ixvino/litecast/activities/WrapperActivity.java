/*
 * Serves as a base for activities that start network requests: subclasses receive finished
 * requests through handleNetworkResult and can hide the soft keyboard.
 */
package com.ixvino.litecast.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixvino.litecast.network.NetObj;

abstract public class WrapperActivity extends Activity {

    /**
     * Does nothing if the input method service is unavailable.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Receives a finished request carrying its URL and response body.
     */
    abstract public void handleNetworkResult(NetObj result);
}
