/*
 * Answers product, asset and IT-licence questions by reading rows through Persistence. Most
 * product questions go through getProductType, so a product's component, IT and type-name answers
 * all come from its one product_types row. isLicenseCountAvailable joins the pieces: it takes the
 * disposed and expired state ids from ResourceStateInfoUtil, counts the IT assets outside those
 * states and compares the count with the allowance LicenseServer gives. One shared instance is
 * created on the first getInstance call and reused afterwards.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.license.LicenseServer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Product type, asset and licence answers, read from the data.
 */
public class AssetUtil{
	private static AssetUtil assetUtil = null;

	public static AssetUtil getInstance(){
		if(assetUtil == null){
			assetUtil = new AssetUtil();
		}
		return assetUtil;
	}

	/**
	 * Two reads: the product row, then the product_types row named by the product's /type
	 * reference.
	 */
	private JSONObject getProductType(Long productId){
		Long typeId = Persistence.getId(Persistence.getInstance().getRow("products", productId), "/type");
		return Persistence.getInstance().getRow("product_types", typeId);
	}

	public boolean isComponent(Long productId){
		JSONObject productType = getProductType(productId);
		// optBoolean gives false for a missing flag, so a type row without "component", or no type
		// row at all, means not a component.
		return productType != null && productType.optBoolean("component");
	}

	public Long getComponentTypeId(Long productId){
		return Persistence.getId(getProductType(productId), "/id");
	}

	public Long getComponentTypeId(String productTypeName){
		return Persistence.getId(Persistence.getInstance().getRow("product_types", "/name", productTypeName), "/id");
	}

	// The present name of the product type first called defaultName.
	public String getEditedProductType(String defaultName){
		JSONObject productType = Persistence.getInstance().getRow("product_types", "/default_name", defaultName);
		return productType == null ? null : productType.getString("name");
	}

	public String getComponentType(Long productId){
		JSONObject productType = getProductType(productId);
		return productType == null ? null : productType.getString("name");
	}

	public boolean isITResource(Long productId){
		JSONObject productType = getProductType(productId);
		return productType != null && productType.optBoolean("it");
	}

	public boolean isITAsset(Long productId){
		return isITResource(productId);
	}

	public int getWorkstationCount(){
		return LicenseServer.getAllowedITAssets();
	}

	// IT assets that are neither expired nor disposed are fewer than the licence allows.
	public boolean isLicenseCountAvailable(){
		List<Long> inactiveStates = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
		int count = 0;
		for(JSONObject asset:Persistence.getInstance().getRows("assets")){
			// An asset counts when its product's type has the IT flag and its state id is not in
			// the inactive list. For example, with an allowance of 5 and four such assets, 4 < 5
			// leaves room for one more, while a fifth makes 5 < 5 false.
			if(isITAsset(Persistence.getId(asset, "/product/id")) && !inactiveStates.contains(Persistence.getId(asset, "/state/id"))){
				count++;
			}
		}
		return count < getWorkstationCount();
	}

	public boolean isAsset(Long resourceId){
		JSONObject asset = Persistence.getInstance().getRow("assets", resourceId);
		// A row in the assets table whose product type is a component is not an asset here.
		return asset != null && !isComponent(Persistence.getId(asset, "/product/id"));
	}

	// Assets of the given sites, all when siteIds is null; no caller sets the other filters.
	public Map<Long, String> getSiteAssetListToSelect(Object[] siteIds, Object... filters){
		Map<Long, String> assets = new LinkedHashMap<Long, String>();
		for(JSONObject asset:Persistence.getInstance().getRows("assets")){
			// List.contains compares with equals against the Long from the row, so siteIds must
			// hold Long values to match; the LinkedHashMap keeps the rows' order.
			if(siteIds == null || Arrays.asList(siteIds).contains(Persistence.getId(asset, "/site/id"))){
				assets.put(asset.getLong("id"), asset.getString("name"));
			}
		}
		return assets;
	}

	public boolean isValidIp(String ipAddress){
		return ipAddress.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	public Long getDepartmentIdForUser(Long userId){
		return Persistence.getId(Persistence.getInstance().getRow("users", userId), "/department");
	}
}
