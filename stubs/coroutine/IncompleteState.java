// Stand-in for kotlinx.coroutines' Incomplete: a job state that is not final yet.
package coroutine;

public class IncompleteState {
}
