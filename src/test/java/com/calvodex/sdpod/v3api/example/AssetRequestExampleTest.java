/*
 * Drives AssetRequestExample.request with JSON input against the shipped rows. Each case checks
 * either the asset that would be saved or the code and field of the refusal. The helpers act as
 * user 1 on the asset entity, choose ADD when no id is given and UPDATE otherwise, and leave
 * skipBasicValidation off. saved fails the test on a refusal and unwraps the asset, and
 * assertRefused compares the code and the field.
 */
package com.calvodex.sdpod.v3api.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.Persistence;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A test for each task of AssetBeanValidator, run through the start on the shipped data, then grouped
 * cases of the rules they rest on. User 1 acts unless a case says otherwise.
 */
public class AssetRequestExampleTest{

	private static JSONObject request(long userId, String entity, Long id, String input) throws Exception{
		return AssetRequestExample.request(userId, entity, id == null ? EntityOperation.ADD : EntityOperation.UPDATE, id, new JSONObject(input), false);
	}

	private static JSONObject add(String input) throws Exception{
		return request(1, "asset", null, input);
	}

	private static JSONObject update(long id, String input) throws Exception{
		return request(1, "asset", id, input);
	}

	private static JSONObject saved(JSONObject answer){
		// The answer's text is the failure message, so a surprise refusal shows its code and
		// message.
		assertFalse(answer.toString(), answer.has("status_code"));
		return answer.getJSONObject("asset");
	}

	private static void assertRefused(JSONObject answer, int code, String field){
		assertEquals(answer.toString(), code, answer.optInt("status_code"));
		// put with a null field drops the key, so opt gives null and matches an expected null
		// field.
		assertEquals(answer.toString(), field, answer.opt("field"));
	}

	private static long id(JSONObject asset, String key){
		// For example, {"site":{"id":3}} gives 3.
		return asset.getJSONObject(key).getLong("id");
	}

	@Test
	public void uniqueNameAndBarcode() throws Exception{
		// ADD with a stored barcode or name is refused with 4008 naming the field.
		assertRefused(add("{'name':'X-1','barcode':'B-001','product':{'id':2}}"), 4008, "barcode");
		assertRefused(add("{'name':'pc-01','product':{'id':2}}"), 4008, "name");
		// On UPDATE a changed value may not match another asset, but asset 1, PC-01, may rename
		// itself to pc-01 because its own row is skipped.
		assertRefused(update(2, "{'name':'PC-01'}"), 4008, "name");
		assertRefused(update(2, "{'barcode':'B-001'}"), 4008, "barcode");
		assertEquals("pc-01", saved(update(1, "{'name':'pc-01'}")).getString("name"));
		// "-" falls to the base check, and PR-01 holds "-".
		assertRefused(update(2, "{'barcode':'-'}"), 4008, "barcode");
	}

	@Test
	public void skipBasicValidation() throws Exception{
		JSONObject input = new JSONObject("{'name':'PC-01','barcode':'','product':{'id':1},'user':{'id':1}}");
		// With the flag on, input that fails the name and barcode rules comes back unchanged;
		// similar compares JSON content.
		assertTrue(input.similar(saved(AssetRequestExample.request(1L, "asset", EntityOperation.ADD, null, input, true))));
	}

	@Test
	public void accountAndSite() throws Exception{
		// Account 2 alone places the asset in site 3, and site 1 with account 2 is refused with no
		// field.
		assertEquals(3, id(saved(add("{'product':{'id':2},'account':{'id':2}}")), "site"));
		assertRefused(add("{'product':{'id':2},'account':{'id':2},'site':{'id':1}}"), 4001, null);
	}

	@Test
	public void stateDefaults() throws Exception{
		// A new asset starts in state 1, or in state 2 when it has a department; clearing the
		// state on UPDATE is refused.
		assertEquals(1, id(saved(add("{'product':{'id':2}}")), "state"));
		assertEquals(2, id(saved(add("{'product':{'id':2},'department':{'id':1}}")), "state"));
		assertRefused(update(1, "{'state':null}"), 4001, null);
	}

	@Test
	public void ownerMovesStateToInUse() throws Exception{
		// Giving asset 2 a user moves it to state 2 and records isStateChange.
		JSONObject answer = update(2, "{'user':{'id':1}}");
		assertEquals(2, id(saved(answer), "state"));
		assertTrue(answer.getJSONObject("transient_values").getBoolean("isStateChange"));
	}

	@Test
	public void addOnlyRules() throws Exception{
		// ADD refuses costs, and device_type for product 3, naming the field.
		assertRefused(add("{'product':{'id':2},'costs':[{'id':1,'amount':10}]}"), 4001, "costs");
		assertRefused(add("{'product':{'id':3},'device_type':'USB'}"), 4001, "device_type");
	}

	@Test
	public void departmentOnlyChange() throws Exception{
		// Clearing asset 1's department alone is refused on that field.
		assertRefused(update(1, "{'department':null}"), 4001, "department");
		// The MSP account rule sits behind the licence, which is never MSP.
		assertEquals(1, id(saved(update(2, "{'site':{'id':3},'department':{'id':1}}")), "department"));
	}

	@Test
	public void mspUserSiteRuleBehindLicence() throws Exception{
		// Under MSP, a user of account 1 would be refused for an asset in account 2's site.
		assertEquals(1, id(saved(update(2, "{'site':{'id':3},'user':{'id':1}}")), "user"));
	}

	@Test
	public void loans() throws Exception{
		// A loanable asset cannot take a user, and a null loan_start names both loan fields.
		assertRefused(update(2, "{'is_loanable':true,'user':{'id':1}}"), 4001, null);
		assertRefused(add("{'product':{'id':2},'loan_start':null}"), 4001, "loan_start/loan_end");
	}

	@Test
	public void purchaseCostAgainstSalvageValue() throws Exception{
		// purchase_cost together with a Purchase Cost entry is refused.
		assertRefused(update(1, "{'purchase_cost':500,'costs':[{'cost_factor':{'name':'Purchase Cost'},'amount':500}]}"), 4001, null);
		// PC-01's own salvage value is 300, PC-02 has none and takes the product's 400.
		assertRefused(update(1, "{'purchase_cost':300}"), 4001, null);
		// 350 exceeds PC-01's 300, so it passes and flags depreciationConfigChange, but not
		// PC-02's 400.
		JSONObject answer = update(1, "{'purchase_cost':350}");
		saved(answer);
		assertTrue(answer.getJSONObject("transient_values").getBoolean("depreciationConfigChange"));
		assertRefused(update(2, "{'purchase_cost':350}"), 4001, null);
		// The CI is mapped to PC-01.
		saved(request(1, "assetci", 101L, "{'purchase_cost':350}"));
	}

	@Test
	public void costFactorFoundByNameIdOrCostRecord() throws Exception{
		// Cost factor by name, by id 1 or through cost record 1 all reach Purchase Cost and are
		// refused; factor 2 passes.
		assertRefused(update(1, "{'costs':[{'cost_factor':{'name':'Purchase Cost'},'amount':100}]}"), 4001, null);
		assertRefused(update(1, "{'costs':[{'cost_factor':{'id':1},'amount':100}]}"), 4001, null);
		assertRefused(update(1, "{'costs':[{'id':1,'amount':100}]}"), 4001, null);
		saved(update(1, "{'costs':[{'cost_factor':{'id':2},'amount':100}]}"));
	}

	@Test
	public void barcodeOnAdd() throws Exception{
		// The CI entity's barcode is not unique, so the validator's own check answers.
		JSONObject answer = request(1, "assetci", null, "{'name':'CI-2','barcode':'B-001','product':{'id':2}}");
		assertRefused(answer, 4001, null);
		assertEquals("An asset with this barcode already exists.", answer.getString("message"));
		// An empty barcode on ADD and the text null on UPDATE are refused on barcode.
		assertRefused(add("{'product':{'id':2},'barcode':''}"), 4001, "barcode");
		assertRefused(update(2, "{'barcode':'null'}"), 4001, "barcode");
	}

	@Test
	public void isPersonal() throws Exception{
		// Asset 5 keeps is_personal and asset 1 loses it; with it_helpdesk off, asset 5 loses it
		// too.
		assertTrue(saved(update(5, "{'is_personal':true}")).getBoolean("is_personal"));
		assertFalse(saved(update(1, "{'is_personal':true}")).getBoolean("is_personal"));
		JSONObject settings = Persistence.getInstance().getRows("settings").get(0);
		// The settings row is changed in place, so finally restores it for the other cases.
		settings.put("it_helpdesk", false);
		try{
			assertFalse(saved(update(5, "{'is_personal':true}")).getBoolean("is_personal"));
		}finally{
			settings.put("it_helpdesk", true);
		}
	}

	@Test
	public void itLicenceRefuses() throws Exception{
		// These additions and moves are refused with 7001, while state 4 lets product 1 through
		// and asset 3's move to state 3 passes.
		assertRefused(add("{'product':{'id':1}}"), 7001, null);
		assertRefused(update(6, "{'state':{'id':1}}"), 7001, null);
		assertRefused(update(3, "{'product':{'id':1}}"), 7001, null);
		saved(add("{'product':{'id':1},'state':{'id':4}}"));
		assertTrue(update(3, "{'state':{'id':3}}").getJSONObject("transient_values").getBoolean("isStateChange"));
	}

	@Test
	public void isLoanable() throws Exception{
		// is_loanable is refused for asset 4 once its parent is cleared, and for asset 3 in state
		// 5; a new product 3 asset has it turned off.
		assertRefused(update(4, "{'is_loanable':true,'used_by_asset':null}"), 4001, "is_loanable");
		assertRefused(update(3, "{'state':{'id':5},'is_loanable':true}"), 4001, "is_loanable");
		assertFalse(saved(add("{'product':{'id':3},'is_loanable':true}")).getBoolean("is_loanable"));
	}

	@Test
	public void parentRulesInOwnerMandatoryState() throws Exception{
		// In state 2, product 3 needs a parent. A parent may not come with a user or department
		// and may not be asset 4 or the asset itself, and a child loses its loan dates.
		assertRefused(add("{'product':{'id':3},'state':{'id':2}}"), 4001, "used_by_asset");
		assertRefused(update(2, "{'state':{'id':2},'used_by_asset':{'id':2}}"), 4001, null);
		assertRefused(add("{'product':{'id':2},'used_by_asset':{'id':1},'user':{'id':1}}"), 4001, "user");
		assertRefused(add("{'product':{'id':2},'used_by_asset':{'id':1},'department':{'id':1}}"), 4001, "department");
		assertRefused(update(2, "{'state':{'id':2},'used_by_asset':{'id':1},'user':{'id':1}}"), 4001, "user");
		assertRefused(add("{'product':{'id':2},'state':{'id':2},'used_by_asset':{'id':4}}"), 4001, "used_by_asset");
		assertRefused(update(1, "{'used_by_asset':{'id':2}}"), 4001, null);
		JSONObject asset = saved(add("{'product':{'id':2},'state':{'id':2},'used_by_asset':{'id':1},'loan_start':{'value':'1'},'loan_end':{'value':'2'}}"));
		assertFalse(asset.has("loan_start") || asset.has("loan_end"));
	}

	@Test
	public void ownerRulesInOwnerMandatoryState() throws Exception{
		// In state 2 without a parent or owner, ADD fails with 4012; each loan date needs the
		// other, and a department alone cannot hold a loan.
		assertRefused(update(2, "{'department':{'id':3}}"), 4001, "department");
		assertRefused(add("{'product':{'id':2},'state':{'id':2}}"), 4012, "used_by_asset");
		assertRefused(add("{'product':{'id':2},'user':{'id':1},'loan_start':{'value':'1'}}"), 4001, "loan_end");
		assertRefused(add("{'product':{'id':2},'user':{'id':1},'loan_end':{'value':'2'}}"), 4001, "loan_start");
		assertRefused(add("{'product':{'id':2},'department':{'id':1},'loan_start':{'value':'1'},'loan_end':{'value':'2'}}"), 4001, null);
	}

	@Test
	public void ownerRulesInOptionalAndOwnerlessStates() throws Exception{
		// States 6, 1 and 3 refuse these owners on the state field.
		assertRefused(add("{'product':{'id':2},'state':{'id':6},'used_by_asset':{'id':1},'user':{'id':1}}"), 4001, "state");
		assertRefused(update(3, "{'used_by_asset':{'id':1}}"), 4001, "state");
		assertRefused(add("{'product':{'id':2},'state':{'id':1},'user':{'id':1}}"), 4001, "state");
		assertRefused(add("{'product':{'id':2},'state':{'id':3},'department':{'id':1}}"), 4001, "state");
	}

	@Test
	public void networkAdapters() throws Exception{
		// All adapters' addresses are joined with commas, and one adapter may list an IPv4 and an
		// IPv6 address; product 4 takes no adapters.
		String adapters = "[{'ip_address':'192.0.2.10','dhcp':'Yes'},{'ip_address':'2001:db8::1','dhcp':false},{'ip_address':'192.0.2.11,2001:db8::2'}]";
		assertEquals("192.0.2.10,2001:db8::1,192.0.2.11,2001:db8::2", saved(add("{'product':{'id':2},'network_adapters':" + adapters + "}")).getString("ip_addresses"));
		assertRefused(add("{'product':{'id':4},'network_adapters':" + adapters + "}"), 4001, "network_adapters");
	}

	@Test
	public void networkAdapterAddressAndDhcp() throws Exception{
		// Two IPv4 addresses in one adapter, a missing address and dhcp "maybe" are refused; the
		// bad address is escaped in the message.
		assertRefused(add("{'product':{'id':2},'network_adapters':[{'ip_address':'192.0.2.1,192.0.2.2'}]}"), 4001, "ip_address");
		assertRefused(add("{'product':{'id':2},'network_adapters':[{'dhcp':'Yes'}]}"), 4001, "ip_address");
		JSONObject answer = add("{'product':{'id':2},'network_adapters':[{'ip_address':'<b>'}]}");
		assertEquals("The IP address &lt;b&gt; is not valid.", answer.getString("message"));
		assertRefused(add("{'product':{'id':2},'network_adapters':[{'ip_address':'192.0.2.1','dhcp':'maybe'}]}"), 4001, "dhcp");
	}

	@Test
	public void space() throws Exception{
		// Space 1 belongs to site 1 only; without a site or in site 1, space 2 is refused.
		assertEquals(1, id(saved(add("{'product':{'id':2},'site':{'id':1},'space':{'id':1}}")), "space"));
		assertRefused(add("{'product':{'id':2},'site':{'id':2},'space':{'id':1}}"), 4001, "space");
		assertRefused(add("{'product':{'id':2},'space':{'id':1}}"), 4001, "space");
		assertRefused(add("{'product':{'id':2},'site':{'id':1},'space':{'id':2}}"), 4001, "space");
	}

	@Test
	public void productChange() throws Exception{
		// A given product sets is_product_modified, and a name-only change leaves it false.
		assertTrue(saved(update(2, "{'product':{'id':2}}")).getBoolean("is_product_modified"));
		assertFalse(saved(update(2, "{'name':'PC-09'}")).getBoolean("is_product_modified"));
	}

	@Test
	public void ownerFieldsClearedByState() throws Exception{
		// State 1 stores null user and department, and state 3 nulls asset 7's loan start and
		// user; where no user key is held, none is added.
		JSONObject asset = saved(update(1, "{'state':{'id':1}}"));
		assertTrue(asset.has("user") && asset.isNull("user") && asset.isNull("department"));
		asset = saved(update(7, "{'state':{'id':3}}"));
		assertTrue(asset.has("loan_start") && asset.isNull("loan_start") && asset.isNull("user"));
		assertFalse(saved(update(1, "{'state':{'id':3}}")).has("user"));
		assertFalse(saved(add("{'product':{'id':2},'state':{'id':1},'user':null}")).has("user"));
	}

	@Test
	public void ownersKeptConsistent() throws Exception{
		// A parent nulls user and department; a user clears the parent and brings department 2,
		// which a clashing department breaks; a department alone nulls the user.
		JSONObject asset = saved(update(7, "{'used_by_asset':{'id':2}}"));
		assertTrue(asset.isNull("user") && asset.isNull("department") && !asset.has("loan_start"));
		asset = saved(update(5, "{'user':{'id':2}}"));
		assertTrue(asset.isNull("used_by_asset"));
		assertEquals(2, id(asset, "department"));
		assertTrue(saved(update(1, "{'department':{'id':2}}")).isNull("user"));
		assertEquals(2, id(saved(update(1, "{'user':{'id':2}}")), "department"));
		assertRefused(update(5, "{'user':{'id':1},'department':{'id':2}}"), 4001, "department");
		assertEquals(2, id(saved(add("{'product':{'id':2},'user':{'id':2}}")), "department"));
		assertRefused(add("{'product':{'id':2},'user':{'id':2},'department':{'id':1}}"), 4001, "department");
	}

	@Test
	public void site() throws Exception{
		// User 2 may not clear asset 3's site, though user 1 may; asset 5 comes back in site 1.
		assertRefused(request(2, "asset", 3L, "{'site':null}"), 4001, "site");
		saved(update(3, "{'site':null}"));
		assertEquals(1, id(saved(update(5, "{'name':'PH-09'}")), "site"));
	}

	@Test
	public void purchaseCost() throws Exception{
		// An empty cost is dropped, or filled as 150.0 from vendor 1, which also flags
		// depreciationConfigChange.
		assertFalse(saved(add("{'product':{'id':2},'purchase_cost':''}")).has("purchase_cost"));
		assertEquals("150.0", saved(add("{'product':{'id':2},'vendor':{'id':1},'purchase_cost':''}")).getString("purchase_cost"));
		JSONObject answer = update(3, "{'vendor':{'id':1}}");
		assertEquals("150.0", saved(answer).getString("purchase_cost"));
		assertTrue(answer.getJSONObject("transient_values").getBoolean("depreciationConfigChange"));
	}
}
