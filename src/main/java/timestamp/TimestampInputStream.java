/*
 * Adapts the read side of a PipeBuffer to the InputStream interface by forwarding every call to
 * the shared buffer. A consumer can then read bytes that another thread writes through the paired
 * TimestampOutputStream.
 */
package timestamp;

import java.io.IOException;
import java.io.InputStream;

public final class TimestampInputStream extends InputStream {
	
	// ------------------------------------------------------------------------
	// Section - Instance variables
	// ------------------------------------------------------------------------
	
	// private
	
	private final PipeBuffer buffer;
	
	// ------------------------------------------------------------------------
	// Section - Constructor
	// ------------------------------------------------------------------------
	
	// public
	
	public TimestampInputStream(PipeBuffer buffer) {
		this.buffer = buffer;
	}
	
	// ------------------------------------------------------------------------
	// Section - Instance methods
	// ------------------------------------------------------------------------
	
	// public
	
	@Override
	public final int available() {
		return buffer.available();
	}
	
	/**
	 * Closing affects only the buffer's input side; the writing side is closed separately through
	 * closeOutput.
	 */
	@Override
	public final void close() {
		buffer.closeInput();
	}
	
	@Override
	public final int read() throws IOException {
		return buffer.read();
	}
	
	/**
	 * Offset and length are passed on unchanged, so bounds handling and the end-of-stream result
	 * come from PipeBuffer.
	 */
	@Override
	public final int read(byte[] array, int off, int len) throws IOException {
		return buffer.read(array, off, len);
	}
	
}
