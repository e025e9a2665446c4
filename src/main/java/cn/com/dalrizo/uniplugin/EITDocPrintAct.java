/*
 * Prints a PDF file through the Android print framework and returns the outcome as the activity
 * result. onCreate turns the intent's paper extras into a media size and hands an inner adapter to
 * PrintManager. The framework then calls the adapter's onLayout, onWrite and onFinish in turn.
 * onWrite clears the shared writeError once the whole file is spooled, and onFinish reads it to
 * choose the result code.
 */
package cn.com.dalrizo.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 调用系统打印服务打印 PDF 文档。
 *
 * <p>由 EITDocPrintModule 以请求码 666 启动。文档写入打印服务后以非负结果码结束；
 * 无法打印时以负结果码结束，并在 extra "responseMsg" 中给出原因。</p>
 */
public class EITDocPrintAct extends Activity {
    private static final String TAG = "EITDocPrintAct";
    public static final int RESULT_PRINTED = 1;
    public static final int RESULT_NO_PRINT_SERVICE = -2;
    public static final int RESULT_WRITE_FAILED = -3;

    private String filePath;
    /** 文档未写入的原因，写入成功后为 null */
    private String writeError = "打印已取消";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        String fileName = intent.getStringExtra("fileName");
        String paperSizeType = intent.getStringExtra("paperSizeType");
        // 毫米换算为千分之一英寸
        int widthMils = (int) (Integer.parseInt(intent.getStringExtra("paperSizeWidth")) * 1000 / 25.4);
        // Both extras must be integer millimetre strings, or parseInt throws. For example, 210 mm
        // becomes (int) (210000 / 25.4) = 8267 mils, truncated toward zero.
        int heightMils = (int) (Integer.parseInt(intent.getStringExtra("paperSizeHeight")) * 1000 / 25.4);
        PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize(paperSizeType, paperSizeType, widthMils, heightMils);
        if ("landscape".equals(intent.getStringExtra("paperDirection"))) {
            // asLandscape gives the size with its longer side as the width; any other direction
            // keeps the size as given.
            mediaSize = mediaSize.asLandscape();
        }
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(mediaSize).build();

        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // A missing PrintManager and a null job are both treated as having no print service.
        PrintJob job = printManager == null ? null : printManager.print(fileName, new PdfDocumentAdapter(fileName), attributes);
        if (job == null) {
            // Only this path finishes from onCreate; otherwise the activity stays open until the
            // adapter's onFinish.
            finishWith(RESULT_NO_PRINT_SERVICE, "无可用的打印服务");
        }
    }

    private void finishWith(int resultCode, String msg) {
        Log.d(TAG, "打印结束：" + resultCode + "，" + msg);
        setResult(resultCode, new Intent().putExtra("responseMsg", msg));
        finish();
    }

    private class PdfDocumentAdapter extends PrintDocumentAdapter {
        private final String fileName;

        PdfDocumentAdapter(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            // A layout cancelled before it starts reports cancellation and leaves writeError at
            // its initial cancel message.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(fileName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build();
            // true tells the framework the content changed, so it asks for a write after this
            // layout.
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // The whole file is copied whatever page ranges were requested, and ALL_PAGES is
            // reported so the framework treats the output as the complete document.
            try (InputStream in = new FileInputStream(filePath);
                 OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                // This is cleared only after the last byte is written, so onFinish reports success
                // only for a full copy.
                writeError = null;
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                writeError = "打印文件读取失败：" + e.getMessage();
                callback.onWriteFailed(writeError);
            }
        }

        @Override
        public void onFinish() {
            // If onWrite never succeeded, writeError still holds the cancel message or the read
            // failure, and the result is RESULT_WRITE_FAILED.
            if (writeError == null) {
                finishWith(RESULT_PRINTED, "");
            } else {
                finishWith(RESULT_WRITE_FAILED, writeError);
            }
        }
    }
}
