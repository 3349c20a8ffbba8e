package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device protocol: frames that BMCommandManager writes through a connected BMSMON_BluetoothService
 * (over Robolectric's Bluetooth socket), how received bytes are cut back into frames, and the
 * simple-xml messages carried inside them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {
    private BMSMON_BluetoothService m_service;
    private final ByteArrayOutputStream m_wire = new ByteArrayOutputStream();
    private OutputStream m_socketOut;

    @Before
    public void connect() throws Exception {
        Application app = TestSupport.grantAppPermissions();
        TestSupport.bluetoothOn();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The service gets no handler arguments, so these tests read only its state and the bytes
        // it writes.
        m_service = new BMSMON_BluetoothService(app, null, null);
        m_service.connect(device, true);
        // Connecting finishes on another thread, so the state is polled for up to 5 seconds until
        // it reaches 3.
        long deadline = System.currentTimeMillis() + 5000;
        while (m_service.getState() != 3 && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertEquals(3, m_service.getState());
        // the socket that the connection uses; drain what is written to it
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        m_socketOut = socket.getOutputStream();
        // Reading the sink blocks, so a daemon thread copies it into m_wire. Both sides lock
        // m_wire because wire() reads it from the test thread.
        Thread drain = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                int n;
                // The loop ends on a read of 0 or -1. An exception when the stream closes also
                // ends it quietly.
                while ((n = sink.read(buf)) > 0) {
                    synchronized (m_wire) {
                        m_wire.write(buf, 0, n);
                    }
                }
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    @After
    public void disconnect() {
        m_service.stop();
    }

    /** Waits until count bytes were written to the link, and returns them. */
    private byte[] wire(int count) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            m_socketOut.flush();   // wakes the drain
            synchronized (m_wire) {
                // Returns everything written so far, which can be more than count. After the
                // deadline it returns whatever there is, so a length assert shows any shortfall.
                if (m_wire.size() >= count)
                    return m_wire.toByteArray();
            }
            Thread.sleep(5);
        }
        synchronized (m_wire) {
            return m_wire.toByteArray();
        }
    }

    /** The frames found in data fed in the given pieces, as MainActivity takes them (clearCommand after each). */
    private static List<BMCommand> receive(BMCommandManager mgr, byte[]... pieces) {
        List<BMCommand> frames = new ArrayList<>();
        for (byte[] piece : pieces) {
            if (mgr.onReceive(piece, piece.length)) {
                do {
                    frames.add(mgr.getCmd());
                    mgr.clearCommand();
                } while (mgr.scanNextCommand());
            }
        }
        return frames;
    }

    /**
     * Each value is cast to byte, so 0xff is stored as -1.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void framesWrittenToTheLink() throws Exception {
        BMCommandManager mgr = new BMCommandManager();
        assertFalse("no service, nothing sent", mgr.sendBMCommand((byte) 0x3b, (byte) 0, new byte[1]));
        mgr.setService(m_service);
        assertTrue(mgr.isConnected());

        // 300 bytes need a two-byte length. The cast wraps, so params[256] is 0 again.
        byte[] params = new byte[300];
        for (int i = 0; i < params.length; i++)
            params[i] = (byte) i;
        assertTrue(mgr.sendBMCommand((byte) 0x3b, (byte) 0x02, params));
        assertTrue(mgr.sendEndTerminalMode_Command());              // no parameters
        assertTrue(mgr.sendFileData_Command((byte) 0x80, params, 3)); // only the first 3 bytes
        assertTrue(mgr.sendBMReply(1));                             // a bare reply byte

        // The expected total is 306 (6 header + 300), plus 6 (no parameters), plus 9 (6 + the 3
        // file bytes 0, 1, 2), plus the 1 reply byte: 322.
        byte[] wire = wire(306 + 6 + 9 + 1);
        assertEquals(306 + 6 + 9 + 1, wire.length);
        // FF FF main sub lenLo lenHi params: 300 = 44 + 1 * 256
        assertArrayEquals(bytes(0xff, 0xff, 0x3b, 0x02, 44, 1), Arrays.copyOfRange(wire, 0, 6));
        assertArrayEquals(params, Arrays.copyOfRange(wire, 6, 306));
        assertArrayEquals(bytes(0xff, 0xff, 0x2a, 0, 0, 0), Arrays.copyOfRange(wire, 306, 312));
        assertArrayEquals(bytes(0xff, 0xff, 0x4e, 0x80, 3, 0, 0, 1, 2), Arrays.copyOfRange(wire, 312, 321));
        assertEquals(1, wire[321]);

        // what the device reads back from the same bytes
        List<BMCommand> frames = receive(new BMCommandManager(), Arrays.copyOf(wire, 321));
        assertEquals(3, frames.size());
        assertEquals(0x3b, frames.get(0).getMainCmd());
        assertEquals(2, frames.get(0).getSubCmd());
        assertArrayEquals(params, frames.get(0).getParams());
        assertNull("no parameters give null", frames.get(1).getParams());
        assertEquals((byte) 0x80, frames.get(2).getSubCmd());
    }

    @Test
    public void modeMessageSentInChunks() throws Exception {
        BMCommandManager mgr = new BMCommandManager();
        mgr.setService(m_service);
        // a refused link's message box, as MainActivity.denyConnection builds it
        BmsMode box = new BmsMode("MessageBox", 0);
        box.title = "Bluetooth";
        box.message = "Another device <is> already connected & \"busy\"";
        assertTrue(mgr.sendRemoteTerminalCommand_Command(box.toString()));
        // a long one: more than 0xff00 bytes go in two frames, each led by chunk index and last index
        BmsMode longMode = new BmsMode("TermVer", 7);
        // 0xff00 is 65280 characters. The whole XML is longer, so it cannot fit in one frame.
        char[] text = new char[0xff00];
        Arrays.fill(text, 'x');
        longMode.message = new String(text);
        String longXml = longMode.toString();
        assertTrue(mgr.sendRemoteTerminalCommand_Command(longXml));

        int boxLen = box.toString().getBytes().length;
        int longLen = longXml.getBytes().length;
        // The box takes one frame of 6 header bytes, 2 index bytes and the XML. The long message
        // takes two such frames, 2 * 8 = 16, plus its XML.
        byte[] wire = wire(6 + 2 + boxLen + 2 * 8 + longLen);
        List<BMCommand> frames = receive(new BMCommandManager(), wire);
        assertEquals(3, frames.size());
        for (BMCommand cmd : frames) {
            assertEquals(0x3d, cmd.getMainCmd());
            assertEquals(0, cmd.getSubCmd());
        }
        byte[] p = frames.get(0).getParams();
        // A single chunk has index 0 and last index 0.
        assertArrayEquals(bytes(0, 0), Arrays.copyOf(p, 2));
        BmsMode read = BmsMode.parseString(new String(p, 2, p.length - 2, StandardCharsets.UTF_8));
        assertEquals("MessageBox", read.cmd);
        assertEquals(0, read.state);
        assertEquals(box.title, read.title);
        assertEquals(box.message, read.message);

        byte[] p1 = frames.get(1).getParams();
        byte[] p2 = frames.get(2).getParams();
        assertArrayEquals(bytes(0, 1), Arrays.copyOf(p1, 2));
        assertArrayEquals(bytes(1, 1), Arrays.copyOf(p2, 2));
        // The first chunk carries exactly 0xff00 XML bytes plus the 2 index bytes, 65282 in all.
        // The rest goes to the second chunk.
        assertEquals(0xff00 + 2, p1.length);
        // Each chunk is decoded separately. This gives the exact text here only because the
        // message is ASCII.
        String joined = new String(p1, 2, p1.length - 2, StandardCharsets.UTF_8)
                + new String(p2, 2, p2.length - 2, StandardCharsets.UTF_8);
        BmsMode readLong = BmsMode.parseString(joined);
        assertEquals("TermVer", readLong.cmd);
        assertEquals(7, readLong.state);
        assertEquals(longMode.message, readLong.message);
    }

    @Test
    public void receivedBytesCutIntoFrames() {
        byte[] a = bytes(0xff, 0xff, 0x3d, 0x00, 3, 0, 'a', 'b', 'c');
        byte[] b = bytes(0xff, 0xff, 0x6c, 0x00, 0, 0);
        // The length is little-endian: 0x02 + 0x01 * 256 = 258. Only the first parameter byte, 5,
        // is present.
        byte[] c = bytes(0xff, 0xff, 0x3d, 0x01, 0x02, 0x01, 5);   // 258 parameter bytes announced

        // leading noise is skipped; two frames in one read both come out
        byte[] joined = new byte[2 + a.length + b.length];
        joined[0] = 7;
        joined[1] = (byte) 0xfe;
        System.arraycopy(a, 0, joined, 2, a.length);
        System.arraycopy(b, 0, joined, 2 + a.length, b.length);
        BMCommandManager mgr = new BMCommandManager();
        List<BMCommand> frames = receive(mgr, joined);
        assertEquals(2, frames.size());
        assertArrayEquals("abc".getBytes(), frames.get(0).getParams());
        assertEquals(0x6c, frames.get(1).getMainCmd());

        // a stray 0xff just before a header is noise too
        frames = receive(new BMCommandManager(), bytes(0xff), a);
        assertEquals(1, frames.size());
        assertArrayEquals("abc".getBytes(), frames.get(0).getParams());

        // a frame split inside its header and inside its parameters waits for the rest
        byte[] rest = new byte[257];
        rest[256] = 9;
        // The split falls inside the header, after FF FF and the main command.
        assertTrue(receive(mgr, Arrays.copyOf(c, 3)).isEmpty());
        // These bytes finish the header and give the first parameter byte.
        assertTrue(receive(mgr, Arrays.copyOfRange(c, 3, 7)).isEmpty());
        frames = receive(mgr, rest, a);
        assertEquals(2, frames.size());
        assertEquals(1, frames.get(0).getSubCmd());
        assertEquals(258, frames.get(0).getParams().length);
        assertEquals(5, frames.get(0).getParams()[0]);
        assertEquals(9, frames.get(0).getParams()[257]);
        assertArrayEquals("abc".getBytes(), frames.get(1).getParams());

        // a registered handler that takes a frame consumes it; one that declines leaves it for the caller
        final List<Byte> taken = new ArrayList<>();
        BMCommandManager handled = new BMCommandManager();
        // Returning true consumes the frame. Returning false passes it on.
        handled.addCommandHandler(cmd -> {
            taken.add(cmd.getMainCmd());
            return cmd.getMainCmd() == 0x6c;
        });
        frames = receive(handled, joined);
        // The handler sees both frames in order. Only the declined 0x3d frame reaches the caller.
        assertEquals(Arrays.asList((byte) 0x3d, (byte) 0x6c), taken);
        assertEquals(1, frames.size());
        assertEquals(0x3d, frames.get(0).getMainCmd());
    }

    @Test
    public void actionMessagesFromTheDevice() {
        // what BmsActionReceiver.parseBmsAction reads from a remote-terminal frame
        BmsAction action = BmsAction.parseString(
                "<bmsAction cmd=\"SetText\" objId=\"12\" id=\"2048\" key=\"66\" mod=\"1\" state=\"memo.txt\">"
                        + "<text>line 1\nline &lt;2&gt;</text></bmsAction>");
        assertEquals("SetText", action.cmd);
        assertEquals(12, action.objId);
        assertEquals(2048, action.id);
        assertEquals(66, action.key);
        assertEquals(1, action.mod);
        assertEquals("memo.txt", action.state);
        assertEquals("line 1\nline <2>", action.text);
        // idx is absent here, so it keeps 0.
        assertEquals(0, action.idx);

        BmsAction bare = BmsAction.parseString("<bmsAction cmd=\"BmsReady\"/>");
        assertEquals("BmsReady", bare.cmd);
        // Without a cmd attribute or valid XML, parseString returns null.
        assertNull("no cmd", BmsAction.parseString("<bmsAction id=\"3\"/>"));
        assertNull("not XML", BmsAction.parseString("BmsReady"));

        // what the app sends back (a dialog closed, text typed)
        BmsAction sent = new BmsAction("KeyboardTextInput", null, null);
        // The non-ASCII character together with & and < checks that toString escapes them and that
        // parsing restores them.
        sent.text = "\u3042 & <b>";
        sent.state = "Input";
        BmsAction back = BmsAction.parseString(sent.toString());
        assertEquals("KeyboardTextInput", back.cmd);
        assertEquals(sent.text, back.text);
        assertEquals("Input", back.state);
        assertEquals(sent.objId, back.objId);
    }
}
