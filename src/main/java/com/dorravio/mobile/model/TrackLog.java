/*
 * ORMLite entity for one location fix. It holds latitude, longitude, time, accuracy, speed, upload
 * status and a session string, with a local id that the database generates.
 */
package com.dorravio.mobile.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A logged location, stored in track_tbl. status 0 means not yet posted, 1 posted.
 * The getters are the keys of the JSON posted to the server; the local id has none, so it is
 * not posted.
 */
@DatabaseTable(tableName = "track_tbl")
public class TrackLog implements Serializable
{
	/**
	 * Leave this at 0 when creating a row: ORMLite assigns the id on insert.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	@DatabaseField(columnName = "latitude")
	private double latitude;

	@DatabaseField(columnName = "longitude")
	private double longitude;

	/**
	 * A null timestamp is stored as a null column. It is also the value the JSON key of the same
	 * name carries when the fix is posted.
	 */
	@DatabaseField(columnName = "timestamp", dataType = DataType.DATE)
	private Date timestamp;

	@DatabaseField(columnName = "accuracy")
	private float accuracy;

	@DatabaseField(columnName = "speed")
	private float speed;

	/**
	 * A new object starts at 0, which is not yet posted, until it is set to 1.
	 */
	@DatabaseField(columnName = "status")
	private int status;

	@DatabaseField(columnName = "session")
	private String session;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	/**
	 * Because every getter becomes a JSON key, the status and session are posted along with the
	 * location values.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}
}
