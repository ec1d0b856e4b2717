/*
 * Holds two UUID strings, codeUuid and qUuid, as one public pair.
 */
package com.seldavik.atlastimobile.model;

public class Link {
	public String codeUuid;
	public String qUuid;
	
	public Link(String cUuid, String qUuid) {
		this.codeUuid = cUuid;
		this.qUuid = qUuid;
	}

}
