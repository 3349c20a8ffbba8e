package com.jallevex.kgs_jpn.bmsmonitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The RFCOMM link to the braille device. A thread listens for incoming connections, a thread
 * makes an outgoing connection, and each link has its own thread while connected.
 *
 * The first link is the main link (connection id 0). Listening goes on while it is connected, and
 * any further incoming link gets its own id above 0, so the main window can refuse it.
 *
 * Messages sent to the handlers:
 * 1 state change: arg1 state (0 none, 1 listen, 2 connecting, 3 connected), arg2 connection id;
 * 2 bytes read: obj byte[], arg1 byte count, arg2 connection id;
 * 3 bytes written: obj byte[], arg1 byte count, arg2 connection id;
 * 4 main link connected: Bundle "device_name", "device_address";
 * 5 toast: Bundle "toast".
 * The handler gets everything; the sub handler gets the messages of the main link only.
 */
public class BMSMON_BluetoothService {
    // Name of the SDP record of the listening socket
    private static final String NAME_INSECURE = "BMSMON_Insecure";

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context m_context;
    private final BluetoothAdapter m_adapter;
    /**
     * These are volatile because the link threads read them in sendMessage without the lock.
     */
    private volatile Handler m_handler;
    private volatile Handler m_subHandler;

    private AcceptThread m_acceptThread;
    private ConnectThread m_connectThread;
    private ConnectedThread m_connectedThread;    // main link
    private final SparseArray<ConnectedThread> m_subLinks = new SparseArray<>();
    /**
     * Sub link ids start at 1 and only grow, so an id is never reused during the service's
     * lifetime.
     */
    private int m_nextConnectionId = 1;
    private int m_state;
    private Bundle m_linkInfo;    // device name and address of the main link

    public BMSMON_BluetoothService(Context context, Handler handler, Handler subHandler) {
        m_context = context;
        BluetoothManager mgr = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        m_adapter = (mgr != null) ? mgr.getAdapter() : null;
        m_handler = handler;
        m_subHandler = subHandler;
        m_state = 0;
    }

    public synchronized void setHandler(Handler handler) {
        m_handler = handler;
        // A handler set while the main link is up (the main window the accessibility service
        // opens on connection) hears of the link as on connecting.
        if (handler != null && m_state == 3 && m_linkInfo != null) {
            // The device info (4) goes before state 3, in the same order that connected() posts
            // them.
            post(handler, 4, 0, 0, null, m_linkInfo);
            post(handler, 1, 3, 0, null, null);
        }
    }

    public void setSubHandler(Handler subHandler) {
        m_subHandler = subHandler;
    }

    /**
     * State of the main link: 0 none, 1 listen, 2 connecting, 3 connected.
     */
    public synchronized int getState() {
        return m_state;
    }

    private synchronized void setState(int state) {
        m_state = state;
        sendMessage(1, state, 0, null, null);
    }

    /**
     * The state the main link falls back to when it is not connected.
     */
    private int idleState() {
        // The idle state depends only on whether a listening thread exists.
        return (m_acceptThread != null) ? 1 : 0;
    }

    private void sendMessage(int what, int arg1, int connectionId, Object obj, Bundle data) {
        Handler handler = m_handler;
        if (handler != null)
            post(handler, what, arg1, connectionId, obj, data);
        Handler subHandler = m_subHandler;
        // Only main link messages (id 0) reach the sub handler.
        if (subHandler != null && connectionId == 0)
            post(subHandler, what, arg1, connectionId, obj, data);
    }

    private static void post(Handler handler, int what, int arg1, int connectionId, Object obj, Bundle data) {
        Message msg = handler.obtainMessage(what, arg1, connectionId, obj);
        // Each message gets its own copy of the bundle, so one bundle can go to both handlers and
        // also stay in m_linkInfo.
        if (data != null)
            msg.setData(new Bundle(data));
        handler.sendMessage(msg);
    }

    private void sendToast(int resId) {
        Bundle bundle = new Bundle();
        bundle.putString("toast", m_context.getText(resId).toString());
        sendMessage(5, 0, 0, null, bundle);
    }

    /**
     * Starts listening for incoming connections. A link or a connection attempt in progress is
     * kept.
     */
    public synchronized void start() {
        if (m_acceptThread == null) {
            AcceptThread thread = new AcceptThread();
            // When the server socket cannot be opened, no thread is kept, and a later start tries
            // again.
            if (thread.isListening()) {
                m_acceptThread = thread;
                thread.start();
            }
        }
        // States 2 and 3 are kept so that a connecting or connected main link is not reported as
        // idle.
        if (m_state < 2)
            setState(idleState());
    }

    /**
     * Connects to the device as the main link. secure asks for an authenticated, encrypted link.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // The previous attempt and the main link are closed first. Sub links and listening stay as
        // they are.
        if (m_connectThread != null) {
            m_connectThread.cancel();
            m_connectThread = null;
        }
        if (m_connectedThread != null) {
            m_connectedThread.cancel();
            m_connectedThread = null;
        }
        m_connectThread = new ConnectThread(device, secure);
        m_connectThread.start();
        setState(2);
    }

    /**
     * Starts the thread of a new link. Incoming links while the main link is connected get an id
     * above 0.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, boolean incoming) {
        // An incoming link while connected becomes a sub link. An outgoing link, or an incoming
        // one at any other time, becomes the main link.
        if (incoming && m_state == 3) {
            int id = m_nextConnectionId++;
            ConnectedThread thread = new ConnectedThread(socket, id);
            m_subLinks.put(id, thread);
            thread.start();
            sendMessage(1, 3, id, null, null);
            return;
        }

        if (m_connectThread != null) {
            m_connectThread.cancel();
            m_connectThread = null;
        }
        m_connectedThread = new ConnectedThread(socket, 0);
        m_connectedThread.start();

        Bundle bundle = new Bundle();
        String name = null;
        try {
            // getName can throw SecurityException without the Bluetooth connect permission. The
            // name then stays null.
            name = device.getName();
        } catch (SecurityException e) {
        }
        bundle.putString("device_name", name);
        bundle.putString("device_address", device.getAddress());
        // This is kept so that setHandler can replay the link to a handler set later.
        m_linkInfo = bundle;
        sendMessage(4, 0, 0, null, bundle);
        setState(3);
    }

    /**
     * Closes every link and stops listening.
     */
    public synchronized void stop() {
        if (m_connectThread != null) {
            m_connectThread.cancel();
            m_connectThread = null;
        }
        if (m_connectedThread != null) {
            m_connectedThread.cancel();
            m_connectedThread = null;
        }
        for (int i = 0; i < m_subLinks.size(); i++) {
            m_subLinks.valueAt(i).cancel();
        }
        m_subLinks.clear();
        if (m_acceptThread != null) {
            m_acceptThread.cancel();
            m_acceptThread = null;
        }
        // The cancelled threads later find they were replaced, so they post nothing further.
        setState(0);
    }

    /**
     * Closes one link; 0 is the main link, which is then reported as lost.
     */
    public void disconnect(int connectionId) {
        ConnectedThread thread;
        synchronized (this) {
            // Only the lookup is under the lock. The reading thread ends on the closed socket and
            // reports the loss itself.
            thread = (connectionId == 0) ? m_connectedThread : m_subLinks.get(connectionId);
        }
        if (thread != null)
            thread.cancel();
    }

    /**
     * Writes to the main link; nothing happens unless it is connected.
     */
    public void write(byte[] out) {
        write(0, out);
    }

    public void write(int connectionId, byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            if (connectionId == 0) {
                // Main link writes need state 3. Sub link writes only need the link to exist.
                if (m_state != 3) return;
                thread = m_connectedThread;
            }
            else
                thread = m_subLinks.get(connectionId);
        }
        if (thread != null)
            thread.write(out);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        // An attempt already replaced by connect or stop reports nothing.
        if (m_connectThread != thread)
            return;
        m_connectThread = null;
        sendToast(R.string.bt_service_connection_failed);
        setState(idleState());
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        // A lost sub link is reported as state 0 with its id, and without a toast.
        if (thread.m_connectionId > 0) {
            if (m_subLinks.get(thread.m_connectionId) == thread) {
                m_subLinks.remove(thread.m_connectionId);
                sendMessage(1, 0, thread.m_connectionId, null, null);
            }
            return;
        }
        // A link dropped by stop, start or connect has already been replaced.
        if (m_connectedThread != thread)
            return;
        m_connectedThread = null;
        sendToast(R.string.bt_service_connection_lost);
        setState(idleState());
    }

    private synchronized void listeningEnded(AcceptThread thread) {
        if (m_acceptThread != thread)
            return;
        m_acceptThread = null;
        // Only listen drops to none. A connecting or connected state is kept.
        if (m_state == 1)
            setState(0);
    }

    /**
     * Listens until cancelled or until Bluetooth fails, and hands each accepted socket over.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket m_serverSocket;
        private volatile boolean m_canceled;

        AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                if (m_adapter != null)
                    tmp = m_adapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, SPP_UUID);
            } catch (IOException | SecurityException e) {
            }
            m_serverSocket = tmp;
        }

        boolean isListening() {
            return m_serverSocket != null;
        }

        @Override
        public void run() {
            setName("BtAcceptThread");
            while (!m_canceled) {
                BluetoothSocket socket;
                try {
                    // accept blocks until a connection arrives, or until cancel closes the server
                    // socket, which throws and ends the loop.
                    socket = m_serverSocket.accept();
                } catch (IOException e) {
                    break;
                }
                if (socket == null)
                    continue;
                // Under the lock, the check and the hand-over cannot interleave with stop.
                synchronized (BMSMON_BluetoothService.this) {
                    if (m_acceptThread == this)
                        connected(socket, socket.getRemoteDevice(), true);
                    else {
                        // stopped while accepting
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // This is reached both on cancel and when Bluetooth fails.
            listeningEnded(this);
        }

        void cancel() {
            m_canceled = true;
            try {
                m_serverSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Makes an outgoing connection; it either succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket m_socket;
        private final BluetoothDevice m_device;

        ConnectThread(BluetoothDevice device, boolean secure) {
            m_device = device;
            BluetoothSocket tmp = null;
            try {
                if (secure)
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                else
                    tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException | SecurityException e) {
            }
            m_socket = tmp;
        }

        @Override
        public void run() {
            setName("BtConnectThread");
            if (m_socket == null) {
                connectionFailed(this);
                return;
            }
            // Discovery slows a connection down
            try {
                if (m_adapter != null)
                    m_adapter.cancelDiscovery();
            } catch (SecurityException e) {
            }
            try {
                m_socket.connect();
            } catch (IOException | SecurityException e) {
                try {
                    m_socket.close();
                } catch (IOException e2) {
                }
                connectionFailed(this);
                return;
            }
            synchronized (BMSMON_BluetoothService.this) {
                // Under the lock, connect or stop cannot replace this attempt between the check
                // and the hand-over.
                if (m_connectThread != this) {
                    // cancelled while connecting
                    cancel();
                    return;
                }
                m_connectThread = null;
                connected(m_socket, m_device, false);
            }
        }

        void cancel() {
            try {
                if (m_socket != null)
                    m_socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads from one link until it is closed.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket m_socket;
        private final int m_connectionId;
        private InputStream m_inStream;
        private OutputStream m_outStream;

        ConnectedThread(BluetoothSocket socket, int connectionId) {
            m_socket = socket;
            m_connectionId = connectionId;
            try {
                m_inStream = socket.getInputStream();
                m_outStream = socket.getOutputStream();
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            setName("BtConnectedThread" + m_connectionId);
            // Each read is copied out before being posted, so the buffer can be reused by the next
            // read.
            byte[] buffer = new byte[4096];
            while (m_inStream != null) {
                int bytes;
                try {
                    bytes = m_inStream.read(buffer);
                } catch (IOException e) {
                    break;
                }
                // -1 marks the end of the stream when the remote side closes.
                if (bytes < 0)
                    break;
                sendMessage(2, bytes, m_connectionId, Arrays.copyOf(buffer, bytes), null);
            }
            // The socket is closed before the loss is reported.
            cancel();
            connectionLost(this);
        }

        /**
         * Writes are synchronized per link so that callers on different threads do not interleave
         * their bytes.
         */
        synchronized void write(byte[] buffer) {
            if (m_outStream == null)
                return;
            try {
                m_outStream.write(buffer);
            } catch (IOException e) {
                return;
            }
            // This is reported only after a successful write, and the caller's array itself is
            // posted.
            sendMessage(3, buffer.length, m_connectionId, buffer, null);
        }

        void cancel() {
            try {
                m_socket.close();
            } catch (IOException e) {
            }
        }
    }
}
