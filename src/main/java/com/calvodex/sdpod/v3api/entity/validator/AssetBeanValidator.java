/*
 * Checks and rewrites asset beans for the v3 API, on top of the generic checks in
 * DefaultEntityValidator. preProcess adjusts the ownership fields (user, department,
 * used_by_asset, loan dates), the site and the purchase cost in place. validate enforces
 * uniqueness, account and site matching, state-dependent ownership rules, license limits, cost
 * against salvage value, network adapters and space location, and throws SDPAPIException with
 * codes such as 4001, 4008, 4012 or 7001. Both methods share the request's transient values
 * ("depreciationConfigChange", "isStateChange") and return at once when the request policy skips
 * basic validation. validate can also add a synthetic "state" entry to the diff map it is given.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asset-specific validator; every check reads and writes the same AssetBean, so a field removed or
 * nulled in one step changes what later steps in the same method see.
 */
public class AssetBeanValidator extends DefaultEntityValidator{

	public AssetBeanValidator(Entity entity){
		super(entity);
	}
	

	/**
	 * Deletes the keys outright, so afterwards the bean has no entry for them; contrast
	 * updateNull, which keeps the keys with an explicit JSON null.
	 */
	protected void removeFields(EntityBeanObject currentBean, String ...fields){
		for(String field:fields){
			currentBean.remove(field);
		}
	}
	/**
	 * Every write made through updateNull goes through this put, so anything that overrides it
	 * also changes how fields are nulled.
	 */
	public void  set(EntityBeanObject currentBean,String fld,Object value){
		currentBean.put(fld,value);
	}
	/**
	 * Stores JSONObject.NULL rather than removing the key, so the bean still carries each field as
	 * an explicit null value; preProcess uses this on UPDATE and removeFields on ADD.
	 */
	protected void updateNull(EntityBeanObject currentBean,String ...fields){
		for(String field:fields){
			set(currentBean,field,JSONObject.NULL);
		}
	}
	/**
	 * Handles only unique "barcode" and "name" fields and returns true once its own check passes.
	 * Other fields, UPDATEs with a blank or "-" value, and operations other than ADD or UPDATE
	 * fall through to the parent check.
	 */
	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) 
	throws DataAccessException, Exception
	{
		if(field.isUnique() && field.getName().equals("barcode")){
			if (oper == EntityOperation.UPDATE)
			{
				String barcode = ((AssetBean)currentBean).getBarCode();
				// An empty or "-" barcode on update skips the custom lookup and falls to the
				// parent check at the end.
				if(barcode != null && !"".equals(barcode) && !"-".equals(barcode)){
					// The lookup runs only when the barcode is part of this update, so an
					// unchanged barcode is never checked against itself; a true result from
					// isBarcodeAvail is treated as a clash.
					if(diff.containsKey("barcode") && BarcodeUtil.getInstance().isBarcodeAvail(barcode)){
						throw new SDPAPIException("Given field is not unique : " + barcode, 4008, "barcode",true);
					}
					return true;
				}
			}
			else if(oper.equals(EntityOperation.ADD))
			{
				// On ADD the barcode is looked up as given, with no blank or "-" filter, unlike
				// the UPDATE branch.
				String barcode = ((AssetBean)currentBean).getBarCode();
				if(BarcodeUtil.getInstance().isBarcodeAvail(barcode)){
					throw new SDPAPIException("Given field is not unique : " + barcode, 4008, "barcode",true);
				}
				return true;
			}
		}
		else if(field.isUnique() && field.getName().equals("name"))
		{
			AssetApiUtil assetUtil = AssetApiUtil.getInstance();
			if(oper.equals(EntityOperation.ADD))
			{
				String assetName = ((AssetBean)currentBean).getAssetName();
				if(assetUtil.isAssetExist(assetName)){
					throw new SDPAPIException("Given field is not unique : " + assetName, 4008, "name",true);
				}
				return true;
			}
			else if(oper.equals(EntityOperation.UPDATE))
			{
				String assetName = ((AssetBean)currentBean).getAssetName();
				if(assetName != null && !"".equals(assetName) && !"-".equals(assetName)){
					// The existence lookup runs only when the name really changes, compared
					// case-insensitively, so renaming "PC-01" to "pc-01" passes without a lookup.
					if(diff.containsKey("name") && !assetName.equalsIgnoreCase((diff.get("name").getOldValue().toString()))){
						if(assetUtil.isAssetExist(assetName))
						{
							throw new SDPAPIException("Given field is not unique : " + assetName, 4008, "name",true);
						}
					}
					return true;
				}
			}
		}
		return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff,EntityBeanObject currentBean, APIRequest req) throws Exception {
		AssetBean bean=(AssetBean)currentBean;
		// With the skip policy set, none of the checks below run, not even the parent's validate.
		if(req.requestPolicy.skipBasicValidation){
			return true;
		}
		// The parent result is kept, and the later checks still run when it is false; only the
		// state-based ownership block further down depends on it.
		boolean valid = super.validate(diff, currentBean, req);
		// The raw input bean is read only by the UPDATE barcode check, which tests the value
		// exactly as the caller sent it.
		EntityBeanObject inputJSON=req.inputData.getCurrentBeanObject();
		EntityOperation op=req.operation;

		// Resource bundle for the current user, used to build localized error messages.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// On ADD, an account given without a site gets that account's default site, so the
		// site-to-account check below has a site to compare.
		if(op.equals(EntityOperation.ADD) && bean.isUserGivenField("account") && !bean.isUserGivenField("site")){
			Long accId = bean.getAccountID();
			Long siteId = MSPFactory.getAccountUtil().getDefaultSiteForAccount(accId);
			bean.setSite(siteId);
		}
		
		// Runs on any operation where the account was user-given and both ids are set; the site's
		// account must match the given account.
		if(bean.isUserGivenField("account") && (bean.getSiteID() != null && bean.getAccountID() != null)){
			Long siteAccId = MSPFactory.getAccountUtil().getAccountForSite(bean.getSiteID());
			if(!siteAccId.equals(bean.getAccountID())){
				throw new SDPAPIException("The account site mismatch, Provide valid account site.",4001);
			}
		
		}
		
		// Default state on ADD when none is given: "In Store" when neither department nor user is
		// set, otherwise "In Use".
		if(op.equals(EntityOperation.ADD) && bean.optJSONObject("state")==null){
				if(bean.getDepartment()==null && bean.getUser()==null){
					bean.setState(AssetApiUtil.getAssetStateId("In Store"));
				}else{
					bean.setState(AssetApiUtil.getAssetStateId("In Use"));
				}
				
		}
		// An UPDATE that changes state to null is rejected here.
		if(op.equals(EntityOperation.UPDATE) && diff.containsKey("state") && bean.optJSONObject("state")==null){
			
			throw new SDPAPIException("The asset state cannot be assigned a null value.",4001);
		}

		// When user or department changes without a state change and the current state is in
		// neither owner list, the state moves to "In Use". A synthetic diff entry (old id to In
		// Use id) is added, so the later state-change and license checks treat this as a state
		// change.
		if(op.equals(EntityOperation.UPDATE) &&  (diff.containsKey("user") || diff.containsKey("department")) && !diff.containsKey("state")){
			JSONObject stateObj = bean.getAssetState();
			Long stateId = Long.valueOf(stateObj.get("id").toString());
			ArrayList<Long> mandateOwnershipStates = AssetApiUtil.getOwnerMandatoryStates(false);
			ArrayList<Long> justOwnershipIDs = AssetApiUtil.getOwnerMandatoryStates(true);
			if(!mandateOwnershipStates.contains(stateId) && !justOwnershipIDs.contains(stateId)){
				bean.setState(AssetApiUtil.getAssetStateId("In Use"));
				FieldDiff stateDiff = new FieldDiff("state",stateId,AssetApiUtil.getAssetStateId("In Use"));
				diff.put("state",stateDiff);
			}
			
		}
		
	
		// On ADD, collection fields that allow adding referenced entities may only carry new
		// objects; any element with an "id" fails with the field's name.
		if(op.equals(EntityOperation.ADD))
		{
			List entityFields = req.entity.getFields();
			for(int ind=0;ind<entityFields.size();ind++)
			{
				Field field = (Field)entityFields.get(ind);
			if(field.isAddRefEntityEnabled() && field.isCollection() && bean.has(field))
					{
						JSONArray refEntity=bean.optJSONArray(field);
						for(int index=0;index<refEntity.length();index++)
						{
							JSONObject refObject=refEntity.optJSONObject(index);
							if(refObject != null && refObject.has("id"))
							{
								throw new SDPAPIException(4001,field.getName());
							}
						}
					
					}
			}
			// A device_type may not be given when the product is a component.
			if(!bean.isNull("device_type")){
				Long productId = bean.getProductId();
				if(AssetUtil.getInstance().isComponent(productId)){
					throw new SDPAPIException(4001,"device_type");
				}
			}
		}
		
		// When only the department changes, it must be set; under an MSP license, an asset whose
		// site account is not the MSP organization may only use that account's departments.
		if(op.equals(EntityOperation.UPDATE) && !diff.containsKey("user") && diff.containsKey("department")){
			Long deptId = bean.getDepartmentID();
			if(deptId == null){
				throw new SDPAPIException(4001,"department");
			}
			if(ServiceDeskUtil.isMSPLicense()){
				Long siteId = bean.getSiteID();
				Long accID = MSPFactory.getAccountUtil().getAccountForSite(siteId);
				if(!MSPFactory.getAccountUtil().isMSPOrganization(accID))
				{
					List accountDeptList = MSPFactory.getMSPDeskUtil().getDepartmentIDsForAccounts(new Long[] {accID});
					if(!accountDeptList.contains(deptId)){
						throw new SDPAPIException(4001,"department");
					}
				}
			}
		}
		
		// Under an MSP license, a newly given user must sit in a site of the same account as the
		// asset's site, unless that account is the MSP organization.
		if(ServiceDeskUtil.isMSPLicense() && op.equals(EntityOperation.UPDATE) && (diff.containsKey("user") )){
			Long userId = bean.getUserID();
			if(userId != null)
			{
				Long siteId = bean.getSiteID();
				Long accID = MSPFactory.getAccountUtil().getAccountForSite(siteId);
				if(!MSPFactory.getAccountUtil().isMSPOrganization(accID))
				{
					if(!accID.equals(MSPFactory.getAccountUtil().getAccountForSite(ServiceDeskUtil.getInstance().getUserSite(userId))))
					{
						throw new SDPAPIException(4001,"user");
					}
				}
			}
			
		}
		
		// On update, a loanable asset with no loan start may have no user, department or parent
		// asset as owner.
		if(op.equals(EntityOperation.UPDATE) && bean.isLoanable() && bean.getLoanStart() == null && (bean.getUserID() != null ||  bean.getDepartmentID() != null || bean.getUsedByAssetID() != null)){
			throw new SDPAPIException(bnd.getString("loanable.asset.cannot.be.owned"),4001);
		}
		// On ADD, loan dates sent as explicit JSON null are rejected; keys that are simply absent
		// pass.
		if(op.equals(EntityOperation.ADD) && ((bean.has("loan_start") && bean.isNull("loan_start")) || (bean.has("loan_end") && bean.isNull("loan_end")))){
			throw new SDPAPIException(4001,"loan_start/loan_end");
		}
		
		// Flags depreciation for recalculation later in the request when cost or acquisition date
		// changes.
		if(op.equals(EntityOperation.UPDATE) && (diff.containsKey("purchase_cost") || diff.containsKey("acquisition_date"))){
			req.setTransientValue("depreciationConfigChange", true);
		}
		// Finds the new purchase cost, taken either from purchase_cost or from a "Purchase Cost"
		// entry in costs, and checks it stays above the salvage value.
		if(op.equals(EntityOperation.UPDATE) && (diff.containsKey("purchase_cost") || diff.containsKey("costs"))){
			Long resourceId = bean.getLong("id");
			boolean poFieldCheck = false;
			boolean poCostFieldCheck = false;
			boolean poFieldPresent = false;
			boolean poCostFieldPresent = false;
			Double poCost = 0.0;
			// For the cmdb group the bean id is mapped to the resource id used by the depreciation
			// lookup.
			if("cmdb".equals(req.entity.getGroup())){
				resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
			}
			
			// "Present" means the field is part of this change at all; "check" means it also
			// carries a non-zero amount to compare.
			if(diff.containsKey("purchase_cost")){
				poFieldPresent = true;
			}
			if(diff.containsKey("purchase_cost") && !bean.isNull("purchase_cost") && (bean.getPurchaseCost().doubleValue() != 0.0)){
				poFieldCheck = true; 
				poCost = bean.getPurchaseCost();	
			}
			
			// Scans costs for the first entry whose cost factor resolves to "Purchase Cost" and
			// stops there. The factor is found by name, by the factor id when the name is blank,
			// or through the cost entry's own id when cost_factor is null.
			if(diff.containsKey("costs")){
				JSONArray costsArr = bean.optJSONArray("costs");
				for(int ind=0;ind<costsArr.length();ind++){
					JSONObject costObj = costsArr.optJSONObject(ind);
					if(!costObj.isNull("cost_factor")){
						String costFactor = costObj.getJSONObject("cost_factor").optString("name");
						if(costFactor == null || "".equals(costFactor)){
							Long costFactorId = costObj.getJSONObject("cost_factor").optLong("id");
							costFactor = CommonAssetUtil.getInstance().getCostFactor(costFactorId);
						}

						if("Purchase Cost".equals(costFactor)){
							poCostFieldPresent = true;
							Double amt = costObj.optDouble("amount");
							if((amt != null) && (amt.doubleValue() != 0.0)){
								poCostFieldCheck = true;
								poCost = amt;
							}
							break;
						}
					}else{
						Long costId = costObj.optLong("id");
						if(costId != null){
							Long costFactorId = AssetApiUtil.getCostFactorIdForResourceCostId(costId);
							String costFactor = CommonAssetUtil.getInstance().getCostFactor(costFactorId);
							if("Purchase Cost".equals(costFactor)){
								poCostFieldPresent = true;
								Double amt = costObj.optDouble("amount");
								if((amt != null) && (amt.doubleValue() != 0.0)){
									poCostFieldCheck = true;
									poCost = amt;
								}
								break;
							}
						}
					}
				}
			}
			
			// Changing purchase_cost and a Purchase Cost entry together is rejected even when both
			// amounts are zero.
			if(poCostFieldPresent && poFieldPresent){
				throw new SDPAPIException("Please do not modify the purchase cost using both \"purchase_cost\" and the sub entity costs in the same operation.",4001);
			}
			
			// The resource's own depreciation salvage value wins. The product's value is used only
			// when the resource map is null or has no SalvageValue key; a blank or "-" value in
			// the resource map skips the check without falling back. Example: cost 500 against
			// salvage "500" fails, because 500 <= 500.
			if(poFieldCheck || poCostFieldCheck){
				Long productId = bean.getProductId();
				TreeMap depreciationMap = new DepreciationUtil().getResourceDepreciationInfoAsTreeMap(resourceId);
				if(depreciationMap != null && depreciationMap.containsKey("SalvageValue")){
					String salvageValueStr =  (String)depreciationMap.get("SalvageValue");
					if(salvageValueStr != null && !"".equals(salvageValueStr) && !"-".equals(salvageValueStr)){
						Double salvageValue = new Double(salvageValueStr);
						if(poCost <= salvageValue){
							throw new SDPAPIException(bnd.getString("sdp.assetAddForm.compare.salvageAndcost"),4001);
						}
					}
				}else{
					TreeMap productMap = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(productId);
					if(productMap != null && productMap.containsKey("SalvageValue")){
						String salvageValueStr =  (String)productMap.get("SalvageValue");
						if(salvageValueStr != null && !"".equals(salvageValueStr) && !"-".equals(salvageValueStr)){
							Double salvageValue = new Double(salvageValueStr);
							if(poCost <= salvageValue){
								throw new SDPAPIException(bnd.getString("sdp.assetAddForm.compare.salvageAndcost"),4001);
							}
						}
					}
				}
			}
		}
		
		// Same duplicate check as the unique check, but on ADD only and with the localized
		// message.
		String barcode = bean.getBarCode();
		if(barcode != null && !"".equals(barcode) && op.equals(EntityOperation.ADD)){
			if(BarcodeUtil.getInstance().isBarcodeAvail(barcode)){
				throw new SDPAPIException(bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist"),4001);
			}
		}
		// Rejects a blank barcode or the literal text "null": on ADD when the key is present
		// (case-insensitive match), on UPDATE when the barcode changed and the raw input equals ""
		// or "null" exactly.
		if((barcode != null && ("".equals(barcode) || barcode.equalsIgnoreCase("null")) && op.equals(EntityOperation.ADD) && bean.has("barcode")) || ((EntityOperation.UPDATE.equals(op) && (diff.containsKey("barcode") && (inputJSON.opt("barcode").equals("")  || inputJSON.opt("barcode").equals("null"))))))
		{
			throw new SDPAPIException(4001,"barcode");
		}
		
		JSONObject product=bean.getProduct();
		if(product!=null){
			Long prodTypeId = AssetUtil.getInstance().getComponentTypeId(product.optLong("id"));
			//isPersonnel is there only for ITHD
			if(prodTypeId!=null && (!MDHSettings.getInstance().isITHelpdesk() || (!prodTypeId.equals(AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Smart Phone"))) && !prodTypeId.equals(AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Tablet"))))) && bean.getIsPersonal()){
				bean.setIsPersonal(false);
			}
			boolean isITResource=AssetUtil.getInstance().isITResource(product.getLong("id"));
			Long resourceStateId=bean.getAssetStateId();
			// Adding an IT resource in any state other than Expired needs free license count; the
			// message quotes the workstation count.
			if(op.equals(EntityOperation.ADD) && isITResource && (!resourceStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("Expired")) && !AssetUtil.getInstance().isLicenseCountAvailable())){
				throw new SDPAPIException("Your license type does not allow you to add or discover more than "+AssetUtil.getInstance().getWorkstationCount()+" IT assets.",7001);
			}
			if(op.equals(EntityOperation.UPDATE)){
				// Moving an IT resource out of Expired or Disposed into any other state counts
				// against the license in the same way as adding one.
				if(diff.containsKey("state")){
					req.setTransientValue("isStateChange", true);
					Long prevAssetId=(Long)diff.get("state").getOldValue();
					Long newStateId=(Long)diff.get("state").getNewValue();
					if((prevAssetId.equals(CommonAssetUtil.getInstance().getAssetStateId("Expired")) || prevAssetId.equals(CommonAssetUtil.getInstance().getAssetStateId("Disposed"))) && !newStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("Disposed")) && !newStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("Expired"))  && isITResource && !AssetUtil.getInstance().isLicenseCountAvailable())
					{
						throw new SDPAPIException("Your license type does not allow you to add or discover more than "+AssetUtil.getInstance().getWorkstationCount()+" IT assets.",7001);
					}
				}else if(diff.containsKey("product")){
					Long oldProductId=(Long)diff.get("product").getOldValue();
					Long newProductId=(Long)diff.get("product").getNewValue();
					Long assetStateId = bean.getAssetStateId();
					ArrayList disposedAndExpiredStateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
					if(!AssetUtil.getInstance().isITAsset(newProductId) || (AssetUtil.getInstance().isITAsset(oldProductId) || AssetUtil.getInstance().isLicenseCountAvailable() || disposedAndExpiredStateIds.contains(assetStateId))){
						//Nothing to do
					}else{
						throw new SDPAPIException("Your license type does not allow you to add or discover more than "+AssetUtil.getInstance().getWorkstationCount()+" IT assets.",7001);
					}
				}
			}
		}
		// Turning on loanable is rejected for component products and for Disposed assets; on ADD
		// below, the flag is silently reset in the same cases.
		if(op.equals(EntityOperation.UPDATE) && diff.containsKey("is_loanable")){
			Long resStateId=bean.getAssetStateId();
			if(bean.isLoanable() && (AssetUtil.getInstance().isComponent(product.optLong("id")) || (resStateId != null && resStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("Disposed"))))){
				throw new SDPAPIException(bnd.getString("sdp.assets.ownership.loanable.check"), 4001,"is_loanable");
			}
		}
		
		if(op.equals(EntityOperation.ADD) && bean.isLoanable()){
			Long resStateId=bean.getAssetStateId();
			if(AssetUtil.getInstance().isComponent(product.optLong("id")) || (resStateId != null && resStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("Disposed")))){
				bean.setLoanable(false);
			}
		}
		
		
		// State based ownership mandate field validations
		if(valid){
			// Ownership rules depend on which list the state id falls in. The list for false marks
			// states that require an owner, the list for true marks states that only keep one, and
			// any other state allows no owner.
			JSONObject resourceState = bean.getAssetState();
			if(resourceState!=null){
				ArrayList<Long> activeStateIDs = AssetApiUtil.getOwnerMandatoryStates(false);
				ArrayList<Long> justOwnershipIDs = AssetApiUtil.getOwnerMandatoryStates(true);
				Long resourceStateId = resourceState.getLong("id");
			// A state in neither list that is not In Repair drops any loan dates.
			if(!activeStateIDs.contains(resourceStateId) && justOwnershipIDs != null && !justOwnershipIDs.contains(resourceStateId) && !resourceStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("In Repair")) && (!bean.isNull("loan_start") || !bean.isNull("loan_end"))){
					// if the resource not in the active state, we unset the loan start date and loan end date
					bean.remove("loan_start");
					bean.remove("loan_end");
				}
				
				if(activeStateIDs.contains(resourceStateId)){
					
					// A component needs a parent asset. On an update that touches neither state
					// nor parent, a missing parent only marks the product as changed; with a
					// parent set, user and department are removed.
					if(AssetUtil.getInstance().isComponent(bean.getProductId())){
						if(bean.isNull("used_by_asset") && op.equals(EntityOperation.UPDATE) && !diff.containsKey("state") && !diff.containsKey("used_by_asset")){
							bean.setProductChange(true);
						} else if(bean.isNull("used_by_asset")){
							throw new SDPAPIException(bnd.getString("sdp.assets.component.ownership.error"), 4001,"used_by_asset");
						} else{
							bean.remove("user");
							bean.remove("department");
						}
					}
					
					JSONObject usedByAsset=bean.getUsedByAsset();
					if(usedByAsset!=null){
						Long assetId = null;
						// For the "assetci" and "workstationci" entities the asset id comes from
						// the "asset_id" field, otherwise from the bean id.
						if("assetci".equals(req.entity.getName()) || "workstationci".equals(req.entity.getName())){
							assetId = bean.optLong("asset_id");
						}else{
							assetId = bean.getId();
						}
						if(op.equals(EntityOperation.UPDATE) && assetId != null && assetId.equals(bean.getUsedByAssetID())){
							throw new SDPAPIException(bnd.getString("sdp.resource.self.association.error"),4001);
						}
						JSONObject usedBy=bean.getUser();
						JSONObject department=bean.getDepartment();
						// Both Java null and JSONObject.NULL count as "no owner" here, so only a
						// real user or department object conflicts with a parent asset on ADD.
						if(EntityOperation.ADD.equals(op)){ 
							if(usedBy!=JSONObject.NULL && usedBy!=null){
								throw new SDPAPIException(bnd.getString("sdp.assets.ownership.user.constraint"), 4001,"user");
							} else if (department!=JSONObject.NULL && department!=null){
								throw new SDPAPIException(bnd.getString("sdp.assets.ownership.department.constraint"), 4001,"department");
							}
						} else if(EntityOperation.UPDATE.equals(op)){
							// On update the conflict counts only if the parent changed together
							// with a non-null department or user.
							if(diff!=null && diff.containsKey("used_by_asset") && (diff.containsKey("department") && bean.getDepartment()!=null || ((diff.containsKey("user") && bean.getUser()!=null)))){
								throw new SDPAPIException(bnd.getString("sdp.assets.ownership.user.dept.check"), 4001,"user");
							}
						}
						Long id=bean.getUsedByAssetID();
						if(!AssetUtil.getInstance().isAsset(id)){
							throw new SDPAPIException(bnd.getString("sdp.assets.ownership.association"), 4001,"used_by_asset");
						}
						// Loan dates are removed when they are null and when they are set, so they
						// are not kept alongside a parent asset.
						if(bean.isNull("loan_start") || bean.isNull("loan_end") || bean.getLoanStart() != null || bean.getLoanEnd() != null){
							bean.remove("loan_start");
							bean.remove("loan_end");
						}
						// While updating check if the new resource has any existing assets associated to it
						if(op.equals(EntityOperation.UPDATE))
						{
							// An asset that already has assets attached to it cannot itself become
							// a child on update; a non-empty list rejects the change.
							List<Long> associatedResources = AssetApiUtil.getImmediateAssociatedResources(assetId,true);
							if(associatedResources.size() != 0)
							{
								// There are resources associated to this new resource. Raise error.
								throw new SDPAPIException(bnd.getString("sdp.assets.parent.association.check"), 4001);
								
							}
						}
						Long associatedAssetId = bean.getUsedByAssetID();
						// For non-components, the parent must be one of the selectable assets;
						// under MSP the choice is limited to the sites of the asset's account,
						// otherwise the site filter is null.
						if(!AssetApiUtil.isComponentByResourceId(assetId)){
							Object[] siteId = null;
							if(ServiceDeskUtil.isMSPLicense()){
								Map siteList= MSPFactory.getAccountUtil().getSitesForAccount(bean.getAccountID());
								siteId = siteList.keySet().toArray();
								
							}
							Map allowedAssets = AssetUtil.getInstance().getSiteAssetListToSelect(siteId,null,null,null,null);
							if(!allowedAssets.containsKey(associatedAssetId))
								throw new SDPAPIException(bnd.getString("sdp.assets.association.error", new Long[]{associatedAssetId}), 4001,"used_by_asset");
						}
						
					}else{
						 // Without a parent, a given department must have an id and belong to the
						 // sites the logged-in user is linked to.
						 JSONObject department=bean.getDepartment();
						 if(department!=null){
							 Long deptId = null;
							 if(department.has("id")){
								 deptId = department.optLong("id");
							 }
							  Map departmentMap=ServiceDeskUtil.getInstance().getAllDepartmentsToSelect(ServiceDeskUtil.getInstance().getAssociatedSites(APIContext.getLoggedInUserId()).toArray(), null, null,null,true, 0);
							  if(deptId==null || !departmentMap.containsKey(deptId)){
								  throw new SDPAPIException(bnd.getString("sdp.users.department.access.error"),4001,"department");
							  }
						 }
						// An owner-required state needs a user or a department when there is no
						// parent asset.
						if(bean.isNull("user")  && bean.isNull("department")){
							throw new SDPAPIException(bnd.getString("sdp.assets.ownership.user.dept.check"),4012,"used_by_asset");
						}
						
						JSONObject loanStartDate=bean.getLoanStart();
						JSONObject loanEndDate=bean.getLoanEnd();
						// Loan dates come as a pair; a start with no end, or an end with no start,
						// is rejected.
						if (loanStartDate!=null||loanEndDate!=null){
							if (loanStartDate==null){
								throw new SDPAPIException(bnd.getString("sdp.inventory.assignownertoWS.jserror1"),4001,"loan_start");
							} 
							if (loanEndDate==null){
								throw new SDPAPIException(bnd.getString("sdp.inventory.assignownertoWS.jserror2"),4001,"loan_end");
							}
						}
						
						//A loan needs a user as owner; it cannot go to a parent asset or to a department alone.
						if(!bean.isNull("loan_start")){
							// Checked in order: parent asset, then department without user, then
							// missing user, so the first rule broken decides the message.
							if(!bean.isNull("used_by_asset")){
								throw new SDPAPIException(bnd.getString("sdp.assets.loan.user.error"), 4001);
							}
							if(!bean.isNull("department") && bean.isNull("user")){
								throw new SDPAPIException(bnd.getString("sdp.assets.loan.department.error"), 4001);
							}
							if(bean.isNull("user")){
								throw new SDPAPIException(bnd.getString("sdp.assets.loan.user.nousererror"), 4001,"user");
							}
						}
						
					
					}
				} else if(justOwnershipIDs != null && justOwnershipIDs.contains(resourceStateId)){
					//A parent asset cannot be combined with a user or a department as owner
					JSONObject department=bean.getDepartment();
					// Here the asset id is always read from "asset_id", whatever the entity, for
					// the self-association check below.
					JSONObject usedByAsset=bean.getUsedByAsset();
					JSONObject usedBy=bean.getUser();
					Long assetId = bean.optLong("asset_id");
					
					// On ADD any parent-plus-user or parent-plus-department combination fails; on
					// UPDATE only when both fields of the pair are in this change.
					if(op!= null && op.equals(EntityOperation.ADD))
					{
						if(usedByAsset != null && usedBy != null)
						{
							throw new SDPAPIException(bnd.getString("sdp.assets.ownership.combination.error"), 4001,"state");
						}
						if(usedByAsset != null && department != null)
						{
							throw new SDPAPIException(bnd.getString("sdp.assets.ownership.combination.error"), 4001,"state");
						}
					}
					else if (op!= null && op.equals(EntityOperation.UPDATE))
					{
						if(diff.containsKey("used_by_asset") && diff.containsKey("user") && usedByAsset != null && usedBy != null)
						{
							throw new SDPAPIException(bnd.getString("sdp.assets.ownership.combination.error"), 4001,"state");
						}
						if(diff.containsKey("used_by_asset") && diff.containsKey("department") && usedByAsset != null && department != null)
						{
							throw new SDPAPIException(bnd.getString("sdp.assets.ownership.combination.error"), 4001,"state");
						}
					}
					if(op.equals(EntityOperation.UPDATE) && assetId != null && assetId.equals(bean.getUsedByAssetID())){
						throw new SDPAPIException(bnd.getString("sdp.resource.self.association.error"),4001);
					}
				}
				else{
					// States in neither list allow no owner at all. On ADD any owner fails; on
					// UPDATE only owner fields changed in this request are checked.
					JSONObject department=bean.getDepartment();
					JSONObject usedByAsset=bean.getUsedByAsset();
					JSONObject usedBy=bean.getUser();
					if(op!= null && (op.equals(EntityOperation.ADD) || (op.equals(EntityOperation.UPDATE) && diff!= null && (diff.containsKey("department") || diff.containsKey("used_by_asset") || diff.containsKey("user")))))
					{
						if(op.equals(EntityOperation.UPDATE))
						{
							if(diff.containsKey("used_by_asset") && usedByAsset != null)
							{
								throw new SDPAPIException(bnd.getString("sdp.assets.state.parentasset.error"), 4001,"state");
							}
							if(diff.containsKey("user") && usedBy != null)
							{
								throw new SDPAPIException(bnd.getString("sdp.assets.state.user.error"), 4001,"state");
							}
							if(diff.containsKey("department") && department != null)
							{
								throw new SDPAPIException(bnd.getString("sdp.assets.state.department.error"), 4001,"state");
							}
							
						}
						else
						{
							if(usedByAsset != null)
							{
								throw new SDPAPIException(bnd.getString("sdp.assets.state.parentasset.error"), 4001,"state");
							}
							if(usedBy != null)
							{
								throw new SDPAPIException(bnd.getString("sdp.assets.state.user.error"), 4001,"state");
							}
							if(department != null)
							{
								throw new SDPAPIException(bnd.getString("sdp.assets.state.department.error"), 4001,"state");
							}
						}
					}
				}
			}
			// Adapters are checked on ADD when present, or on UPDATE when changed, and only for
			// component types that allow network adapters.
			if((bean.has("network_adapters") && op.equals(EntityOperation.ADD)) || (op.equals(EntityOperation.UPDATE) && diff.containsKey("network_adapters")))
			{	
				// Check IP Address and DHCP details
				JSONObject productJSON = bean.optJSONObject("product");
				
				Long prodId = productJSON.optLong("id");
				
				Long comTypeId = AssetUtil.getInstance().getComponentTypeId(prodId);
				if(!AssetApiUtil.isNWAdapterAllowed(comTypeId)){
					throw new SDPAPIException(bnd.getString("sdp.asset.network.adapters.error"), 4001,"network_adapters");
				}
				
				JSONArray networkInfo = bean.getNetworkInfo();
				ArrayList<String> networkInfoList = new ArrayList<String>();
				for(int ind=0;ind<networkInfo.length();ind++)
				{
					JSONObject networkAdapter = networkInfo.optJSONObject(ind);
					String ip_address = networkAdapter.optString("ip_address");
					boolean validIP = false;
					if(ip_address.contains(","))
					{
						String ipv4 = ip_address.split(",", -1)[0];
						String ipv6 = ip_address.split(",", -1)[1];
						validIP = AssetUtil.getInstance().isValidIp(ipv4) && AssetApiUtil.isIpv6Address(ipv6);
					}
					else
					{
						validIP = AssetUtil.getInstance().isValidIp(ip_address) || AssetApiUtil.isIpv6Address(ip_address);
					}
					if(networkAdapter.isNull("ip_address") || (!validIP))
					{
						// The rejected address is HTML-encoded before it goes into the message
						// text.
						throw new SDPAPIException(bnd.getString("sdp.asset.invalid.ip.address",new String[]{XSSEncoder.getInstance().encodeHTML(ip_address)}), 4001,"ip_address");
					}
					
					if(!networkAdapter.isNull("dhcp"))
					{
						String isDHCP = networkAdapter.optString("dhcp");
						// DHCP accepts the localized yes/no values or Yes, No, true or false in
						// any case.
						if(!isDHCP.equals(bnd.getString("sdp.common.picklistvalues.yes")) && !isDHCP.equals(bnd.getString("sdp.common.picklistvalues.no")) && !isDHCP.equalsIgnoreCase("Yes") && !isDHCP.equalsIgnoreCase("No") && !isDHCP.equalsIgnoreCase("true") && !isDHCP.equalsIgnoreCase("false"))
						{
							throw new SDPAPIException(bnd.getString("sdp.asset.network.adapter.dhcp.restriction"), 4001,"dhcp");
						}
					}
					networkInfoList.add(ip_address);
				}
				// The stored IP addresses are rebuilt from all adapters, in array order, replacing
				// any earlier value.
				bean.setIPAddresses(AssetApiUtil.getInstance().getCombinedIPAddress(networkInfoList));
			}
		}
		// The asset's site must equal the space's site; a space with no site only accepts an asset
		// with no site. The bridge class is loaded by name each time.
		if(!currentBean.isNull("space") ){
			AeSdpBridgeInterface sdpBridge;
			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			JSONObject spaceLocation = sdpBridge.getLocationObject(currentBean.getEntityBeanObject("space").getId().toString());
			if(!spaceLocation.isNull("site")){
				if(currentBean.isNull("site") )
					throw new SDPAPIException("Cannot add Asset from this Site to Space in another Site.",4001,"space");
				else if( !currentBean.getEntityBeanObject("site").getId().toString().equals(spaceLocation.getJSONObject("site").get("id").toString()))
					throw new SDPAPIException("Cannot add Asset from this Site to Space in another Site.",4001,"space");
			}else if(!currentBean.isNull("site"))
				throw new SDPAPIException("Cannot add Asset from this Site to Space in another Site.",4001,"space");
		}
		
		// Returns the parent's result; every failure above is reported by throwing instead of
		// returning false.
		return valid;
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff,EntityBeanObject currentBean)
	throws Exception {
		// Rewrites the bean before saving and reads the operation from the request held in
		// APIContext rather than from a parameter.
		AssetBean bean=(AssetBean)currentBean;
		EntityOperation op=APIContext.getAPIRequest().operation;
		APIRequest apiReq = APIContext.getAPIRequest();
		if(apiReq.requestPolicy.skipBasicValidation){
			return;
		}
		// The same two state lists that validate uses; the list for true may be null, which the
		// checks below allow for.
		ArrayList<Long> activeStateIDs = AssetApiUtil.getOwnerMandatoryStates(false);
		ArrayList<Long> maintainOwnershipIDs = AssetApiUtil.getOwnerMandatoryStates(true);
		JSONObject resourceState = bean.getAssetState();
		Long resourceStateId = bean.getAssetStateId();
		
		// A product change to a different component type marks the bean as product-changed; an
		// unknown old type leaves the flag alone.
		if(op.equals(EntityOperation.UPDATE) && diff.containsKey("product"))
		{
			Long oldProductId = (Long) diff.get("product").getOldValue();
			Long newProductId = (Long) diff.get("product").getNewValue();
			String oldProductType = AssetUtil.getInstance().getComponentType(oldProductId);
			String  newProductType = AssetUtil.getInstance().getComponentType(newProductId);
			if(oldProductType != null)
			{
				if( !(oldProductType.equals(newProductType)))
				{
					bean.setProductChange(Boolean.TRUE);
				}
			}
		}
		// Defaults the flag to false only when it is still null or absent.
		if(bean.isNull("is_product_modified"))
		{
			bean.setProductChange(Boolean.FALSE);
		}
		
		// Outside both state lists (and not In Repair), all owner and loan fields are cleared: set
		// to null on UPDATE, removed on ADD. In Repair with a user and a loan date sets them to
		// null; otherwise In Repair removes them.
		if(resourceStateId!=null){
			Long inRepairStateId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");
			if(!activeStateIDs.contains(resourceStateId) && (maintainOwnershipIDs == null || ( maintainOwnershipIDs != null && !maintainOwnershipIDs.contains(resourceStateId))) && !resourceStateId.equals(inRepairStateId)){
				if(op.equals(EntityOperation.UPDATE)){
					updateNull(currentBean,  "user", "department", "used_by_asset", "loan_start", "loan_end");
				}else {
					removeFields(currentBean,  "user", "department", "used_by_asset", "loan_start", "loan_end");
				}
			}else if(resourceStateId.equals(inRepairStateId) && (bean.getUser() != null && (bean.getLoanEnd() != null || bean.getLoanStart() != null))){
				updateNull(currentBean,  "user", "department", "used_by_asset", "loan_start", "loan_end");
			}else if(resourceStateId.equals(inRepairStateId)){
				removeFields(currentBean,  "user", "department", "used_by_asset", "loan_start", "loan_end");
			}
		}
		
		/* When the state is unchanged and allows ownership, a newly given parent asset replaces
		 * the user and department, and a newly given user or department replaces the parent asset.
 		 */
		if(diff!=null && !diff.containsKey("state") && (activeStateIDs.contains(resourceState.optLong("id")) || (maintainOwnershipIDs != null && maintainOwnershipIDs.contains(resourceState.optLong("id"))))){
			// A new parent asset wins over user and department; otherwise a newly given user or
			// department clears the parent.
			if(diff.containsKey("used_by_asset") && !bean.isNull("used_by_asset")) {	
				bean.setUser(null);
				bean.setDepartmentId(null);
			}else if((diff.containsKey("user") && !bean.isNull("user")) || (diff.containsKey("department") && !bean.isNull("department"))){
				bean.setUsedByAssetID(null);
			}
		}
		// A department changed without a user change clears the user whenever the department is
		// set.
		if(op.equals(EntityOperation.UPDATE) && (diff!=null) && (diff.containsKey("department") && !diff.containsKey("user"))){
			Long currentDeptId=bean.getDepartmentID();
			if(currentDeptId!=null){
				bean.setUser(null);
			}
		}
		// A changed user whose own department differs from the current one clears the department.
		// Example: the user's department is 7 and the current one is 9, so it is cleared, and the
		// step below then fills in 7.
		if(op.equals(EntityOperation.UPDATE) && (diff!=null) && (diff.containsKey("user") && !diff.containsKey("department") && !bean.isNull("department")) ){
			Long userid=bean.getUserID();
			Long currentDeptId=bean.getDepartmentID();
			if(userid!=null){
				Long deptId=AssetUtil.getInstance().getDepartmentIdForUser(userid);
				if((currentDeptId!=null && !currentDeptId.equals(deptId)) ){
					bean.setDepartmentId(null);
				}
			}
		}
		// When both change, a set user must belong to the given department; with no user, the
		// department is simply kept.
		if(op.equals(EntityOperation.UPDATE) && (diff!=null) && (diff.containsKey("user") && diff.containsKey("department") && !bean.isNull("department"))){
			Long userid=bean.getUserID();
			Long currentDeptId=bean.getDepartmentID();
			if(userid==null){
				if(userid==null && currentDeptId!=null){
					bean.setDepartmentId(currentDeptId);
				}
			}else{
				Long deptId=AssetUtil.getInstance().getDepartmentIdForUser(userid);
				if((currentDeptId!=null && !currentDeptId.equals(deptId))){
					throw new SDPAPIException(4001,"department");
				}
			}
		}
		// Any parent set in an update clears user and department, whether the state changed or
		// not.
		if(op.equals(EntityOperation.UPDATE) && (diff!=null) && (diff.containsKey("used_by_asset") && bean.getUsedByAsset()!=null) ){
			bean.setUser(null);
			bean.setDepartmentId(null);
		}
		// A user without a department takes the user's own department, when one is found, and any
		// parent asset is removed.
		if(!bean.isNull("user") && bean.isNull("department")){
				Long userid=bean.getUserID();
				Long deptId=AssetUtil.getInstance().getDepartmentIdForUser(userid);
				if(deptId!=null){
					bean.setDepartmentId(deptId);
				}
				bean.remove("used_by_asset");
		}
		
		// Users with restricted access need a site unless they hold the "Resources not in any
		// site" role.
		if(bean.isNull("site") && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
			throw new SDPAPIException(4001,"site");
		}
		
		// A department without a site drops the parent asset.
		if(!bean.isNull("department") && bean.isNull("site")){
				if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
					throw new SDPAPIException(4001,"site");
				}
				currentBean.remove("used_by_asset");
		}
		
		// On update the site follows the parent asset's site unless the site changed in this
		// request or the retain-user-site flag is set.
		if(!bean.isNull("used_by_asset") && op.equals(EntityOperation.UPDATE) && !diff.containsKey("site")  && !bean.getRetainUserSite()){ 
			Long siteId= CommonAssetUtil.getInstance().getAssetSiteId(bean.getUsedByAssetID()); 
			bean.setSite(siteId); 
		}
		
		// An empty-string purchase cost is removed instead of being stored.
		if(!bean.isNull("purchase_cost") && bean.get("purchase_cost").equals("")){
			bean.remove("purchase_cost");
		}
		
		if(op.equals(EntityOperation.ADD)){
			// On ADD, loan dates sent as null are removed.
			if(bean.isNull("loan_start") ){
				bean.remove("loan_start");
			}
			if(bean.isNull("loan_end")){
				bean.remove("loan_end");
			}
			JSONObject udfFields = new JSONObject();
			if(!bean.isNull("udf_fields")){
				udfFields = bean.optJSONObject("udf_fields");
			}
			
			// On ADD, a given user and department must agree with the user's own department.
			if(!bean.isNull("user") && !bean.isNull("department"))
			{
				Long userId = bean.getUserID();
				Long currentDeptId=bean.getDepartmentID();
				Long deptId=AssetUtil.getInstance().getDepartmentIdForUser(userId);
				if(currentDeptId!=null && !currentDeptId.equals(deptId)) {
					throw new SDPAPIException(4001,"department");
				}
			}
		}
		
		// On ADD, a purchase cost counts as present if purchase_cost is non-zero or any costs
		// entry has the Purchase Cost factor, matched by id or, when the id is null, by name.
		boolean isPurchaseCostPresent = false;
		if(op.equals(EntityOperation.ADD)){
			if(!bean.isNull("purchase_cost") && bean.getDouble("purchase_cost")!=0.0){
				isPurchaseCostPresent = true;
			}else{
				JSONArray costs = bean.optJSONArray("costs");
				if(costs!= null)
				{	
					for(int index=0; index<costs.length(); index++)
					{	
						JSONObject costObj = costs.optJSONObject(index);
						JSONObject cost_factor =  costObj.optJSONObject("cost_factor");
						Long purchaseCostFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
						if(!cost_factor.isNull("id")){
							if((purchaseCostFactorId != null) && (purchaseCostFactorId.longValue() == cost_factor.optLong("id"))){
								isPurchaseCostPresent = true;
							}
						}else{
							String costFactor = cost_factor.optString("name");
							if("Purchase Cost".equals(costFactor)){
								isPurchaseCostPresent = true;
							}
						}
					}
				}
			}
		}
		
		// A vendor price fills the purchase cost: on UPDATE when the vendor changed and the cost
		// is empty or zero, on ADD when a vendor is given without any purchase cost.
		if((op.equals(EntityOperation.UPDATE) && diff.containsKey("vendor") && (bean.isNull("purchase_cost") || (bean.optDouble("purchase_cost") == 0.0)))  || (op.equals(EntityOperation.ADD) && !bean.isNull("vendor") && !isPurchaseCostPresent)){
			JSONObject vendor = bean.optJSONObject("vendor");
			JSONObject product = bean.optJSONObject("product");
			
			if(vendor != null && vendor.has("id")){
				Long vendorId = vendor.optLong("id");
				Long productId = product.optLong("id");
				Double price = AssetApiUtil.getPriceForVendor(vendorId,productId);
				JSONObject currencyDetails = new CurrencyUtil().getVendorCurrencyInfo(vendorId);
				// The price is divided by the vendor's exchange rate when that rate is non-zero; a
				// missing rate defaults to 0.0 and leaves the price unchanged. Example: price 200
				// at rate 2.0 stores "100.0".
				Double exchangeRate = currencyDetails.optDouble("currencyExchangeRate", 0.0);
				if(exchangeRate != null && exchangeRate != 0.0 && price != null){
					price = price/exchangeRate;
				}
				if(price != null){
					bean.setPurchaseCost(price.toString());
					if(op.equals(EntityOperation.UPDATE)){
						// A vendor-derived cost on update also flags depreciation for
						// recalculation, as a direct cost change does in validate.
						apiReq.setTransientValue("depreciationConfigChange", true);
					}
				}
			}
		}
	}
	
	
	
}
