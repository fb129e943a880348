/*
 * Fixed names for candidates: a resource path, a query parameter key and an unmodifiable set of
 * attribute names.
 */
package com.gartetec.common;

import java.util.Set;

public class Candidates {
	public static final class QueryParameters {
		public static final String PROJECT_LABEL = "projectLabel";
	}
	public static final String RESOURCE_PATH = "/candidates";
	
	
	public static final Set<String> attributes;
	
	static {
		final String [] tmp = {
				"name", "alternativeName", "firstName", "address", "dept",
				 "email", "fax", "isQualityAssuranceManager", "jobTitle",
				 "ldapId", "mobile", "osUserName", "phone", "site",
				 "accessRights",
				 "identity"
				 };
		// Set.of throws at class load if any name appears twice, so each entry must be unique.
		attributes = Set.of(tmp);
	}
	
	
	
	
}
