/*
 * Stores and queries forms, queued submissions, areas of interest, media records and track logs
 * through an ORMLite helper. Each query, save or delete opens the helper through getHelper, which
 * caches it in dbHelper, and calls releaseHelper before returning. SQL failures are caught and
 * printed: readers then return the empty container created before the query, and deleteQueued and
 * deleteTracks return false. The getDataDao, getMediaDao and getTrackDao accessors open the helper
 * and leave it open for the caller to release.
 */
package com.dorravio.mobile.database;

import android.content.Context;
import android.util.Log;

import com.dorravio.mobile.jsonconverter.Json2Java;
import com.dorravio.mobile.model.AreaOfInterest;
import com.dorravio.mobile.model.Form;
import com.dorravio.mobile.model.FormList;
import com.dorravio.mobile.model.MediaModel;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.model.QueueList;
import com.dorravio.mobile.model.TrackLog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DatabaseManager 
{

    private static final String TAG = DatabaseManager.class.getSimpleName();
    private FormDbHelper dbHelper = null;
    private Context context;
    /**
     * Holds the form parsed for the current row in saveForms; after a failed row it still refers
     * to the previous one.
     */
    Form form;
    
    private Dao<Form, Integer> formDao = null;
    

    public DatabaseManager(Context ctx){
    	context = ctx;
    }

    /**
     * Opens the helper through OpenHelperManager only when none is cached; the context argument
     * matters only on that opening call.
     */
    public FormDbHelper getHelper(Context context)
    {
        if (dbHelper == null)
        {
             dbHelper = OpenHelperManager.getHelper(context,FormDbHelper.class);
        }
        return dbHelper;
    }

    /**
     * Clears the cache after releasing, so a repeated call does nothing and the next getHelper
     * opens the helper again.
     */
    public void releaseHelper()
    {
        if (dbHelper != null)
        {
             OpenHelperManager.releaseHelper();
             dbHelper = null;
        }
    }

    public void saveFormList(FormList formList){
	    try {
			formDao = getHelper(context).getFormDao();
			// Each form is written with createOrUpdate, so an existing row with the same id is
			// overwritten; a failing row is printed and the loop continues.
			for(int i = 0; i< formList.getAllForms().size(); i++){
				try {
					formDao.createOrUpdate(formList.getAllForms().get(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d("DatabaseManager", "insert");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	    releaseHelper();
    }
   
    public void saveForms(JSONArray jArray){
	    try {
			formDao = getHelper(context).getFormDao();
			for(int i = 0; i< jArray.length(); i++){
				try {
					// The id comes from the "formid" key and the metadata is the whole raw object
					// text, both replacing what the converter set; createIfNotExists leaves an
					// existing row with that id unchanged.
					form = (new Json2Java(jArray.getJSONObject(i).toString())).getForm();
					Log.d("DatabaseManager", "insert test "+form.getMetaData()+"..."+jArray.getJSONObject(i).toString()+".."+jArray.length());
					form.setFormId(jArray.getJSONObject(i).getInt("formid"));
					form.setMetaData(jArray.getJSONObject(i).toString());
					formDao.createIfNotExists(form);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d("DatabaseManager", "insert "+(form == null ? null : form.getMetaData()));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	    releaseHelper();
    }
    
   
    public void deleteForm(int formId){
	    try {
	    	formDao = getHelper(context).getFormDao();
	    	formDao.deleteById(formId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    releaseHelper();
    }
    public FormList getForms(){
    	FormList formList = new FormList();
        try {
        	formList.setAllForms(getHelper(context).getFormDao().queryForAll());
	        for(int i=0; i<formList.getAllForms().size(); i++){
	        	
	        	Log.d("DatabaseManager", "Db testing form list "+formList.getAllForms().get(i).getFormId());
	        }
		} catch (SQLException e) {
			e.printStackTrace();
		}

	    releaseHelper();
		return formList;
    	
    }
    /**
     * Every Queue row for formId, whatever its status, newest dateCollected first.
     */
    public QueueList getAllQueued(int formId){
    	QueueList dataList = new QueueList();
		try {
		
			QueryBuilder<Queue, Integer> qb = getHelper(context).getDataDao().queryBuilder();
			qb.where().eq("formId", formId); 
			qb.orderBy("dateCollected", false);
			dataList.setAllQueue(qb.query());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    releaseHelper();
		return dataList;
    }
    
    public QueueList getUnsentQueued(int formId){
    	QueueList dataList = new QueueList();
		try {
		
			QueryBuilder<Queue, Integer> qb = getHelper(context).getDataDao().queryBuilder();
			// Queue status below ALL_SENT counts as unsent and ALL_SENT as sent (see getSentQueued). Newest
			// first, since false orders dateCollected descending.
			qb.where().eq("formId", formId).and().lt("status", Queue.ALL_SENT); 
			qb.orderBy("dateCollected", false);
			dataList.setAllQueue(qb.query());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    releaseHelper();
		return dataList;
    }
  
    public List<AreaOfInterest> getAoi(int formId){
    	List<AreaOfInterest> aoiList = new ArrayList<AreaOfInterest>();
		try {
		
			QueryBuilder<AreaOfInterest, Integer> qb = getHelper(context).getAoiDao().queryBuilder();
			qb.where().eq("formId", formId); 
			aoiList = qb.query();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    releaseHelper();
	    
		return aoiList;
    }
    /**
     * Returns the paths of media rows with status 0 and the given type; updateMedia sets status 1
     * for a path, which removes it from this list.
     */
    public List<String> getFailedMedia(String type){
    	List<MediaModel> mediaList = new ArrayList<MediaModel>();
    	List<String> mediaPaths = new ArrayList<String>();
		try {
		
			QueryBuilder<MediaModel, Integer> qb = getHelper(context).getMediaDao().queryBuilder();
			qb.where().eq("status", 0).and().eq("type", type); 
			mediaList = qb.query();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    releaseHelper();
	    for(MediaModel m : mediaList){
	    	mediaPaths.add(m.getMediaPath());
	    }
		return mediaPaths;
    }
    public void updateMedia(String filePath){
   	 MediaModel mediaModel = new MediaModel();
        try {
     	   Dao<MediaModel, Integer> mediaModelDao= getHelper(context).getMediaDao();
     	  QueryBuilder<MediaModel, Integer> qb = mediaModelDao.queryBuilder();
		// Only the first row that matches the path is changed; with no match the table is left as
		// it was.
		qb.where().eq("mediapath", filePath); 
		mediaModel = qb.queryForFirst();
		
		if (mediaModel != null) {
			mediaModel.setStatus(1);
			mediaModelDao.update(mediaModel);
		}
     	   
		} catch (SQLException e) {
			e.printStackTrace();
		}

        releaseHelper();
   }
    public QueueList getSentQueued(int formId){
    	QueueList dataList = new QueueList();
		try {
		
			QueryBuilder<Queue, Integer> qb = getHelper(context).getDataDao().queryBuilder();
			qb.where().eq("formId", formId).and().eq("status", Queue.ALL_SENT); 
			qb.orderBy("dateCollected", false);
			dataList.setAllQueue(qb.query());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    releaseHelper();
		return dataList;
    }
    
    /**
     * Deletes every Queue row for formId in any status; it returns true whenever the query and
     * delete raise no SQLException, even if no rows matched.
     */
    public boolean deleteQueued(int formId){
    	QueueList dataList = new QueueList();
		try {
			
			Dao<Queue, Integer> queueDao = getHelper(context).getDataDao();
			QueryBuilder<Queue, Integer> qb = queueDao.queryBuilder();
			qb.where().eq("formId", formId); 
			queueDao.delete(qb.query());
			releaseHelper();
			return true;
			
		} catch (SQLException e) {
			e.printStackTrace();
			releaseHelper();
			return false; 
		}

    }
   
    
    /**
     * Clears every TrackLog row, sent or not; Queue rows are left untouched.
     */
    public boolean deleteTracks(){
    	QueueList dataList = new QueueList();
		try {
			
			Dao<TrackLog, Integer> trackDao = getHelper(context).getTrackDao();
			QueryBuilder<TrackLog, Integer> qb = trackDao.queryBuilder();
			trackDao.delete(qb.query());
			releaseHelper();
			return true;
			
		} catch (SQLException e) {
			e.printStackTrace();
			releaseHelper();
			return false;
		}
    }
    /**
     * Same filter and order as the per-form version, but across all forms.
     */
    public QueueList getUnsentQueued(){
    	QueueList dataList = new QueueList();
		try {
		
			QueryBuilder<Queue, Integer> qb = getHelper(context).getDataDao().queryBuilder();
			qb.where().lt("status", Queue.ALL_SENT); 
			qb.orderBy("dateCollected", false);
			dataList.setAllQueue(qb.query());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    releaseHelper();
		return dataList;
    }
    /**
     * Track rows with status below 1, oldest timestamp first, since true orders ascending.
     */
    public List<TrackLog> getUnsentTracks(){
    	List<TrackLog> dataList = new ArrayList<TrackLog>();
		try {
		
			QueryBuilder<TrackLog, Integer> qb = getHelper(context).getTrackDao().queryBuilder();
			qb.where().lt("status", 1); 
			qb.orderBy("timestamp", true);
			dataList = qb.query();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    releaseHelper();
		return dataList;
    }
    /**
     * These return a DAO without releasing the helper, so the caller must call releaseHelper when
     * done.
     */
    public Dao<Queue, Integer> getDataDao(){
    	return getHelper(context).getDataDao();
    }
    public Dao<MediaModel, Integer> getMediaDao(){
    	return getHelper(context).getMediaDao();
    }
    public Dao<TrackLog, Integer> getTrackDao(){
    	return getHelper(context).getTrackDao();
    }
    
   
    /**
     * Removes only track rows whose status is exactly 1; the rows below 1 that getUnsentTracks
     * returns are kept.
     */
    public void deleteSentTracks(){
    	List<TrackLog> dataList = new ArrayList<TrackLog>();
    	try {
			
			Dao<TrackLog, Integer> qd = getHelper(context).getTrackDao();
			QueryBuilder<TrackLog, Integer> qb = qd.queryBuilder();
			qb.where().eq("status", 1); 
			qd.delete(qb.query());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
        releaseHelper();
    }
}
