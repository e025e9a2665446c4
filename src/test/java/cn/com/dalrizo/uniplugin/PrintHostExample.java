/*
 * Runs EITDocPrintModule methods against a Robolectric activity, acting as the host. run can first
 * place a file in Downloads, then calls each named method. After each call it pumps the main
 * looper, answers permission requests, runs any started EITDocPrintAct and waits for
 * ThreadPoolManager's worker to go idle. call dispatches by name the three methods that take a
 * command string or only a callback, and reaches all others by reflection with a JSONObject and
 * the callback.
 */
package cn.com.dalrizo.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import stubs.ShadowPrintManager;

/**
 * The uni-app host's part, under Robolectric, and nothing more: a page Activity, the SDK instance
 * holding it and the module, whose methods are called as named on the mvn line.
 * -Dmethod=a,b,...  the methods, in order (default printPdf)
 * -Djson=...        the JSONObject for the methods that take one; ${downloads} in it stands for
 *                   the device's Downloads folder
 * -Dcmd=...         the string for sendPrintTscCmdUIOnly and sendPrintTscCmdBgdOnly
 * -Dfile=...        a file first placed in the device's Downloads folder under its own name
 * -Dpermission=denied  answers the storage permission request as denied (default granted)
 */
@RunWith(RobolectricTestRunner.class)
public class PrintHostExample {
    private Activity activity;
    private EITDocPrintModule module;
    /**
     * Every module callback is printed to standard output as its data in quotes.
     */
    private final UniJSCallback callback = data -> System.out.println("callback: \"" + data + "\"");

    @Test
    public void run() throws Exception {
        // setup drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new EITDocPrintModule();
        // The module's SDK instance is set directly, so its calls reach this activity.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        String file = System.getProperty("file");
        if (file != null) {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File placed = new File(downloads, new File(file).getName());
            // An existing file with the same name is replaced.
            Files.copy(new File(file).toPath(), placed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("placed " + placed);
        }
        for (String method : System.getProperty("method", "printPdf").split(",")) {
            System.out.println("calling " + method);
            call(method.trim());
            waitForTheModule();
        }
    }

    private void call(String method) {
        switch (method) {
            case "sendPrintTscCmdUIOnly":
                module.sendPrintTscCmdUIOnly(System.getProperty("cmd"), callback);
                break;
            case "sendPrintTscCmdBgdOnly":
                module.sendPrintTscCmdBgdOnly(System.getProperty("cmd"), callback);
                break;
            case "DisPrinterConnect":
                module.DisPrinterConnect(callback);
                break;
            default:
                try {
                    // Looks up a public method taking a fastjson JSONObject and a UniJSCallback;
                    // the json property must be set for these methods.
                    EITDocPrintModule.class.getMethod(method, com.alibaba.fastjson.JSONObject.class, UniJSCallback.class)
                            .invoke(module, JSON.parseObject(System.getProperty("json").replace("${downloads}",
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath())), callback);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("no such method: " + method, e);
                }
        }
    }

    /** Answers permission requests, runs EITDocPrintAct when started, and waits for the worker. */
    private void waitForTheModule() throws Exception {
        // Forty rounds allow several hand-offs between the main looper and the worker after a
        // single call.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // This consumes the intent, so each started activity is handled only once.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                boolean granted = !"denied".equals(System.getProperty("permission"));
                System.out.println("permission request answered: " + (granted ? "granted" : "denied"));
                if (granted) {
                    // Granting through the shadow application makes later permission checks pass
                    // as well, not just this result.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // The results are handed to the module as the activity would forward them.
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            } else if (started != null) {
                // setup runs onCreate, which starts printing; the result code read here is
                // whatever EITDocPrintAct has set by then.
                EITDocPrintAct act = Robolectric.buildActivity(EITDocPrintAct.class, started.intent).setup().get();
                System.out.println("EITDocPrintAct result " + shadowOf(act).getResultCode() + ", spooled document: "
                        + ShadowPrintManager.lastDocument + " (" + (ShadowPrintManager.lastDocument == null ? 0
                        : ShadowPrintManager.lastDocument.length()) + " bytes)");
                module.onActivityResult(started.requestCode, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
            }
            CountDownLatch done = new CountDownLatch(1);
            // The single worker runs tasks in order, so this countDown runs only after every task
            // queued before it.
            ThreadPoolManager.getInstance().addTask(done::countDown);
            // Waits at most 60 seconds; on timeout the loop simply moves on to the next round.
            done.await(60, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }
}
