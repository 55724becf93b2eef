// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.core;

/**
 * Settings handed to a configurable component.
 */
public interface Configuration {

	/** Every value given for the name, in order; empty when there is none. */
	String[] getAll(String name);
}
