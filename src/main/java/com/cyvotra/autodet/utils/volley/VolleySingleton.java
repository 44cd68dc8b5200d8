/*
 * Creates one shared instance lazily under a class-wide lock and forwards each request to
 * AppController's queue, so callers never keep a queue of their own.
 */
package com.cyvotra.autodet.utils.volley;

import android.content.Context;

import com.android.volley.Request;

/**
 * Hands the multipart uploads to the application's request queue.
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;

    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton();
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        AppController.getInstance().addToRequestQueue(req);
    }
}
