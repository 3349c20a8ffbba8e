/*
 * Frames and unframes commands sent over a Bluetooth service connection, and passes incoming
 * commands to registered handlers. onReceive appends incoming bytes to a buffer, ParseCommand
 * finds a 0xff 0xff header and records the command fields, and scanNextCommand offers each
 * complete command to the handlers in the order they were added, clearing it once one accepts it.
 * Each outgoing command is a 6-byte header (two 0xff bytes, main command, sub command, 16-bit
 * little-endian length) followed by its parameters. The send methods write only when a service is
 * set and its state is 3. One shared instance, from getInstance, holds the buffer and the parse
 * state.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BMCommandManager {
	// for singleton
	protected static BMCommandManager m_instance = null;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static BMCommandManager getInstance() {
		if (m_instance == null) {
			m_instance = new BMCommandManager();
		}
		return m_instance;
	}

	protected BMCommandManager() {
		m_handlerList = new ArrayList<BMCommandHandlerInterface>();
		mService = null;
	}

	/////////////////////////////////////////////////////////////////
	// for parse command
	private byte[] m_recvData;

	/**
	 * -1 means no header is pending; a parsed main command byte is never 0xff, so the marker
	 * cannot clash with a real value.
	 */
	private byte m_mainCmd = -1;
	private byte m_subCmd;
	/**
	 * Index in m_recvData where the pending command's parameters begin, just past its 6-byte
	 * header.
	 */
	private int m_paramTop;
	private int m_paramLen;

	private List<BMCommandHandlerInterface> m_handlerList;;

	/**
	 * Duplicates are not checked, so a handler added twice is in the list twice.
	 */
	public void addCommandHandler(BMCommandHandlerInterface com) {
		m_handlerList.add(com);
	}

	/**
	 * Removes only the first matching entry; a handler that is not in the list is ignored.
	 */
	public void remCommandHandler(BMCommandHandlerInterface com) {
		int ix = m_handlerList.indexOf(com);
		if (ix >= 0) {
			m_handlerList.remove(ix);
		}
	}

	/**
	 * Appends the new bytes to any unconsumed remainder, so a command split across several reads
	 * is rebuilt before parsing, then dispatches whatever is now complete.
	 */
	public boolean onReceive(byte[] data, int length) {
		if (m_recvData == null) {
			m_recvData = Arrays.copyOfRange(data, 0, length);
		} else {
			ByteBuffer buff = ByteBuffer.allocate(m_recvData.length + length);
			buff.put(m_recvData);
			buff.put(data, 0, Math.min(length, data.length));
			m_recvData = buff.array();
		}
		return scanNextCommand();
	}

	/**
	 * Returns true when a complete command was declined by every handler; it stays pending because
	 * m_mainCmd stays set, so each later scan offers the same command again until clearCommand
	 * runs. Returns false once no complete command is left.
	 */
	public boolean scanNextCommand() {
		while (ParseCommand()) {
			BMCommand cmd = getCmd();
			boolean handled = false;
			for (BMCommandHandlerInterface com : m_handlerList) {
				if (com.processBMCommand(cmd)) {
					handled = true;
					// Consuming the command here lets the while loop parse the next command
					// already in the buffer.
					clearCommand();
					break;
				}
			}
			if (!handled) {
				return true;
			}
		}
		return false;
	}

	public BMCommand getCmd() {
		BMCommand com = new BMCommand(getMainCmd(), getSubCmd(), getParams());
		return com;
	}

	public byte getMainCmd() {
		return m_mainCmd;
	}

	public byte getSubCmd() {
		return m_subCmd;
	}

	/**
	 * Returns a copy of the parameter bytes; a zero-length command gives null, not an empty array.
	 */
	public byte[] getParams() {
		if (m_paramLen > 0) {
			return Arrays.copyOfRange(m_recvData, m_paramTop, m_paramTop
					+ m_paramLen);
		}
		return null;
	}

	/**
	 * Drops every byte through the end of the current parameters, including any stray bytes before
	 * its header. Example: 10 bytes buffered, header at 0, length 2, so the parameters are at 6..7
	 * and bytes 8..9 are kept. If nothing is left, the buffer becomes null.
	 */
	public void clearCommand() {
		if (m_mainCmd == -1) {
			return;
		}
		m_mainCmd = -1;
		if (m_recvData.length > m_paramTop + m_paramLen) {
			m_recvData = Arrays.copyOfRange(m_recvData, m_paramTop
					+ m_paramLen, m_recvData.length);
		} else {
			m_recvData = null;
		}
	}

	/**
	 * True when a header is pending and the buffer already holds all of its parameter bytes.
	 */
	private boolean isCommandReady() {
		if ((m_mainCmd != -1)
				&& (m_recvData.length >= (m_paramTop + m_paramLen))) {
			return true;
		}
		return false;
	}

	private boolean ParseCommand() {
		if (m_recvData == null) {
			return false;
		}
		// Scans only when no header is pending; once a header is found, later calls just recheck
		// whether enough bytes have arrived. The loop stops 6 bytes before the end so the whole
		// header fits. If no header is found, the bytes stay and are scanned again after the next
		// read.
		if (m_mainCmd == -1) {
			for (int i = 0; i <= m_recvData.length - 6; i++) {
				// Requiring the third byte to differ from 0xff makes a run such as ff ff ff 22
				// match at its last pair.
				if (m_recvData[i + 0] == -1 && m_recvData[i + 1] == -1
						&& m_recvData[i + 2] != -1) {
					m_mainCmd = m_recvData[i + 2];
					m_subCmd = m_recvData[i + 3];
					// Adding 256 and taking % 256 turns a signed byte into 0..255; the low byte
					// comes first, so 0x2c 0x01 gives 44 + 1*256 = 300.
					m_paramLen = (m_recvData[i + 4] + 256) % 256;
					m_paramLen += ((m_recvData[i + 5] + 256) % 256) * 256;
					m_paramTop = i + 6;
					break;
				}
			}
		}
		return isCommandReady();
	}

	/////////////////////////////////////////////////////////////////
	// for send command
	private BMSMON_BluetoothService mService = null;

	public void setService(BMSMON_BluetoothService service) {
		mService = service;
	}

	public boolean isConnected() {
		if (mService == null) {
			return false;
		}
		if (mService.getState() != 3) { // connected
			return false;
		}
		return true;
	}

	public boolean sendBMCommand(byte mainCmd, byte subCmd, byte[] params) {
		if (mService == null) {
			return false;
		}
		if (mService.getState() != 3) { // connected
			return false;
		}

		// Null params produce a header-only frame with a length of 0.
		int len = (params != null) ? params.length : 0;
		byte[] data = new byte[len + 6]; // 0xff 0xff mainCmd subCmd len(2byte)
		data[0] = (byte) 0xff; // magic number
		data[1] = (byte) 0xff;
		data[2] = mainCmd;
		data[3] = subCmd;
		// The length is written low byte first, so 300 becomes 44 then 1.
		data[4] = (byte) (len % 256);
		data[5] = (byte) (len / 256);
		for (int i = 0; i < len; i++) {
			data[6 + i] = params[i];
		}
		mService.write(data);
		return true;
	}

	public boolean sendBMCommand(byte mainCmd, byte subCmd, byte[] params,
			int len) {
		if (mService == null) {
			return false;
		}
		if (mService.getState() != 3) { // connected
			return false;
		}

		// A negative len means send all of params; null params always send zero parameter bytes.
		if (params != null) {
			if (len < 0) {
				len = params.length;
			}
		} else {
			len = 0;
		}

		byte[] data = new byte[len + 6]; // 0xff 0xff mainCmd subCmd len(2byte)

		data[0] = (byte) 0xff; // magic number
		data[1] = (byte) 0xff;
		data[2] = mainCmd;
		data[3] = subCmd;
		data[4] = (byte) (len % 256);
		data[5] = (byte) (len / 256);
		for (int i = 0; i < len; i++) {
			data[6 + i] = params[i];
		}
		mService.write(data);
		return true;
	}

	/**
	 * Builds the same frame as the three-argument form but writes it with write(target, data).
	 */
	public boolean sendBMCommand(int target, byte mainCmd, byte subCmd,
			byte[] params) {
		if (mService == null) {
			return false;
		}
		if (mService.getState() != 3) { // connected
			return false;
		}

		int len = (params != null) ? params.length : 0;
		byte[] data = new byte[len + 6]; // 0xff 0xff mainCmd subCmd len(2byte)
		data[0] = (byte) 0xff; // magic number
		data[1] = (byte) 0xff;
		data[2] = mainCmd;
		data[3] = subCmd;
		data[4] = (byte) (len % 256);
		data[5] = (byte) (len / 256);
		for (int i = 0; i < len; i++) {
			data[6 + i] = params[i];
		}
		mService.write(target, data);
		return true;
	}

	/**
	 * Writes one raw byte, the low 8 bits of image, with no 6-byte header.
	 */
	public boolean sendBMReply(int image) {
		if (mService == null) {
			return false;
		}
		if (mService.getState() != 3) { // connected
			return false;
		}
		byte[] data = new byte[1]; 
		data[0] = (byte)image;
		mService.write(data);
		return true;
	}

	/**
	 * Largest text chunk: with the 2-byte chunk prefix the payload is 65282 bytes, which still
	 * fits the 16-bit length field.
	 */
	private final static int MAX_TEXT_COMMAND = 0xff00;

	public boolean sendStartTerminalMode_Command() {
		byte[] data = new byte[2];
		data[0] = 0;
		data[1] = 0;
		return sendBMCommand((byte) 0x22, (byte) 0x00, data);
	}

	public boolean sendEndTerminalMode_Command() {
		return sendBMCommand((byte) 0x2a, (byte) 0x00, null);
	}

	public boolean sendTerminalText_Command(String str) {
		if (str == null) {
			return false;
		}
		// getBytes() encodes with the platform default charset.
		return sendBMCommand((byte) 0x3b, (byte) 0x00, str.getBytes());
	}

	public boolean sendStartRemoteTerminal_Command() {
		return sendStartRemoteTerminal_Command(0);
	}

	public boolean sendStartRemoteTerminal_Command(int target) {
		byte[] data = new byte[2];
		data[0] = 0;
		data[1] = 0;
		return sendBMCommand(target, (byte) 0x24, (byte) 0x00, data);
	}

	public boolean sendEndRemoteTerminal_Command() {
		return sendBMCommand((byte) 0x2c, (byte) 0x00, null);
	}

	public boolean sendRemoteTerminalCommand_Command(String str) {
		return sendRemoteTerminalCommand_Command(0, str);
	}

	/**
	 * Splits the encoded text into chunks of at most MAX_TEXT_COMMAND bytes, each prefixed by its
	 * index and the last index. For 70000 bytes, last is 1: chunk 0 carries 65280 bytes and chunk
	 * 1 carries the other 4720. Sending stops at the first chunk that fails.
	 */
	public boolean sendRemoteTerminalCommand_Command(int target, String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		byte[] data = str.getBytes();
		byte last = (byte)((data.length - 1) / MAX_TEXT_COMMAND);
		int offset = 0;
		for (byte nb = 0; nb <= last; nb++) {
			int len = data.length;
			if (len > offset + MAX_TEXT_COMMAND) {
				len = offset + MAX_TEXT_COMMAND;
			}
			byte[] wdata = new byte[len - offset + 2];
			wdata[0] = nb;
			wdata[1] = last;
			System.arraycopy(data, offset, wdata, 2, len - offset);
			if (!sendBMCommand(target, (byte) 0x3d, (byte) 0x00, wdata)) {
				break;
			}
			offset += MAX_TEXT_COMMAND;
		}
		return true;
	}

	// ext_disp
	public boolean sendQueryConnectExtDisp_Command() {
		byte[] data = new byte[2];
		data[0] = 0;
		data[1] = 0;
		return sendBMCommand((byte) 0x3e, (byte) 0x00, data);
	}

	public boolean sendSupportInfoRequest_Command(byte supportCmd, byte[] cParam) {
		return sendBMCommand((byte) 0x66, supportCmd, cParam);
	}

	public boolean sendStartChatText_Command(String str) {
		if (str == null) {
			return false;
		}
		return sendBMCommand((byte) 0x6c, (byte) 0x00, str.getBytes());
	}

	public boolean sendEndChatMode_Command() {
		return sendBMCommand((byte) 0x69, (byte) 0x00, null);
	}

	public boolean sendChatText_Command(String str) {
		if (str == null) {
			return false;
		}
		return sendBMCommand((byte) 0x6d, (byte) 0x00, str.getBytes());
	}

	/**
	 * Each int is narrowed to its low byte to form the 3-byte payload.
	 */
	public boolean sendBMKey_Command(int kind, int keyIx, int shift) {
		byte[] data = new byte[3];
		data[0] = (byte) kind;
		data[1] = (byte) keyIx;
		data[2] = (byte) shift;
		return sendBMCommand((byte) 0xf0, (byte) 0, data);
	}

	public boolean sendReceiverText_Command(String message) {
		if ((message == null) || (message.length() == 0)) {
			return false;
		}
		return sendBMCommand((byte) 0x3c, (byte) 0x00, message.getBytes());
	}

	public boolean sendClipText_Command(String str) {
		if ((str == null) || str.length() == 0) {
			return false;
		}
		return sendBMCommand((byte) 0x4d, (byte) 0x12, str.getBytes());
	}

	/**
	 * A negative len sends all of data.
	 */
	public boolean sendFileData_Command(byte cmd, byte[] data, int len) {
		return sendBMCommand((byte) 0x4e, cmd, data, len);
	}

	/**
	 * Uses the same chunking as sendRemoteTerminalCommand_Command, but sends through the
	 * untargeted path with main command 0x3f.
	 */
	public boolean sendLogText_Command(String message) {
		if ((message == null) || (message.length() == 0)) {
			return false;
		}
		
		byte[] data = message.getBytes();
		byte last = (byte)((data.length - 1) / MAX_TEXT_COMMAND);
		int offset = 0;
		for (byte nb = 0; nb <= last; nb++) {
			int len = data.length;
			if (len > offset + MAX_TEXT_COMMAND) {
				len = offset + MAX_TEXT_COMMAND;
			}
			byte[] wdata = new byte[len - offset + 2];
			wdata[0] = nb;
			wdata[1] = last;
			System.arraycopy(data, offset, wdata, 2, len - offset);
			if (!sendBMCommand((byte) 0x3f, (byte) 0x00, wdata)) {
				break;
			}
			offset += MAX_TEXT_COMMAND;
		}
		return true;
	}

}
