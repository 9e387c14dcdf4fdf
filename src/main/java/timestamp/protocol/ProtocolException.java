/*
 * Signals that the timestamp connection ended or answered in a way the protocol code does not
 * accept.
 */
package timestamp.protocol;

import java.io.IOException;

public final class ProtocolException extends IOException {
	
	// ------------------------------------------------------------------------
	// Section - Constructor
	// ------------------------------------------------------------------------
	
	// public
	
	public ProtocolException() {
	}
	
	public ProtocolException(String message) {
		super(message);
	}
	
}
