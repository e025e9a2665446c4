// Stand-in for the network label printer: a TCP listener on 127.0.0.1 that keeps every byte it
// receives and answers each TSC status query (ESC ! ?) with one status byte, 0 unless told
// otherwise. On its own: java -cp target/test-classes stubs.LabelPrinter received.bin [port]
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LabelPrinter implements AutoCloseable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile int status;
    private final OutputStream copy;

    public LabelPrinter(int port, OutputStream copy) throws IOException {
        this.copy = copy;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "LabelPrinter");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                // one connection at a time, as the printer takes them
                serve(server.accept());
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int b1 = -1, b2 = -1, b;
            while ((b = in.read()) != -1) {
                synchronized (this) {
                    received.write(b);
                    if (copy != null) {
                        copy.write(b);
                        copy.flush();
                    }
                }
                // Only this three-byte status query gets a reply; every other byte is just kept,
                // and nothing is printed.
                if (b1 == 0x1B && b2 == 0x21 && b == 0x3F) {
                    out.write(status);
                    out.flush();
                }
                b1 = b2;
                b2 = b;
            }
        } catch (IOException ignored) {
            // the module closed the connection
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
        try (OutputStream file = new FileOutputStream(args[0]); LabelPrinter printer = new LabelPrinter(port, file)) {
            System.out.println("printer listening on 127.0.0.1:" + port + ", writing to " + args[0]);
            Thread.currentThread().join();
        }
    }
}
