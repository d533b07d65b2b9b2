/*
 * Builds an AreaOfInterest from the JSON string held since construction, reading its fields from
 * the parsed tree; the form id comes from the Form passed to getAOI, which must not be null.
 */
package com.dorravio.mobile.jsonconverter;

import com.dorravio.mobile.model.AreaOfInterest;
import com.dorravio.mobile.model.Form;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class AOIJson2Java {
	private String json;

	public AOIJson2Java(String json) {
		this.json = json;
	}

	public AreaOfInterest getAOI(Form form) throws JsonParseException,
			JsonMappingException, IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		AreaOfInterest areaOfInterest = new AreaOfInterest();
		JsonNode root = objectMapper.readTree(json);
		// path() never returns null, so a missing "layerofinterestid" gives 0 and missing text
		// fields give null.
		areaOfInterest.setAoiid(root.path("layerofinterestid").getLongValue());
		areaOfInterest.setName(root.path("name").getTextValue());
		areaOfInterest.setDescription(root.path("description").getTextValue());
		areaOfInterest.setFormid(form.getFormId());
		areaOfInterest.setColor(root.path("color").getTextValue());
		try {
			// get() returns null when "polygon" is absent, so toString throws; the catch logs it,
			// leaves geojson unset and still returns the object.
			areaOfInterest.setGeojson(root.get("polygon").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return areaOfInterest;
	}
}
