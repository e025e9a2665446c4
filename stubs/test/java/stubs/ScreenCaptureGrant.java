// Stand-in for the screen-capture consent dialog, which Robolectric lacks: the Intent that the
// dialog hands back when the user allows capture (result code -1, RESULT_OK).
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

public class ScreenCaptureGrant {
    public static final int RESULT_CODE = Activity.RESULT_OK;

    public static Intent intent() {
        Bundle extras = new Bundle();
        // A bare Binder, where the real dialog returns the system's projection token.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        return new Intent().putExtras(extras);
    }
}
