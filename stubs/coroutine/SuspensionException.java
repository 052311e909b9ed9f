// Stand-in for kotlinx.coroutines' wrapper of a failure thrown out of an undispatched block, carrying its reason.
package coroutine;

public class SuspensionException extends RuntimeException {
    public final Throwable reason;

    public SuspensionException(Throwable reason) {
        super(reason);
        this.reason = reason;
    }
}
