// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.core;

/**
 * A configuration that a component cannot accept.
 */
public class ConfigurationException extends Exception {
	/**
	 * Only the no-argument constructor exists here; jPOS's also take a message or a cause.
	 */
	private static final long serialVersionUID = -5873620910484577209L;
}
