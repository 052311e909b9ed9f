// Stand-in for kotlinx.coroutines' ScopedCoroutine: a small job-state machine without children.
package coroutinescope;

import coroutine.ContinuationState;
import coroutine.CoroutineMarkers;
import coroutine.IncompleteState;
import coroutine.StateBox;

public class ScopedCoroutine {
    /** An IncompleteState while running, then the final value (read through ContinuationState.stateUpdater). */
    public volatile Object state = new IncompleteState();
    public volatile boolean completed;
    public volatile Object result;

    /**
     * Moves from state to proposedUpdate (an incomplete value is boxed in a StateBox) and returns
     * the new state; completingDone when state is already final, completingRetry when state is stale.
     */
    public Object tryComplete(Object state, Object proposedUpdate) {
        if (!(state instanceof IncompleteState)) {
            return CoroutineMarkers.completingDone;
        }
        Object update = proposedUpdate instanceof IncompleteState
                ? new StateBox((IncompleteState) proposedUpdate) : proposedUpdate;
        if (!ContinuationState.stateUpdater.compareAndSet(this, state, update)) {
            return CoroutineMarkers.completingRetry;
        }
        return update;
    }

    /** Completes with proposedUpdate, retrying races; completingDone when already complete. */
    public Object makeCompletingOnce(Object proposedUpdate) {
        while (true) {
            Object next = tryComplete(state, proposedUpdate);
            if (next != CoroutineMarkers.completingRetry) {
                return next;
            }
        }
    }

    public void afterCompletion(Object state) {
        result = state;
        completed = true;
    }

    public void onCompletedUndispatched() {
        afterCompletion(state);
    }
}
