/*
 * Links the app's UI and the service through one process-wide instance that holds a Handler for
 * each side. Each side registers its own Handler with appSetHandler or srvSetHandler, and the
 * other side sends to it by obtaining a Message with a numeric what code and a Bundle, which that
 * Handler then handles on its own thread. Every send does nothing while the target Handler is
 * null, so messages sent before registration are dropped. Service-to-app messages use codes 30,
 * 31, 32 and 34; all app-to-service traffic uses 32 and is told apart by Bundle keys.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class BmsAccessConnection {

    // Attrs for Crossing Process Activities and Service
    static public final String MESSAGE_STRING = "MessageString";
    static public final String COMMAND_STRING = "CommandString";
    static public final String RECT_CLEAR = "RectClear";
    static public final String RECT_LEFT = "RectLeft";
    static public final String RECT_TOP = "RectTop";
    static public final String RECT_RIGHT = "RectRight";
    static public final String RECT_BOTTOM = "RectBottom";
    public static final String TOAST_STRING = "ToastString";
    
    // fields
    protected Handler m_appHandler;       // Handler Access to Application(UI)
    protected Handler m_srvHandler;       // Handler Access to Service
    protected boolean m_serviceRunning;

    public boolean online;

    public boolean cancelAutoCmd = false;  // for TTS AutoCommand
    
    // Singleton Pattern
    protected static BmsAccessConnection m_instance = null;
    
    /**
     * The instance is created on the first call; later calls return the same object, so both sides
     * see the same handlers and flags.
     */
    static public BmsAccessConnection getInstance() {
        if (m_instance == null) {
            m_instance = new BmsAccessConnection();
        }
        return m_instance;
    }

    protected BmsAccessConnection() {
    }
    
    /**** access Common ****/
    
    // Set Service State
    // the return value shows service's running state
    public boolean setServiceState(boolean newState) {
        // Stores the flag, tells the app with what 31, arg1 1 or 0 and arg2 -1, and returns the
        // flag just stored.
        m_serviceRunning = newState;

        // Notify to Application CallBackFunctions
        if (m_appHandler != null) {
            m_appHandler.obtainMessage(
                    31, (newState == true) ? 1 : 0, -1).sendToTarget();
        }

        return m_serviceRunning;
    }

    /**** access from Service ****/
    
    // set ServiceHandler to receive message
    public void srvSetHandler(Handler newHandler) {
        m_srvHandler = newHandler;
    }

    /**** access from Application ****/
    
    // set ApplicationHandler to send message
    public void appSetHandler(Handler newHandler) {
        m_appHandler = newHandler;
    }

    public Handler appGetHandler() {
        return m_appHandler;
    }
    
    // Send String to Application
    public void srvSendMessage(String msg) {
        if (m_appHandler != null) {
            Message svrmsg = m_appHandler.obtainMessage(32);
            Bundle navi = new Bundle();
            navi.putString(MESSAGE_STRING, msg);
            svrmsg.setData(navi);
            svrmsg.sendToTarget();
        }
    }
    
    // Send FocusInfo for Screen
    public void srvSendFocusInfo(Rect r) {
        if (m_appHandler != null) {
            Message svrmsg = m_appHandler.obtainMessage(34);
            Bundle navi = new Bundle();
            // A null rect sends only RECT_CLEAR set to true and no coordinates, so the receiver
            // must check RECT_CLEAR before reading the four edges.
            if (r != null) {
                navi.putInt(RECT_LEFT, r.left);
                navi.putInt(RECT_TOP, r.top);
                navi.putInt(RECT_RIGHT, r.right);
                navi.putInt(RECT_BOTTOM, r.bottom);
            } else
                navi.putBoolean(RECT_CLEAR, true);
            svrmsg.setData(navi);
            svrmsg.sendToTarget();
        }
    }

    // Send Test String to Application
    public void srvSendTestMessage(String msg) {
        if (m_appHandler != null) {
            Message svrmsg = m_appHandler.obtainMessage(30);
            Bundle navi = new Bundle();
            navi.putString(MESSAGE_STRING, msg);
            svrmsg.setData(navi);
            svrmsg.sendToTarget();
        }
    }

    // Get ServiceHandler to send message
    public Handler srvGetHandler() {
        return m_srvHandler;
    }
    
    // Send Command for service to execute
    public void appSendCommand(String cmd) {
        if (m_srvHandler != null) {
            // Shares code 32 with appSendMessage and appPressLocation; the receiver tells them
            // apart by whether COMMAND_STRING or MESSAGE_STRING is set.
            Message msg = m_srvHandler.obtainMessage(32);
            Bundle navi = new Bundle();
            navi.putString(COMMAND_STRING, cmd);
            msg.setData(navi);
            msg.sendToTarget();
        }
    }

    public void setMute(boolean flagMute) {
        // Mute state travels as one of two command strings through appSendCommand, so it is
        // dropped when no service handler is set.
        String execCmd = (flagMute) ? "Audio:OperVolumeMute" : "Audio:OperVolumeUnmute";
        appSendCommand(execCmd);
    }

    // Send String to Service
    public void appSendMessage(String msg) {
        if (m_srvHandler != null) {
            Message svrmsg = m_srvHandler.obtainMessage(32);
            Bundle navi = new Bundle();
            navi.putString(MESSAGE_STRING, msg);
            svrmsg.setData(navi);
            svrmsg.sendToTarget();
        }
    }

    public void appPressLocation(int locX, int locY) {
        if (m_srvHandler != null) {
            Message msg = m_srvHandler.obtainMessage(32);
            Bundle navi = new Bundle();
            // The coordinates go under the plain keys "X" and "Y", beside the command
            // "PressLocation".
            navi.putString(COMMAND_STRING, "PressLocation");
            navi.putInt("X", locX);
            navi.putInt("Y", locY);
            msg.setData(navi);
            msg.sendToTarget();
        }
    }

    // return current accService's state
    public boolean isServiceRunning() {
        // Reflects only the last setServiceState call, and starts out false.
        return m_serviceRunning;
    }
}
