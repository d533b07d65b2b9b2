package com.dorravio.mobile.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory holder for forms, not a stored table.
 */
public class FormList
{
	private List<Form> allForms = new ArrayList<Form>();

	public List<Form> getAllForms() {
		return allForms;
	}

	public void setAllForms(List<Form> allForms) {
		this.allForms = allForms;
	}
}
