package app.imagedecode;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** Decodes an encoded image held in a buffer; null when it cannot be decoded. */
public interface BitmapDecoder {
    Bitmap decode(ByteBuffer byteBuffer, ImageMetadata imageMetadata);
}
