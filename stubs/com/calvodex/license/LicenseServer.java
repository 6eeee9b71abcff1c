package com.calvodex.license;

/**
 * Stand-in for the licence server. It always refuses: no IT assets are allowed and the edition is
 * never MSP.
 */
public class LicenseServer{

	public static int getAllowedITAssets(){
		return 0;
	}

	public static boolean isMSPEdition(){
		return false;
	}
}
