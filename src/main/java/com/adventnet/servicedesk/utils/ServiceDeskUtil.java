/*
 * Answers questions about the acting user, whose id APIContext holds for the request in hand,
 * along with user rows, department lists and the licence edition. getUser reads a users row, and
 * the site, associated-site, restriction and role checks all read that row. isRestrictedAccess and
 * isUserContainsRole take the user from APIContext, so it must be set first. One shared instance
 * is made on first use.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.Persistence;
import com.calvodex.license.LicenseServer;
import com.calvodex.sdpod.v3api.APIContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The acting user, users' sites and departments, and the licence edition.
 */
public class ServiceDeskUtil{
	private static ServiceDeskUtil serviceDeskUtil = null;

	public static ServiceDeskUtil getInstance(){
		if(serviceDeskUtil == null){
			serviceDeskUtil = new ServiceDeskUtil();
		}
		return serviceDeskUtil;
	}

	public Long getUserId(){
		return APIContext.getLoggedInUserId();
	}

	public static boolean isMSPLicense(){
		return LicenseServer.isMSPEdition();
	}

	private JSONObject getUser(Long userId){
		return Persistence.getInstance().getRow("users", userId);
	}

	public Long getUserSite(Long userId){
		return Persistence.getId(getUser(userId), "/site");
	}

	public List<Long> getAssociatedSites(Long userId){
		List<Long> siteIds = new ArrayList<Long>();
		// A user row without an associated_sites array makes getJSONArray throw JSONException.
		JSONArray sites = getUser(userId).getJSONArray("associated_sites");
		for(int ind=0;ind<sites.length();ind++){
			siteIds.add(sites.getLong(ind));
		}
		return siteIds;
	}

	// Departments of the given sites; no caller narrows them with the other filters.
	public Map<Long, String> getAllDepartmentsToSelect(Object[] siteIds, Object... filters){
		Map<Long, String> departments = new LinkedHashMap<Long, String>();
		for(JSONObject department:Persistence.getInstance().getRows("departments")){
			// Department rows match by their Long site id, so siteIds must hold Long values.
			if(Arrays.asList(siteIds).contains(department.getLong("site"))){
				departments.put(department.getLong("id"), department.getString("name"));
			}
		}
		return departments;
	}

	public boolean isRestrictedAccess(){
		return getUser(getUserId()).optBoolean("restricted");
	}

	public boolean isUserContainsRole(String role){
		// Role names are compared with equals against the strings in the user's roles array.
		return getUser(getUserId()).getJSONArray("roles").toList().contains(role);
	}
}
