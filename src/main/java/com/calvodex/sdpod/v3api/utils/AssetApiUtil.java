/*
 * Data look-ups for the v3 asset API: asset names, states by ownership rule, cost factors, child
 * assets, component and network-adapter checks, IP addresses and vendor prices. Most methods are
 * static and read rows through Persistence. isAssetExist and getCombinedIPAddress are instance
 * methods, reached through the shared instance that getInstance makes on first call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asset look-ups of the v3 API, read from the data.
 */
public class AssetApiUtil{
	private static AssetApiUtil assetApiUtil = null;

	public static AssetApiUtil getInstance(){
		if(assetApiUtil == null){
			assetApiUtil = new AssetApiUtil();
		}
		return assetApiUtil;
	}

	public boolean isAssetExist(String assetName){
		for(JSONObject asset:Persistence.getInstance().getRows("assets")){
			// Names match ignoring case, so PC-01 and pc-01 count as the same, and a row with no
			// name reads as an empty string.
			if(asset.optString("name").equalsIgnoreCase(assetName)){
				return true;
			}
		}
		return false;
	}

	public static Long getAssetStateId(String stateName){
		return CommonAssetUtil.getInstance().getAssetStateId(stateName);
	}

	// States whose owner is mandatory, or optional when justOwnership is set.
	public static ArrayList<Long> getOwnerMandatoryStates(boolean justOwnership){
		ArrayList<Long> stateIds = new ArrayList<Long>();
		for(JSONObject state:Persistence.getInstance().getRows("states", "/owner", justOwnership ? "optional" : "mandatory")){
			stateIds.add(state.getLong("id"));
		}
		return stateIds;
	}

	public static Long getCostFactorIdForResourceCostId(Long costId){
		return Persistence.getId(Persistence.getInstance().getRow("resource_costs", costId), "/cost_factor");
	}

	public static List<Long> getImmediateAssociatedResources(Long assetId, boolean immediate){
		List<Long> resourceIds = new ArrayList<Long>();
		// Gathers assets whose used_by_asset reference points straight at assetId, one level deep.
		for(JSONObject asset:Persistence.getInstance().getRows("assets", "/used_by_asset/id", assetId)){
			resourceIds.add(asset.getLong("id"));
		}
		return resourceIds;
	}

	public static boolean isComponentByResourceId(Long resourceId){
		JSONObject asset = Persistence.getInstance().getRow("assets", resourceId);
		// Resolves the asset's product, then asks AssetUtil whether that product's type is a
		// component.
		return asset != null && AssetUtil.getInstance().isComponent(Persistence.getId(asset, "/product/id"));
	}

	public static boolean isNWAdapterAllowed(Long productTypeId){
		JSONObject productType = Persistence.getInstance().getRow("product_types", productTypeId);
		return productType != null && productType.optBoolean("network_adapters");
	}

	// A bracketed literal is parsed without a name look-up.
	public static boolean isIpv6Address(String address){
		try{
			return InetAddress.getByName("[" + address + "]") != null;
		}catch(UnknownHostException e){
			return false;
		}
	}

	public String getCombinedIPAddress(List<String> ipAddresses){
		return String.join(",", ipAddresses);
	}

	public static Double getPriceForVendor(Long vendorId, Long productId){
		JSONObject vendor = Persistence.getInstance().getRow("vendors", vendorId);
		// optQuery follows the JSON pointer /prices/<productId>. For example, prices {"7":150}
		// with product 7 give 150.0, while a missing or non-numeric price gives null.
		Object price = vendor == null ? null : vendor.optQuery("/prices/" + productId);
		return price instanceof Number ? ((Number)price).doubleValue() : null;
	}
}
