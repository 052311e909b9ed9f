/*
 * Adds a BitmapFactory retry to DefaultImageDecoder. In mode 0 a failed ImageDecoder pass is
 * repeated with BitmapFactory in ARGB_8888 and rotated by the metadata rotation. Any other mode
 * uses the platform result only. The fallback and non-zero paths pass their bitmap and the
 * metadata target size to MergedHelpers.scaledTo, while a successful mode-0 platform decode is
 * returned as it is.
 */
package app.imagedecode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import android.support.v4.media.session.MergedHelpers;

import java.nio.ByteBuffer;

import z0.ImageGeneratorHandle;

public final class FallbackImageDecoder extends DefaultImageDecoder {

    public final int mode;

    public FallbackImageDecoder(ImageGeneratorHandle handle, int mode) {
        super(handle);
        this.mode = mode;
    }

    @Override
    public final Bitmap decode(ByteBuffer byteBuffer, ImageMetadata imageMetadata) {
        switch (this.mode) {
            case 0:
                // ImageDecoder 가 실패하면 BitmapFactory 로 다시 디코드한다
                Bitmap bitmap = super.decode(byteBuffer, imageMetadata);
                if (bitmap != null) {
                    return bitmap;
                }
                // Copies the remaining bytes out of the buffer, then rewind sets the position back
                // to zero so the buffer can be read again.
                int remaining = byteBuffer.remaining();
                byte[] bytes = new byte[remaining];
                byteBuffer.get(bytes);
                byteBuffer.rewind();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, remaining, options);
                int rotation = imageMetadata.rotation;
                // A rotation of 90, for example, turns a 400x300 decode into a 300x400 bitmap, and
                // the unrotated source is recycled because only the rotated copy is kept. A null
                // decode skips rotation.
                if (rotation != 0 && decoded != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    decoded.recycle();
                    return MergedHelpers.scaledTo(rotated, imageMetadata.targetSize);
                }
                return MergedHelpers.scaledTo(decoded, imageMetadata.targetSize);
            default:
                return MergedHelpers.scaledTo(super.decode(byteBuffer, imageMetadata), imageMetadata.targetSize);
        }
    }
}
