/*
 * Hands out new heap byte buffers of zero capacity.
 */
package app.buffer;

import java.nio.ByteBuffer;

public class EmptyBuffers {

	public static ByteBuffer allocateEmpty() {
		// Each call allocates anew; any put throws BufferOverflowException.
		return ByteBuffer.allocate(0);
	}

}
