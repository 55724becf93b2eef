// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.core;

/**
 * A component that takes its configuration, and may take a new one later.
 */
public interface ReConfigurable {

	void setConfiguration(Configuration cfg) throws ConfigurationException;
}
