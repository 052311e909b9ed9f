// Stand-in for the share plugin's share call context: holds its ShareState.
package sharing;

public class ShareContext {
    public Object state;
}
