// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the messages (text, exceptions...) logged about one event.
 */
public class LogEvent {

	private final List<Object> payload = new ArrayList<Object>();

	public void addMessage(Object msg) {
		payload.add(msg);
	}
}
