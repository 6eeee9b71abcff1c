/*
 * Typed accessors over an asset's JSON record, which the bean itself is. Reference fields such as
 * state, product, user and site are read through getRefId and written through setRef. An absent or
 * null reference therefore reads as a null id, and a null id is stored as JSON null, not as a
 * missing key. Plain fields are read with opt getters, which give defaults instead of throwing
 * when a key is absent.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An asset's record. Reference fields hold {"id":...}.
 */
public class AssetBean extends EntityBeanObject{

	public AssetBean(JSONObject json){
		super(json);
	}

	private Long getRefId(String key){
		JSONObject ref = optJSONObject(key);
		// For example, {"state":{"id":2}} gives 2, while {"state":null}, {"state":{}} or no state
		// key give null.
		return ref == null || ref.isNull("id") ? null : ref.getLong("id");
	}

	private void setRef(String key, Long id){
		// JSONObject.NULL keeps the key, so a cleared reference stays present and reads back as
		// null.
		put(key, id == null ? JSONObject.NULL : new JSONObject().put("id", id));
	}

	public JSONObject getAssetState(){
		return optJSONObject("state");
	}

	public Long getAssetStateId(){
		return getRefId("state");
	}

	public void setState(Long stateId){
		setRef("state", stateId);
	}

	public JSONObject getProduct(){
		return optJSONObject("product");
	}

	public Long getProductId(){
		return getRefId("product");
	}

	public JSONObject getUser(){
		return optJSONObject("user");
	}

	public Long getUserID(){
		return getRefId("user");
	}

	public void setUser(Long userId){
		setRef("user", userId);
	}

	public JSONObject getDepartment(){
		return optJSONObject("department");
	}

	public Long getDepartmentID(){
		return getRefId("department");
	}

	public void setDepartmentId(Long departmentId){
		setRef("department", departmentId);
	}

	public Long getSiteID(){
		return getRefId("site");
	}

	public void setSite(Long siteId){
		setRef("site", siteId);
	}

	public Long getAccountID(){
		return getRefId("account");
	}

	public JSONObject getUsedByAsset(){
		return optJSONObject("used_by_asset");
	}

	public Long getUsedByAssetID(){
		return getRefId("used_by_asset");
	}

	public void setUsedByAssetID(Long assetId){
		setRef("used_by_asset", assetId);
	}

	public String getAssetName(){
		return optString("name", null);
	}

	public String getBarCode(){
		return optString("barcode", null);
	}

	public boolean isLoanable(){
		return optBoolean("is_loanable");
	}

	public void setLoanable(boolean loanable){
		put("is_loanable", loanable);
	}

	public JSONObject getLoanStart(){
		return optJSONObject("loan_start");
	}

	public JSONObject getLoanEnd(){
		return optJSONObject("loan_end");
	}

	public Double getPurchaseCost(){
		// optDouble gives NaN when the key is missing or not numeric, so an absent cost reads as
		// NaN, not null.
		return optDouble("purchase_cost");
	}

	public void setPurchaseCost(String purchaseCost){
		// The cost is stored as text.
		put("purchase_cost", purchaseCost);
	}

	public boolean getIsPersonal(){
		return optBoolean("is_personal");
	}

	public void setIsPersonal(boolean personal){
		put("is_personal", personal);
	}

	public void setProductChange(Boolean productChange){
		put("is_product_modified", productChange);
	}

	public JSONArray getNetworkInfo(){
		return optJSONArray("network_adapters");
	}

	public void setIPAddresses(String ipAddresses){
		put("ip_addresses", ipAddresses);
	}

	public boolean getRetainUserSite(){
		return optBoolean("retain_user_site");
	}
}
