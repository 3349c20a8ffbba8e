package com.jallevex.kgs_jpn.bmsmonitor.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.jallevex.kgs_jpn.bmsmonitor.BmsAction;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the braille device (test class path only): it replaces the device at the far end
 * of the app's Bluetooth RFCOMM link. Through Robolectric's Bluetooth shadows it opens a link to
 * the app's listening socket or takes the link the app opens to it, reads the frames the app
 * writes (FF FF main sub lenLo lenHi params; a lone byte is a reply) and sends the device's own.
 *
 * A device exists, paired and in range, once its stand-in is made. Test classes that use it
 * declare {@code @Config(shadows = {BrailleDeviceStub.Adapter.class, BrailleDeviceStub.Device.class})}:
 * the two shadows hand over the app's listening sockets and the sockets the app opens.
 */
public class BrailleDeviceStub {
    /** Main code of a lone reply byte; its value is the sub code. */
    public static final int REPLY = -1;
    public static final int CLOSE_PORT = 0x17;
    public static final int START_REMOTE_TERMINAL = 0x24;
    public static final int REMOTE_TERMINAL_COMMAND = 0x3d;
    public static final int QUERY_EXTERNAL_DISPLAY = 0x3e;
    public static final int LOG_TEXT = 0x3f;
    public static final int CLIPBOARD_TEXT = 0x4d;

    private static final long TIMEOUT_MS = 10000;

    private final BluetoothDevice m_device;
    private final BlockingQueue<Frame> m_frames = new LinkedBlockingQueue<>();
    private volatile BluetoothSocket m_socket;
    private OutputStream m_toApp;
    private volatile boolean m_closed;

    /** One frame the app wrote. */
    public static class Frame {
        public final int main;
        public final int sub;
        public final byte[] params;

        Frame(int main, int sub, byte[] params) {
            this.main = main;
            this.sub = sub;
            this.params = params;
        }

        /** The text a frame carries; remote-terminal and log frames start with chunk index and last index. */
        public String text() {
            int skip = (main == REMOTE_TERMINAL_COMMAND || main == LOG_TEXT) ? 2 : 0;
            return new String(params, skip, Math.max(params.length - skip, 0));
        }
    }

    /** A paired device in range, with the given name and MAC address. */
    public BrailleDeviceStub(String name, String address) {
        BluetoothAdapter adapter = adapter();
        m_device = adapter.getRemoteDevice(address);
        Device shadow = Shadow.extract(m_device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.m_inRange = true;
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(m_device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Opens a link to the socket the app listens on; true once the app has accepted it. */
    public boolean connectToApp() {
        Adapter adapter = Shadow.extract(adapter());
        BluetoothServerSocket server;
        synchronized (adapter.m_listening) {
            if (adapter.m_listening.isEmpty())
                return false;
            server = adapter.m_listening.get(adapter.m_listening.size() - 1);
        }
        BluetoothSocket socket = shadowOf(server).deviceConnected(m_device);
        attach(socket);
        return poll(socket::isConnected);
    }

    /** Takes the link the app opens to this device; true once the app has connected it. */
    public boolean acceptAppConnection() {
        Device shadow = Shadow.extract(m_device);
        BluetoothSocket socket;
        try {
            socket = shadow.m_opened.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            return false;
        }
        if (socket == null)
            return false;
        attach(socket);
        return poll(socket::isConnected);
    }

    /** True while the link is up at both ends. */
    public boolean isLinked() {
        return m_socket != null && m_socket.isConnected();
    }

    /** Sends one frame to the app. */
    public void send(int main, int sub, byte[] params) {
        int len = (params != null) ? params.length : 0;
        byte[] data = new byte[len + 6];
        data[0] = (byte)0xff;
        data[1] = (byte)0xff;
        data[2] = (byte)main;
        data[3] = (byte)sub;
        data[4] = (byte)(len & 0xff);
        data[5] = (byte)(len >> 8);
        if (len > 0)
            System.arraycopy(params, 0, data, 6, len);
        try {
            m_toApp.write(data);
            m_toApp.flush();
        }
        catch (IOException e) {
            throw new AssertionError("the link is down", e);
        }
    }

    /** Sends an action (key, click, text, ...) as one remote-terminal command. */
    public void sendAction(BmsAction action) {
        send(REMOTE_TERMINAL_COMMAND, 0, action.toString().getBytes());
    }

    /** One chunk of a file the device sends: index and last index (little endian), then the data. */
    public void sendFileChunk(int index, int last, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] params = new byte[bytes.length + 4];
        params[0] = (byte)index;
        params[2] = (byte)last;
        System.arraycopy(bytes, 0, params, 4, bytes.length);
        send(REMOTE_TERMINAL_COMMAND, 0x80, params);
    }

    /** Tells the app the device is ready, with its version text, version key and support flags. */
    public void sendReady(String versionText, int versionKey, int supportFlags) {
        BmsAction action = new BmsAction();
        action.cmd = "BmsReady";
        action.state = versionText;
        action.key = versionKey;
        action.mod = supportFlags;
        sendAction(action);
    }

    /** The next frame the app writes, or null after the timeout. */
    public Frame nextFrame(long timeoutMs) {
        try {
            return m_frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            return null;
        }
    }

    /** Every frame the app writes until none comes for quietMs. */
    public List<Frame> takeFrames(long quietMs) {
        List<Frame> frames = new ArrayList<>();
        Frame frame;
        while ((frame = nextFrame(quietMs)) != null)
            frames.add(frame);
        return frames;
    }

    /** Runs the app's main looper until it writes a frame that matches; the frames up to it, in order. */
    public List<Frame> framesUntil(Predicate<Frame> match) {
        List<Frame> frames = new ArrayList<>();
        waitUntil(() -> {
            Frame frame;
            while ((frame = m_frames.poll()) != null) {
                frames.add(frame);
                if (match.test(frame))
                    return true;
            }
            return false;
        });
        return frames;
    }

    /** Runs the app's main looper until it writes a frame that matches; the frames before it are dropped. */
    public Frame awaitFrame(Predicate<Frame> match) {
        List<Frame> frames = framesUntil(match);
        return frames.get(frames.size() - 1);
    }

    /**
     * Runs the app's main looper until it sends a whole remote-terminal message (its chunks
     * joined) that matches; the messages and other frames before it are dropped.
     */
    public String awaitMessage(Predicate<String> match) {
        final String[] found = new String[1];
        final ByteArrayOutputStream joined = new ByteArrayOutputStream();
        waitUntil(() -> {
            Frame frame;
            while ((frame = m_frames.poll()) != null) {
                if (frame.main != REMOTE_TERMINAL_COMMAND || frame.params.length < 2)
                    continue;
                if (frame.params[0] == 0)
                    joined.reset();
                joined.write(frame.params, 2, frame.params.length - 2);
                if (frame.params[0] == frame.params[1] && match.test(joined.toString())) {
                    found[0] = joined.toString();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The device ends the link: the app reads the end of the stream. */
    public void close() {
        m_closed = true;
        try {
            if (m_toApp != null)
                m_toApp.close();
        }
        catch (IOException e) {
        }
    }

    /** Runs the app's main looper until done is true; fails after 10 seconds. */
    public static void waitUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for the app");
            sleep(10);
        }
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static boolean poll(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            sleep(10);
        }
        return true;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void attach(final BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        m_socket = socket;
        m_closed = false;
        m_toApp = shadow.getInputStreamFeeder();
        final InputStream pipe = shadow.getOutputStreamSink();
        // The pipe wakes a waiting reader or writer only once a second, so it is polled, and a
        // writer waiting for room is woken after each read.
        final DataInputStream in = new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (pipe.available() == 0) {
                    if (m_closed || m_socket != socket)
                        throw new InterruptedIOException();
                    sleep(5);
                }
                int n = pipe.read(b, off, Math.min(len, pipe.available()));
                synchronized (pipe) {
                    pipe.notifyAll();
                }
                return n;
            }
        });
        Thread reader = new Thread("BrailleDeviceStub") {
            @Override
            public void run() {
                try {
                    while (true) {
                        int b = in.readUnsignedByte();
                        if (b != 0xff || (b = in.readUnsignedByte()) != 0xff) {
                            m_frames.add(new Frame(REPLY, b, new byte[0]));
                            continue;
                        }
                        int main = in.readUnsignedByte();
                        int sub = in.readUnsignedByte();
                        int len = in.readUnsignedByte();
                        len += in.readUnsignedByte() * 256;
                        byte[] params = new byte[len];
                        in.readFully(params);
                        m_frames.add(new Frame(main, sub, params));
                    }
                }
                catch (IOException e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Keeps the app's listening sockets. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        final List<BluetoothServerSocket> m_listening = new ArrayList<>();

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            BluetoothServerSocket socket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
            synchronized (m_listening) {
                m_listening.add(socket);
            }
            return socket;
        }
    }

    /** Keeps the sockets the app opens to a device; a device without a stand-in is out of range. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice m_real;
        volatile boolean m_inRange;
        final BlockingQueue<BluetoothSocket> m_opened = new LinkedBlockingQueue<>();

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = reflector(DeviceReflector.class, m_real).createInsecureRfcommSocketToServiceRecord(uuid);
            if (m_inRange)
                m_opened.add(socket);
            else {
                // The shadow fails connect() only on a closed socket
                shadowOf(socket).setConnectException(new IOException("device not in range"));
                socket.close();
            }
            return socket;
        }
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
