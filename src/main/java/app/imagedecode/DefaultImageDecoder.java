/*
 * Decodes a ByteBuffer into a Bitmap with the platform ImageDecoder, passing a HeaderListener
 * built around this decoder. configureDecoder forces sRGB output and a software allocator, and
 * reports the image width and height to native code through FlutterJNI when a handle is set. A
 * decode IOException is logged and turned into a null result instead of being thrown.
 */
package app.imagedecode;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Log;
import android.util.Size;

import app.imagedecode.BitmapDecoder;
import app.imagedecode.HeaderListener;



import io.flutter.embedding.engine.FlutterJNI;

import java.io.IOException;
import java.nio.ByteBuffer;

import z0.ImageGeneratorHandle;

public class DefaultImageDecoder implements BitmapDecoder {

    public final ImageGeneratorHandle handle;

    public DefaultImageDecoder(ImageGeneratorHandle handle) {
        this.handle = handle;
    }

    public static void configureDecoder(DefaultImageDecoder defaultImageDecoder, ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo) {
        imageDecoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        ImageGeneratorHandle handle = defaultImageDecoder.handle;
        if (handle != null) {
            Size size = imageInfo.getSize();
            int width = size.getWidth();
            int height = size.getHeight();
            // A null handle only skips this size report; the colour space and allocator settings
            // above still apply.
            FlutterJNI.nativeImageHeaderCallback(handle.address, width, height);
        }
    }

    @Override
    public Bitmap decode(ByteBuffer byteBuffer, ImageMetadata imageMetadata) {
        ImageDecoder.Source source = ImageDecoder.createSource(byteBuffer);
        try {
            return ImageDecoder.decodeBitmap(source, new HeaderListener(this));
        } catch (IOException e) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e);
            return null;
        }
    }
}
