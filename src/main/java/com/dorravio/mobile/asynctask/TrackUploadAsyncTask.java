/*
 * Uploads locally stored, unsent track logs to the server in the background and reports the
 * outcome. The constructor builds the session, settings, database and helper objects.
 * doInBackground checks the session flags, loads unsent tracks into the shared tracks field, then
 * calls dataUpload. dataUpload serializes that list into a form post and maps the server reply to
 * a status string. That string decides the session flag updates or the deletion of the posted
 * tracks, and onPostExecute hands msg to the TaskUpdater, stops TrackPostService and removes sent
 * tracks.
 */
package com.dorravio.mobile.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.model.TrackLog;
import com.dorravio.mobile.service.TrackPostService;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.TaskUpdater;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.dao.Dao;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * Class for posting tracklogs to server
 *
 */
public class TrackUploadAsyncTask extends AsyncTask<String, String, String> {
	
	private DatabaseManager dbm;
	private Context context;	
	private String serverUrl, jsonData;
	private String userName;
	private int userId, formId;
	private UtilHelper utilHelper;
	private Request request;
	private UserSessionManager session;
	private SettingPreference settings;	
	private Dao<TrackLog, Integer> trackDao;
	private List<TrackLog> tracks;
	private TaskUpdater taskUpdater;	
	private String msg;
	private static final String TAG = "TrackUploadAsyncTask";

	public TrackUploadAsyncTask(String serverUrl, String userName, int userId, Dao<TrackLog, Integer> dao,
			 Context context, TaskUpdater taskUpdater) {
		super();		
		this.context = context;
		this.serverUrl = serverUrl;
		this.userName = userName;
		this.userId = userId;
		this.trackDao = dao;
		this.taskUpdater = taskUpdater;
		session = new UserSessionManager(context);
		settings = new SettingPreference(context);
		dbm = new DatabaseManager(context);
		// If the settings map has no "formid" entry, unboxing the null into the int field throws
		// NullPointerException and construction fails.
		formId	 = (Integer) this.settings.getSettings().get("formid");
		utilHelper = new UtilHelper();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}	

	/**
	 * check active session
	 * check for payment validation
	 * if connected, upload data 
	 * 
	 * */
	@Override
	protected String doInBackground(String... params) {
		// check for an active login session token
		if(!session.isActive()){
			msg = "inactive";
		}else{
			//check there's still enough coins to continue uploading forms
			if(!session.hasPaid()){
				msg = "Insufficient balance, please top up your account.";
			}else{
				try {	
					msg = " ";
					// Loaded before the connectivity check and kept in a field because dataUpload
					// serializes this same list and only these rows are deleted on success.
					tracks = dbm.getUnsentTracks();
						if (UtilHelper.isConnected(context)) { // we have a network connection! yay!

							// allow network access on this thread
							StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
									.permitAll().build());						

							// send data on background thread
							msg = dataUpload();

							// The failure text skips all flag handling and leaves the tracks
							// stored; a reply of "false" or any other unmatched text also changes
							// nothing.
							if(!msg.equals("Unable to submit...saving form data in track")){
								if (msg.equalsIgnoreCase("expired")) {
									// Matched exactly, ignoring case, so a server body that merely
									// contains "expired" (which dataUpload passes through
									// unchanged) does not deactivate the session here.
									session.setActive(false);
								} else if (msg.equalsIgnoreCase("Insufficient balance, please top up your account.")) {
									session.setHasPaid(false);
								} else if (msg.equalsIgnoreCase("Unknown transaction type")) {
									session.setHasPaid(false);
								} else if (msg.equalsIgnoreCase("true")) {
									trackDao.delete(tracks);
								}
							}
						}else {
							// Error: no network connection!
							msg = "Unable to submit...saving form data in track";
						}								
					
				} catch (Exception e) {
					// Any exception, including one from the delete, reports the failure text, so
					// tracks stay queued for a later run.
					e.printStackTrace();
					msg = "Unable to submit...saving form data in track";
				}
			}	
		}

		return msg;
	}

	
	@Override
	protected void onPostExecute(String result) {		
		Log.d(TAG,"done with upload");
        // Passes the field msg rather than result; both hold the same value because doInBackground
        // returns msg.
        taskUpdater.update(msg, null);
		context.stopService(new Intent(context, TrackPostService.class));
		// Runs whatever the outcome, after the service is stopped.
		dbm.deleteSentTracks();
		return;
	}

	/**
	 * Posts logged tracks to server
	 */
	public String dataUpload() {
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.permitAll().build());
		Response resp = null;
		try {
			// A serialization failure is only printed, so the call below runs with whatever
			// request holds and normally fails into the error branch.
			String tracksJson = new ObjectMapper().writeValueAsString(tracks);

			System.out.println(tracksJson);
			Log.d(TAG,
					"attempting data upload");
			Log.d(TAG,
					"testing.."
							+ "sess" + tracksJson);

			FormBody formBody = new FormBody.Builder()
					.add("userid", userId + "")
					.add("tracks", tracksJson).build();
			request = utilHelper.requestbuilder(context)
					.url(serverUrl + "mobile/post-track").post(formBody)
					.build();

		} catch (Exception e2) {
			e2.printStackTrace();			
		}
		try {
			
			//get the final response string returned from servlet
			resp = utilHelper.extendedClient(new OkHttpClient(), context).newCall(request).execute();

		} catch (Exception e) {
			e.printStackTrace();
			// The extended client signals an exhausted credentials check through this exception
			// message; mapping it to "expired" makes doInBackground mark the session inactive.
			if ("Exceeded credentials check".equals(e.getMessage())) {
				Log.d(TAG,"testing expiredDialog");
				return "expired";
			}
			else{
				return "Unable to submit...saving form data in track";
			}
		}

		try {

			if(resp == null){
				throw new Exception("no response from server");
			}

			Log.d(TAG,
					"attempting data upload code "
							+ resp.code());

			// Only a 200 reply reads the body; the body is closed in both branches so the
			// connection is released.
			if (resp.code() == 200) {
				jsonData = resp.body().string();
				resp.body().close();
				Log.d(TAG,
						"Json content" + jsonData + "  string"
								+ resp.body());

				// The exact "true" is checked before the substring checks; for example a 200 body
				// of "ok" falls through to "false".
				if (jsonData.equalsIgnoreCase("true")) { // uploaded successfully!
					return jsonData;
				} else if (jsonData.contains("expired")) { // expired session
					return jsonData;										
				}else if (jsonData.contains("Unknown transaction type")) {
					return jsonData;										
				}else if (jsonData.contains("Insufficient balance, please top up your account.")) { //not enough coins
					return jsonData;
				}
				return "false";
			}

			else {
				resp.body().close();
				return "false";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when response handling throws, such as a null response or an unreadable
		// body.
		return "Unable to submit...saving form data in track";
	}
	
	
}
