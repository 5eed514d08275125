/*
 * Declares two callbacks: onConnected receives a request code, and onConnectionError receives an
 * Intent.
 */
package com.talrivel.interfaces;

import android.content.Intent;

public interface StripeConnectionListener {
    void onConnected(int requestCode);

    void onConnectionError(Intent intent);
}
