/*
 * On each broadcast, checks for an active connected network and, if the local queue of unsent
 * entries is not empty, marks the user session as paid. Nothing happens when the connectivity
 * service or the active network is absent. Any failure while reading the queue is printed and
 * swallowed.
 */
package com.dorravio.mobile.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.sharedpreference.UserSessionManager;

public class PaymentReceiver extends WakefulBroadcastReceiver {

    private UserSessionManager session;

    public PaymentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        System.out.println("broadcast test...testing");
        session = new UserSessionManager(context);

        if(cm==null){
    		// No connectivity service available.
    	}
    	else
    		if (cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isConnected()){
    			DatabaseManager dbConnectionData = new DatabaseManager(context);
    			
    			try {
                    // The flag is written only when it is not already set, so repeated broadcasts
                    // with a non-empty queue leave the session unchanged; an empty queue never
                    // clears it.
                    if(dbConnectionData.getUnsentQueued().getAllQueue().size()!=0){
                        if (!session.hasPaid())
                            session.setHasPaid(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
        } //end if
    }
}
