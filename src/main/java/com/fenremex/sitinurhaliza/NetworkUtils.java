/*
 * Answers whether the device has a connected active network, using the ConnectivityManager of a
 * context kept in a static field.
 */
package com.fenremex.sitinurhaliza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
        /** The application context, handed over by AudioCacheService.onCreate. */
        static Context context;

        private NetworkUtils() {}

        /**
         * context must be set first. With no active network, getActiveNetworkInfo gives null and
         * the answer is false.
         */
        public static boolean isNetworkAvailable()
        {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                return (info != null) && info.isConnected();
        }
}
