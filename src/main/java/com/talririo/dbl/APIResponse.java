/*
 * Holds a reply body: a status code plus two untyped lists, user details and documents, set and
 * read through plain accessors; the no-argument constructor leaves both lists null.
 */
package com.talririo.dbl;

import java.util.List;

class APIResponse {

	private int status;
	private List UserDetails;
	private List Documets;
	
	public APIResponse() {
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List getUserDetails() {
		return UserDetails;
	}

	public void setUserDetails(List UserDetails) {
		this.UserDetails = UserDetails;
	}
	
	public List getDocumets() {
		return Documets;
	}

	public void setDocumets(List Documets) {
		this.Documets = Documets;
	}

	public APIResponse(int s) {
		status = s;
	}
}
