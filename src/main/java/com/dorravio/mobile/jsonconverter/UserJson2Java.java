/*
 * Maps a JSON string given at construction to a User by parsing it into a tree on each getUser
 * call and copying seven fields.
 */
package com.dorravio.mobile.jsonconverter;

import com.dorravio.mobile.model.User;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class UserJson2Java {

private String json;
	
	public UserJson2Java(String json) 
	{
		this.json=json;
	}
	
	public User getUser() throws JsonParseException, JsonMappingException, IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		User user=new User();
		JsonNode root= objectMapper.readTree(json);
		// An absent or non-numeric "userid" gives 0, and any absent or non-text string field gives
		// null rather than an exception.
		user.setUserId(root.path("userid").getIntValue());
		user.setUserName(root.path("username").getTextValue());
		user.setFullName(root.path("fullname").getTextValue());
		user.setEmail(root.path("email").getTextValue());
		user.setCompany(root.path("company").getTextValue());
		user.setPhone(root.path("phone").getTextValue());
		user.setType(root.path("type").getTextValue());
		return user;
		
	}
	
}
