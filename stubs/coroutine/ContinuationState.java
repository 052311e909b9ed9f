// Stand-in for kotlinx.coroutines' job-state field updater: atomic access to ScopedCoroutine.state.
package coroutine;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import coroutinescope.ScopedCoroutine;

public final class ContinuationState {
    public static final AtomicReferenceFieldUpdater<ScopedCoroutine, Object> stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(ScopedCoroutine.class, Object.class, "state");

    private ContinuationState() {
    }
}
