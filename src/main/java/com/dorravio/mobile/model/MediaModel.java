package com.dorravio.mobile.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A media file (image or audio) of an entry, stored in media_tbl. status 0 means not yet
 * uploaded, 1 uploaded.
 */
@DatabaseTable(tableName = "media_tbl")
public class MediaModel implements Serializable
{
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	//file name of the media, as stored in the entry
	@DatabaseField(columnName = "mediapath")
	private String mediaPath;

	@DatabaseField(columnName = "status")
	private int status;

	//"image" or "audio"
	@DatabaseField(columnName = "type")
	private String mediaType;

	public String getMediaPath() {
		return mediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
}
