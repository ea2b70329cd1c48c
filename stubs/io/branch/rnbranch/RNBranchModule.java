// Stand-in for react-native-branch's module (a deep-link attribution service, not rebuilt here):
// getAutoInstance only records the context the Branch session was started for.
package io.branch.rnbranch;

import android.content.Context;

public class RNBranchModule {
    public static volatile Context autoInstanceContext;

    public static void getAutoInstance(Context context) {
        autoInstanceContext = context.getApplicationContext();
    }
}
