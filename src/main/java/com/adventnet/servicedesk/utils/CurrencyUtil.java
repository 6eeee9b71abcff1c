package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.Persistence;

import org.json.JSONObject;

/**
 * A vendor's currency.
 */
public class CurrencyUtil{

	// The exchange rate is 0 where the vendor has none.
	public JSONObject getVendorCurrencyInfo(Long vendorId){
		JSONObject vendor = Persistence.getInstance().getRow("vendors", vendorId);
		return new JSONObject().put("currencyExchangeRate", vendor == null ? 0.0 : vendor.optDouble("exchange_rate", 0.0));
	}
}
