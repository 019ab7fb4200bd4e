package app.buffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Test
import java.nio.BufferOverflowException
import java.nio.BufferUnderflowException

class EmptyBuffersTest {

    @Test
    fun eachCallGivesANewEmptyBuffer() {
        val buffer = EmptyBuffers.allocateEmpty()
        assertEquals(0, buffer.capacity())
        assertNotSame(buffer, EmptyBuffers.allocateEmpty())
        assertThrows(BufferUnderflowException::class.java) { buffer.get() }
        assertThrows(BufferOverflowException::class.java) { buffer.put(1) }
    }
}
