package com.dorravio.mobile.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * dateCollected is the id column, so two entries with the same collection time collide. formId is
 * not unique, so one form can have many queued entries.
 */
@DatabaseTable(tableName = "queue_tbl")
public class Queue implements Serializable 
{
	
	/**
	 * Status values stored in the status column. Only ALL_SENT (4) means everything was delivered.
	 * Values 0 to 3 mean some part still failed.
	 */
	public static final int ALL_FAILED = 0;
	public static final int IMAGE_FAILED_AUDIO = 1;
	public static final int AUDIO_FAILED_ONLY = 2;
	public static final int IMAGE_FAILED_ONLY = 3;
	public static final int ALL_SENT =4;
	
	
	@DatabaseField(columnName = "formId")
	private int formId;

	
	@DatabaseField(columnName = "metaData")
	private String metaData;
	
	@DatabaseField(columnName = "status")
	private int status;
	
	/**
	 * The field name differs from the column name "data". Renaming the field keeps the column.
	 */
	@DatabaseField(columnName = "data")
	private String jsonString;
	/**
	 * Must be set before saving, because the row is keyed by this date.
	 */
	@DatabaseField(columnName = "dateCollected" , dataType = DataType.DATE, id = true)
	private Date dateCollected;
	
	

	/**
	 * @return the metaData
	 */
	public String getMetaData() {
		return metaData;
	}

	/**
	 * @param metaData
	 *            the metaData to set
	 */
	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	/**
	 * @return the formId
	 */
	public int getFormId() {
		return formId;
	}

	/**
	 * @param formId
	 *            the formId to set
	 */
	public void setFormId(int formId) {
		this.formId = formId;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the jsonString
	 */
	public String getJsonString() {
		return jsonString;
	}

	/**
	 * @param jsonString the jsonString to set
	 */
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * @return the dateCollected
	 */
	public Date getDateCollected() {
		return dateCollected;
	}

	/**
	 * @param dateCollected the dateCollected to set
	 */
	public void setDateCollected(Date dateCollected) {
		this.dateCollected = dateCollected;
	}

	
	

}
