package cn.com.dalrizo.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import stubs.LabelPrinter;
import stubs.ShadowPrintManager;

@RunWith(RobolectricTestRunner.class)
public class PrintModuleTest {
    private LabelPrinter printer;
    private Activity activity;
    private EITDocPrintModule module;
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    private final UniJSCallback callback = answers::add;

    @Before
    public void setUp() throws Exception {
        printer = new LabelPrinter(9100, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new EITDocPrintModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        Printer.close();
        printer.close();
    }

    /** The two-page test PDF (226 x 400 points a page, with a dark band), placed in Downloads. */
    static File twoPagePdf(String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        Files.copy(Path.of("src/test/resources/two-pages.pdf"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** The test PDF with one piece of its text replaced by another of the same length. */
    static byte[] changedPdf(String from, String to) throws Exception {
        String pdf = Files.readString(Path.of("src/test/resources/two-pages.pdf"), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.contains(from));
        return pdf.replace(from, to).getBytes(StandardCharsets.ISO_8859_1);
    }

    static JSONObject params(String printMethod, String fileName) {
        JSONObject json = new JSONObject();
        json.put("fileType", "pdf");
        json.put("tempFilePath", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
        json.put("fileName", fileName);
        json.put("printMethod", printMethod);
        json.put("printerIp", "127.0.0.1");
        json.put("isAutoCut", "Y");
        json.put("gapBetween", "0");
        json.put("paperDirection", "portrait");
        json.put("paperSizeType", "label80x50");
        json.put("paperSizeWidth", "80");
        json.put("paperSizeHeight", "50");
        json.put("resizePerCount", "4");
        json.put("autoDisConnect", "Y");
        json.put("cmdStr", "DIRECTION 1|REFERENCE 0,0");
        return json;
    }

    private void waitForWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadPoolManager.getInstance().addTask(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** Runs the main looper until a callback has come (a download answers from onPostExecute). */
    private void waitForAnswer() throws Exception {
        for (int i = 0; i < 600 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        waitForWorker();
    }

    /** What the printer has received once it ends with the given text. */
    private String receivedEndingWith(String end) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String sent = new String(printer.received(), StandardCharsets.ISO_8859_1);
            if (sent.endsWith(end)) {
                return sent;
            }
            Thread.sleep(25);
        }
        return new String(printer.received(), StandardCharsets.ISO_8859_1);
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The module's request to start EITDocPrintAct, passing over the permission dialog's. */
    private ShadowActivity.IntentForResult nextPrintRequest() {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != 666);
        return started;
    }

    /** Runs EITDocPrintAct as the host does for the module's request and forwards its result. */
    private EITDocPrintAct runPrintActivity() {
        ShadowActivity.IntentForResult started = nextPrintRequest();
        EITDocPrintAct act = Robolectric.buildActivity(EITDocPrintAct.class, started.intent).setup().get();
        assertTrue(act.isFinishing());
        module.onActivityResult(666, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        return act;
    }

    @Test
    public void printServiceHandsTheDocumentToAndroidPrinting() throws Exception {
        grantStorage();
        File pdf = twoPagePdf("p1.pdf");
        JSONObject json = params("printService", "p1.pdf");
        json.put("paperDirection", "landscape");
        module.printPdf(json, callback);
        runPrintActivity();

        assertEquals(List.of(""), answers);
        assertEquals("p1.pdf", ShadowPrintManager.lastJobName);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(ShadowPrintManager.lastDocument.toPath()));
        // 80 x 50 mm, turned to landscape
        assertEquals("label80x50", ShadowPrintManager.lastAttributes.getMediaSize().getId());
        assertEquals(3149, ShadowPrintManager.lastAttributes.getMediaSize().getWidthMils());
        assertEquals(1968, ShadowPrintManager.lastAttributes.getMediaSize().getHeightMils());
    }

    @Test
    public void printServiceAnswersWhyAFileCouldNotBePrinted() throws Exception {
        grantStorage();
        module.printPdf(params("printService", "missing.pdf"), callback);
        EITDocPrintAct act = runPrintActivity();

        assertTrue(shadowOf(act).getResultCode() < 0);
        assertNull(ShadowPrintManager.lastDocument);
        assertEquals(1, answers.size());
        assertTrue(((String) answers.get(0)).startsWith("打印文件读取失败"));
    }

    @Test
    public void printPdfSendsEachPageToThePrinter() throws Exception {
        grantStorage();
        // a local file is read from the folder it is in
        Files.move(twoPagePdf("p2.pdf").toPath(), activity.getFilesDir().toPath().resolve("p2.pdf"));
        JSONObject json = params("direct", "p2.pdf");
        json.put("tempFilePath", activity.getFilesDir().getPath());
        module.printPdf(json, callback);
        waitForWorker();

        assertEquals(List.of(""), answers);
        String sent = receivedEndingWith("PRINT 1\r\n");
        // the status query, then the preamble split on "|", then the first slice
        assertTrue(sent.startsWith("\u001B!?DIRECTION 1REFERENCE 0,0\r\nSIZE 78 mm,49.91"));
        // 1104 rows a page at 393 rows a slice: two full slices and a remainder, on each of two pages
        assertEquals(6, count(sent, "PRINT 1"));
        assertEquals(6, count(sent, "BITMAP 0,0,78,"));
        assertEquals(2, count(sent, "BITMAP 0,0,78,318,0,"));
        // the cutter cuts after a page's last slice only
        assertEquals(2, count(sent, "SET CUTTER 1"));
        assertEquals(4, count(sent, "SET CUTTER OFF"));
    }

    @Test
    public void onlineFileIsDownloadedThenPrinted() throws Exception {
        grantStorage();
        byte[] pdf = Files.readAllBytes(twoPagePdf("source.pdf").toPath());
        AtomicReference<byte[]> served = new AtomicReference<>(pdf);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, served.get().length);
            exchange.getResponseBody().write(served.get());
            exchange.close();
        });
        server.start();
        String sent;
        try {
            JSONObject json = params("direct", "p3.pdf");
            json.put("tempFilePath", "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf");
            json.put("isAutoCut", "N");
            module.printPdf(json, callback);
            waitForAnswer();

            assertEquals(List.of(""), answers);
            File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "p3.pdf");
            assertArrayEquals(pdf, Files.readAllBytes(downloaded.toPath()));
            sent = receivedEndingWith("PRINT 1\r\n");
            assertEquals(6, count(sent, "PRINT 1"));
            assertEquals(0, count(sent, "SET CUTTER 1"));

            // a new document under the same name is printed, not the copy of the first
            served.set(changedPdf("/Kids [3 0 R 5 0 R] /Count 2", "/Kids [3 0 R] /Count 1      "));
            answers.clear();
            module.printPdf(json, callback);
            waitForAnswer();
        } finally {
            server.stop(0);
        }
        assertEquals(List.of(""), answers);
        assertEquals(3, count(receivedEndingWith("PRINT 1\r\n").substring(sent.length()), "PRINT 1"));
    }

    @Test
    public void withoutStoragePermissionItAsksFirst() throws Exception {
        twoPagePdf("p4.pdf");
        module.printPdf(params("printService", "p4.pdf"), callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(List.of("请本地存储的文件读写权限，否则无法打印！"), answers);
        assertNull(nextPrintRequest());

        answers.clear();
        module.printPdf(params("printService", "p4.pdf"), callback);
        request = shadowOf(activity).getLastRequestedPermission();
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        runPrintActivity();
        assertEquals(List.of(""), answers);
    }

    @Test
    public void escTextIsSentWholeAndLeftJustified() throws Exception {
        JSONObject json = new JSONObject();
        json.put("printerIp", "127.0.0.1");
        json.put("autoDisConnect", "Y");
        json.put("cmdStr", "标签|A");
        module.sendPrintTscCmdUIESC(json, callback);
        waitForWorker();

        // ESC @, ESC a 0, the text as GB18030, ESC @
        String expected = "\u001B@\u001Ba\u0000"
                + new String("标签|A".getBytes(Charset.forName("GB18030")), StandardCharsets.ISO_8859_1) + "\u001B@";
        assertEquals(expected, receivedEndingWith(expected));
        assertNull(Printer.getPortManager());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void tscCommandsConnectAndAreSentOneByOne() throws Exception {
        JSONObject json = params("direct", null);
        json.put("cmdStr", "CLS|PRINT 1|");
        module.sendPrintTscCmdUI(json, callback);
        waitForWorker();
        // the first call closed its connection, so this one opens another
        json.put("autoDisConnect", "N");
        json.put("cmdStr", "FEED 10");
        module.sendPrintTscCmdUI(json, callback);
        waitForWorker();
        json.put("cmdStr", "HOME");
        module.sendPrintTscCmdBgd(json, callback);
        waitForWorker();

        assertEquals("CLSPRINT 1FEED 10HOME", receivedEndingWith("HOME"));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void onlyCommandsUseTheOpenConnection() throws Exception {
        JSONObject json = params("direct", null);
        json.put("autoDisConnect", "N");
        module.connectPrinter(json, callback);
        waitForWorker();
        module.sendPrintTscCmdUIOnly("CLS|", callback);
        module.sendPrintTscCmdBgdOnly("PRINT 1", callback);
        waitForWorker();

        assertEquals("CLSPRINT 1", receivedEndingWith("PRINT 1"));
        assertNotNull(Printer.getPortManager());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        module.connectPrinter(params("direct", null), callback);
        waitForWorker();
        assertNotNull(Printer.getPortManager());

        module.DisPrinterConnect(callback);
        assertNull(Printer.getPortManager());
        assertEquals(List.of(""), answers);
    }

    @Test
    public void printerProblemsEndTheJobBeforeAnyPage() throws Exception {
        grantStorage();
        twoPagePdf("p5.pdf");
        printer.setStatus(2);
        module.printPdf(params("direct", "p5.pdf"), callback);
        waitForWorker();
        assertEquals(List.of("打印机状态异常，状态码：2"), answers);
        assertEquals("\u001B!?", receivedEndingWith("?"));

        answers.clear();
        printer.close();
        module.printPdf(params("direct", "p5.pdf"), callback);
        waitForWorker();
        assertEquals(List.of("打印机初始化失败，请重试！"), answers);
    }

    @Test
    public void aJobThatFailsPartwayLeavesTheNextOneWhole() throws Exception {
        grantStorage();
        // the second page has no width, so it can't be rendered
        Files.write(twoPagePdf("p7.pdf").toPath(), changedPdf("[0 0 226 400] /Contents 6", "[0 0   0 400] /Contents 6"));
        module.printPdf(params("direct", "p7.pdf"), callback);
        waitForWorker();
        assertEquals(List.of("打印失败，原因：/ by zero"), answers);
        String sent = receivedEndingWith("PRINT 1\r\n");
        assertEquals(3, count(sent, "PRINT 1"));

        answers.clear();
        twoPagePdf("p8.pdf");
        module.printPdf(params("direct", "p8.pdf"), callback);
        waitForWorker();
        assertEquals(List.of(""), answers);
        assertEquals(6, count(receivedEndingWith("PRINT 1\r\n").substring(sent.length()), "PRINT 1"));
    }

    @Test
    public void badInputIsAnswered() throws Exception {
        module.printPdf(null, callback);
        module.sendPrintTscCmdUIESC(null, callback);
        module.sendPrintTscCmdUI(null, callback);
        module.sendPrintTscCmdBgd(null, callback);
        module.connectPrinter(null, callback);
        assertEquals(List.of("打印参数空的，无法打印！", "打印参数空的，无法打印！", "打印参数空的，无法打印！",
                "打印参数空的，无法打印！", "打印参数空的，无法连接！"), answers);

        answers.clear();
        JSONObject json = params("direct", null);
        json.put("cmdStr", "");
        module.sendPrintTscCmdUI(json, callback);
        waitForWorker();
        assertEquals(List.of("没有要处理的打印指令"), answers);

        answers.clear();
        grantStorage();
        module.printPdf(params("direct", "../escape.pdf"), callback);
        waitForWorker();
        assertEquals(List.of("获取打印文件失败"), answers);

        answers.clear();
        json = params("direct", "p6.pdf");
        json.put("tempFilePath", "http://127.0.0.1:9/none.pdf");
        module.printPdf(json, callback);
        waitForAnswer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("准备打印文件失败，请重试！"), answers);

        // each call answers through its own callback
        List<Object> later = new ArrayList<>();
        module.mUniSDKInstance = null;
        module.printPdf(params("direct", "p6.pdf"), later::add);
        assertEquals(List.of("无法获取到当前应用程序权限信息，无法打印！"), later);
    }
}
