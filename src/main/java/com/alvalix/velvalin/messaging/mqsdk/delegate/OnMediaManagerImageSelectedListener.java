/*
 * Callback delivering an image selection's success flag, bytes and Uri.
 */
package com.alvalix.velvalin.messaging.mqsdk.delegate;

import android.net.Uri;

public interface OnMediaManagerImageSelectedListener{
       void onMediaManagerImageSelected(boolean ok, byte[] data, Uri uri);
   }
