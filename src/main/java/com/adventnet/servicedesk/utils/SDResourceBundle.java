package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages for a user, from the message bundle; one locale is shipped.
 */
public class SDResourceBundle{
	private ResourceBundle bundle;

	public SDResourceBundle(Long userId){
		bundle = ResourceBundle.getBundle("ApplicationResources");
	}

	public String getString(String key){
		return bundle.getString(key);
	}

	public String getString(String key, Object[] args){
		return MessageFormat.format(bundle.getString(key), args);
	}
}
