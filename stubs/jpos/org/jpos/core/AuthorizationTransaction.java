// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.core;

/**
 * An authorization transaction: the action asked for, under a tag name that subclasses replace.
 */
public class AuthorizationTransaction {

	protected String action;

	public void setAction(String action) {
		this.action = action;
	}

	protected String getTagName() {
		return "AuthorizationTransaction";
	}
}
