/*
 * Shows text pushed in through BMCommandManager and turns touch swipes and on-screen key buttons
 * into key commands sent back through the same manager. onCreate registers the activity as a
 * command handler and sends a support-info request with 1. onDestroy sends the request with 0 and
 * unregisters, so handling lasts as long as the activity. processBMCommand fills one of four text
 * views according to the sub-command. onTouchEvent records the down and up points, parseTouchEvent
 * classifies the gesture, and doAction sends the matching key.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BmsMonitorActivity extends AppCompatActivity implements BMCommandHandlerInterface, View.OnClickListener {
    protected TextView m_titleView;
    protected TextView m_purposeView;
    protected TextView m_textView;
    protected TextView m_speechView;
    protected BMCommandManager m_bmCmdMgr;

    /**
     * A static reference to the live activity, set in onCreate and cleared in onDestroy.
     */
    public static BmsMonitorActivity m_currentInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_currentInstance = this;
        setContentView(R.layout.activity_bmsmonitor);
        // This is paired with the call in onDestroy that passes false, false.
        Globals.setShowLockedStateWindow(this, true, true);

        m_titleView = (TextView) findViewById(R.id.window_title);
        m_purposeView = (TextView) findViewById(R.id.window_purpose);
        m_textView = (TextView) findViewById(R.id.text_view);
        m_speechView = (TextView) findViewById(R.id.speech_view);

        // getInstance may return null; registration and the request are then skipped, and the
        // activity shows only its layout.
        m_bmCmdMgr = BMCommandManager.getInstance();
        if(m_bmCmdMgr != null) {
            m_bmCmdMgr.addCommandHandler(this);
            m_bmCmdMgr.sendSupportInfoRequest_Command((byte) 1, new byte[]{});
        }

        // Bluetoothキーボード用
        Button key = (Button)findViewById(R.id.key_help);
        if(key != null) {
            // Each key button is optional in the layout and is wired only when present. All of
            // them share onClick, which branches on the view id.
            key.setOnClickListener(this);
        }

        key = (Button)findViewById(R.id.key_escape);
        if(key != null) {
            key.setOnClickListener(this);
        }

        key = (Button)findViewById(R.id.key_alt);
        if(key != null) {
            key.setOnClickListener(this);
        }

        key = (Button)findViewById(R.id.key_backspace);
        if(key != null) {
            key.setOnClickListener(this);
        }

        key = (Button)findViewById(R.id.key_enter);
        if(key != null) {
            key.setOnClickListener(this);
        }

        key = (Button)findViewById(R.id.key_space);
        if(key != null) {
            key.setOnClickListener(this);
        }

        key = (Button)findViewById(R.id.key_delete);
        if(key != null) {
            key.setOnClickListener(this);
        }

        key = (Button)findViewById(R.id.key_win);
        if(key != null) {
            key.setOnClickListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(m_titleView != null) {
            // The texts of the four views are stored under fixed keys. onRestoreInstanceState
            // reads the same keys back, so the two methods must use matching names.
            savedInstanceState.putString("Title", m_titleView.getText().toString());
        }

        if(m_purposeView != null) {
            savedInstanceState.putString("Purpose", m_purposeView.getText().toString());
        }

        if(m_textView != null) {
            savedInstanceState.putString("Text", m_textView.getText().toString());
        }

        if(m_speechView != null) {
            savedInstanceState.putString("Speech", m_speechView.getText().toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(m_titleView != null) {
            // The views already exist here because onCreate runs before restore and looks them up
            // again.
            m_titleView.setText(savedInstanceState.getString("Title"));
        }

        if(m_purposeView != null) {
            m_purposeView.setText(savedInstanceState.getString("Purpose"));
        }

        if(m_textView != null) {
            m_textView.setText(savedInstanceState.getString("Text"));
        }

        if(m_speechView != null) {
            m_speechView.setText(savedInstanceState.getString("Speech"));
        }
    }

    @Override
    public void onDestroy() {
        if(m_bmCmdMgr != null) {
            // The request is sent before remCommandHandler, while the manager still knows this
            // handler.
            m_bmCmdMgr.sendSupportInfoRequest_Command((byte) 0, new byte[]{});
            m_bmCmdMgr.remCommandHandler(this);
        }

        Globals.setShowLockedStateWindow(this, false, false);

        // The reference is cleared only if it still points here. A newer instance created before
        // this one is destroyed keeps its reference.
        if(m_currentInstance == this) {
            m_currentInstance = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean processBMCommand(BMCommand cmd) {
        boolean res = false;
        // Only main command 0x67 is handled and claimed with true. Anything else returns false and
        // is left for other handlers.
        if(cmd.getMainCmd() == 0x67) {
            byte subCmd = cmd.getSubCmd();
            byte[] param = cmd.getParams();

            String s = "";
            if(param != null) {
                // The bytes are decoded with the platform default charset; a null parameter array
                // gives an empty string.
                s = new String(param, 0, param.length);
            }

            // Sub-commands 0 to 3 select the title, purpose, text and speech views. Any other
            // sub-command changes nothing but is still reported as handled.
            if(subCmd == 0) {
                if(m_titleView != null) {
                    m_titleView.setText(s);
                }

            } else if(subCmd == 1) {
                if(m_purposeView != null) {
                    m_purposeView.setText(s);
                    // The purpose and speech views are hidden when given an empty string and shown
                    // otherwise, so sending "" clears them from the layout.
                    if(s.length() > 0) {
                        m_purposeView.setVisibility(View.VISIBLE);
                    } else {
                        m_purposeView.setVisibility(View.GONE);
                    }
                }

            } else if(subCmd == 2) {
                if(m_textView != null) {
                    m_textView.setText(s);
                }

            } else if(subCmd == 3) {
                if(m_speechView != null) {
                    m_speechView.setText(s);
                    if(s.length() > 0) {
                        m_speechView.setVisibility(View.VISIBLE);
                    } else {
                        m_speechView.setVisibility(View.GONE);
                    }
                }
            }

            res = true;
        }

        return res;
    }


    /**
     * Set on ACTION_DOWN and ACTION_UP and read by parseTouchEvent; the times are wall-clock
     * milliseconds and the positions are pixels.
     */
    private long start_time;
    private long end_time;

    private float start_x;
    private float start_y;
    private float end_x;
    private float end_y;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                start_x = event.getX();
                start_y = event.getY();
                start_time = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_UP :
                end_x = event.getX();
                end_y = event.getY();
                end_time = System.currentTimeMillis();

                // Classification happens only on ACTION_UP, comparing it with the last
                // ACTION_DOWN; moves in between are ignored.
                int touch_action = parseTouchEvent();
                doAction(touch_action);
                break;
        }

        // The method always returns false, whichever action it handled.
        return false;
    }

    /**
     * Returns -1 for no gesture, 0 for a press, and 1 to 4 for left, right, up and down swipes.
     * Both a press and a swipe allow at most 200 px of drift on the other axis.
     */
    protected int parseTouchEvent() {
        final int press_tm  = 200;  // プレス判定の時間上限
        final int lag_tm    = 400;  // タッチ判定の時間境界
        final int lim_tm    = 100;
        final float diff_lim = 200;

        int action = -1;

        long diff_time = end_time - start_time;
        float diff_x = end_x - start_x;
        float diff_y = end_y - start_y;

        // A press needs under 200 ms and at most 200 px of movement on both axes. A 150 ms touch
        // moving 50 px is a press, even though it is also inside the swipe time window.
        if(diff_time < press_tm && -diff_lim <= diff_x && diff_x <= diff_lim && -diff_lim <= diff_y && diff_y <= diff_lim) {
            action = 0; // press
        } else if(lim_tm <= diff_time && diff_time < lag_tm) {
            if(diff_x < -diff_lim) {
                if(-diff_lim <= diff_y && diff_y <= diff_lim) {
                    action = 1; // left
                }
            } else if(diff_x > diff_lim) {
                if(-diff_lim <= diff_y && diff_y <= diff_lim) {
                    action = 2; // right

                }
            }

            // The vertical test cannot overwrite a horizontal result: a horizontal swipe requires
            // |dy| of 200 or less, and a vertical one requires |dy| over 200.
            if(diff_y < -diff_lim) {
                if(-diff_lim <= diff_x && diff_x <= diff_lim) {
                    action = 3; // top

                }
            } else if(diff_y > diff_lim) {
                if(-diff_lim <= diff_x && diff_x <= diff_lim) {
                    action = 4; // bottom

                }
            }
        }

        return action;
    }

    protected void doAction(int action) {
        // A press (0) and no gesture (-1) fall to default and send nothing; only swipes 1 to 4
        // send a key command.
        switch(action) {
            case 1 :
                // Phone Key : Back
                m_bmCmdMgr.sendBMKey_Command((byte)3, (byte)1, (byte)0);
                break;

            case 2 :
                // Phone Key : Forward
                m_bmCmdMgr.sendBMKey_Command((byte)3, (byte)2, (byte)0);
                break;

            case 3 :
                // Phone Key : Up
                m_bmCmdMgr.sendBMKey_Command((byte)2, (byte)2, (byte)0x10);
                break;

            case 4 :
                // Phone Key : Down
                m_bmCmdMgr.sendBMKey_Command((byte)2, (byte)2, (byte)0);
                break;

            default :
                break;
        }

    }

    @Override
    public void onClick(View view) {
        // Each on-screen key button sends one fixed three-byte key command. Ids not listed here
        // send nothing.
        if(view.getId() == R.id.key_help) {
            m_bmCmdMgr.sendBMKey_Command((byte)2, (byte)0x20, (byte)0);

        } else if(view.getId() == R.id.key_escape) {
            m_bmCmdMgr.sendBMKey_Command((byte)2, (byte)0x1, (byte)0);

        } else if(view.getId() == R.id.key_alt) {
            m_bmCmdMgr.sendBMKey_Command((byte)0, (byte)0, (byte)0x08);

        } else if(view.getId() == R.id.key_backspace) {
            m_bmCmdMgr.sendBMKey_Command((byte)2, (byte)0x04, (byte)0);

        } else if(view.getId() == R.id.key_enter) {
            m_bmCmdMgr.sendBMKey_Command((byte)1, (byte)0x10, (byte)0);

        } else if(view.getId() == R.id.key_space) {
            m_bmCmdMgr.sendBMKey_Command((byte)1, (byte)0x01, (byte)0);

        } else if(view.getId() == R.id.key_delete) {
            m_bmCmdMgr.sendBMKey_Command((byte)2, (byte)0x08, (byte)0);

        } else if(view.getId() == R.id.key_win) {
            m_bmCmdMgr.sendBMKey_Command((byte)0, (byte)0, (byte)0x20);
        }
    }
}
