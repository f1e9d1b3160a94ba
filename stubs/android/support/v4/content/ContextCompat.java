/*
 * Stand-in for android.support.v4.content.ContextCompat of the Android Support Library, whose
 * getColor(Context, int) came after the support-v4 r7 jar this build uses. Only getColor is here.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Build;

public class ContextCompat {

    /** The colour of a resource id, read against the context's theme where the platform can. */
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
