// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

import org.jpos.util.LogEvent;

/**
 * Looks at or changes a message passing through a channel, or stops it.
 */
public interface ISOFilter {

	/** Thrown by a filter to stop the message. */
	class VetoException extends Exception {
		private static final long serialVersionUID = 4180916483574127351L;
	}

	ISOMsg filter(ISOChannel channel, ISOMsg m, LogEvent evt) throws VetoException;
}
