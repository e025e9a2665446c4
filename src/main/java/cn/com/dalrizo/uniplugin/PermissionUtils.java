/*
 * Checks a set of runtime permissions and either reports them granted at once or asks the system
 * for the missing ones, answering later through handleRequestPermissionsResult. Only the listener
 * from the latest requestPermissions call is answered, so the host activity must forward its
 * permission results here.
 */
package cn.com.dalrizo.uniplugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限申请：已全部授权时直接回调，否则提示后向系统申请缺少的权限。
 */
public class PermissionUtils {
    public static final int REQUEST_CODE = 1001;

    private final Activity activity;
    private PermissionListener listener;

    public interface PermissionListener {
        void doAfterGrand(String... permission);

        void doAfterDenied(String... permission);
    }

    public PermissionUtils(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(String message, PermissionListener listener, String... permissions) {
        this.listener = listener;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // Reports the full requested list without prompting, including when that list is
            // empty.
            listener.doAfterGrand(permissions);
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        // Only the missing permissions are requested, so a later grant reports just those, not the
        // full list.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /** Answers only this class's own request. */
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A result array shorter than the permission list counts the unanswered entries as
            // denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // An interrupted request comes back with no permissions, and counts as denied.
        if (denied.isEmpty() && permissions.length > 0) {
            listener.doAfterGrand(permissions);
        } else {
            listener.doAfterDenied(denied.toArray(new String[0]));
        }
    }
}
