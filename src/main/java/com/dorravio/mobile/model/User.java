/*
 * ORMLite entity for the logged-in user's profile. The server's userId is the primary key, so
 * storing the same user again targets the same row instead of adding a new one. Only the id and
 * the full name are read back through getters.
 */
package com.dorravio.mobile.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The logged-in user, stored in user_tbl with the server's userId as the id column.
 */
@DatabaseTable(tableName = "user_tbl")
public class User implements Serializable
{
	/**
	 * The id is not generated, so callers must set it before the row is created. A second user
	 * with the same id refers to the same row.
	 */
	@DatabaseField(columnName = "userId", id = true)
	private int userId;

	@DatabaseField(columnName = "userName")
	private String userName;

	@DatabaseField(columnName = "fullName")
	private String fullName;

	@DatabaseField(columnName = "email")
	private String email;

	@DatabaseField(columnName = "company")
	private String company;

	@DatabaseField(columnName = "phone")
	private String phone;

	@DatabaseField(columnName = "type")
	private String type;

	/**
	 * This value is the DAO key, and its int type matches the Integer key of the user DAO.
	 */
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setType(String type) {
		this.type = type;
	}
}
