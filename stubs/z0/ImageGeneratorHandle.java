// Stand-in for the Flutter engine's image decoder handle: the native image generator's address.
package z0;

public class ImageGeneratorHandle {
    public final long address;

    public ImageGeneratorHandle(long address) {
        this.address = address;
    }
}
