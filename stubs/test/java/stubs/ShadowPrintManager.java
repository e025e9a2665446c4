// Stand-in for Android's print spooler, which Robolectric lacks (there PrintManager.print returns
// null and never calls the adapter): a PrintManager shadow that drives the PrintDocumentAdapter
// as the system does (start, layout, write into a file it keeps, finish) and answers a print job.
// Listed in robolectric.properties.
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** The last job's name, attributes and written document (null when nothing was written). */
    public static String lastJobName;
    public static PrintAttributes lastAttributes;
    public static File lastDocument;

    @RealObject
    private PrintManager realManager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) throws IOException {
        lastJobName = printJobName;
        lastAttributes = attributes;
        lastDocument = null;
        adapter.onStart();
        boolean[] laidOut = {false};
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = true;
            }
        }, new Bundle());
        if (laidOut[0]) {
            File file = File.createTempFile("spooled", ".pdf");
            file.deleteOnExit();
            boolean[] written = {false};
            try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                written[0] = true;
                            }
                        });
            }
            lastDocument = written[0] ? file : null;
        }
        adapter.onFinish();
        // The returned job's info holds only the label set here.
        PrintJobInfo info = ReflectionHelpers.callConstructor(PrintJobInfo.class);
        info.setLabel(printJobName);
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
    }
}
