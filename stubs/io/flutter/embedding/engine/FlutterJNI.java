// Stand-in for the Flutter embedding's FlutterJNI: keeps what Java would hand to the native engine.
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterJNI {
    private static final Map<Long, int[]> HEADERS = new ConcurrentHashMap<>();

    public volatile int displayId;
    public volatile float displayWidth;
    public volatile float displayHeight;
    public volatile float displayDensity;

    /** The image generator at this address learns the decoded image's header size. */
    public static void nativeImageHeaderCallback(long imageGeneratorAddress, int width, int height) {
        HEADERS.put(imageGeneratorAddress, new int[] {width, height});
    }

    /** {width, height} last reported for the address, or null. */
    public static int[] imageHeader(long address) {
        return HEADERS.get(address);
    }

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        this.displayId = displayId;
        displayWidth = width;
        displayHeight = height;
        displayDensity = density;
    }
}
