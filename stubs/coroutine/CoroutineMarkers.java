// Stand-in for kotlinx.coroutines' completion markers (already complete, waiting on children, retry).
package coroutine;

/**
 * Three marker singletons, which ScopedCoroutine compares by identity; toString gives the bare
 * name.
 */
public final class CoroutineMarkers {
    public static final CoroutineMarkers completingDone = new CoroutineMarkers("COMPLETING_ALREADY");
    public static final CoroutineMarkers completingWaiting = new CoroutineMarkers("COMPLETING_WAITING_CHILDREN");
    public static final CoroutineMarkers completingRetry = new CoroutineMarkers("COMPLETING_RETRY");

    private final String name;

    private CoroutineMarkers(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
