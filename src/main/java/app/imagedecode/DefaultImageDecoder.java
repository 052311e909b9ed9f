package app.imagedecode;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Log;
import android.util.Size;

import app.imagedecode.a_2;
import app.imagedecode.b_2;



import io.flutter.embedding.engine.FlutterJNI;

import java.io.IOException;
import java.nio.ByteBuffer;

import z0.k_2;

public class DefaultImageDecoder implements a_2 {

    public final k_2 handle;

    public DefaultImageDecoder(k_2 handle) {
        this.handle = handle;
    }

    /**
     * Header callback for ImageDecoder. It forces sRGB output and software allocation, then
     * reports the source width and height through FlutterJNI.
     */
    public static void configureDecoder(DefaultImageDecoder defaultImageDecoder, ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo) {
        // Software allocation keeps the pixels readable from Java. Hardware bitmaps cannot be
        // copied out.
        imageDecoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        // 1 = 소프트웨어 할당
        imageDecoder.setAllocator(1);
        k_2 handle = defaultImageDecoder.handle;
        // With a null handle the size is simply not reported.
        if (handle != null) {
            Size size = imageInfo.getSize();
            int width = size.getWidth();
            int height = size.getHeight();
            FlutterJNI.nativeImageHeaderCallback(handle.a, width, height);
        }
    }

    @Override
    public Bitmap a(ByteBuffer byteBuffer, ImageMetadata imageMetadata) {
        ImageDecoder.Source source = ImageDecoder.createSource(byteBuffer);
        try {
            return ImageDecoder.decodeBitmap(source, new b_2(this));
        } catch (IOException e) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e);
            return null;
        }
    }
}
