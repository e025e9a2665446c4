// Stand-in for the uni-app host's SDK instance, which no registry serves: the page's context that a
// module reaches through UniModule.mUniSDKInstance.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
