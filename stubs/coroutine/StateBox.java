// Stand-in for kotlinx.coroutines' IncompleteStateBox: wraps an incomplete value used as a final state.
package coroutine;

public class StateBox {
    public IncompleteState state;

    public StateBox(IncompleteState state) {
        this.state = state;
    }
}
