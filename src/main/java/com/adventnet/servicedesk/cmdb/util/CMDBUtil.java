/*
 * Maps a CI id to the asset id held in its cis row, through one shared instance made on first use.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.Persistence;

/**
 * CMDB look-ups: the asset behind a CI.
 */
public class CMDBUtil{
	private static CMDBUtil cmdbUtil = null;

	public static CMDBUtil getInstance(){
		if(cmdbUtil == null){
			cmdbUtil = new CMDBUtil();
		}
		return cmdbUtil;
	}

	public Long getResourceID(Long ciId){
		return Persistence.getId(Persistence.getInstance().getRow("cis", ciId), "/asset_id");
	}
}
