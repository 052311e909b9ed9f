package app.imagedecode;

import android.util.Size;

/** Source size of an image, its displayed size and rotation, and the size it is to be scaled to. */
public final class ImageMetadata {
    public int sourceWidth;
    public int sourceHeight;
    public int width;
    public int height;
    public int rotation;
    public Size targetSize;
}
