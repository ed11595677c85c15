/*
 * Base for a Bouncy Castle ExtendedDigest that feeds input to processBlock in 4-byte blocks,
 * buffering any partial block between calls and counting every byte. padMessage then appends a
 * 0x80 byte and zeros up to a block boundary, passes the bit length to processLength and calls
 * finalizeDigest. Subclasses supply those three steps.
 */
package digest;

import org.bouncycastle.crypto.ExtendedDigest;

import org.bouncycastle.util.Memoable;

public abstract class BlockDigest implements ExtendedDigest, Memoable {
    /**
     * Total bytes fed, including padding bytes written by padMessage.
     */
    private long byteCount;
    /**
     * Holds a partial block between calls; bufferPos, from 0 to 3 between calls, counts the bytes
     * in it.
     */
    private final byte[] buffer = new byte[4];
    private int bufferPos = 0;

    protected BlockDigest() {
    }

    @Override
    public int getByteLength() {
        return 64;
    }

    protected BlockDigest(BlockDigest state) {
        copyState(state);
    }

    /**
     * Copies only this class's buffer, position and count, so the copy resumes from the same point
     * in the input.
     */
    protected void copyState(BlockDigest src) {
        byte[] srcBuffer = src.buffer;
        System.arraycopy(srcBuffer, 0, this.buffer, 0, srcBuffer.length);
        this.bufferPos = src.bufferPos;
        this.byteCount = src.byteCount;
    }

    public void padMessage() {
        // byteCount counts bytes, so shifting by 3 gives bits; 10 bytes give 80. It is read before
        // padding, because updateByte keeps incrementing it.
        long bitLength = this.byteCount << 3;
        byte value = -128;
        // Writes 0x80 (-128 as a byte), then zeros until bufferPos wraps to 0 after a full block.
        // With 10 bytes fed, bufferPos is 2: 0x80 goes to slot 2, a zero to slot 3, the block is
        // processed and the loop ends. With bufferPos 0, 0x80 and three zeros fill a whole block.
        do {
            updateByte(value);
            value = 0;
        } while (this.bufferPos != 0);
        // The buffer is empty here, so processLength and finalizeDigest follow only whole
        // processed blocks.
        processLength(bitLength);
        finalizeDigest();
    }

    public void updateByte(byte b) {
        byte[] buf = this.buffer;
        int pos = this.bufferPos;
        this.bufferPos = pos + 1;
        buf[pos] = b;
        int newPos = this.bufferPos;
        // A full buffer goes to processBlock at once, so it never holds 4 bytes between calls.
        if (newPos == buf.length) {
            processBlock(buf, 0);
            this.bufferPos = 0;
        }
        this.byteCount++;
    }

    @Override
    public void reset() {
        this.byteCount = 0;
        this.bufferPos = 0;
        int i = 0;
        while (true) {
            byte[] buf = this.buffer;
            if (i < buf.length) {
                buf[i] = 0;
                i++;
            } else {
                return;
            }
        }
    }

    @Override
    public void update(byte[] input, int bufferOffset, int bufferLength) {
        // A negative length is treated as zero, so nothing is fed.
        int currentSize = Math.max(0, bufferLength);
        int currentStartPos = 0;
        // Tops up a partial buffer first, stopping when it is flushed or the input runs out.
        if (this.bufferPos != 0) {
            while (true) {
                if (currentStartPos >= currentSize) {
                    break;
                }
                byte[] buf = this.buffer;
                int pos = this.bufferPos;
                this.bufferPos = pos + 1;
                buf[pos] = input[bufferOffset + currentStartPos];
                currentStartPos++;
                int newPos = this.bufferPos;
                if (newPos == buf.length) {
                    processBlock(buf, 0);
                    this.bufferPos = 0;
                    // After one flush the buffer is empty, so the remaining input can be processed
                    // straight from the caller's array.
                    break;
                }
            }
        }
        int startPos = bufferOffset + currentStartPos;
        // & -4 rounds the remaining count down to a multiple of 4: 11 left gives 8, two blocks
        // read in place.
        int endPos = startPos + ((currentSize - currentStartPos) & (-4));
        while (startPos < endPos) {
            processBlock(input, startPos);
            startPos += 4;
        }
        // Fewer than 4 bytes remain, and the buffer is empty whenever any do, so they fit. With
        // bufferPos 3 and 10 bytes, one byte completes the buffer, eight are processed in place
        // and one is stored, leaving bufferPos at 1.
        while (startPos < bufferOffset + currentSize) {
            byte[] buf = this.buffer;
            int pos = this.bufferPos;
            this.bufferPos = pos + 1;
            buf[pos] = input[startPos];
            startPos++;
        }
        this.byteCount += currentSize;
    }

    protected abstract void finalizeDigest();

    /**
     * Receives 4 bytes starting at offset, from the internal buffer or from the caller's input.
     */
    protected abstract void processBlock(byte[] buffer, int offset);

    /**
     * Receives the message length in bits, taken before padding.
     */
    protected abstract void processLength(long bitLength);
}
