// Stand-in for the share plugin's host: the context, and the activity when there is one.
package sharing;

import android.app.Activity;
import android.content.Context;

public class ShareHost {
    public Context context;
    public Activity activity;
}
