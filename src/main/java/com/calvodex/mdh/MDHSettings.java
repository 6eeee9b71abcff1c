package com.calvodex.mdh;

import com.adventnet.persistence.Persistence;

/**
 * Settings of the help desk, read from the data.
 */
public class MDHSettings{
	private static MDHSettings mdhSettings = null;

	public static MDHSettings getInstance(){
		if(mdhSettings == null){
			mdhSettings = new MDHSettings();
		}
		return mdhSettings;
	}

	public boolean isITHelpdesk(){
		return Persistence.getInstance().getRows("settings").get(0).optBoolean("it_helpdesk");
	}
}
