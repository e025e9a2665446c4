// Stand-in for the label printer SDK, which no registry serves: the open TCP connection to a
// network printer.
package com.gprinter.io;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.Command;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class PortManager {
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    private final PrinterDevices devices;
    private final Socket socket = new Socket();

    public PortManager(PrinterDevices devices) {
        this.devices = devices;
    }

    public void openPort() throws IOException {
        socket.connect(new InetSocketAddress(devices.getIp(), devices.getPort()), CONNECT_TIMEOUT_MILLIS);
    }

    public void closePort() throws IOException {
        socket.close();
    }

    public PrinterDevices getDevices() {
        return devices;
    }

    public Command getCommand() {
        return devices.getCommand();
    }

    public void writeDataImmediately(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    public void writeDataImmediately(Vector<Byte> data) throws IOException {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        writeDataImmediately(bytes);
    }

    /** One byte from the printer, or -1 when none comes within the timeout. */
    public int readByte(long timeoutMillis) throws IOException {
        socket.setSoTimeout((int) timeoutMillis);
        try {
            return socket.getInputStream().read();
        } catch (SocketTimeoutException e) {
            return -1;
        }
    }
}
