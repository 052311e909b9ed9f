/*
 * Bridges ImageDecoder's header callback to DefaultImageDecoder: once a header is read,
 * configureDecoder gets the held decoder, the platform decoder and the image info before the
 * pixels are decoded.
 */
package app.imagedecode;

import android.graphics.ImageDecoder;

/** Header listener that hands each decoded header to DefaultImageDecoder.configureDecoder. */
public final class HeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public final DefaultImageDecoder decoder;

    public HeaderListener(DefaultImageDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        DefaultImageDecoder.configureDecoder(decoder, imageDecoder, info);
    }
}
