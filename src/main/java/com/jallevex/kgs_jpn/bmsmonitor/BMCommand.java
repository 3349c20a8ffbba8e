/*
 * Holds one command as a main code, a sub code and a parameter byte array, and defines named
 * main-code constants for the commands exchanged over the BMS link. The object only stores and
 * returns what it is given; it does not build or parse bytes. The constants are grouped by use:
 * terminal and remote terminal modes, chat text, clipboard and file transfer, support information,
 * BMS key reports, speech, and an undefined marker.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class BMCommand {
    protected byte m_mainCmd;
    protected byte m_subCmd;
    protected byte[] m_params;

    // 外部表示器に接続されているか問い合わせる
    public final static byte OC_QUERY_CONNECT_EXTERNAL_DISPLAY = 0x3e;
    // 端末文字列の送信
    public final static byte OC_SENDING_TERMINAL_TEXT = 0x3b;
    // 端末コマンドの送信
    public final static byte OC_SENDING_TERMINAL_COMMAND = 0x3a;
    // テキスト内容の送信
    public final static byte OC_SENDING_RECEIVER_TEXT = 0x3c;
    // リモート端末コマンドの送信
    public final static byte OC_SENDING_REMOTE_TERMINAL_COMMAND = 0x3d;
    // 端末ログテキストの送信
    public final static byte OC_SENDING_TERMINAL_LOGTEXT = 0x3f;
    // サポート機能についての情報を要求する
    public final static byte OC_SUPPORT_INFO_REQUEST = 0x66;
    // チャット関係
    public final static byte OC_CHAT_ADDLINE = 0x6a; // 応答文字列追加（改行あり）
    public final static byte OC_CHAT_ADDCHAR = 0x6b; // 応答文字列追加
    public final static byte OC_END_CHAT_MODE = 0x69; // チャットモード終了要求
    public final static byte OC_START_CHAT_MODE = 0x68; // チャットモードへの移行要求
    public final static byte OC_CHAT_ADDTEXT = 0x6d; // テキストを追加
    public final static byte OC_START_CHAT_TEXT = 0x6c; // 応答のテキストを送信するモードに移行する

    // リクエストしたクリップボードデータを送る
    final static public byte OC_SENDING_CLIPBOARD_DATA = 0x4d;
    // ファイルデータを送る
    final static public byte OC_SENDING_FILE_DATA = 0x4e;
    // ポートを閉じるように要求するコマンド
    final static public byte OC_CLOSE_PORT_REQUEST = 0x17;
    // クリップボードデータを要求する
    final static public byte OC_REQUEST_CLIPBOARD_DATA = 0x4c;
    // サポートしている機能を通知
    final static public byte OC_SENDING_SUPPORT_INFO = 0x67;
    // ＢＭＳキー情報
    final static public byte OC_SENDING_BM1_KEY_INFO = (byte)0xf0; // 0xf0
    /**
     * Codes above 0x7f need the byte cast, and 0xf1 (241) is stored as -15, so compare against
     * these constants rather than int literals.
     */
    final static public byte OC_SENDING_BM2_KEY_INFO = (byte)0xf1; // 0xf1
    // Shiftキー状態変更案内
    final static public byte OC_SENDING_BM1_KEY_SHIFT_MAKE  = (byte)0xf2; // 0xf2
    final static public byte OC_SENDING_BM1_KEY_SHIFT_BREAK = (byte)0xf3; // 0xf3
    // 端末モード開始要求
    final static public byte OC_START_TERMINAL_MODE = 0x22;
    // 端末モード解除要求
    final static public byte OC_END_TERMINAL_MODE = 0x2a;
    // リモート端末モード開始要求
    final static public byte OC_START_REMOTE_TERMINAL = 0x24;
    // リモート端末モード解除要求
    final static public byte OC_END_REMOTE_TERMINAL = 0x2c;
    // 音声読み上げ指示
    final static public byte OC_EXTERNAL_SPEECH = 0x64;

    // 不明なコマンド
    final static public byte OC_UNDEFINED = (byte)-1;

    /**
     * The parameter array is stored as given, not copied; it may be null if the caller passes
     * null.
     */
    public BMCommand(byte mainCmd, byte subCmd, byte[] params) {
        m_mainCmd = mainCmd;
        m_subCmd = subCmd;
        m_params = params;
    }

    public byte getMainCmd () {
        return (m_mainCmd);
    }

    public byte getSubCmd () {
        return (m_subCmd);
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by every other holder
     * of this command.
     */
    public byte[] getParams() {
        return (m_params);
    }

}
