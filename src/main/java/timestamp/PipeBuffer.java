package timestamp;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A bounded blocking byte pipe: TimestampSocket's reader thread writes the decoded server bytes to
 * output, and the connection reads them from input. Once output is closed, input reads the rest
 * and then -1; once input is closed, writes fail.
 */
public final class PipeBuffer {
	
	// ------------------------------------------------------------------------
	// Section - Instance variables
	// ------------------------------------------------------------------------
	
	// public
	
	public final TimestampInputStream input = new TimestampInputStream(this);
	
	public final TimestampOutputStream output = new TimestampOutputStream(this);
	
	// private
	
	private final byte[] data;
	
	private int start;
	
	private int count;
	
	private boolean inputClosed;
	
	private boolean outputClosed;
	
	// ------------------------------------------------------------------------
	// Section - Constructor
	// ------------------------------------------------------------------------
	
	// public
	
	public PipeBuffer(int capacity) {
		data = new byte[capacity];
	}
	
	// ------------------------------------------------------------------------
	// Section - Instance methods
	// ------------------------------------------------------------------------
	
	// public synchronized
	
	public final synchronized int available() {
		return count;
	}
	
	public final synchronized void closeInput() {
		inputClosed = true;
		notifyAll();
	}
	
	public final synchronized void closeOutput() {
		outputClosed = true;
		notifyAll();
	}
	
	public final synchronized int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 255;
	}
	
	public final synchronized int read(byte[] array, int off, int len) throws IOException {
		while (count == 0 && !outputClosed && !inputClosed) {
			await();
		}
		
		if (count == 0 || inputClosed) {
			return -1;
		}
		
		int n = Math.min(len, count);
		for (int i = 0; i < n; ++i) {
			array[off + i] = data[(start + i) % data.length];
		}
		
		start = (start + n) % data.length;
		count -= n;
		notifyAll();
		return n;
	}
	
	public final synchronized void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}
	
	public final synchronized void write(byte[] array, int off, int len) throws IOException {
		for (int i = 0; i < len; ++i) {
			while (count == data.length && !inputClosed) {
				await();
			}
			
			if (inputClosed || outputClosed) {
				throw new IOException("Pipe closed");
			}
			
			data[(start + count++) % data.length] = array[off + i];
			notifyAll();
		}
	}
	
	// private
	
	private final void await() throws IOException {
		try {
			wait();
		}
		catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}
	
}
