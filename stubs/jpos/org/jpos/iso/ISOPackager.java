// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

/**
 * Turns a message into bytes and back.
 */
public interface ISOPackager {

	byte[] pack(ISOMsg m);

	/** Fills m from the start of b and returns the number of bytes read. */
	int unpack(ISOMsg m, byte[] b);
}
