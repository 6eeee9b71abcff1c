/*
 * Name-to-id and id-to-name look-ups over the states and cost_factors tables, plus an asset's site
 * id, all read through Persistence. One shared instance is made on the first getInstance call.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.persistence.Persistence;

import org.json.JSONObject;

/**
 * States, cost factors and asset sites, read from the data.
 */
public class CommonAssetUtil{
	private static CommonAssetUtil commonAssetUtil = null;

	public static CommonAssetUtil getInstance(){
		if(commonAssetUtil == null){
			commonAssetUtil = new CommonAssetUtil();
		}
		return commonAssetUtil;
	}

	public Long getAssetStateId(String stateName){
		return Persistence.getId(Persistence.getInstance().getRow("states", "/name", stateName), "/id");
	}

	public String getCostFactor(Long costFactorId){
		JSONObject costFactor = Persistence.getInstance().getRow("cost_factors", costFactorId);
		// An unknown cost factor id gives null instead of failing on getString.
		return costFactor == null ? null : costFactor.getString("name");
	}

	public Long getCostFactorId(String costFactorName){
		return Persistence.getId(Persistence.getInstance().getRow("cost_factors", "/name", costFactorName), "/id");
	}

	public Long getAssetSiteId(Long resourceId){
		return Persistence.getId(Persistence.getInstance().getRow("assets", resourceId), "/site/id");
	}
}
