/*
 * Keeps at most one open printer port in a shared static field and exposes it to callers. connect
 * closes the current port on the calling thread, then opens the new one on ThreadPoolManager's
 * single worker and reports the outcome through the device's callback listener. close clears the
 * field before closing, so readers stop seeing the port. getPrinterState writes a status query on
 * the current port and reads one byte back.
 */
package cn.com.dalrizo.uniplugin;

import android.util.Log;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.io.PortManager;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;

import java.io.IOException;

/**
 * 打印机连接：同一时间只保持一个打开的端口。
 */
public class Printer {
    private static final String TAG = "Printer";
    private static final Printer INSTANCE = new Printer();
    /** TSC 状态查询：ESC ! ? */
    private static final byte[] TSC_STATUS_QUERY = {0x1B, 0x21, 0x3F};
    /** ESC 状态查询：DLE EOT 1 */
    private static final byte[] ESC_STATUS_QUERY = {0x10, 0x04, 0x01};

    /**
     * Volatile because connect writes it on the worker thread while other threads read it.
     */
    private static volatile PortManager portManager;

    public static Printer getInstance() {
        return INSTANCE;
    }

    /**
     * Closes any open port, then opens one for the devices on the ThreadPoolManager's worker, so
     * that a task queued right after this call runs once the connection has been tried.
     */
    public static void connect(final PrinterDevices devices) {
        close();
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            public void run() {
                CallbackListener listener = devices.getCallbackListener();
                listener.onConnecting();
                // Only Wi-Fi connections are opened; any other method falls through to onFailure.
                if (devices.getConnMethod() == ConnMethod.WIFI) {
                    PortManager port = new PortManager(devices);
                    try {
                        port.openPort();
                        // The port is published only after openPort succeeds, so a failed open
                        // leaves no port set.
                        portManager = port;
                        listener.onSuccess(devices);
                        return;
                    } catch (IOException e) {
                        Log.d(TAG, "连接打印机失败：" + e.getMessage());
                    }
                }
                listener.onFailure();
            }
        });
    }

    public static PortManager getPortManager() {
        return portManager;
    }

    public static void close() {
        PortManager port = portManager;
        if (port == null) {
            return;
        }
        portManager = null;
        try {
            port.closePort();
        } catch (IOException e) {
            Log.d(TAG, "关闭打印机连接失败：" + e.getMessage());
        }
        // 打印机关闭后通知回调
        CallbackListener listener = port.getDevices().getCallbackListener();
        // onDisconnect is called even when closePort throws, and never when no port was open.
        listener.onDisconnect();
    }

    /**
     * Sends the status query of the command set and returns the status byte the printer answers
     * (0: ready), or -1 when there is no port or no answer within timeoutMillis.
     */
    public static int getPrinterState(Command command, long timeoutMillis) throws IOException {
        PortManager port = portManager;
        if (port == null) {
            return -1;
        }
        // Command.TSC gets the TSC query; every other command set gets the ESC one.
        port.writeDataImmediately(command == Command.TSC ? TSC_STATUS_QUERY : ESC_STATUS_QUERY);
        return port.readByte(timeoutMillis);
    }
}
