/*
 * Base for the services; keeps the given Context so subclasses can reach it as mContext.
 */
package com.velvalin.ntvoipsdk.service;

import android.content.Context;

public class BaseService {

    protected Context mContext;

    public BaseService(Context context) {
        mContext = context;
    }
}
