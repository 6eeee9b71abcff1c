/*
 * One shared instance, made on first use, escapes text for HTML.
 */
package com.calvodex.servicedesk.security;

/**
 * Escapes text for HTML.
 */
public class XSSEncoder{
	private static XSSEncoder xssEncoder = null;

	public static XSSEncoder getInstance(){
		if(xssEncoder == null){
			xssEncoder = new XSSEncoder();
		}
		return xssEncoder;
	}

	public String encodeHTML(String text){
		// Ampersand goes first so the entities added later keep their own ampersand; <b> becomes
		// &lt;b&gt;, not &amp;lt;b&amp;gt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
