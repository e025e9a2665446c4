/*
 * Prints documents and raw printer command strings for a uni-app page, either through an Android
 * print activity or straight to a network printer on port 9100. printPdf stores the call's
 * parameters in fields and checks storage permission. afterCheckDoPrint then hands a local path to
 * doPrint, or downloads an http(s) URL first with DownloadTask. doPrint either starts
 * EITDocPrintAct, or renders each PDF page to a bitmap and streams it as TSC label jobs on a
 * ThreadPoolManager task. The command methods split a "|"-separated string and write each piece as
 * GB18030. Every entry point writes the same instance fields (callback, printer, paper settings,
 * cmdStr), so each call replaces what the previous one set, and the latest callbackMBM receives
 * every later result.
 */
package cn.com.dalrizo.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.gprinter.bean.PrinterDevices;
import com.gprinter.command.EscCommand;
import com.gprinter.io.PortManager;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;
import com.gprinter.utils.GpUtils;
import com.gprinter.utils.PDFUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class EITDocPrintModule  extends UniModule implements CallbackListener {
    String TAG="EITDocPrintModule";
    /**
     * Callback of the most recent JS call. Permission denial, download failure, the activity
     * result and the print outcome are all reported through it, so a second call made before the
     * first finishes receives the first call's result.
     */
    protected UniJSCallback callbackMBM;
    /**
     * Holds the JS-supplied directory or URL at first. printLocalFile replaces it with
     * directory/name, DownloadTask replaces it with the Downloads path, and doPrint reads
     * whichever value is current.
     */
    protected String tempFilePath;
    protected String fileName;
    private String fileType;//文件类型
    private String isAutoCut;
    private int gapBetween = 0;
    private String autoDisConnect;
    /**
     * Paper width and height in millimetres. doPrint converts them to 200-dots-per-inch dots, and
     * the print-service path passes them on as strings.
     */
    private int paperSizeWidth = 0;
    private int paperSizeHeight = 0;
    private String printMethod = "printService";//printService:打印服务方式；其他值：直接向打印机发送打印指令
    private String printerIp = "";
    /**
     * Created in printPdf only when storage permission is not yet granted.
     * onRequestPermissionsResult forwards results to it.
     */
    PermissionUtils permissionUtils;
    /**
     * Set by each connect path from Printer.getInstance(). The queued tasks write through
     * printer.getPortManager(), so one of those paths must run before any send.
     */
    Printer printer = null;
    /**
     * Command string whose "|"-separated pieces are written one by one. doPrint sends it before
     * the pages, and the *Only methods also copy their argument here.
     */
    private String cmdStr = "";
    private String cmdImg = "";

    /**
     * One-based count of pages in the current doPrint job. Together with resizePerCount it picks
     * the pages that get a pause and a changed slice height. It is reset to 1 before and after
     * each job.
     */
    protected int resizeHeightCount = 1;
    /**
     * Comes from printPdf. A value of zero makes the modulo in doPrint throw ArithmeticException,
     * which that task's generic catch reports as a print failure.
     */
    private int resizePerCount = 4;

    private String printBeforeTscCmd;//打印前处理
    private String printAfterTscCmd;//打印后处理
    private String paperDirection;//纸张方向
    private String paperSizeType;//纸张类型
    /**
     * Zero-based index of the page PDFToBitmap renders next. The doPrint loop advances it after
     * each page is sent.
     */
    private int curPageNo = 0;
    /**
     * A value of -1 means the page count is not known yet. PDFToBitmap stores the real count on
     * its first render, and that is what gives the doPrint loop an end.
     */
    private int filePageCount = -1;

    /**
     * The CallbackListener methods here only log, so no connection event ever reaches callbackMBM.
     */
    @Override
    public void onConnecting() {
       Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－PrinterOnConnecting");
    }

    @Override
    public void onCheckCommand() {
        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－PrinterOnCheckCommand");
    }

    @Override
    public void onSuccess(PrinterDevices printerDevices) {
        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－PrinterOnConnectedSuccess");
    }

    @Override
    public void onReceive(byte[] bytes) {
        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－PrinterOnReceive");
    }

    @Override
    public void onFailure() {
        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－PrinterOnConnectedFailure");
    }

    @Override
    public void onDisconnect() {
        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－PrinterOnDisconnect");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This receives the result of EITDocPrintAct, started by doPrint. requestCode is not
        // checked, so any result delivered to this module lands here.
        String msg = data != null ? data.getStringExtra("responseMsg") : null;
        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－onActivityResult: 状态码："+String.valueOf(resultCode)+"，响应消息："+msg);
        // 非负状态码视为成功，回传空字符串
        if(resultCode>=0){
            msg = "";
        }
        callbackMBM.invoke(msg);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissionUtils is non-null only after printPdf took the branch that calls
        // initPermission.
        permissionUtils.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 初始化需要动态申请的权限
     *
     */
    private void initPermission() {
        // Requests storage read/write and fine location in one request. The grant branch resumes
        // the job through afterCheckDoPrint, which reads the file fields printPdf stored; the
        // denial branch ends the job with a message to JS.
        permissionUtils.requestPermissions( "需要访问本地存储的文件权限，请确认",
           new PermissionUtils.PermissionListener() {
                @Override
                public void doAfterGrand(String... permission) {
                    afterCheckDoPrint();
                }
                @Override
                public void doAfterDenied(String... permission) {
                    callbackMBM.invoke("请本地存储的文件读写权限，否则无法打印！");
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Renders only page curPageNo into a white ARGB bitmap whose width is rounded up to a multiple
     * of 8 and whose height keeps the page's aspect ratio. As a side effect it stores the page
     * count in filePageCount. A null file returns null. Open and parse errors are rethrown as
     * plain Exception.
     */
    public Bitmap PDFToBitmap(File pdfFile, int width) throws Exception
    {
        Bitmap bitmap = null;

        if(pdfFile==null){
            return bitmap;
        }

        ParcelFileDescriptor pfd = null;
        PdfRenderer renderer = null;
        PdfRenderer.Page page = null;

        try
        {
            pfd = ParcelFileDescriptor.open(pdfFile,ParcelFileDescriptor.MODE_READ_ONLY);
            if(pfd != null)
            {
                renderer = new PdfRenderer(pfd);
            }
            // The page count is refreshed on every render. The first call turns the -1 sentinel
            // into the real count.
            filePageCount=renderer.getPageCount();
            page= renderer.openPage(curPageNo);
            // 宽度按8点对齐
            int bitmapWidth = ((width+7)/8) * 8;
            // Integer math, e.g. width 396 rounds to (403/8)*8 = 400. A 595 by 842 point page then
            // gives 400*842/595 = 566 rows.
            int bitmapHeight =  bitmapWidth * page.getHeight()/page.getWidth();
            bitmap = Bitmap.createBitmap(bitmapWidth,
                    bitmapHeight,
                    Bitmap.Config.ARGB_8888);

            // A new ARGB_8888 bitmap starts fully transparent. Filling it white first gives page
            // areas the PDF leaves unpainted a white background.
            bitmap.eraseColor(Color.WHITE);
            // A null clip and transform scale the whole page to fill the bitmap.
            page.render(bitmap, null,null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
        catch(FileNotFoundException fe)
        {
            throw new Exception("File no exit");
        }
        catch(IOException ioe)
        {
            throw new Exception("Parsing File no error");
        }
        finally
        {
            // Resources are closed in reverse order of opening, page first, so each is released
            // even when rendering threw.
            if(page!=null)
                page.close();

            if(renderer!=null)
                renderer.close();

            try
            {
                if(pfd!=null)
                    pfd.close();
            }
            catch(IOException ioe) { ioe.printStackTrace(); }
        }

        return bitmap;
    }
    /**
     *
     * @param jsonParam
     * @param _callback
     */
    @UniJSMethod(uiThread = true)
    public void  printPdf(JSONObject jsonParam, UniJSCallback _callback) {
        // JS entry point for printing a file. Every parameter is copied into fields that
        // afterCheckDoPrint, DownloadTask and doPrint read later, possibly after a permission
        // prompt.
        callbackMBM = _callback;
        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－printFile: 开始获取入参");
        if(jsonParam!=null){
        fileType = jsonParam.getString("fileType");
        tempFilePath = jsonParam.getString("tempFilePath");
        fileName = jsonParam.getString("fileName");
        printMethod = jsonParam.getString("printMethod");
        printerIp = jsonParam.getString("printerIp");

            isAutoCut= jsonParam.getString("isAutoCut");
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric value such
            // as an absent gapBetween. Nothing here catches it, so the callback is never invoked
            // for that call.
            gapBetween = Integer.parseInt(jsonParam.getString("gapBetween"));
            paperDirection = jsonParam.getString("paperDirection");
            paperSizeType = jsonParam.getString("paperSizeType");
            paperSizeWidth = Integer.parseInt(jsonParam.getString("paperSizeWidth"));
            paperSizeHeight = Integer.parseInt(jsonParam.getString("paperSizeHeight"));
            resizePerCount = Integer.parseInt( jsonParam.getString("resizePerCount"));
            autoDisConnect= jsonParam.getString("autoDisConnect");
        cmdStr=jsonParam.getString("cmdStr");

        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－printFile: 解析入参：" +
            "fileType：" + fileType + ",tempFilePath：" + tempFilePath + "，fileName：" + fileName
            + "，paperDirection：" + paperDirection
            + "，paperSizeType：" + paperSizeType + "，paperSizeWidth：" + paperSizeWidth
            + "，paperSizeHeight：" + paperSizeHeight);

        // Permission checks and starting the print activity both need an Activity. If
        // WRITE_EXTERNAL_STORAGE is already granted the job proceeds at once; otherwise the
        // permission listener resumes it.
        if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Activity _act= (Activity) mUniSDKInstance.getContext();
            if(ContextCompat.checkSelfPermission(_act,Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
                afterCheckDoPrint();
            }else{
                permissionUtils = new PermissionUtils(_act);
                initPermission();
            }
        }else{
            callbackMBM.invoke("无法获取到当前应用程序权限信息，无法打印！");
        }

        }else{
            callbackMBM.invoke("打印参数空的，无法打印！");
        }
    }

    /**
     * Builds an ESC/POS job: initialize, left justification, the text, then initialize again so
     * the printer's modes are reset after the text. Returns the accumulated command bytes.
     */
    private  Vector<Byte> GetESCCmd(String prntStr)
    {
        EscCommand command = new EscCommand();
        command.addInitializePrinter();
        //打印文字左对齐
        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
        //打印字符串
        command.addText(prntStr);
        command.addInitializePrinter();
        return command.getCommand();
    }

    @UniJSMethod (uiThread = true)
    public void sendPrintTscCmdUIESC(JSONObject jsonParam, UniJSCallback _callback) {
        callbackMBM = _callback;
        if(jsonParam!=null){
            printerIp = jsonParam.getString("printerIp");
            isAutoCut= jsonParam.getString("isAutoCut");
            autoDisConnect= jsonParam.getString("autoDisConnect");
            cmdStr=jsonParam.getString("cmdStr");
            cmdImg = jsonParam.getString("cmdImg");
            if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
                Activity _act= (Activity) mUniSDKInstance.getContext();
                printer = Printer.getInstance();
                // Always opens a new ESC-mode connection, unlike GetPrinterConnect, which keeps a
                // matching one.
                Printer.connect(new PrinterDevices.Build()
                        .setContext(_act)//上下文
                        .setConnMethod(ConnMethod.WIFI)//连接方式
                        .setIp(printerIp)
                        .setPort(9100)
                        .setCommand(Command.ESC)//指令(必填),
                        .setCallbackListener(this)//设置回调(不设可能会抛异常)
                        .build());

                // The write runs on a pool task, not on the UI thread that invoked this method.
                // The task reads cmdStr and autoDisConnect when it runs, so a later call that
                // changes them first changes what this task sends.
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    public void run() {
                        if(cmdStr!=null && !cmdStr.isEmpty()){
                            try{
                                // The whole string goes out as one ESC text block and is not split
                                // on "|". On success no callback is invoked; only a write
                                // IOException or an empty cmdStr reaches JS.
                                printer.getPortManager().writeDataImmediately(GetESCCmd(cmdStr));
                                // Only the exact string "Y" closes the connection; "y" or null
                                // leaves it open.
                                if("Y".equals(autoDisConnect)){
                                    if (Printer.getPortManager() != null) {
                                        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 断开打印机连接成功");
                                        Printer.close();
                                    }
                                }
                            } catch (IOException ioex) {
                                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI"+"IOException: " + ioex.getMessage());
                                ioex.printStackTrace();
                                callbackMBM.invoke("sendPrintTscCmdBgd-指令处理失败了");
                            }
                        }else{
                            callbackMBM.invoke("没有要处理的打印指令");
                        }
                    }
                });
            }else{
                callbackMBM.invoke("未获取到当前上下文");
            }
        }else{
            _callback.invoke("打印参数空的，无法打印！");
        }
    }
    // 初始化打印机
    public void  GetPrinterConnect(UniJSCallback _callback) {
        // Reads the printerIp field, so the caller must set it first. The IPs are compared with
        // equals, so any textual difference, such as a trailing space, counts as another printer.
        // When a connection is kept or made, no callback is invoked.
        if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity _act = (Activity) mUniSDKInstance.getContext();
            // A closed connection, or one to another printer, is opened again.
            PortManager port = Printer.getPortManager();
            if (printer == null || port == null || !port.getDevices().getIp().equals(printerIp)) {
                printer = Printer.getInstance();
                Printer.connect(new PrinterDevices.Build()
                        .setContext(_act)//上下文
                        .setConnMethod(ConnMethod.WIFI)//连接方式
                        .setIp(printerIp)
                        .setPort(9100)
                        .setCommand(Command.TSC)//指令(必填),
                        .setCallbackListener(this)//设置回调(不设可能会抛异常)
                        .build());
            }
        }else{
            _callback.invoke("未获取到当前上下文");
        }
    }

    @UniJSMethod (uiThread = true)
    public void sendPrintTscCmdUI(JSONObject jsonParam, UniJSCallback _callback) {
        callbackMBM = _callback;
        if(jsonParam!=null){
            printMethod = jsonParam.getString("printMethod");
            printerIp = jsonParam.getString("printerIp");
            isAutoCut= jsonParam.getString("isAutoCut");
            gapBetween = Integer.parseInt(jsonParam.getString("gapBetween"));
            paperDirection = jsonParam.getString("paperDirection");
            paperSizeType = jsonParam.getString("paperSizeType");
            paperSizeWidth = Integer.parseInt(jsonParam.getString("paperSizeWidth"));
            paperSizeHeight = Integer.parseInt(jsonParam.getString("paperSizeHeight"));
            autoDisConnect= jsonParam.getString("autoDisConnect");
            cmdStr=jsonParam.getString("cmdStr");
        // Unlike connectPrinter and sendPrintTscCmdBgd, this keeps an open connection to the same
        // IP instead of reconnecting on every call.
        GetPrinterConnect(_callback);
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                public void run() {
                    if(cmdStr!=null && !cmdStr.isEmpty()){
                        try{
                            // The bar is escaped because split takes a regex, where "|" means
                            // alternation. "SIZE 40 mm,30 mm\r\n|CLS\r\n|PRINT 1\r\n" gives three
                            // writes.
                            String[] ArrcmdStr = cmdStr.split("\\|");
                            if(ArrcmdStr!=null&&ArrcmdStr.length>0){
                                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 准备处理");
                                for (String cmd_str :ArrcmdStr) {
                                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 发送指令："+cmd_str);
                                    // No line ending is appended, so each piece must carry its own
                                    // CRLF if the printer needs one. GB18030 encodes Chinese
                                    // characters as multi-byte codes.
                                    printer.getPortManager().writeDataImmediately(cmd_str.getBytes("GB18030"));
                                }
                            }else{
                                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 没有打印指令");
                            }
                            // The connection is closed only after every piece has been written. A
                            // write failure skips the close.
                            if("Y".equals(autoDisConnect)){
                                if (Printer.getPortManager() != null) {
                                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 断开打印机连接成功");
                                    Printer.close();
                                }
                            }
                        } catch (IOException ioex) {
                            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI"+"IOException: " + ioex.getMessage());
                            ioex.printStackTrace();
                            callbackMBM.invoke("sendPrintTscCmdBgd-指令处理失败了");
                        }
                    }else{
                        callbackMBM.invoke("没有要处理的打印指令");
                    }
                }
            });
        }else{
            _callback.invoke("打印参数空的，无法打印！");
        }
    }
    // 共享式打印服务连接
    @UniJSMethod (uiThread = true)
    public void  connectPrinter(JSONObject jsonParam, UniJSCallback _callback) {
        // Stores the same print settings as sendPrintTscCmdUI and only connects in TSC mode. The
        // *Only methods take just a command string, so they depend on the printer and
        // autoDisConnect values left here. With no Activity context, nothing is invoked.
        callbackMBM = _callback;
        if(jsonParam!=null){
            printMethod = jsonParam.getString("printMethod");
            printerIp = jsonParam.getString("printerIp");
            isAutoCut= jsonParam.getString("isAutoCut");
            gapBetween = Integer.parseInt(jsonParam.getString("gapBetween"));
            paperDirection = jsonParam.getString("paperDirection");
            paperSizeType = jsonParam.getString("paperSizeType");
            paperSizeWidth = Integer.parseInt(jsonParam.getString("paperSizeWidth"));
            paperSizeHeight = Integer.parseInt(jsonParam.getString("paperSizeHeight"));
            autoDisConnect= jsonParam.getString("autoDisConnect");
            cmdStr=jsonParam.getString("cmdStr");

            if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
                Activity _act= (Activity) mUniSDKInstance.getContext();
                printer = Printer.getInstance();
                Printer.connect(new PrinterDevices.Build()
                        .setContext(_act)//上下文
                        .setConnMethod(ConnMethod.WIFI)//连接方式
                        .setIp(printerIp)
                        .setPort(9100)
                        .setCommand(Command.TSC)//指令(必填),TSC模式
                        .setCallbackListener(this)//设置回调(不设可能会抛异常)
                        .build());
            }
        }else{
            _callback.invoke("打印参数空的，无法连接！");
        }
    }
    // 共享式打印服务
    @UniJSMethod (uiThread = false)
    public void  sendPrintTscCmdBgd(JSONObject jsonParam, UniJSCallback _callback) {
        // Declared with uiThread false, so the uni-app bridge runs it off the UI thread. It
        // reconnects on every call and then queues the same split-and-write task as
        // sendPrintTscCmdUI.
        callbackMBM = _callback;
        if(jsonParam!=null){
            printMethod = jsonParam.getString("printMethod");
            printerIp = jsonParam.getString("printerIp");
            isAutoCut= jsonParam.getString("isAutoCut");
            gapBetween = Integer.parseInt(jsonParam.getString("gapBetween"));
            paperDirection = jsonParam.getString("paperDirection");
            paperSizeType = jsonParam.getString("paperSizeType");
            paperSizeWidth = Integer.parseInt(jsonParam.getString("paperSizeWidth"));
            paperSizeHeight = Integer.parseInt(jsonParam.getString("paperSizeHeight"));
            autoDisConnect= jsonParam.getString("autoDisConnect");
            cmdStr=jsonParam.getString("cmdStr");

            if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
                Activity _act= (Activity) mUniSDKInstance.getContext();
                printer = Printer.getInstance();
                Printer.connect(new PrinterDevices.Build()
                        .setContext(_act)//上下文
                        .setConnMethod(ConnMethod.WIFI)//连接方式
                        .setIp(printerIp)
                        .setPort(9100)
                        .setCommand(Command.TSC)//指令(必填),
                        .setCallbackListener(this)//设置回调(不设可能会抛异常)
                        .build());

                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    public void run() {
                        if(cmdStr!=null && !cmdStr.isEmpty()){
                            try{
                                String[] ArrcmdStr = cmdStr.split("\\|");
                                if(ArrcmdStr!=null&&ArrcmdStr.length>0){
                                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdBgd: 准备处理");
                                    for (String cmd_str :ArrcmdStr) {
                                        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdBgd: 发送指令："+cmd_str);
                                        printer.getPortManager().writeDataImmediately(cmd_str.getBytes("GB18030"));
                                    }
                                }else{
                                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdBgd: 没有打印指令");
                                }
                                if("Y".equals(autoDisConnect)){
                                    if (Printer.getPortManager() != null) {
                                        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdBgd: 断开打印机连接成功");
                                        Printer.close();
                                    }
                                }
                            } catch (IOException ioex) {
                                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdBgdIOException: " + ioex.getMessage());
                                ioex.printStackTrace();
                                callbackMBM.invoke("sendPrintTscCmdBgd-指令处理失败了");
                            }
                        }else{
                            callbackMBM.invoke("没有要处理的打印命令");
                        }
                    }
                });
            }else{
                callbackMBM.invoke("未获取到当前上下文");
            }
        }else{
            _callback.invoke("打印参数空的，无法打印！");
        }
    }
    // 共享式打印服务
    @UniJSMethod (uiThread = true)
    public void  sendPrintTscCmdUIOnly(final String cmdStr, UniJSCallback _callback) {
        // The parameter shadows the field. The task reads the parameter, and the field copy is
        // what a later method reading cmdStr would see. No connection is opened here, so an
        // earlier connect call must have set printer.
        callbackMBM= _callback;
        this.cmdStr=cmdStr;
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            public void run() {
                if(cmdStr!=null && !cmdStr.isEmpty()){
                    try{
                        String[] ArrcmdStr = cmdStr.split("\\|");
                        if(ArrcmdStr!=null&&ArrcmdStr.length>0){
                            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 准备处理");
                            for (String cmd_str :ArrcmdStr) {
                                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 发送指令："+cmd_str);
                                printer.getPortManager().writeDataImmediately(cmd_str.getBytes("GB18030"));
                            }
                        }else{
                            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 没有打印指令");
                        }
                        if("Y".equals(autoDisConnect)){
                            if (Printer.getPortManager() != null) {
                                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 断开打印机连接成功");
                                Printer.close();
                            }
                        }
                    } catch (IOException ioex) {
                        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUIIOException: " + ioex.getMessage());
                        ioex.printStackTrace();
                        callbackMBM.invoke("sendPrintTscCmdBgd-指令处理失败了");
                    }
                }else{
                    callbackMBM.invoke("没有要处理的打印指令");
                }
            }
        });
    }
    // 共享式打印服务
    @UniJSMethod (uiThread = false)
    public void  sendPrintTscCmdBgdOnly(final String cmdStr, UniJSCallback _callback) {
        // Same as sendPrintTscCmdUIOnly, but bridged off the UI thread. The log text still says
        // sendPrintTscCmdUI.
        callbackMBM= _callback;
        this.cmdStr=cmdStr;
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            public void run() {
                if(cmdStr!=null && !cmdStr.isEmpty()){
                    try{
                        String[] ArrcmdStr = cmdStr.split("\\|");
                        if(ArrcmdStr!=null&&ArrcmdStr.length>0){
                            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 准备处理");
                            for (String cmd_str :ArrcmdStr) {
                                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 发送指令："+cmd_str);
                                printer.getPortManager().writeDataImmediately(cmd_str.getBytes("GB18030"));
                            }
                        }else{
                            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 没有打印指令");
                        }
                        if("Y".equals(autoDisConnect)){
                            if (Printer.getPortManager() != null) {
                                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUI: 断开打印机连接成功");
                                Printer.close();
                            }
                        }
                    } catch (IOException ioex) {
                        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－sendPrintTscCmdUIIOException: " + ioex.getMessage());
                        ioex.printStackTrace();
                         callbackMBM.invoke("sendPrintTscCmdBgd-指令处理失败了");
                    }
                }else{
                    callbackMBM.invoke("没有要处理的打印指令");
                }
            }
        });
    }
    // 关闭打印机连接
    @UniJSMethod (uiThread = true)
    public void  DisPrinterConnect(UniJSCallback _callback) {
        // Failures while closing are only logged. The callback is invoked with "" whether or not a
        // connection existed or closing threw.
        try {
            // 断开连接
            if (Printer.getPortManager() != null) { // 若连接存在，先关闭
                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－printFile: 断开打印机连接成功");
                Printer.close();
            }else{
                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－printFile: 没有要断开的连接");
            }
        } catch (Exception ex) {
            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－printFile: 断开打印机连接异常");
            ex.printStackTrace();
        }
        _callback.invoke("");
    }
    private void afterCheckDoPrint(){
        //区分在线文件和本地文件
        if(tempFilePath.toLowerCase().startsWith("http")){
            printOnlineFile(tempFilePath,fileName );
        }else{
            printLocalFile(tempFilePath,fileName);
        }
    }
    /**
     * 打印本地文件
     * @param filePath
     * @param fileName
     */
    private void printLocalFile(String filePath, String fileName){
        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－printLocalFile: 打印本地文档");
        // Joins with "/", so tempFilePath from JS must be the directory, e.g. "/sdcard/Download"
        // and "a.pdf" give "/sdcard/Download/a.pdf".
        tempFilePath = filePath+"/"+fileName;
        this.fileName = fileName;
        doPrint();
    }
    private void printOnlineFile(String filePath, String fileName){
        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－printOnlineFile: 打印在线文档");
        this.fileName = fileName;
        // The download runs on an AsyncTask. Printing starts from its onPostExecute, not from
        // here.
        new DownloadTask().execute(filePath);
    }

    /**
     * Downloads the URL into public Downloads under fileName, then starts doPrint on the main
     * thread. doInBackground reports its own failures, so onPostExecute only decides whether to
     * continue.
     */
    public class DownloadTask extends AsyncTask<String, Void, File> {
        protected File doInBackground(String... urls) {
            try {
                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－DownloadTask-doInBackground:准备下载文档");
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Only the connect timeout is set. The read timeout keeps HttpURLConnection's
                // default of 0, which waits without limit.
                connection.setConnectTimeout(5000);
                connection.connect();
                // An HTTP error status such as 404 makes getInputStream throw, which lands in the
                // outer catch.
                InputStream input = connection.getInputStream();
                // resolveInDir rejects names that leave the Downloads directory, e.g. "../x.pdf".
                // The IOException it throws is also caught by the outer catch.
                File file = resolveInDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName); // 指定下载路径和文件名
                try (
                        BufferedInputStream in = new BufferedInputStream(input);
                        FileOutputStream output = new FileOutputStream(file)
                ) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // Bytes are read from the raw stream. Closing the buffered wrapper in
                    // try-with-resources also closes that stream.
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    // Points tempFilePath at the same location as the file just written, which
                    // doPrint later copies into the cache.
                    tempFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+fileName;
                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－DownloadTask-doInBackground:文档下载完成");
                    return file;
                } catch (IOException e) {
                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－DownloadTask-doInBackground:文档下载异常");
                    e.printStackTrace();
                    // This callback fires on the AsyncTask's background thread.
                    callbackMBM.invoke("准备打印文件失败，请重试！");
                }
            } catch (IOException e) {
                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－DownloadTask-doInBackground:文档下载异常");
                e.printStackTrace();
                callbackMBM.invoke("准备打印文件失败，请重试！");
            }
            return null;
        }

        @Override
        protected void onPostExecute(File result) {
            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－DownloadTask-onPostExecute:打印文件临时保存成功！");
            if (result != null) {
                doPrint();
            } else {
                // doInBackground has already reported the failure.
                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－DownloadTask-onPostExecute:打印文件下载失败！");
            }
        }
    }
    /**
     * Resolves name inside baseDir and rejects any result outside it. A null base means the
     * process's current directory.
     */
    private static File resolveInDir(File baseDir, String name) throws IOException {
        if (name == null) {
            throw new IOException("File name is empty");
        }
        // Canonical paths resolve "..", "." and symbolic links before the comparison.
        File base = (baseDir == null ? new File("") : baseDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        // Appending the separator rejects sibling paths that merely share the prefix, such as
        // "Download2", and a name like "." that resolves to the base itself. For example,
        // "../a.pdf" resolves to the parent's a.pdf and is refused.
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Splits a bitmap into full-width strips of photoheight rows plus one shorter remainder strip.
     * For example, height 1000 and photoheight 300 give strips at 0, 300 and 600 of 300 rows, plus
     * 100 rows at 900. A photoheight of zero throws ArithmeticException.
     */
    public static List<Bitmap> ImageCrop(Bitmap bitmap, int photoheight )
    {
        List<Bitmap> mlist=new ArrayList<>();

        int last=bitmap.getHeight()%photoheight;
        Log.d("Enjoy-ImageCrop", "last:"+last+
                "bitmap.getHeight():"+ bitmap.getHeight() );
        for (int i = 0; i < bitmap.getHeight()-bitmap.getHeight()%photoheight; i+=photoheight)
        {
            Log.d("Enjoy-ImageCrop", "for-times:"+ i );
            Bitmap itembitmap=cutBitmap(bitmap,i,photoheight);//int y, int Height
            mlist.add(itembitmap);
        }
        if(last>0){
            Bitmap itembitmap=cutBitmap(bitmap,bitmap.getHeight()-bitmap.getHeight()%photoheight,bitmap.getHeight()%photoheight);//int y, int Height
            mlist.add(itembitmap);
        }
        return mlist;
    }

    /**
     * Copies rows y to y+Height at full width with no scaling. Bitmap.createBitmap throws
     * IllegalArgumentException if that range passes the bottom edge.
     */
    public static Bitmap cutBitmap(Bitmap bitmap, int y,int Height) {
        //得到图片的宽，高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.e(String.valueOf(width),String.valueOf( height));
        return Bitmap.createBitmap(bitmap, 0, y,width, Height, null, false);
    }

    /**
     * 调用打印服务，或直接向打印机发送打印数据
     *
     * fileName
     * paperDirection
     * paperSizeType
     * paperSizeWidth
     * paperSizeHeight
     */
    private void doPrint() {
        // printMethod comes straight from printPdf's parameters, so a missing key leaves it null
        // and this equals call throws.
        if (printMethod.equals("printService")) {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－doPrint: 进入打印处理");
                // Paper sizes travel as strings. The request code 666 is not checked when
                // onActivityResult receives the result.
                Intent intent = new Intent(mUniSDKInstance.getContext(), EITDocPrintAct.class);
                intent.putExtra("filePath", tempFilePath);
                intent.putExtra("fileName", fileName);
                intent.putExtra("paperDirection", paperDirection);
                intent.putExtra("paperSizeType", paperSizeType);
                intent.putExtra("paperSizeWidth", String.valueOf(paperSizeWidth));
                intent.putExtra("paperSizeHeight", String.valueOf(paperSizeHeight));
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 666);
            }else{
                callbackMBM.invoke("程序准备失败，未获取到上下文！");
            }
        } else {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                Activity _act = (Activity) mUniSDKInstance.getContext();
                // The direct path reconnects in TSC mode for every job.
                printer=Printer.getInstance();
                Printer.connect(new PrinterDevices.Build()
                        .setContext(_act)//上下文
                        .setConnMethod(ConnMethod.WIFI)//连接方式
                        .setIp(printerIp)
                        .setPort(9100)
                        .setCommand(Command.TSC)//指令(必填)
                        .setCallbackListener(this)//设置回调(不设可能会抛异常)
                        .build());

                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    public void run() {
                        try {
                            // Counters are reset at task start so a previous job's page state
                            // cannot skip or cut short this job.
                            resizeHeightCount = 1;curPageNo = 0;filePageCount = -1;
                            if(Printer.getPortManager() == null){
                                callbackMBM.invoke( "打印机初始化失败，请重试！");
                                return ;
                            }
                            //获取打印机状态信息
                            int p_status= Printer.getPrinterState(printer.getPortManager().getCommand(), 2000);
                            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－printer.getPrinterState:打印机状态"+String.valueOf(p_status));
                            if(p_status!=0){
                                callbackMBM.invoke("打印机状态异常，状态码："+p_status);
                                return;
                            }else{
                                // The command string is sent ahead of the pages. If a write fails,
                                // the error is reported and printing still continues, so the
                                // callback can be invoked twice for one job.
                                if(cmdStr!=null && !cmdStr.isEmpty()){

                                    try{
                                        String[] ArrcmdStr = cmdStr.split("\\|");
                                        if(ArrcmdStr!=null&&ArrcmdStr.length>0){
                                            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－置校准: 准备处理");
                                            for (String cmd_str :ArrcmdStr) {
                                                Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－置校准: 发送指令："+cmd_str);
                                                printer.getPortManager().writeDataImmediately(cmd_str.getBytes("GB18030"));
                                            }
                                        }else{
                                            Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－置校准: 没有打印指令");
                                        }
                                    } catch (IOException ioex) {
                                        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－置校准: " + ioex.getMessage());
                                        ioex.printStackTrace();
                                        callbackMBM.invoke("置校准：指令处理失败了");
                                    }
                                }

                                File file = null;
                                try {
                                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－准备获取已下载的临时打印文件");
                                    // The file at tempFilePath (the local file, or the download in
                                    // public Downloads) is copied into the app's external cache on
                                    // every job, over any earlier copy with the same name.
                                    file = resolveInDir(_act.getExternalCacheDir(), fileName);
                                    // Canonical files are compared because a FileOutputStream on
                                    // the source itself would truncate it before reading. When the
                                    // source is already the cache copy, the copy is skipped.
                                    File source = new File(tempFilePath).getCanonicalFile();
                                    if (!source.equals(file)) {
                                        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－开始读取已下载的临时文件");
                                        try (InputStream inputStream = new FileInputStream(source);
                                             FileOutputStream outputStream = new FileOutputStream(file)) {
                                            byte[] buffer = new byte[1024];
                                            int length;
                                            while ((length = inputStream.read(buffer)) != -1) {
                                                outputStream.write(buffer, 0, length);
                                            }
                                        }
                                        Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－完成读取已下载的临时文件");
                                    }
                                } catch (IOException e) {
                                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－获取打印文件失败");
                                    callbackMBM.invoke( "获取打印文件失败" );
                                    e.printStackTrace();
                                    return ;
                                }


                                // Millimetres become dots at 200 dots per inch. Width 50 mm gives
                                // 10000/25.4 - 7 = 386.7, which truncates to 386; height 30 mm
                                // gives 236.
                                int width = (int)((paperSizeWidth * 200)/25.4-7);//200 PPI
                                int height = (int)(paperSizeHeight * 200/25.4);
                                // Only the exact string "Y" enables the cutter, and a null
                                // isAutoCut throws here.
                                boolean isCut =isAutoCut.equals("Y");
                                boolean pageSent=false;
                                // The loop runs while filePageCount is still -1, before the first
                                // render, and then until curPageNo reaches the page count. An
                                // exception from rendering or sending leaves the loop for the
                                // outer catches.
                                while ((filePageCount==-1)||(curPageNo < filePageCount)) {

                                    // With resizePerCount 4, pages 4, 8, 12 and so on pause 1 s
                                    // and use one millimetre less height. Pages 7, 14 and so on
                                    // pause 3 s and use one more. Height is not restored, so page
                                    // 5 keeps page 4's shorter slice.
                                    if(  resizeHeightCount % resizePerCount==0){
                                        Thread.sleep(1000);
                                        height = (int)((paperSizeHeight-1) * 200/25.4);
                                    }
                                    if(   resizeHeightCount % (resizePerCount*2-1)==0){
                                        Thread.sleep(3000);
                                        height = (int)((paperSizeHeight+1) * 200/25.4);
                                    }
                                    Bitmap bitmap = PDFToBitmap(file,width);
                                    // The page height in dots becomes the slice height. pageSent
                                    // keeps only the last page's result.
                                    pageSent = writeBitmapToTscCustom(bitmap, width, isCut,true,false,height);//200 PPI
                                    curPageNo =  curPageNo+1;
                                    resizeHeightCount =  resizeHeightCount+1;
                                }
                                //初始化变量
                                curPageNo = 0;filePageCount = -1;resizeHeightCount = 1;
                                // Success or failure is decided by the last page sent.
                                if (pageSent) {
                                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－打印成功了哦");
                                    callbackMBM.invoke("");
                                } else {
                                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－打印失败了哦");
                                    callbackMBM.invoke( "发送打印机失败");
                                }

                            }

                            // This runs only when no early return was taken.
                            if("Y".equals(autoDisConnect)){
                                if (Printer.getPortManager() != null) {
                                    Log.d(TAG,"－－－－－－－－－－－－－－－－－－－－printFile: 断开打印机连接成功");
                                    Printer.close();
                                }
                            }

                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            callbackMBM.invoke( "disconnect" + "，打印失败，原因：" + ioex.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            callbackMBM.invoke("打印失败，原因："+e.getMessage());
                        }
                    }
                });
            }else{
                callbackMBM.invoke("程序准备失败，未获取到上下文！");
            }
        }
    }

    // 将图片按打印宽度缩放、按cutHeight切分后，逐段以TSC指令发送打印
    public boolean writeBitmapToTscCustom(final Bitmap mBitmap,
                                          int printWidth,
                                          final boolean cut,
                                          final boolean dpi200,
                                          final boolean compression,
                                          final int cutHeight)
            throws Exception {

        if (mBitmap == null) {
            throw new Exception("Bitmap cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(printWidth))) {
            throw new Exception("printWidth cannot be empty");
        }

        if (TextUtils.isEmpty(String.valueOf(cutHeight))) {
            throw new Exception("cutHeight cannot be empty");
        }

        // Example: printWidth 386 rounds to 8*(393/8) = 392. The bitmap from PDFToBitmap is
        // already that wide, so the resize keeps its size.
        if (mBitmap != null) {
            //先用宽度计算合适的打印宽度
            int tmpPrintW = 8 * ((printWidth + 7) / 8);

            // The height keeps the aspect ratio in integer math, e.g. a 392 by 555 bitmap stays
            // 555 rows.
            int tmpPrintH = (tmpPrintW * mBitmap.getHeight())
                    / mBitmap.getWidth();
            //原始尺寸
            int original_w = mBitmap.getWidth();
            int original_h = mBitmap.getHeight();
            // Converts the slice height from dots back to millimetres, e.g. 236*25.4/200 = 29.972
            // mm, written in full into each SIZE command.
            double cutHeight_realSize=cutHeight * 25.4 / 200;
            Log.d("Enjoy-BitmapToTsc", "width:"+tmpPrintW+
                    ",height:"+tmpPrintH+
                    ",mBitmap.getWidth():"+original_w+
                    ",mBitmap.getHeight():"+original_h+
                    ",cutHeight:"+cutHeight+
                    ",cutHeight * 25.4 / 200:"+cutHeight_realSize+
                    "");

            //根据 打印缩放比例缩放图片
            Bitmap rszBitmap = GpUtils.resizeImage(mBitmap, tmpPrintW, tmpPrintH);
            Log.d("Enjoy-BitmapToTsc", "rszBitmap.getWidth():"+rszBitmap.getWidth()+
                    ",rszBitmap.getHeight():"+rszBitmap.getHeight()+"");

            // Each strip becomes its own TSC label, so a page taller than cutHeight prints as
            // several labels.
            List<Bitmap> mlist=  ImageCrop(rszBitmap,cutHeight);
            for (int j = 0; j < mlist.size(); j++)
            {
                //打印宽度
                String cmd = "\r\nSIZE " + mlist.get(j).getWidth()/(dpi200?8:12) + " mm," + cutHeight_realSize  + " mm\r\n";
                Log.d("Enjoy-BitmapToTscSize", "for-print"+j+",(Bitmap)mlist.get(j)).getWidth() / (dpi200 ? 8 : 12):" + mlist.get(j).getWidth()/(dpi200?8:12)
                        +",((Bitmap)mlist.get(j)).getHeight() / (dpi200 ? 8 : 12):" + mlist.get(j).getHeight()/(dpi200?8:12));
                Printer.getPortManager().writeDataImmediately(cmd.getBytes("GB18030"));
                // A zero gap treats the media as continuous between strips.
                Printer.getPortManager().writeDataImmediately("GAP 0 mm,0 mm\r\n".getBytes("GB18030"));
                //cutter
                if (cut&&j==mlist.size()-1)
                {
                    Printer.getPortManager().writeDataImmediately("SET CUTTER 1\r\n".getBytes("GB18030"));
                }else{
                    Printer.getPortManager().writeDataImmediately("SET CUTTER OFF\r\n".getBytes("GB18030"));
                }
                // CLS clears the printer's image buffer before this strip's bitmap command.
                Printer.getPortManager().writeDataImmediately("CLS\r\n".getBytes("GB18030"));
                byte[] bitmapcmd = PDFUtils.drawTscPDFLib(mlist.get(j));
                Printer.getPortManager().writeDataImmediately(bitmapcmd);
                // Prints one copy of the strip. Writes go through the static port manager rather
                // than the printer field.
                Printer.getPortManager().writeDataImmediately("\r\nPRINT 1\r\n".getBytes("GB18030"));
                // Returns right after the last strip has been sent.
                if (j==mlist.size()-1)
                {
                    return true;
                }
            }
        }

        return false;
    }
}
