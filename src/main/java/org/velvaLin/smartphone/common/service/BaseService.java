package org.velvaLin.smartphone.common.service;

import android.content.Context;

/**
 * Base of the app's services: keeps the context they were built with (an Activity for services
 * that post back to the UI thread, the application for singletons).
 */
public class BaseService {

    protected Context mContext;

    public BaseService(Context context) {
        // Kept for the service's lifetime; subclasses read system services and resources from it.
        this.mContext = context;
    }
}
