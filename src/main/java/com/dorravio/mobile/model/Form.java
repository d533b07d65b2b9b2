package com.dorravio.mobile.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Stored in form_tbl with formId as the id column, so there is one row per server form id.
 * metaData holds the form's full JSON text.
 */
@DatabaseTable(tableName = "form_tbl")
public class Form implements Serializable 
{
	
	/**
	 * Short type codes kept as plain strings. Comparisons must match these exact values.
	 */
	public static final String DATACOLLECTOR = "dc";
	public static final String THIRDPARTY = "td";
	public static final String SURVEY = "sv";
	
	//This is the form ID received from the server
	//( Primary Key to avoid duplicate copies )
	@DatabaseField(columnName = "formId", id = true, unique = true)
	private int formId;

	//In order to get flexibility of storing different kinds of forms
	//in the same table or entity. We will store data in form of string.
	//We need to parse it in order 
	//to decipher the layout of the form
	@DatabaseField(columnName = "metaData")
	private String metaData;
	
	

	/**
	 * @return the metaData
	 */
	public String getMetaData() {
		// Raw JSON; it must be parsed before the layout can be used.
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

	

}
