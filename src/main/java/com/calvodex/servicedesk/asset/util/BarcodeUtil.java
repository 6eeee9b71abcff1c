/*
 * Tells whether a barcode is taken with one look-up on the assets table's /barcode, through one
 * shared instance made on first use.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.Persistence;

/**
 * Barcode look-ups.
 */
public class BarcodeUtil{
	private static BarcodeUtil barcodeUtil = null;

	public static BarcodeUtil getInstance(){
		if(barcodeUtil == null){
			barcodeUtil = new BarcodeUtil();
		}
		return barcodeUtil;
	}

	// Whether an asset already holds the barcode.
	public boolean isBarcodeAvail(String barcode){
		return Persistence.getInstance().getRow("assets", "/barcode", barcode) != null;
	}
}
