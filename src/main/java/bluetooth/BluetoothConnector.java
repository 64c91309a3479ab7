/*
 * Keeps one RFCOMM link at a time. start() runs a listener. connect() runs an outgoing attempt.
 * Whichever gets a socket first hands it to connected(), which cancels the other threads and
 * starts a reader. A reader that ends or an attempt that fails calls failed(), which reports a
 * text and returns to start(). The state and the three thread fields are changed only under this
 * object's monitor, and every thread checks under that lock that it is still the current one
 * before it acts.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One Bluetooth RFCOMM link: a thread listens for a peer, a thread connects to a chosen device,
 * and a thread reads the open link. State: 0 none, 1 listening, 2 connecting, 3 connected.
 * Handler messages: what 1 is a state change (arg1 the state), 2 received bytes (arg1 the count,
 * obj the bytes), 3 sent bytes (obj), 4 the peer's name under "device_name", 5 a text under
 * "toast". A failed or lost link goes back to listening.
 */
public class BluetoothConnector {

    /**
     * The service name published with the listening socket's record.
     */
    private static final String NAME = "BluetoothConnector";
    // The service ids of Android's BluetoothChat sample, so a phone running it can send here.
    private static final UUID UUID_SECURE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    /**
     * Only an outgoing connect with secure false uses this id; the listener registers the secure
     * id alone.
     */
    private static final UUID UUID_INSECURE = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Read and written under this object's lock; each change goes through setState, so the handler
     * sees every transition.
     */
    private int state = 0;

    public BluetoothConnector(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Drops any link and waits for a peer to connect.
     */
    public synchronized void start() {
        cancelConnect();
        // A running listener is kept rather than recreated, so repeated failures do not stack
        // server sockets.
        cancelConnected();
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(1);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelConnect();
        cancelConnected();
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        // The listener is not cancelled here, so an incoming peer can still win while this attempt
        // runs, because the accept loop takes states 1 and 2.
        setState(2);
    }

    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(0);
    }

    public void write(byte[] out) {
        ConnectedThread link;
        // The reader is taken under the lock but written to outside it, so a slow write does not
        // hold up start, stop or connect.
        synchronized (this) {
            if (state != 3)
                return;
            link = connectedThread;
        }
        link.write(out);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnect();
        cancelConnected();
        // Closing the listener's server socket makes its blocked accept throw, so the accept loop
        // ends after this hand-off.
        cancelAccept();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        sendText(4, "device_name", device.getName());
        setState(3);
    }

    private void sendText(int what, String key, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Runs outside the lock in both callers; start takes the lock itself.
     */
    private void failed(String text) {
        sendText(5, "toast", text);
        start();
    }

    private void cancelAccept() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    private void cancelConnect() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Accepts null, so a socket that was never created can be passed.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ignored) {
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;

        AcceptThread() {
            try {
                // If this fails, serverSocket stays null and run ends at once.
                serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, UUID_SECURE);
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            if (serverSocket == null)
                return;
            while (true) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    // Closed by cancel, or the adapter went off.
                    return;
                }
                synchronized (BluetoothConnector.this) {
                    // A socket arriving while already connected (3) or stopped (0) is closed, so
                    // the current link is never replaced.
                    if (state == 1 || state == 2)
                        connected(socket, socket.getRemoteDevice());
                    else
                        close(socket);
                }
            }
        }

        void cancel() {
            close(serverSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            // Discovery slows a connection down.
            adapter.cancelDiscovery();
            try {
                // The insecure variant connects without an authenticated pairing key.
                socket = secure ? device.createRfcommSocketToServiceRecord(UUID_SECURE)
                        : device.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
                socket.connect();
            } catch (IOException e) {
                close(socket);
                synchronized (BluetoothConnector.this) {
                    // A thread replaced by a newer connect or cleared by stop ends quietly instead
                    // of restarting the listener.
                    if (connectThread != this)
                        return;
                    connectThread = null;
                }
                failed("تعذر الاتصال بالجهاز الملحق");
                return;
            }
            synchronized (BluetoothConnector.this) {
                if (connectThread != this) {
                    close(socket);
                    return;
                }
                // Cleared before connected() runs, so its cancelConnect does not close the socket
                // that just connected.
                connectThread = null;
                connected(socket, device);
            }
        }

        void cancel() {
            // Closing the socket makes a pending connect() throw, which ends run through the
            // failure path.
            close(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream input;
        private OutputStream output;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            // Reused for every read.
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int count = input.read(buffer);
                    // -1 means the peer closed the stream.
                    if (count < 0)
                        break;
                    // Copied to the read length because the buffer is overwritten next read; 5
                    // bytes read give a 5-byte array.
                    handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                }
            } catch (IOException ignored) {
            }
            synchronized (BluetoothConnector.this) {
                // A link closed by stop, start or a new connect is not reported as lost.
                if (connectedThread != this)
                    return;
                connectedThread = null;
            }
            // No cancel closed this socket, since this thread was still current, so it is closed
            // here.
            close(socket);
            failed("انقطع الاتصال بالجهاز الملحق");
        }

        void write(byte[] buffer) {
            try {
                output.write(buffer);
                // Reported only after the write succeeded; a failed write is dropped without a
                // message.
                handler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException ignored) {
            }
        }

        void cancel() {
            // A blocked read then throws, and run sees it is no longer current and does not report
            // a loss.
            close(socket);
        }
    }
}
