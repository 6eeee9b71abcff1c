/*
 * Holds one AccountUtil and one MSPDeskUtil, created when the class loads, and hands them out
 * through static getters. AccountUtil reads account and site rows: an account's default site, a
 * site's account, the MSP flag and an account's sites in row order. MSPDeskUtil builds on the
 * shared AccountUtil to find the departments whose site belongs to one of the given accounts.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.Persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Accounts, their sites and departments, read from the data.
 */
public class MSPFactory{
	private static AccountUtil accountUtil = new AccountUtil();
	private static MSPDeskUtil mspDeskUtil = new MSPDeskUtil();

	public static AccountUtil getAccountUtil(){
		return accountUtil;
	}

	public static MSPDeskUtil getMSPDeskUtil(){
		return mspDeskUtil;
	}

	public static class AccountUtil{

		public Long getDefaultSiteForAccount(Long accountId){
			return Persistence.getId(Persistence.getInstance().getRow("accounts", accountId), "/default_site");
		}

		public Long getAccountForSite(Long siteId){
			return Persistence.getId(Persistence.getInstance().getRow("sites", siteId), "/account");
		}

		public boolean isMSPOrganization(Long accountId){
			JSONObject account = Persistence.getInstance().getRow("accounts", accountId);
			// A missing account row or a missing flag both count as not MSP.
			return account != null && account.optBoolean("msp_organization");
		}

		public Map<Long, String> getSitesForAccount(Long accountId){
			Map<Long, String> sites = new LinkedHashMap<Long, String>();
			for(JSONObject site:Persistence.getInstance().getRows("sites", "/account", accountId)){
				sites.put(site.getLong("id"), site.getString("name"));
			}
			return sites;
		}
	}

	public static class MSPDeskUtil{

		// Departments of the sites of the given accounts.
		public List<Long> getDepartmentIDsForAccounts(Long[] accountIds){
			List<Long> departmentIds = new ArrayList<Long>();
			for(JSONObject department:Persistence.getInstance().getRows("departments")){
				// Each department costs one site look-up. For example, with accounts [2] and
				// departments in sites 1 and 3, where only site 3 belongs to account 2, just site
				// 3's departments are kept.
				if(Arrays.asList(accountIds).contains(accountUtil.getAccountForSite(department.getLong("site")))){
					departmentIds.add(department.getLong("id"));
				}
			}
			return departmentIds;
		}
	}
}
