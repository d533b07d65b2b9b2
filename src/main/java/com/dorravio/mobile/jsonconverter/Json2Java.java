/*
 * Wraps a JSON string as a Form: getInt reads "formid", throwing if it is absent or not numeric,
 * and the whole string is kept as metadata.
 */
package com.dorravio.mobile.jsonconverter;

import com.dorravio.mobile.model.Form;

import org.json.JSONObject;

public class Json2Java {
	private String json;

	public Json2Java(String json) {
		this.json = json;
	}

	public Form getForm() throws Exception {
		Form form = new Form();

		JSONObject rootJsonObject = new JSONObject(json);

		form.setFormId(rootJsonObject.getInt("formid"));
		form.setMetaData(json);

		return form;
	}
}
