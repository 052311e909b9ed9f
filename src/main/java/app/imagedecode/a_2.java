package app.imagedecode;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** Decodes an encoded image held in a buffer; null when it cannot be decoded. */
public interface a_2 {
    Bitmap a(ByteBuffer byteBuffer, ImageMetadata imageMetadata);
}
