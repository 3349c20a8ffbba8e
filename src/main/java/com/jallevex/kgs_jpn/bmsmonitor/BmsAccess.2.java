package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BmsAccess extends AccessibilityService
		implements FocusSuggestionInfo, MyAccessButtonInterface, SilentModeUI, AirplaneModeUI {
	protected BmsAccessConnection m_bmsAccessConn;
	protected BmsKeyboardConnection m_bmsKeyboardConn;
	protected ApplicationSettings m_apps;
	protected NodeLabel m_nodeLabel;
	protected AccessSettings m_accSet = new AccessSettings();
	protected String m_accCmdText;
	protected boolean m_activeFocusMode;
	protected int m_autoCmd;
	protected boolean m_autoCmdScanText;
	protected boolean m_textBuffering;
	protected StringBuilder m_sbTextBuffer;
	int m_selFrom;
	int m_selTo;
	boolean m_selectionReported;
	protected long lastAccMessageTime;
	protected Timer accMessageTimer;
	protected String pendingAccMessage;

	/**
	 * Test output: this dumps the event type and, for events with a source, that node's whole
	 * subtree. It sends nothing when the buffer stays empty.
	 */
	protected void scanTest(AccessibilityEvent aev) {
		int type = aev.getEventType();
		String strTypeName = null;
		int windowChanges = 0;
		CharSequence clsName = null;
		AccessibilityNodeInfo ninfRoot = null;
		List<CharSequence> listText = null;
		int contentChangeTypes = 0;

		switch (type) {
		case AccessibilityEvent.TYPE_ANNOUNCEMENT:
			listText = aev.getText();
			strTypeName = "TYPE_ANNOUNCEMENT";
			break;

		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
			listText = aev.getText();
			strTypeName = "TYPE_NOTIFICATION_STATE_CHANGED";
			break;

		case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
			windowChanges = aev.getWindowChanges();
			strTypeName = "TYPE_WINDOWS_CHANGED";
			break;

		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
			contentChangeTypes = aev.getContentChangeTypes();
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			strTypeName = "TYPE_WINDOW_STATE_CHANGED";
			break;

		case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
			contentChangeTypes = aev.getContentChangeTypes();
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			strTypeName = "TYPE_WINDOW_CONTENT_CHANGED";
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			strTypeName = "TYPE_VIEW_TEXT_CHANGED";
			break;

		case AccessibilityEvent.TYPE_VIEW_SELECTED:
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			strTypeName = "TYPE_VIEW_SELECTED";
			break;

		case AccessibilityEvent.TYPE_VIEW_CLICKED: {
			strTypeName = "TYPE_VIEW_CLICKED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_SCROLLED: {
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			strTypeName = "TYPE_VIEW_SCROLLED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_FOCUSED: {
			clsName = aev.getClassName();
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			strTypeName = "TYPE_VIEW_FOCUSED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED: {
			strTypeName = "TYPE_VIEW_LONG_CLICKED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: {
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			strTypeName = "TYPE_VIEW_TEXT_SELECTION_CHANGED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED: {
			clsName = aev.getClassName();
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			strTypeName = "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY: {
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			strTypeName = "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
		case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
		case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
		case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
		case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
			// These types produce an empty line, so they still show up in the log without any
			// detail.
			strTypeName = "";
			break;

		default: {
			strTypeName = String.format("UNKNOWN_TYPE %d", type);
		}
		}

		StringBuilder sbBuffer = new StringBuilder();

		if (strTypeName != null) {
			sbBuffer.append(strTypeName + "\r\n");
		}
		if (windowChanges != 0) {
			sbBuffer.append(String.format("windowChanges: %d.\r\n", windowChanges));
		}
		if (contentChangeTypes != 0) {
			sbBuffer.append(String.format("contentChangeType: %d.\r\n", contentChangeTypes));
		}
		if (clsName != null) {
			sbBuffer.append(String.format("Class: %s\r\n", clsName.toString()));
		}

		if (listText != null && !listText.isEmpty()) {
			for (CharSequence text : listText) {
				if (text == null)
					continue;
				sbBuffer.append(text.toString() + "\r\n");
			}
		}
		if (ninfRoot != null) {
			scanTestNodeInfo(ninfRoot, sbBuffer);
			NodeInfoRecycler.recycle(ninfRoot);
		}

		if (sbBuffer.length() > 0) {
			m_bmsAccessConn.srvSendTestMessage(sbBuffer.toString());
		}
	}

	/*
	 * スクリーン上の全データを取得する テスト用
	 */
	protected void scanTestNodeInfo(AccessibilityNodeInfo nodeInfo, StringBuilder sbBuffer) {
		scanTestNodeInfoSub(nodeInfo, "", sbBuffer);
	}

	/*
	 * スクリーン上の全データを取得する テスト用
	 */
	protected void scanTestNodeInfoSub(AccessibilityNodeInfo nodeInfo, String spaces, StringBuilder sbBuffer) {
		// Each level of nesting adds one tab, and braces frame each node's subtree.
		String spaces1 = spaces + "\t";
		sbBuffer.append(String.format("%s{ %s\r\n", spaces, nodeInfo.getClassName().toString()));

		CharSequence csText = nodeInfo.getText();
		if (csText != null) {
			sbBuffer.append(String.format("%sText: %s\r\n", spaces1, csText.toString()));
		}
		csText = nodeInfo.getContentDescription();
		if (csText != null) {
			sbBuffer.append(String.format("%sDesc: %s\r\n", spaces1, csText.toString()));
		}

		int selFrom = nodeInfo.getTextSelectionStart();
		int selTo = nodeInfo.getTextSelectionEnd();
		// A selection start below zero means the node has no selection, so no position line is
		// written.
		if (selFrom >= 0) {
			sbBuffer.append(String.format("%sPos: %d, %d\r\n", spaces1, selFrom, selTo));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			csText = nodeInfo.getHintText();
			if (csText != null) {
				sbBuffer.append(String.format("%sHint: %s\r\n", spaces1, csText.toString()));
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			csText = nodeInfo.getTooltipText();
			if (csText != null) {
				sbBuffer.append(String.format("%sTooltip: %s\r\n", spaces1, csText.toString()));
			}
		}

		int nCount = nodeInfo.getChildCount();
		for (int i = 0; i < nCount; i++) {
			// Each child is recycled after its subtree is written, so nodes are released
			// depth-first.
			AccessibilityNodeInfo ninf = NodeInfoRecycler.add(nodeInfo.getChild(i));
			if (ninf != null) {
				scanTestNodeInfoSub(ninf, spaces1, sbBuffer);
				NodeInfoRecycler.recycle(ninf);
			}
		}
		sbBuffer.append(String.format("%s}\r\n", spaces));
	}

	protected void scan(AccessibilityEvent aev) {
		if (!m_bmsAccessConn.online) {
			return;
		}

		int type = aev.getEventType();
		boolean fSendChangeEvent = false;
		boolean fSkipSameText = false;
		boolean fOwnPackage = false;

		// Selection offsets are reset to -1 for each event. scanNodeInfoSub then records only the
		// first text node's selection, and -1 means none is reported.
		initScanVars();

		String strText = null;
		Rect rectScrn = null;
		int contentChangeTypes = 0;
		AccessibilityNodeInfo ninfRoot = null;
		List<CharSequence> listText = null;

		switch (type) {
		case AccessibilityEvent.TYPE_ANNOUNCEMENT: {
			if (m_autoCmd != 0) {
				return;
			}

			listText = aev.getText();
		}
			break;

		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}

			listText = aev.getText();
		}
			break;

		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}
		}
			break;

		case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}

			contentChangeTypes = aev.getContentChangeTypes();
			if ((contentChangeTypes & (AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT
					| AccessibilityEvent.CONTENT_CHANGE_TYPE_CONTENT_DESCRIPTION)) != 0) {
				if (!m_activeFocusMode) {
					return;
				}
				ninfRoot = getAccessibilityFocus();
				fSkipSameText = true;
			}
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			fSendChangeEvent = true;
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_SELECTED: {
			if (m_autoCmd != 0) {
				return;
			}
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_CLICKED: {
			if (m_autoCmd != 0) {
				return;
			}
			// A click is scanned after a delay, so the view's state after the click (for example a
			// toggled check) is read. A long click waits 300 ms instead of 100.
			scanNodeInfoDelay(NodeInfoRecycler.add(aev.getSource()), false, 100);
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_SCROLLED: {
			if (m_autoCmd != 0) {
				return;
			}
			ninfRoot = getAccessibilityFocus();
			if (ninfRoot != null) {
				rectScrn = new Rect();
				ninfRoot.getBoundsInScreen(rectScrn);
			}
			fSkipSameText = true;
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_FOCUSED: {
			if (m_autoCmd != 0) {
				return;
			}

			// Each focus change puts the soft keyboard back in automatic show mode. This API
			// exists only from Android N.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				SoftKeyboardController keyboardController = getSoftKeyboardController();
				if (keyboardController != null) {
					keyboardController.setShowMode(SoftKeyboardController.SHOW_MODE_AUTO);
				}
			}

			// Text input is read from the focused editable field only when the keyboard connection
			// is missing or reports no input available.
			if (m_bmsKeyboardConn == null || m_bmsKeyboardConn.IsInputAvailable() == false) {
				AccessibilityNodeInfo ninf = NodeInfoRecycler.add(aev.getSource());
				if (ninf != null) {
					if (ninf.isEditable()) {
						getTextInput(ninf, 0);
					}
					NodeInfoRecycler.recycle(ninf);
				}
			}
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED: {
			if (m_autoCmd != 0) {
				return;
			}
			scanNodeInfoDelay(NodeInfoRecycler.add(aev.getSource()), false, 300);
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
			fSendChangeEvent = true;
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED: {
			// Node text is read here only while buffering or while an auto command watches the
			// text. When strText stays null, setAutoCmd gets null.
			if (m_textBuffering || m_autoCmdScanText) {
				ninfRoot = NodeInfoRecycler.add(aev.getSource());
				strText = scanNodeText(ninfRoot);
			}

			if (m_textBuffering && m_sbTextBuffer != null && strText != null) {
				m_sbTextBuffer.append(strText + "\r\n");
			}

			// If the text triggered an auto command, the event is consumed. The node obtained
			// above is recycled before the early return, because the normal recycle step further
			// down is skipped.
			if (setAutoCmd(strText)) {
				if (ninfRoot != null) {
					NodeInfoRecycler.recycle(ninfRoot);
				}
				return;
			}

			// The source is fetched again only if the branch above did not fetch it. This keeps
			// exactly one node to recycle.
			if (ninfRoot == null) {
				ninfRoot = NodeInfoRecycler.add(aev.getSource());
			}

			if (ninfRoot != null) {
				// 本アプリ内のノードかどうか
				CharSequence packageName = ninfRoot.getPackageName();
				// Focus bounds are forwarded only for this app's own nodes. For other apps, null
				// is sent so the receiver drops any earlier rectangle.
				fOwnPackage = (packageName != null && packageName.toString().equals(getPackageName().toString()));

				rectScrn = new Rect();
				ninfRoot.getBoundsInScreen(rectScrn);
			}
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY: {
			if (m_autoCmd != 0) {
				return;
			}

			fSendChangeEvent = true;
			fSkipSameText = true;
			ninfRoot = NodeInfoRecycler.add(aev.getSource());
		}
			break;

		default: {
		}
			break;
		}

		// Once any event has passed the early returns, text and description content changes are
		// reported. Before that they return without reading the focus.
		m_activeFocusMode = true;

		StringBuilder sbAccText = null;
		String strSpchText = null;

		if (ninfRoot != null) {
			sbAccText = new StringBuilder();
			scanNodeInfo(ninfRoot, sbAccText, fSendChangeEvent);
			NodeInfoRecycler.recycle(ninfRoot);

			/*
			 * 前回と同じ情報を通知しないようにする。
			 */
			String cmdText = sbAccText.toString();
			// The same text is dropped only for scroll, traversal and text/description content
			// changes, where the focused text often arrives again unchanged. m_accCmdText is still
			// updated in every case, so the next comparison uses the latest scan.
			if (fSkipSameText && (m_accCmdText != null && m_accCmdText.equals(cmdText))) {
				sbAccText = null;
			}

			m_accCmdText = cmdText;
		}

		if (listText != null) {
			StringBuilder sbText = new StringBuilder();
			for (CharSequence text : listText) {
				if (text == null)
					continue;
				sbText.append(text.toString() + "\r\n");
			}

			strSpchText = sbText.toString();
			if (isBlankText(strSpchText) == true) {
				strSpchText = null;
			}
		}

		if (sbAccText != null || strSpchText != null) {
			BmsAcc acc = new BmsAcc("Display");

			if (sbAccText != null) {
				acc.text = sbAccText.toString();
				if (m_selFrom >= 0) {
					acc.selFrom = m_selFrom;
					acc.selTo = m_selTo;
				}
			}

			if (strSpchText != null) {
				acc.speech = strSpchText;
			}

			if (rectScrn != null) {
				// 画面上の位置を、画面サイズに対する割合で把握しておく。
				int nSizeX = getResources().getDisplayMetrics().widthPixels;
				int nSizeY = getResources().getDisplayMetrics().heightPixels;

				// Bounds become whole percentages of the display size, so the receiver can place
				// the item without knowing the resolution. For example, left=270 on a
				// 1080-pixel-wide screen gives posX=25. Integer division truncates, so 1079 of
				// 1080 gives 99.
				acc.posX = rectScrn.left * 100 / nSizeX;
				acc.posY = rectScrn.top * 100 / nSizeY;
				acc.posW = (rectScrn.right - rectScrn.left) * 100 / nSizeX;
				acc.posH = (rectScrn.bottom - rectScrn.top) * 100 / nSizeY;
			}

			sendAccMessage(acc.toString());
		}

		if (rectScrn != null) {
			if (fOwnPackage) {
				m_bmsAccessConn.srvSendFocusInfo(rectScrn);
			} else {
				m_bmsAccessConn.srvSendFocusInfo(null);
			}
		}
	}

	protected void sendAccMessage(String strMsg) {
		long currentTime = System.currentTimeMillis();

		// A message goes out at once only if nothing is pending and at least 200 ms have passed
		// since the last one. Otherwise it becomes the pending message, and a later call replaces
		// an unsent one, so only the newest text of a burst is sent.
		if (pendingAccMessage == null && (currentTime - lastAccMessageTime) >= 200) {
			lastAccMessageTime = currentTime;
			m_bmsAccessConn.srvSendMessage(strMsg);
		} else {
			if (accMessageTimer == null) {
				accMessageTimer = new Timer();
				// The task runs once: after 150 ms it sends whatever is pending, clears the timer
				// field and cancels itself. Each later burst then starts a fresh Timer.
				accMessageTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						String strPending = pendingAccMessage;
						pendingAccMessage = null;
						m_bmsAccessConn.srvSendMessage(strPending);

						accMessageTimer = null;
						cancel();
					}
				}, 150, 150);
			}
			pendingAccMessage = strMsg;
			// The time is updated even when the message is only queued, so a steady stream of
			// events keeps deferring sends to the timer.
			lastAccMessageTime = currentTime;
		}
	}

	/*
	 * ウィンドウ情報の取得
	 */
	protected void getWindowTitle() {
		AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
		String strTitle = nodeScan.getWindowTitle();

		if (strTitle != null) {
			BmsAcc acc = new BmsAcc("Display");
			acc.title = strTitle;
			m_bmsAccessConn.srvSendMessage(acc.toString());
		}
	}

	/*
	 * アイテムアクション記述の取得
	 */
	protected void getItemActions() {
		AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
		String strText = nodeScan.getItemActions();

		if (strText != null) {
			BmsAcc acc = new BmsAcc("Display");
			acc.actions = strText;
			m_bmsAccessConn.srvSendMessage(acc.toString());
		}
	}

	/*
	 * フォーカス位置情報の取得
	 */
	protected void getFocusPosition() {
		AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
		String strText = nodeScan.getFocusPositionInfo();

		if (strText != null) {
			BmsAcc acc = new BmsAcc("Display");
			acc.focusPosition = strText;
			m_bmsAccessConn.srvSendMessage(acc.toString());
		}
	}

	// [ノード情報取得]//////////////////////////////////////////////////////////
	protected String getClassDesc(AccessibilityNodeInfo nodeInfo) {
		// The class name is matched by suffix, so subclasses and support-library variants map to
		// the same description. When nothing matches, an editable node still gets the editable
		// label.
		int nDescID = 0;

		CharSequence clzCS = nodeInfo.getClassName();
		if (clzCS != null) {
			String clz = clzCS.toString();

			if (clz.endsWith("Button") == true) {
				nDescID = R.string.class_desc_button;
			} else if (clz.endsWith("ListView") == true || clz.endsWith("GridView") == true
					|| clz.endsWith("RecyclerView") == true) {
				nDescID = R.string.class_desc_list;
			} else if (clz.endsWith("ImageView") == true) {
				// An ImageView is described as a button only when it is clickable. A non-clickable
				// one gets no description and does not fall through to the generic clickable case.
				if (nodeInfo.isClickable() == true) {
					nDescID = R.string.class_desc_button;
				}

			} else if (clz.endsWith("EditText") == true) {
				if (nodeInfo.isEditable() == true) {
					nDescID = R.string.class_desc_editable;
				}
			} else if (nodeInfo.isClickable() == true) {
				nDescID = R.string.class_desc_click;
			}
		}

		if (nDescID == 0 && nodeInfo.isEditable() == true) {
			nDescID = R.string.class_desc_editable;
		}

		String strDesc = null;
		if (nDescID != 0) {
			strDesc = getText(nDescID).toString();
		}

		return strDesc;
	}

	protected void initScanVars() {
		m_selTo = -1; // 選択位置
		m_selFrom = -1;
	}

	/**
	 * This resets the selection marker so that only the first selected node in this scan gets
	 * "(*)". It returns whether any node in the subtree had text or a description.
	 */
	protected boolean scanNodeInfo(AccessibilityNodeInfo nodeInfo, StringBuilder sbText, boolean fSens) {
		m_selectionReported = false;
		boolean fGetText = scanNodeInfoSub(nodeInfo, sbText, fSens);

		return fGetText;
	}

	/**
	 * The output is built depth-first. A node that has text or a description is written as one
	 * line and its children are skipped. A node without either contributes through its children.
	 */
	protected boolean scanNodeInfoSub(AccessibilityNodeInfo nodeInfo, StringBuilder sbText, boolean fSens) {
		boolean fGetText = false;

		String idNode = nodeInfo.getViewIdResourceName();
		String idName = null;

		if (idNode != null) {
			idName = m_nodeLabel.getLabel(idNode);
			if (idName != null) {
				sbText.append(String.format("%s ", idName));
			}
		}

		if (m_selectionReported == false) {
			if (nodeInfo.isSelected() != false) {
				m_selectionReported = true;
				sbText.append("(*) ");
			}
		}

		if (nodeInfo.isCheckable() == true) {
			if (nodeInfo.isChecked() == true) {
				sbText.append("[/] ");
			} else {
				sbText.append("[-] ");
			}
		}

		AccessibilityNodeInfo.RangeInfo rangeInfo = nodeInfo.getRangeInfo();
		if (rangeInfo != null) {
			int type = rangeInfo.getType();
			float min = rangeInfo.getMin();
			float max = rangeInfo.getMax();
			float current = rangeInfo.getCurrent();

			if (type == AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT) {
				// Integer ranges are shown as current/max with truncation. For example, 3.0 of
				// 10.0 gives "3/10 ".
				sbText.append(String.format("%d/%d ", (int) current, (int) max));
			} else {
				int per = 0;

				if (type == AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT) {
					// For percent ranges, current is treated as a 0..1 fraction and rounded. For
					// example, 0.456 gives 46%.
					per = (int) (current * 100.0f + 0.5);
				} else if (max != min) {
					// Other float ranges are normalised to min..max. For example, min=10, max=20,
					// current=15 gives 50%. When max equals min, 0% is reported to avoid dividing
					// by zero.
					current = (current - min) / (max - min);
					per = (int) (current * 100.0f + 0.5);
				} else {
					per = 0;
				}

				sbText.append(String.format("%d%% ", per));
			}
		}

		String text = null;
		String clzDesc = null;

		clzDesc = getClassDesc(nodeInfo);

		CharSequence csText = nodeInfo.getContentDescription();
		// The content description takes precedence over the text, so a node carrying both is read
		// by its description.
		if (csText == null) {
			csText = nodeInfo.getText();
		}

		if (csText != null) {
			fGetText = true;

			// 中身が空の編集不可ノードは、Resource Id を知らせる。
			if (idName == null && isEmptyText(csText) == true && nodeInfo.isEditable() == false
					&& idNode != null) {
				if (m_apps == null) {
					m_apps = ApplicationSettings.getInstance(this);
				}

				if (m_apps.showResourceIdOnEmptyNode != false) {
					text = m_nodeLabel.getResourceId(idNode);
					text = String.format("(%s)", text);
				} else {
					text = "";
				}
			} else {
				LineFinder lineFinder = new LineFinder(csText, nodeInfo.getTextSelectionStart(),
						nodeInfo.getTextSelectionEnd());

				// The search runs only for the source of text change, selection and traversal
				// events. Children are always scanned with fSens false.
				if (fSens != false) {
					lineFinder.search();
				}

				// Selection offsets are shifted by what is already in the buffer, so they index
				// into the combined message. Only the first text node sets them.
				if (m_selFrom < 0) {
					m_selFrom = sbText.length() + lineFinder.selFrom;
					m_selTo = sbText.length() + lineFinder.selTo;
				}
				text = lineFinder.strText;
			}

			if (clzDesc != null) {
				sbText.append(String.format("%s %s\r\n", text, clzDesc));
			} else {
				sbText.append(String.format("%s\r\n", text));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				csText = nodeInfo.getHintText();
				if (csText != null) {
					sbText.append(String.format("%s\r\n", csText.toString()));
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				csText = nodeInfo.getTooltipText();
				if (csText != null) {
					sbText.append(String.format("%s\r\n", csText.toString()));
				}
			}
		} else {
			int count = nodeInfo.getChildCount();

			if (count == 0) {
				if (idName == null && nodeInfo.isEditable() == false && idNode != null) {
					if (m_apps == null) {
						m_apps = ApplicationSettings.getInstance(this);
					}

					if (m_apps.showResourceIdOnEmptyNode != false) {
						text = m_nodeLabel.getResourceId(idNode);
						// No line break follows here, so the next node's output continues on the
						// same line.
						sbText.append(String.format("(%s)", text));
					}
				} else if (clzDesc != null) {
					sbText.append(String.format("%s\r\n", clzDesc));
				}
			}

			for (int i = 0; i < count; i++) {
				AccessibilityNodeInfo ninf = NodeInfoRecycler.add(nodeInfo.getChild(i));
				if (ninf != null) {
					fGetText |= scanNodeInfoSub(ninf, sbText, false);
					NodeInfoRecycler.recycle(ninf);
				}
			}
		}

		return fGetText;
	}
}
