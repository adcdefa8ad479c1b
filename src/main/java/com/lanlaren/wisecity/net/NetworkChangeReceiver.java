/*
 * Turns connectivity broadcasts into calls on one listener held by a shared instance. It asks
 * ConnectivityManager for the active network; none means disconnected, otherwise the network's
 * type name picks the Wi-Fi or mobile callback.
 */
package com.lanlaren.wisecity.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanlaren.wisecity.utils.GLog;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private static final String TAG = "NetworkChangeReceiver";

    public static boolean networkIsAvailable = true;

    private static NetworkChangeReceiver mNetworkChangeReceiver = null;

    private ChangeNetworkListener mChangeNetworkListener = null;

    private NetworkChangeReceiver()
    {
    }

    public static synchronized NetworkChangeReceiver getInstance()
    {
        if (mNetworkChangeReceiver == null)
            mNetworkChangeReceiver = new NetworkChangeReceiver();
        return mNetworkChangeReceiver;
    }

    public interface ChangeNetworkListener
    {
        void onDisconnectNetwork();

        void onActiveWifi();

        void onActiveMobile();
    }

    public ChangeNetworkListener getChangeNetworkListener()
    {
        return mChangeNetworkListener;
    }

    /**
     * Replaces any earlier listener, since the shared instance holds only one.
     */
    public void setChangeNetworkListener(ChangeNetworkListener mChangeNetworkListener)
    {
        this.mChangeNetworkListener = mChangeNetworkListener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        GLog.d(TAG, "网络状态发生变化...");
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here means no network is active, which is reported as a disconnect.
        NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
        // With no listener set, the broadcast is only logged.
        if (mChangeNetworkListener != null)
        {
            if (mNetworkInfo == null)
            {
                mChangeNetworkListener.onDisconnectNetwork();
            }
            else
            {
                // Type names are compared ignoring case; any type other than wifi or mobile
                // produces no callback at all.
                if (mNetworkInfo.getTypeName().equalsIgnoreCase("wifi"))
                {
                    mChangeNetworkListener.onActiveWifi();
                }
                else if (mNetworkInfo.getTypeName().equalsIgnoreCase("mobile"))
                {
                    mChangeNetworkListener.onActiveMobile();
                }
            }
        }
    }

}
