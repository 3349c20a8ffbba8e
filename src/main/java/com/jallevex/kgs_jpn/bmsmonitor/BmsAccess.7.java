package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

// アクセシビリティサービス
public class BmsAccess extends AccessibilityService implements
		FocusSuggestionInfo, MyAccessButtonInterface, SilentModeUI, AirplaneModeUI {

	protected Globals m_gbl;

	protected ApplicationSettings m_apps;

	protected AccessSettings m_accSet = new AccessSettings();
	protected BmsAccessConnection m_bmsAccessConn;

	protected long m_lastDisableTouchOperationWarning;

	protected int m_gestureArea; // ジェスチャー領域

	protected int m_autoCmd; // 自動操作コマンド
	/**
	 * Nonzero while an automatic command is running; performActionSwipeCommand refuses to start
	 * another "Auto" command until this returns to 0.
	 */
	protected int m_prevAutoCmd; // 繰り返し（自動操作）コマンド
	protected int m_autoCmdCount;
	protected long m_lastAutoCmdClock;
	protected boolean m_autoCmdScanText;
	protected String[] m_keywords;
	protected boolean m_fastAutoSwipe;
	/**
	 * Delay between automatic swipes, derived from autoCmdSpeed: 0 gives 500, 1 or any other value
	 * gives 300, 2 gives 150, 3 gives 50; "Read" variants use 1000 and LeftRight/RightLeft use
	 * 100.
	 */
	protected int m_autoSwipeInterval; // millisecond
	protected int m_autoSwipeTimeout;

	/**
	 * Runs an edit command on the node with input focus. Beeps and returns false when there is no
	 * focused node, the node is not editable, the command is unknown or the action fails. The node
	 * is always released through QC.recycle before returning.
	 */
	protected boolean performActionEditCommand(String command) {
		boolean performed = false;
		AccessibilityNodeInfo info = QC.add(findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if (info == null) {
			playBeep("-G8");
			return false;
		}
		if (!info.isEditable()) {
			QC.recycle(info);
			playBeep("-G8");
			return false;
		}
		if (command.equals("GetTextInput")) {
			performed = getTextInput(info, 0);
		} else if (command.equals("CopyInput")) {
			if (selectAllText(info)) {
				performed = info.performAction(
						AccessibilityNodeInfo.AccessibilityAction.ACTION_COPY
								.getId());
				if (performed) {
					getTextInput(info, 0);
				}
			}
		} else if (command.equals("CutInput")) {
			if (selectAllText(info)) {
				performed = info.performAction(
						AccessibilityNodeInfo.AccessibilityAction.ACTION_CUT
								.getId());
				if (performed) {
					getTextInput(info, 0);
				}
			}
		} else if (command.equals("PasteInput")) {
			// The paste result does not depend on this selection, so pasted text replaces the
			// whole content when the selection succeeds and otherwise goes in at the current
			// cursor.
			selectAllText(info);
			performed = info.performAction(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_PASTE
							.getId());
			if (performed) {
				getTextInput(info, 0);
			}
		} else if (command.equals("ClearInput")) {
			performed = setText(info, null);
			if (performed) {
				getTextInput(info, 0);
			}
		} else if (command.equals("ClearFocus")) {
			performed = info.performAction(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS
							.getId());
			// Soft keyboard show mode can only be set from API 24 on; on older devices only the
			// focus is cleared.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				SoftKeyboardController controller = getSoftKeyboardController();
				if (controller != null) {
					controller
							.setShowMode(AccessibilityService.SHOW_MODE_HIDDEN);
					sendToastMessage(R.string.access_soft_keyboard_hidden);
				}
			}
		}
		QC.recycle(info);
		if (!performed) {
			playBeep("-G8");
		}
		return performed;
	}

	/**
	 * Returns true without any action when the text is null or empty, or when all of it is already
	 * selected. Callers treat true as ready to copy or cut.
	 */
	protected boolean selectAllText(AccessibilityNodeInfo info) {
		CharSequence cs = info.getText();
		if (cs == null)
			return true;
		int cslen = cs.length();
		if (cslen == 0)
			return true;
		int sel_start = info.getTextSelectionStart();
		int sel_end = info.getTextSelectionEnd();
		if (sel_start == 0 && sel_end == cslen)
			return true;
		boolean performed = false;
		Bundle arguments = new Bundle();
		arguments.putInt(
				AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, 0);
		arguments.putInt(
				AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cs
						.length());
		performed = info
				.performAction(
						AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_SELECTION
								.getId(), arguments);
		return performed;
	}

	/**
	 * flags == 0 means a null text is not reported. With any other flag a null text is sent as an
	 * empty string.
	 */
	protected boolean getTextInput(AccessibilityNodeInfo info, int flags) {
		String app_str;
		CharSequence cs = info.getText();
		if (cs == null) {
			if (flags == 0) {
				return false;
			} else {
				app_str = "";
			}
		} else {
			app_str = cs.toString();
		}
		BmsAction bmsAct = new BmsAction("AccessTextInput", null, null);
		bmsAct.text = AppStrToBmsStr(app_str);
		bmsAct.flags = flags;
		m_bmsAccessConn.srvSendMessage(bmsAct.toString());
		return true;
	}

	/**
	 * Converts a bare LF to CR and leaves CR LF unchanged: "a\nb" becomes "a\rb", while "a\r\nb"
	 * stays the same. The work is done on the bytes of the default charset; 0x0a and 0x0d never
	 * occur inside multibyte UTF-8 sequences.
	 */
	public String AppStrToBmsStr(String app_str) {
		if (app_str != null && app_str.length() != 0) {
			byte[] bytes = app_str.getBytes();
			int size = bytes.length;
			for (int i = 0; i < size; i++) {
				if (bytes[i] == 0x0a) {
					if (i == 0 || bytes[i - 1] != 0x0d) {
						bytes[i] = 0x0d;
					}
				}
			}
			return new String(bytes);
		} else {
			return app_str;
		}
	}

	/**
	 * set_method null replaces the whole text. "Append" adds to the end, "AppendComma" joins with
	 * a comma only when the field is not empty, and "Insert" replaces the current selection. With
	 * a null field text, bms_text is used as it stands.
	 */
	protected boolean setTextInputCommand(String bms_text, String set_method) {
		AccessibilityNodeInfo info = QC.add(findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if (info == null) {
			playBeep("-G8");
			return false;
		}
		if (!info.isEditable()) {
			QC.recycle(info);
			playBeep("-G8");
			return false;
		}
		String text = bms_text;
		if (set_method != null) {
			CharSequence cs = info.getText();
			if (cs != null) {
				String app_str = cs.toString();
				if (set_method.equals("Append")) {
					text = app_str + bms_text;
				} else if (set_method.equals("AppendComma")) {
					if (app_str.length() > 0) {
						text = String.format("%s,%s", app_str, bms_text);
					}
				} else if (set_method.equals("Insert")) {
					int sel_start = info.getTextSelectionStart();
					int sel_end = info.getTextSelectionEnd();
					String prefix;
					String suffix;
					// A selection index of -1, meaning no selection, makes the prefix empty and
					// the suffix the whole text, so the new text goes in at the start.
					if (sel_start > 0) {
						prefix = app_str.substring(0, sel_start);
					} else {
						prefix = "";
					}
					if (sel_end < app_str.length()) {
						suffix = app_str.substring(sel_end);
					} else {
						suffix = "";
					}
					text = String.format("%s%s%s", prefix, bms_text, suffix);
				}
			}
		}
		boolean result = setText(info, text);
		QC.recycle(info);
		if (!result) {
			playBeep("-G8");
		}
		return result;
	}

	/**
	 * A null text sends ACTION_SET_TEXT without arguments, which clears the field; ClearInput
	 * depends on this.
	 */
	protected boolean setText(AccessibilityNodeInfo info, String text) {
		boolean performed = false;
		if (text != null) {
			Bundle arguments = new Bundle();
			arguments.putCharSequence(
					AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
					text);
			performed = info
					.performAction(
							AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT
									.getId(), arguments);
		} else {
			performed = info
					.performAction(
							AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT
									.getId());
		}
		return performed;
	}

	/**
	 * Steps the swipe speed by one within 0..2. It does nothing at either end, but still shows the
	 * current speed. Returns whether the setting changed.
	 */
	protected boolean setSwipeSpeed(boolean fast) {
		if (m_apps == null) {
			m_apps = ApplicationSettings.getInstance(this);
		}
		boolean set = false;
		String speed_name = null;
		int speed = m_apps.swipeSpeed;
		if (fast) {
			if (speed < 2) {
				++speed;
				m_apps.setSwipeSpeed(speed);
				set = true;
			}
		} else {
			if (speed > 0) {
				--speed;
				m_apps.setSwipeSpeed(speed);
				set = true;
			}
		}
		switch (speed) {
		case 0:
			speed_name = getText(R.string.swipespeed_low).toString();
			break;
		case 1:
			speed_name = getText(R.string.swipespeed_middle).toString();
			break;
		case 2:
			speed_name = getText(R.string.swipespeed_high).toString();
			break;
		}
		sendToastMessage(String.format(
				getText(R.string.swipespeed_format).toString(), speed_name));
		return set;
	}

	/**
	 * Same as setSwipeSpeed, with the range 0..3.
	 */
	protected boolean setAutoCmdSpeed(boolean fast) {
		if (m_apps == null) {
			m_apps = ApplicationSettings.getInstance(this);
		}
		boolean set = false;
		String speed_name = null;
		int speed = m_apps.autoCmdSpeed;
		if (fast) {
			if (speed < 3) {
				++speed;
				m_apps.setAutoCmdSpeed(speed);
				set = true;
			}
		} else {
			if (speed > 0) {
				--speed;
				m_apps.setAutoCmdSpeed(speed);
				set = true;
			}
		}
		switch (speed) {
		case 0:
			speed_name = getText(R.string.swipespeed_low).toString();
			break;
		case 1:
			speed_name = getText(R.string.swipespeed_middle).toString();
			break;
		case 2:
			speed_name = getText(R.string.swipespeed_high).toString();
			break;
		case 3:
			speed_name = getText(R.string.swipespeed_fast).toString();
			break;
		}
		sendToastMessage(String.format(
				getText(R.string.autocmdspeed_format).toString(), speed_name));
		return set;
	}

	/**
	 * The area codes 0..4 are passed to AccessGesture.setArea; unknown names leave the current
	 * area unchanged and return false.
	 */
	protected boolean setGestureArea(String area) {
		String msg = null;
		if (area.equals("Center")) {
			m_gestureArea = 0;
			msg = getText(R.string.access_gesture_area_center).toString();
		} else if (area.equals("UpperHalf")) {
			m_gestureArea = 1;
			msg = getText(R.string.access_gesture_area_upper_half).toString();
		} else if (area.equals("CenterHalf")) {
			m_gestureArea = 2;
			msg = getText(R.string.access_gesture_area_center_half).toString();
		} else if (area.equals("LowerHalf")) {
			m_gestureArea = 3;
			msg = getText(R.string.access_gesture_area_lower_half).toString();
		} else if (area.equals("Focus")) {
			m_gestureArea = 4;
			msg = getText(R.string.access_gesture_area_focus).toString();
		} else {
			return false;
		}
		if (msg != null) {
			sendToastMessage(msg);
		}
		return true;
	}

	protected boolean performActionGlobalCommand(String command) {
		boolean performed = false;
		if (command.equals("GoBack")) {
			performed = performGlobalAction(GLOBAL_ACTION_BACK);
		} else if (command.equals("GotoHome")) {
			performed = performGlobalAction(GLOBAL_ACTION_HOME);
			// After going home, the scan moves to the top of the active window.
			if (performed) {
				AccessNodeScan ns = new AccessNodeScan(this, this, m_accSet);
				ns.moveToActiveWindowTop(false);
			}
		} else if (command.equals("GotoNotifications")) {
			performed = performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
		} else if (command.equals("GotoPowerDialog")) {
			performed = performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
		} else if (command.equals("GotoQuickSettings")) {
			performed = performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
		} else if (command.equals("GotoRecents")) {
			performed = performGlobalAction(GLOBAL_ACTION_RECENTS);
		} else if (command.equals("GotoSoundSettings")) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_SOUND_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			performed = true;
		} else if (command.equals("ToggleSplitScreen")) {
			performed = performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
		} else if (command.equals("ScreenShot")) {
			// Screenshot and lock screen global actions exist only from API 28 on; on older
			// devices they report false.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				performed = performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
			}
		} else if (command.equals("LockScreen")) {
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				performed = performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
			}
		}
		return performed;
	}

	protected boolean performActionSwipeCommand(String command) {
		// Gesture dispatch needs API 24 or later.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			return false;
		}
		if (m_apps == null) {
			m_apps = ApplicationSettings.getInstance(this);
		}
		// While touch operation is disabled, the warning toast is shown at most once every 5
		// seconds, and the command still fails.
		if (m_apps.disableTouchOperation) {
			long cur = System.currentTimeMillis();
			if (cur - m_lastDisableTouchOperationWarning >= 5000) {
				m_lastDisableTouchOperationWarning = cur;
				sendToastMessage(R.string.touch_operation_is_disabled);
			}
			return false;
		}
		AccessGesture gm = new AccessGesture(this);
		gm.setArea(m_gestureArea);
		// The "Auto" prefix starts a repeated command: it sets m_autoCmd (1 left, 2 right, 3 or 4
		// search, 5 or 6 back and forth), then falls through so the first swipe runs right away.
		if (command.startsWith("Auto")) {
			if (m_prevAutoCmd != 0)
				return false; // すでに動作中
			m_autoCmdScanText = false;
			m_bmsAccessConn.cancelAutoCmd = false;
			command = command.substring(4); // "Auto"
			m_fastAutoSwipe = true;
			if (m_apps == null) {
				m_apps = ApplicationSettings.getInstance(this);
			}
				// Speeds outside 0..3 fall to the default of 300 ms, the same as speed 1.
				switch (m_apps.autoCmdSpeed) {
				case 0: m_autoSwipeInterval = 500; break;
				case 1:
				default: m_autoSwipeInterval = 300; break;
				case 2: m_autoSwipeInterval = 150; break;
				case 3: m_autoSwipeInterval = 50; break;
				}
			// Restored to 1000 on each start because LeftRight/RightLeft raise it to 1500.
			m_autoSwipeTimeout = 1000;
			// "Read" is stripped after "Auto", so "AutoReadLeft" ends up as "Left" with slow,
			// non-fast swiping.
			if (command.startsWith("Read")) {
				command = command.substring(4); // "Read"
				m_fastAutoSwipe = false;
				m_autoSwipeInterval = 1000;
			}
			if (command.startsWith("Left")) {
				m_autoCmd = 1;
				if (command.equals("LeftRight")) {
					m_autoCmd = 5;
					m_autoSwipeInterval = 100;
					m_autoSwipeTimeout = 1500;
				} else if (command.equals("LeftSearch")) {
					// Without keywords no search is started; searchLeftCommand("") is called
					// instead and the command reports failure.
					if (m_keywords == null) {
						searchLeftCommand("");
						return false;
					}
					m_autoCmd = 3;
					m_autoCmdScanText = true;
					// Reduced to plain "Left" so the shared swipe dispatch below performs the
					// first step of the search.
					command = "Left";
				}
				m_lastAutoCmdClock = System.currentTimeMillis();
				m_autoCmdCount = 1;
			} else if (command.startsWith("Right")) {
				m_autoCmd = 2;
				if (command.equals("RightLeft")) {
					m_autoCmd = 6;
					m_autoSwipeInterval = 100;
					m_autoSwipeTimeout = 1500;
				} else if (command.equals("RightSearch")) {
					if (m_keywords == null) {
						searchRightCommand("");
						return false;
					}
					m_autoCmd = 4;
					m_autoCmdScanText = true;
					command = "Right";
				}
				m_lastAutoCmdClock = System.currentTimeMillis();
				m_autoCmdCount = 1;
			} else {
				return false;
			}
		}

		// Branch order matters: the first word picks the family and only the ending is checked, so
		// "UpDown" maps to 7 and "LeftRight" to 5. The numbers are the gesture codes passed to
		// performSwipe.
		if (command.startsWith("Up")) {
			int o;
			if (command.endsWith("Up")) {
				o = 1;
			} else if (command.endsWith("Down")) {
				o = 7;
			} else if (command.endsWith("Left")) {
				o = 13;
			} else if (command.endsWith("Right")) {
				o = 14;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Down")) {
			int o;
			if (command.endsWith("Up")) {
				o = 8;
			} else if (command.endsWith("Down")) {
				o = 2;
			} else if (command.endsWith("Left")) {
				o = 15;
			} else if (command.endsWith("Right")) {
				o = 16;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Left")) {
			int o;
			if (command.endsWith("Up")) {
				o = 9;
			} else if (command.endsWith("Down")) {
				o = 10;
			} else if (command.endsWith("Left")) {
				o = 3;
			} else if (command.endsWith("Right")) {
				o = 5;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Right")) {
			int o;
			if (command.endsWith("Up")) {
				o = 11;
			} else if (command.endsWith("Down")) {
				o = 12;
			} else if (command.endsWith("Left")) {
				o = 6;
			} else if (command.endsWith("Right")) {
				o = 4;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Double")) {
			int o = -1;
			String temp = command.substring(6); // "Double"
			if (temp.equals("Tap")) { // "DoubleTap"
				o = 33;
			} else if (temp.equals("LongTap")) { // "DoubleLongTap"
				o = 34;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("TwoFinger")) {
			int o;
			String temp = command.substring(9); // "TwoFinger"
			if (temp.startsWith("Long")) {
				if (temp.endsWith("Up")) {
					o = 21;
				} else if (temp.endsWith("Down")) {
					o = 22;
				} else {
					return false;
				}
			} else {
				if (temp.endsWith("Up")) {
					o = 17;
				} else if (temp.endsWith("Down")) {
					o = 18;
				} else if (temp.endsWith("Left")) {
					o = 19;
				} else if (temp.endsWith("Right")) {
					o = 20;
				} else if (temp.endsWith("Tap")) {
					o = 35;
				} else {
					return false;
				}
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("ThreeFinger")) {
			int o;
			String temp = command.substring(11); // "ThreeFinger"
			if (temp.startsWith("Long")) {
				if (temp.endsWith("Up")) {
					o = 29;
				} else if (temp.endsWith("Down")) {
					o = 30;
				} else {
					return false;
				}
			} else {
				if (temp.endsWith("Up")) {
					o = 25;
				} else if (temp.endsWith("Down")) {
					o = 26;
				} else if (temp.endsWith("Left")) {
					o = 27;
				} else if (temp.endsWith("Right")) {
					o = 28;
				} else if (temp.endsWith("Tap")) {
					o = 36;
				} else {
					return false;
				}
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Tap")) {
			String temp = command.substring(3); // "Tap"
			int o;
			if (temp.startsWith("Left")) {
				if (temp.endsWith("Upper")) {
					o = 41;
				} else if (temp.endsWith("Middle")) {
					o = 43;
				} else if (temp.endsWith("Lower")) {
					o = 45;
				} else {
					return false;
				}
			} else if (temp.startsWith("Right")) {
				if (temp.endsWith("Upper")) {
					o = 42;
				} else if (temp.endsWith("Middle")) {
					o = 44;
				} else if (temp.endsWith("Lower")) {
					o = 46;
				} else {
					return false;
				}
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("MoveTo")) {
			String temp = command.substring(6); // "MoveTo"
			int method = 0;
			// "Most" adds flag 4 to the direction code: "MoveToLeftMost" gives 4 | 2 = 6.
			if (temp.endsWith("Most")) {
				method = 4; // "Most" 指定時のフラグ
			}
			if (temp.startsWith("Up")) {
				gm.swipeToNext(method | 0);
				return true;
			} else if (temp.startsWith("Down")) {
				gm.swipeToNext(method | 1);
				return true;
			} else if (temp.startsWith("Left")) {
				gm.swipeToNext(method | 2);
				return true;
			} else if (temp.startsWith("Right")) {
				gm.swipeToNext(method | 3);
				return true;
			}
		}
		return false;
	}

	/**
	 * When the display is off, "Click" does not click. It either announces that the display is off
	 * to the top activity, or starts BmsWakeupActivity when the main activity exists but is not
	 * active. It returns true in both cases.
	 */
	protected boolean performActionRecursiveCommand(String command) {
		int action = 0;
		boolean display_sleeped = false;
		if (command.equals("Click")) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (!pm.isInteractive()) {
				display_sleeped = true;
				Activity act = ActivityList.getInstance()
						.topLevelActivity();
				if (act != null) {
					BmsAcc acc = new BmsAcc("Display");
					acc.speech = getText(R.string.device_display_is_off)
							.toString();
					m_bmsAccessConn.srvSendMessage(acc.toString());
					if (m_gbl.m_ttsUtil != null) {
						m_gbl.m_ttsUtil.speakText(acc.speech);
					}
				} else {
					if (!(MainActivity.m_curInstance == null || MainActivity.m_curInstance.m_isActive)) {
						Intent intent = new Intent(
								MainActivity.m_curInstance,
								BmsWakeupActivity.class);
						MainActivity.m_curInstance.startActivity(intent);
					}
				}
			} else {
				action = AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK
						.getId();
			}
		} else if (command.equals("LongClick")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK
					.getId();
		} else if (command.equals("Select")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_SELECT
					.getId();
		} else if (command.equals("ClearSelection")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_SELECTION
					.getId();
		} else if (command.equals("Expand")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND
					.getId();
		} else if (command.equals("Collapse")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
					.getId();
		} else if (command.equals("Dismiss")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS
					.getId();
		}
		if (display_sleeped)
			return true;
		// 未知のコマンド
		if (action == 0)
			return false;
		return performActionRecursive(action);
	}

}
