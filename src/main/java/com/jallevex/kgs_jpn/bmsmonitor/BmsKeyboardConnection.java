/*
 * Relays messages between the app side and the keyboard service side through two Android Handlers
 * held by one shared instance. The service registers its handler and input type with onStartInput
 * and clears them with onFinishInput. setServiceState records whether the service runs and tells
 * the app handler. The appSend* methods post Bundle messages to the service handler, and the srv*
 * methods post them to the app handler. Every send is dropped without error when the target
 * handler is null.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * BMS設定キーボードとの接続インターフェース
 */
public class BmsKeyboardConnection {
    /**
     * Bundle keys. MESSAGE_STRING is used in both directions, so a receiver tells payloads apart
     * by which keys are present.
     */
    public static final String COMMAND_STRING = "CommandString";
    public static final String MESSAGE_STRING = "MessageString";
    public static final String MESSAGE_KEYCODE = "MessageKeyCode";
    public static final String VALUE_KEYCODE = "ValueKeyCode";
    public static final String MESSAGE_PARAM = "MessageParam";

    protected int m_inputType;
    protected boolean m_serviceRunning;

    protected Handler m_appHandler;
    protected Handler m_srvHandler;

    /**
     * Created lazily by the first getInstance call and then shared by the app and service sides.
     */
    protected static BmsKeyboardConnection m_instance;
    public static BmsKeyboardConnection getInstance() {
        if (m_instance == null)
            m_instance = new BmsKeyboardConnection();
        return m_instance;
    }

    /**
     * Protected, so instances come from getInstance or a subclass.
     */
    protected BmsKeyboardConnection() {
    }

    /**
     * Posts what 41 to the app handler with arg1 1 for running or 0 for stopped, and arg2 -1. The
     * new state is stored even when no app handler is set.
     */
    public boolean setServiceState(boolean new_serviceRunning) {
        m_serviceRunning = new_serviceRunning;
        //サービスの状態をアプリ側に通知
        if (m_appHandler != null)
            m_appHandler.obtainMessage(41, (m_serviceRunning ? 1 : 0), -1).sendToTarget();
        return m_serviceRunning;
    }

    /**
     * The handler stored here is the target of every appSend* method, and a later call replaces
     * it.
     */
    public void onStartInput(Handler handler, int inputType) {
        m_srvHandler = handler;
        m_inputType = inputType;
    }

    /**
     * After this call, every appSend* call does nothing and getInputType returns 0 until
     * onStartInput runs again.
     */
    public void onFinishInput() {
        m_srvHandler = null;
        m_inputType = 0;
    }

    /**
     * Both conditions are needed: a registered handler does not count while the service is marked
     * stopped.
     */
    public boolean IsInputAvailable() {
        if (!m_serviceRunning)
            return false;
        return (m_srvHandler != null);
    }

    public int getInputType() {
        return m_inputType;
    }

    public int setInputType(int new_inputType) {
        m_inputType = new_inputType;
        return m_inputType;
    }

    public void appSetHandler(Handler appHandler) {
        m_appHandler = appHandler;
    }
    public Handler appGetHandler() {
        return m_appHandler;
    }
    /**
     * Sends what 42 with the text under MESSAGE_STRING to the app side.
     */
    public void srvSendMessage(String message) {
        if (m_appHandler != null) {
            Message msg = m_appHandler.obtainMessage(42);
            Bundle bundle = new Bundle();
            bundle.putString(MESSAGE_STRING, message);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Uses the same what 42 as appSendMessage, so the service tells a command from a message only
     * by the COMMAND_STRING key.
     */
    public void appSendCommand(String commandString) {
        if (m_srvHandler != null) {
            Message msg = m_srvHandler.obtainMessage(42);
            Bundle bundle = new Bundle();
            bundle.putString(COMMAND_STRING, commandString);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    public void appSendMessage(String messageString) {
        if (m_srvHandler != null) {
            Message msg = m_srvHandler.obtainMessage(42);
            Bundle bundle = new Bundle();
            bundle.putString(MESSAGE_STRING, messageString);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * The key code travels as a string under MESSAGE_KEYCODE, and the int argument travels under
     * VALUE_KEYCODE.
     */
    public void appSendKeyInput(String keycodeString, int keymod) {
        if (m_srvHandler != null) {
            Message msg = m_srvHandler.obtainMessage(42);
            Bundle bundle = new Bundle();
            bundle.putString(MESSAGE_KEYCODE, keycodeString);
            bundle.putInt(VALUE_KEYCODE, keymod);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }
    /**
     * Same as appSendMessage, plus a second string under MESSAGE_PARAM in the same Bundle.
     */
    public void appSendMessageParam(String messageString, String messageParam) {
        if (m_srvHandler != null) {
            Message msg = m_srvHandler.obtainMessage(42);
            Bundle bundle = new Bundle();
            bundle.putString(MESSAGE_STRING, messageString);
            bundle.putString(MESSAGE_PARAM, messageParam);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Uses what 40 rather than 42, so the app can handle it apart from srvSendMessage.
     */
    public void srvSendTestMessage(String message) {
        if (m_appHandler != null) {
            Message msg = m_appHandler.obtainMessage(40);
            Bundle bundle = new Bundle();
            bundle.putString(MESSAGE_STRING, message);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    public boolean isServiceRunning() {
        return m_serviceRunning;
    }
}
