package com.dorravio.mobile.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An area of interest of a form, stored in aoi_tbl with the server's aoiid as the id column.
 * geojson holds the polygon's raw JSON text.
 */
@DatabaseTable(tableName = "aoi_tbl")
public class AreaOfInterest implements Serializable
{
	@DatabaseField(columnName = "aoiid", id = true)
	private long aoiid;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "description")
	private String description;

	@DatabaseField(columnName = "formId")
	private int formid;

	@DatabaseField(columnName = "color")
	private String color;

	@DatabaseField(columnName = "geojson")
	private String geojson;

	public void setAoiid(long aoiid) {
		this.aoiid = aoiid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFormid(int formid) {
		this.formid = formid;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getGeojson() {
		return geojson;
	}

	public void setGeojson(String geojson) {
		this.geojson = geojson;
	}
}
