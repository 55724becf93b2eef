// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

/**
 * A connection that carries messages; only named as a type (filters receive it).
 */
public interface ISOChannel {
}
