package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.Persistence;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Depreciation of an asset or a product, as the row holds it; null where it has none.
 */
public class DepreciationUtil{

	public TreeMap getResourceDepreciationInfoAsTreeMap(Long resourceId){
		return getDepreciationInfo(Persistence.getInstance().getRow("assets", resourceId));
	}

	public TreeMap getComponentDepreciationInfoAsTreeMap(Long productId){
		return getDepreciationInfo(Persistence.getInstance().getRow("products", productId));
	}

	private TreeMap getDepreciationInfo(JSONObject row){
		JSONObject depreciation = row == null ? null : row.optJSONObject("depreciation");
		return depreciation == null ? null : new TreeMap(depreciation.toMap());
	}
}
