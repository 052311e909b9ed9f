// Stand-in for the Flutter engine's image decoder handle: the native image generator's address.
package z0;

public class k_2 {
    public final long a;

    public k_2(long a) {
        this.a = a;
    }
}
