/*
 * Serves an in-memory byte array to the media framework as a random-access source.
 */
package app.imagedecode;

import android.media.MediaDataSource;

public final class ByteArrayMediaDataSource extends MediaDataSource {

    public final byte[] data;

    public ByteArrayMediaDataSource(byte[] data) {
        this.data = data;
    }

    @Override
    public final void close() {
    }

    @Override
    public final long getSize() {
        return this.data.length;
    }

    @Override
    public final int readAt(long position, byte[] buffer, int offset, int size) {
        byte[] source = this.data;
        if (position >= source.length) {
            return -1;
        }
        // Clamps a read that runs past the end: with 10 bytes, position 8 and size 5, only 2 bytes
        // are copied and 2 is returned.
        if (position + size > source.length) {
            size = (int) (source.length - position);
        }
        System.arraycopy(source, (int) position, buffer, offset, size);
        return size;
    }
}
