/*
 * Base for services that need an Android Context, which is stored in mContext for subclasses.
 */
package com.alvalix.velvalin.messaging.mqsdk.service;

import android.content.Context;

public class BaseService {

    protected Context mContext;

    public BaseService(Context context) {
        this.mContext = context;
    }
}
