/*
 * Uploads locally queued form entries in the background: each pass reads the unsent queue through
 * DatabaseManager, posts each entry's JSON to the server, and puts any .jpg and .mp3 files named
 * in that JSON into an S3 bucket using Cognito credentials. Status codes on each Queue record
 * which media step failed, so a later run resumes at that step instead of posting the form again.
 * The reply text in the shared msg field decides whether to move to the next entry, stop the pass,
 * or change session flags. When the task finishes, the last message and the unassigned form ids go
 * to TaskUpdater and UploadService is stopped.
 */
package com.dorravio.mobile.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dorravio.mobile.R;
import com.dorravio.mobile.database.DatabaseManager;
import com.dorravio.mobile.model.MediaModel;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.service.UploadService;
import com.dorravio.mobile.sharedpreference.SettingPreference;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.upload.FileChunkUploader;
import com.dorravio.mobile.util.TaskUpdater;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadAsyncTask extends AsyncTask<String, String, String> {

    /**
     * Last result text of the current step; the loop compares it to fixed phrases, and
     * onPostExecute reports its final value.
     */
    private String msg;
    private Response rpse;
    private Request request;
    private String jsonData;
    /**
     * Entry currently being processed; imageCheck and audioCheck may hand back an updated copy
     * that replaces it.
     */
    private Queue queue;
    private List<Queue> queues;
    private FileChunkUploader fileChunkUploader;
    private static final String TAG = "UploadAsyncTask";
    private int formId;

    private String userName;
    private int userId;
    private String serverUrl;
    private AmazonS3Client s3Client;

    private Dao<Queue, Integer> dataDao;
    private Dao<MediaModel, Integer> mediaDao;

    private Context context;
    /**
     * Reset at the start of imageUpload and audioUpload and set by any failed put, so one bad file
     * fails the whole media step without stopping the other files.
     */
    boolean hasIssue;
    private UserSessionManager session;
    private DatabaseManager dbm;
    /**
     * Ids of forms the server reports as unassigned; a set, so an id added both in dataUpload and
     * in the loop is kept once.
     */
    private Set<Integer> formsUnassigned;
    private SettingPreference settings;
    private TaskUpdater taskUpdater;
    private UtilHelper utilHelper;

    public UploadAsyncTask(String serverUrl, String userName, int userId, Dao<Queue, Integer> dataDao,
                           Dao<MediaModel, Integer> mediaDao, Context context, TaskUpdater taskUpdater) {

        this.context = context;
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.userId = userId;
        this.dataDao = dataDao;
        this.mediaDao = mediaDao;
        this.taskUpdater = taskUpdater;
        session = new UserSessionManager(context);
        settings = new SettingPreference(context);
        dbm = new DatabaseManager(context);
        // Snapshot taken at construction; the loop reads the current "formid" from settings again,
        // because clearForm can change it during the run.
        formId = (int) settings.getSettings().get("formid");
        formsUnassigned = new HashSet<>();
        utilHelper = new UtilHelper();

        // Cognito supplies the temporary credentials for the S3 client, with the pool id and
        // region taken from string resources.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(),
                context.getString(R.string.poolid), // Identity pool ID
                Regions.fromName(context.getString(R.string.region)) // Region
        );

        // S3 client using the Cognito credentials
        s3Client = new AmazonS3Client(
                credentialsProvider,
                Region.getRegion(context.getString(R.string.region))
        );
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Session checks run before any queue or network work; a failed check returns its message
        // with the queue untouched.
        if(!session.isActive()) {
            msg = "inactive";
        }else if(!session.hasPaid()){
            msg = "Insufficient balance, please top up your account.";
        } else {
            try {
                // Starts as a single space, so an empty queue leaves a message that matches none
                // of the stop phrases and the run ends through the sent check.
                msg = " ";
                // Each pass re-reads the unsent entries, so entries marked ALL_SENT in the
                // previous pass drop out.
                while (!isCancelled()) {
                    queues = dbm.getUnsentQueued().getAllQueue();
                    //if offline, don't attempt upload
                    if (!utilHelper.isConnected(context)) {
                        break;
                    }

                    boolean sent = false;
                    int i = 0;
                    // The index moves forward only on outcomes that allow the next entry; any
                    // other outcome breaks out of the pass.
                    while (i < queues.size() && !isCancelled()) {

                        ArrayList<String> imagePaths = new ArrayList<>();
                        ArrayList<String> audioPaths = new ArrayList<>();
                        // Unescapes slashes, so escaped slashes in the stored JSON read as plain
                        // "/" before file names are matched; escaped quotes and backslashes stay.
                        String jsonData = queues.get(i).getJsonString().replace("\\/", "/");
                        queue = queues.get(i);

                        //media files to be uploaded
                        if (jsonData.contains(".jpg") || jsonData.contains(".mp3")) {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            Iterator<String> nameItr = jsonObject.keys();

                            while (nameItr.hasNext()) {
                                String name = nameItr.next();
                                if (jsonObject.get(name).toString().contains(".jpg")) {
                                    imagePaths.add(jsonObject.get(name).toString());
                                }
                                if (jsonObject.get(name).toString().contains(".mp3")) {
                                    audioPaths.add(jsonObject.get(name).toString());
                                }
                            }

                            // Relaxes the StrictMode thread policy for this thread, so the
                            // blocking network and disk calls below raise no StrictMode penalties.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);

                            //simply upload the audio remaining
                            if(queue.getStatus() == Queue.AUDIO_FAILED_ONLY) {
                                msg = audioUpload(audioPaths, queue);
                                //upload the images remaining, then the audio
                            } else if(queue.getStatus() == Queue.IMAGE_FAILED_AUDIO) {
                                // Audio is attempted only after every pending image has gone; a
                                // failed image leaves IMAGE_FAILED_AUDIO so the audio is sent on a
                                // later run.
                                msg = imageUpload(imagePaths, queue, audioPaths);
                                if(msg.equalsIgnoreCase("Data entry submitted successfully")) {
                                    if(audioPaths.size() > 0) {
                                        msg = audioUpload(audioPaths, queue);
                                    }
                                }
                            } else if(queue.getStatus() == Queue.IMAGE_FAILED_ONLY) {
                                //upload the images remaining
                                msg = imageUpload(imagePaths, queue, audioPaths);
                            } else {
                                /**
                                 * check for images marked as no file in the data to be uploaded
                                 */
                                if (imagePaths.size() > 0) {
                                    // Drops the paths for which utilHelper.imageCheck returns
                                    // false, removing them from both the list and the stored JSON
                                    // so the posted form no longer names them.
                                    Object[] imgData = imageCheck(imagePaths, queue);
                                    // imageCheck returns a two-slot array: the trimmed path list
                                    // first, then the queue.
                                    imagePaths = (ArrayList<String>) imgData[0];
                                    queue = (Queue) imgData[1];
                                }

                                /**
                                 * check for audio marked as no file in the data to be uploaded
                                 */
                                if (audioPaths.size() > 0) {
                                    // Same trimming for audio, applied to the JSON that imageCheck
                                    // already trimmed.
                                    Object[] audData = audioCheck(audioPaths, queue);
                                    audioPaths = (ArrayList<String>) audData[0];
                                    queue = (Queue) audData[1];
                                }

                                //we simply upload form first
                                msg = dataUpload(queue);

                                // Media is sent only after the server accepts the form; with both
                                // kinds present, audio waits until all images succeed.
                                if(msg.equalsIgnoreCase("Data entry submitted successfully")) {
                                    if(imagePaths.size() > 0) {
                                        msg = imageUpload(imagePaths, queue, audioPaths);
                                        if(msg.equalsIgnoreCase("Data entry submitted successfully")) {
                                            if(audioPaths.size() > 0) {
                                                msg = audioUpload(audioPaths, queue);
                                            }
                                        }
                                    } else if(audioPaths.size() > 0){
                                        msg = audioUpload(audioPaths, queue);
                                    }
                                }
                            }
                        } else {
                            // An entry with no media names only needs the form post.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                            msg = dataUpload(queue);
                        }

                        // An online failure is treated as a problem with this entry alone, so the
                        // pass moves on; offline, the pass breaks out.
                        if(msg.equals("Unable to submit...saving form data in queue")) {
                            if(utilHelper.isConnected(context)) {
                                i++;
                                continue;
                            }
                        } else if(msg.equals("You have been unassigned from this project, Kindly refresh")) {
                            // An unassigned reply for a form other than the selected one only
                            // skips that entry; for the selected form the stored form is cleared
                            // and the pass stops.
                            formsUnassigned.add(queue.getFormId());
                            if(queue.getFormId() != (int)settings.getSettings().get("formid")) {
                                i++;
                                continue;
                            }
                            settings.clearForm();
                        } else if (msg.equalsIgnoreCase("expired")) {
                            session.setActive(false);
                        }else if(msg.equalsIgnoreCase("Insufficient balance, please top up your account.")){
                            session.setHasPaid(false);
                        }else if(msg.equalsIgnoreCase("Unknown transaction type")){
                            session.setHasPaid(false);
                        }else if(msg.equalsIgnoreCase("Data entry submitted successfully")){
                            // Marks the entry done and persists it; the sent flag lets the outer
                            // loop try another pass.
                            queue.setStatus(Queue.ALL_SENT);
                            dataDao.update(queue);
                            sent = true;
                            i++;
                            continue;
                        }else if(utilHelper.isConnected(context)){
                            //an unknown answer while online moves on to the next entry; the next
                            //run retries it
                            i++;
                            continue;
                        }
                        // Reached when offline after a failure, or after replies that end the
                        // session or the selected form.
                        break;
                    }
                    Log.d(TAG, "final message "+msg);
                    // These replies stop the whole run, not just the pass, since every later entry
                    // would get the same answer.
                    if(msg.equalsIgnoreCase("expired")
                            || msg.equalsIgnoreCase("You have been unassigned from this project, Kindly refresh")
                            || msg.equalsIgnoreCase("Unknown transaction type")
                            || msg.equalsIgnoreCase("Insufficient balance, please top up your account.")) {
                        break;
                    }
                    //get queued count to continue looping based on count; a pass that sent no entry
                    //would only fail the same way again
                    if (!sent || dbm.getUnsentQueued().getAllQueue().size() <= 0) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = "Unable to submit...saving form data in queue";
            }
        }

        return msg;
    }

    @Override
    protected void onPostExecute(String s) {
        // Reports the msg field rather than the parameter; both hold the same text because
        // doInBackground returns msg.
        taskUpdater.update(msg, formsUnassigned);
        context.stopService(new Intent(context, UploadService.class));
        Log.d(TAG, "done with upload");
    }

    /**
     * This method handles the json data upload to the database alone
     */
    public String dataUpload(Queue queue){
        // Posts username, userid, formid and the entry JSON to serverUrl + "mobile/submit-data"
        // and maps the reply to one of the phrases that doInBackground compares against.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try{
            Log.d(TAG, "attempting data upload");
            Log.d(TAG, "testing..formid"+queue.getFormId());
            Log.d(TAG, "testing..json"+queue.getJsonString().replace("\\/", "/"));
            // The data field carries the JSON with slashes unescaped, in the same form that was
            // parsed for media names.
            FormBody formBody = new FormBody.Builder()
                    .add("username", userName)
                    .add("userid", "" + userId)
                    .add("formid", "" + queue.getFormId())
                    .add("data", queue.getJsonString().replace("\\/", "/"))
                    .build();

            //send data to backend
            request = utilHelper.requestbuilder(context)
                    .url(serverUrl + "mobile/submit-data")
                    .post(formBody)
                    .build();
        } catch(Exception e){
            e.printStackTrace();
        }

        // Stays null when the call throws, which leads to the "no response" exception below and
        // the queue-saving message.
        Response rposne = null;
        try {
            rposne = utilHelper.extendedClient(new OkHttpClient(), context)
                    .newCall(request)
                    .execute();
        } catch (Exception e) {
            try {
                e.printStackTrace();
                // Only the message "Exceeded credentials check" maps to "expired"; a null message
                // makes equals throw, and the inner catch returns the queue-saving message.
                if (e.getMessage().equals("Exceeded credentials check")) {
                    Log.d(TAG, "testing expiredDialog");
                    return "expired";
                }
            } catch (Exception es) {
                es.printStackTrace();
                return "Unable to submit...saving form data in queue";
            }
        }

        try {
            if(rposne != null) {
                Log.d(TAG, "attempting data upload code "+rposne.code());
                // Only a 200 reply is read; the body is read once with string() and then closed.
                if (rposne.code() == 200) {
                    jsonData = rposne.body().string();
                    rposne.body().close();

                    Log.d(TAG, "Json content" + jsonData + "  string" + rposne.body());

                    // Returns the whole body, so the caller's exact comparisons succeed only when
                    // the body is exactly the phrase.
                    if (jsonData.contains("Data entry submitted successfully")) {
                        return jsonData;
                    } else if (jsonData.contains("You have been unassigned from this project, Kindly refresh")) {
                        formsUnassigned.add(queue.getFormId());
                        return jsonData;
                    } else if (jsonData.contains("expired")) {
                        return jsonData;
                    } else if (jsonData.contains("Unknown transaction type")) {
                        return jsonData;
                    } else if (jsonData.contains("Insufficient balance, please top up your account.")) {
                        return jsonData;
                    } else {
                        // A 200 reply with none of the known phrases counts as a failed submit.
                        return "Unable to submit...saving form data in queue";
                    }

                } else {
                    // The body is closed on non-200 replies too, before the queue-saving message
                    // is returned.
                    rposne.body().close();
                    return "Unable to submit...saving form data in queue";
                }
            } else {
                throw new Exception("no response from server");
            }
        }catch (Exception e) {
            e.printStackTrace();
            return "Unable to submit...saving form data in queue";
        }
    }

    /**
     * this handles removal of image from data to be uploaded with respect to their no file option
     * @return the remaining image paths and the updated queue
     */
    public Object[] imageCheck(ArrayList<String> imagePaths, Queue queue) {
        // Keys of the JSON values that equal a missing image path; refilled for each path checked.
        ArrayList<String> imgKeys = new ArrayList<>();
        String jsonData = queue.getJsonString().replace("\\/", "/");
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            for(int i = 0; i < imagePaths.size(); i++) {
                // For each path where utilHelper.imageCheck returns false, every key whose value
                // equals that path is collected.
                if(!utilHelper.imageCheck(imagePaths.get(i))) {
                    Iterator<String> nameItr = jsonObject.keys();
                    while (nameItr.hasNext()) {
                        String name = nameItr.next();
                        if (jsonObject.get(name).toString().contains(".jpg")) {
                            if (jsonObject.get(name).toString().equals(imagePaths.get(i))) {
                                imgKeys.add(name);
                            }
                        }
                    }
                }

                for(String key : imgKeys) {
                    // Removes the matching path from the list and its key from the JSON.
                    imagePaths.remove(jsonObject.get(key));
                    jsonObject.remove(key);
                }
                // After a removal, the next path shifts into index i, so i steps back; for
                // example, with [a.jpg, b.jpg] and a.jpg missing, the list becomes [b.jpg], i goes
                // to -1, and the loop increment checks b.jpg at 0.
                if (!imgKeys.isEmpty()) { imgKeys.clear(); i--; }
                queue.setJsonString(jsonObject.toString());
            }

            // Persisted once after the loop; if an exception skips this, the queue object may
            // already hold the trimmed JSON in memory.
            dataDao.update(queue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Object[]{imagePaths, queue};
    }

    /**
     * This method handles the upload of image files alone
     */
    public String imageUpload(ArrayList<String> imagePaths, Queue queue, ArrayList<String> audioPaths) {
        // Only files listed by dbm.getFailedMedia("image") are sent and the rest count as done; if
        // that lookup throws, the list stays empty and the method reports success without sending
        // anything.
        hasIssue = false;
        List<String> remainingFiles = new ArrayList<>();
        try {
            remainingFiles = dbm.getFailedMedia("image");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Log.d(TAG, "attempting image files to upload "+imagePaths.size());
            for(int i = 0; i < imagePaths.size(); i++) {
                String name = imagePaths.get(i);
                if(remainingFiles.contains(name)) {
                    // The JSON value serves both as the file name under utilHelper.imagePath() and
                    // as the S3 object key; dbm.updateMedia records each successful put.
                    File file = new File(utilHelper.imagePath() + File.separator + name);
                    try {
                        s3Client.putObject(context.getString(R.string.bucket), name, file);
                        dbm.updateMedia(name);
                    } catch(Exception ex) {
                        //ensure markers for form with remaining files
                        hasIssue = true;
                        // Resume marker: IMAGE_FAILED_AUDIO if audio is still pending, otherwise
                        // IMAGE_FAILED_ONLY. For example, one failed image with two audio files
                        // gives IMAGE_FAILED_AUDIO.
                        if(audioPaths.size() > 0) {
                            queue.setStatus(Queue.IMAGE_FAILED_AUDIO);
                        } else {
                            queue.setStatus(Queue.IMAGE_FAILED_ONLY);
                        }
                        dataDao.update(queue);
                    }
                }
            }
            // A failure does not stop the loop, so every remaining image is still tried before the
            // status is written again and failure is returned.
            if(hasIssue) {
                if(audioPaths.size() > 0) {
                    queue.setStatus(Queue.IMAGE_FAILED_AUDIO);
                } else {
                    queue.setStatus(Queue.IMAGE_FAILED_ONLY);
                }
                dataDao.update(queue);
                return "Unable to submit...saving form data in queue";
            }

            return "Data entry submitted successfully";
        }catch (Exception e) {
            e.printStackTrace();
            return "Unable to submit...saving form data in queue";
        }
    }

    /**
     * This method handles the upload of audio files alone
     */
    public String audioUpload(ArrayList<String> audioPaths, Queue queue) {
        // Same flow as imageUpload, except that any failure always leaves AUDIO_FAILED_ONLY,
        // because audio is the last step.
        hasIssue = false;
        List<String> remainingFiles = new ArrayList<>();
        try {
            remainingFiles = dbm.getFailedMedia("audio");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Log.d(TAG, "attempting audio files to upload " + audioPaths.size());
            for (int i = 0; i < audioPaths.size(); i++) {
                String name = audioPaths.get(i);
                // Only files still listed by dbm.getFailedMedia("audio") are sent; an empty list
                // means success with no upload.
                if(remainingFiles.contains(name)){
                    File file = new File(utilHelper.audioPath() + File.separator + name);
                    Log.d(TAG, "attempting audio upload "+file.length()+" "+file.getName()+" "+i);
                    try {
                        s3Client.putObject(context.getString(R.string.bucket), name, file);
                        dbm.updateMedia(name);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        //ensure markers for form with remaining files
                        queue.setStatus(Queue.AUDIO_FAILED_ONLY);
                        dataDao.update(queue);
                        hasIssue = true;
                    }
                }
            }
            // The status is written again after the loop and the queue-saving message is returned,
            // so the next run retries only the audio.
            if(hasIssue) {
                queue.setStatus(Queue.AUDIO_FAILED_ONLY);
                dataDao.update(queue);
                return "Unable to submit...saving form data in queue";
            }
            return "Data entry submitted successfully";
        } catch (Exception e) {
            e.printStackTrace();
            // Unexpected errors also leave the resume status; its own update is guarded, so a
            // database error here still returns the failure message.
            queue.setStatus(Queue.AUDIO_FAILED_ONLY);
            try {
                dataDao.update(queue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "Unable to submit...saving form data in queue";
        }
    }

    /**
     * this handles removal of audio paths from data to be uploaded with respect to their no file option
     * @return the remaining audio paths and the updated queue
     */
    public Object[] audioCheck(ArrayList<String> audioPaths, Queue queue) {
        // Mirrors imageCheck for .mp3 values, using utilHelper.audioCheck and utilHelper.audioPath
        // rules.
        ArrayList<String> audKeys = new ArrayList<>();
        String jsonData = queue.getJsonString().replace("\\/", "/");
        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            for(int i = 0; i < audioPaths.size(); i++) {
                // For each path where utilHelper.audioCheck returns false, every key whose value
                // equals that path is collected.
                if(!utilHelper.audioCheck(audioPaths.get(i))) {
                    Iterator<String> nameItr = jsonObject.keys();
                    while (nameItr.hasNext()) {
                        String name = nameItr.next();
                        if (jsonObject.get(name).toString().contains(".mp3")) {
                            if (jsonObject.get(name).toString().equals(audioPaths.get(i))) {
                                audKeys.add(name);
                            }
                        }
                    }
                }

                for(String key : audKeys) {
                    // Removes the matching path from the list and its key from the JSON.
                    audioPaths.remove(jsonObject.get(key));
                    jsonObject.remove(key);
                }
                // Steps the index back after a removal, because the next path has shifted into
                // index i.
                if (!audKeys.isEmpty()) { audKeys.clear(); i--; }
                queue.setJsonString(jsonObject.toString());
            }

            // Persisted once after the loop; an exception skips the update, but the queue object
            // may already carry the trimmed JSON in memory.
            dataDao.update(queue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Object[]{audioPaths, queue};
    }
}
