package com.quarara.simplyaandroidcloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Door spinner of the SIP screen. setFound records which of the intercom slots have an address
 * configured (entry i is slot i). The flags are only stored: the same spinner also shows other
 * adapters (the caller of an incoming call), whose positions are not slots.
 */
public class customSpinner extends Spinner {

    private boolean[] found;

    public customSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFound(boolean[] found) {
        this.found = found;
    }
}
