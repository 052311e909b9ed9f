// Stand-in for the share plugin's pending-share state: whether it is done, and its value.
package share;

import java.util.concurrent.atomic.AtomicBoolean;

public class ShareState {
    public final AtomicBoolean done = new AtomicBoolean();
    public Object value;
}
