/*
 * On each broadcast with a connected active network, starts the services that have pending work.
 * UploadService starts when queued entries remain unsent and the session is marked paid.
 * TrackPostService starts when unsent tracks exist. Each service starts only if UtilHelper reports
 * it is not already running, and the two checks sit in separate try blocks, so a failure in the
 * first still lets tracks be posted.
 */
package com.dorravio.mobile.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.service.TrackPostService;
import com.dorravio.mobile.service.UploadService;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;

public class QueueReceiver extends WakefulBroadcastReceiver {

    private UserSessionManager session;

    public QueueReceiver() {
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
                    if(dbConnectionData.getUnsentQueued().getAllQueue().size()!=0){
                        // Both conditions must hold: the running check avoids sending a second
                        // start command, and hasPaid, which PaymentReceiver sets, holds the queue
                        // back until it is true.
                        if (!UtilHelper.isMyServiceRunning(UploadService.class, context) && session.hasPaid()) {
                            Intent dataIntent = new Intent(context, UploadService.class);
                            context.startService(dataIntent);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
    			
    			try {
    			// Track posting does not depend on hasPaid; any count above zero triggers it.
    			if(dbConnectionData.getUnsentTracks().size() > 0) {
    				 if (!UtilHelper.isMyServiceRunning(TrackPostService.class, context)) {
                         Intent trackIntent = new Intent(context, TrackPostService.class);
                         context.startService(trackIntent);
                     }
    			}
    			} catch (Exception e) {
					e.printStackTrace();
				}
        } //end if
    }
}
