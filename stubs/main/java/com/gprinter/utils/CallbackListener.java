// Stand-in for the label printer SDK, which no registry serves: what a connection tells its owner.
package com.gprinter.utils;

import com.gprinter.bean.PrinterDevices;

public interface CallbackListener {
    void onConnecting();
    void onCheckCommand();
    void onSuccess(PrinterDevices printerDevices);
    void onReceive(byte[] bytes);
    void onFailure();
    void onDisconnect();
}
