// Stand-in for kotlinx.coroutines' CompletedExceptionally: a job's failed final state.
package coroutine;

public class FailureResult {
    public final Throwable exception;
    public volatile boolean handled;

    public FailureResult(Throwable exception, boolean handled) {
        this.exception = exception;
        this.handled = handled;
    }

    @Override
    public String toString() {
        return "FailureResult[" + exception + "]";
    }
}
