/*
 * Connects an Android WebView page to the app's own key navigation, list dialogs and page-history
 * features. Each request loads a script from the assets "scripts/" folder, often fills it in with
 * String.format, and injects it as a javascript: URL that passes the script's value to a
 * window.MyWebView method named like one of the @JavascriptInterface methods here. Those callbacks
 * arrive off the UI thread, so most of them post their work to m_handler. viewResult parses the
 * page outline into m_tagList, m_idList and m_pageText, and m_pageCurPos is a character position
 * into that text. Navigation and dialogs read these fields, and actions that change the page
 * schedule a delayed rescan to rebuild them.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the parsed outline of the loaded page and turns key, menu and dialog actions on it into
 * injected scripts and list or edit dialogs.
 */
public class BmsWebView {

	/**
	 * Holds the same object as m_activity and is used for resources, assets and the clipboard.
	 */
	protected Context m_context;
	protected WebBrowserActivity m_activity;
	/**
	 * Cleared by onDestroy, after which any method that touches the view throws
	 * NullPointerException.
	 */
	protected WebView m_webView;
	/**
	 * When false, syncCurPos does nothing and pageHistory fetches the page text by script instead
	 * of using m_pageText.
	 */
	protected boolean m_bmsLink;
	protected Globals m_gbl;
	/**
	 * Rebuilt from the "tagList:" line of each viewResult reply; its fromPos and toPos values
	 * index into m_pageText.
	 */
	protected TagList m_tagList;
	/**
	 * Built by viewResult and replaced by viewTagIdList_forNoLink, whose list onTagIdSelected then
	 * indexes.
	 */
	protected TagIdList m_idList;
	/**
	 * Set by onFormSubmitJS, cleared before each clickElement, and handed out once by
	 * getRequestedParams.
	 */
	protected String m_requestedParams;
	/**
	 * List behind the last tag-text dialog, so a selection index can be mapped back to its
	 * tagOrder.
	 */
	protected TagTextList m_tagTextList;
	/**
	 * Page text that follows the three header lines of the last viewResult reply; null until the
	 * first reply arrives.
	 */
	protected String m_pageText;
	/**
	 * Current character position in m_pageText, moved by navigation, list selections and
	 * setCurPosJS.
	 */
	protected int m_pageCurPos;

	/**
	 * Fragment taken from the last same-page link; the delayed rescan in jumpToJS reads it.
	 */
	protected String m_jumpHash;

	/**
	 * Tag name and index of the element last acted on, so the rescan after the action can restore
	 * the position when the script reports none.
	 */
	protected String m_rescanTagName;
	protected int m_rescanTagIndex;

	/**
	 * Title stored before getTagText, because onGetTagTextJS receives only the script's text and
	 * needs it to label the dialog.
	 */
	protected String m_targetTagTextName;

	/**
	 * Set from outside through setCurrentUrl, or by pageHistory; jumpToJS and onPageHistory do
	 * nothing while it is null.
	 */
	protected String m_currentUrl;

	/**
	 * Created at field initialisation, so it posts to the looper of the thread that constructs
	 * this object; JavaScript callbacks use it to reach that thread.
	 */
	protected Handler m_handler = new Handler();

	/**
	 * Switched by toggleEnableLogging; it gates the log output of sendDbgInfo and
	 * showFormDlg(String).
	 */
	protected boolean m_fEnableLogging = false;

	/**
	 * The activity serves as both context and owner, and m_gbl comes from its m_gbl field; both
	 * lists start empty and the page text stays null.
	 */
	public BmsWebView(WebBrowserActivity activity, WebView webView,
			boolean bmsLink) {
		m_context = activity;
		m_activity = activity;
		m_webView = webView;
		m_bmsLink = bmsLink;
		m_gbl = activity.m_gbl;
		m_tagList = new TagList();
		m_idList = new TagIdList();
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onDestroy() {
		m_webView = null;
	}

	public String getCurrentUrl() {
		return m_currentUrl;
	}

	public String setCurrentUrl(String url) {
		m_currentUrl = url;
		return m_currentUrl;
	}

	/**
	 * Read-once: the stored parameters are cleared, so a second call returns null until the next
	 * form submit reports new ones.
	 */
	public String getRequestedParams() {
		String params = m_requestedParams;
		m_requestedParams = null;
		return params;
	}

	public boolean getEnableLogging() {
		return m_fEnableLogging;
	}

	public Handler getHandler() {
		return m_handler;
	}

	/**
	 * Reads scripts/fileName from the assets line by line and joins the lines with CRLF. If the
	 * read returns null, the fallback expression document.documentElement.outerHTML is returned
	 * instead, so the injected URL still holds a valid expression. Most callers pass the result to
	 * String.format, which makes the script a format string in which a literal percent sign must
	 * appear doubled.
	 */
	protected String loadScript(String fileName) {
		DataIOUtil util = new DataIOUtil(m_activity, true);
		ReadFromAssets readText =
			new ReadFromAssets(m_context.getApplicationContext());
		List<String> lines = null;

		lines = readText.readTextList("scripts/" + fileName);

		String text = "document.documentElement.outerHTML";
		if( lines != null ) text = DataIOUtil.strListToString(lines, "\r\n");
        return text;
	}

	public void addWindow_OnChangeEvent() {
		// evalJS discards the value it receives, so only the script's effects inside the page
		// matter.
		String js = loadScript("windowOnChange.js");
		m_webView.loadUrl("javascript:window.MyWebView.evalJS( "+ js +" );");
	}

	public void addWindow_OnClickEvent() {
		String js = loadScript("inputSubmitOnClick.js");
	    m_webView.loadUrl("javascript:window.MyWebView.evalJS( "+ js +" );");
	}

	@JavascriptInterface
	public void onChangeEvent() {
		m_gbl.m_windowLink.playBeepStr(m_activity, "C32WC");
	}

	/**
	 * With a null id scanPageInfo keeps the pending rescan position, which is what the delayed
	 * rescans after clicks and edits rely on.
	 */
	public void rescanPageInfo(String idRef) {
		scanPageInfo(idRef);
	}

	public void setRescanViewPos(TagInfo viewInfo) {
		m_rescanTagName = viewInfo.tagName;
		m_rescanTagIndex = viewInfo.tagIndex;
	}

	/**
	 * Returns -1 when no target is pending; otherwise it returns whatever position
	 * m_tagList.scanViewPos finds for the stored tag name and index.
	 */
	public int calcRescanViewPos() {
		if( m_rescanTagName == null ) return -1;
		return m_tagList.scanViewPos(m_rescanTagName, m_rescanTagIndex);
	}

	public void clearRescanViewPos() {
		m_rescanTagName = null;
	}

	/**
	 * Null and empty ids both become "", but only a non-empty id clears the stored rescan target,
	 * so jumping to a named id is not overridden by the last element position.
	 */
	public void scanPageInfo(String idRef) {
		if( idRef == null ) { idRef = ""; }
		else if( idRef.length() > 0 ) { clearRescanViewPos(); }
		else { idRef = ""; }

		int showAllItems = (m_gbl.m_webData.browser.showAllItems ? 1 : 0);
		String js = loadScript("onLoadWithId.js");
		// The script takes the id as %s and the show-all flag as 0 or 1; for example id "top" with
		// show-all on gives format(js, "top", 1).
		js = String.format(js, idRef, showAllItems);
		m_webView.loadUrl("javascript:window.MyWebView.viewResult( "+ js +" );");
	}

	@JavascriptInterface
	public void viewResult(final String result) {
		// Called on the JavaScript thread; the processing is posted to the handler.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				int idxOfNum, textLen, idxOfVal;
				String text = result;

				// Scan TagList (first line)
				int iCount0 = text.indexOf("tagList:");
				String tagList = null;
				if( iCount0 == 0 ) {
					// 8 is the length of "tagList:", so the value runs from there to the first
					// newline.
					idxOfNum = 8;
					iCount0 = text.indexOf("\n");
					if( iCount0 >= 0 ) {
						textLen = iCount0 - idxOfNum;
						tagList = text.substring(idxOfNum, idxOfNum + textLen);
						idxOfVal = (iCount0 + 1);
						text = text.substring(idxOfVal);
					}
				}
				// Scan IdList (second line)
				String idList = null;
				iCount0 = text.indexOf("idList:");
				if( iCount0 == 0 ) {
					// 7 is the length of "idList:".
					idxOfNum = 7;
					iCount0 = text.indexOf("\n");
					if( iCount0 >= 0 ) {
						textLen = iCount0 - idxOfNum;
						idList = text.substring(idxOfNum, idxOfNum + textLen);
						idxOfVal = (iCount0 + 1);
						text = text.substring(idxOfVal);
					}
				}
				// Scan ActivePos (third line)
				int activePos = -1;
				iCount0 = text.indexOf("activePos:");
				if( iCount0 == 0 ) {
					// 10 is the length of "activePos:".
					idxOfNum = 10;
					iCount0 = text.indexOf("\n");
					if( iCount0 >= 0 ) {
						textLen = iCount0 - idxOfNum;
						String strActivePos = text.substring(idxOfNum, idxOfNum + textLen);
						activePos = Integer.parseInt(strActivePos);
						idxOfVal = (iCount0 + 1);
						text = text.substring(idxOfVal);
					}
				}

				m_tagList.setup(tagList);
				m_idList.setup(idList);

				// calc rescan position
				if( activePos <= 0 ) {
					activePos = calcRescanViewPos();
				}
				// Cleared straight away so a stored target applies to one rescan only.
				clearRescanViewPos();

				// store info
				m_pageText = text;
				m_pageCurPos = activePos;
				// getTitle is a WebView call, which is one reason this work runs on the handler
				// thread and not on the JavaScript callback thread.
				String title = m_webView.getTitle();
				m_gbl.m_windowLink.onLoadWeb(m_activity, m_webView, title, text, activePos);
			}
		});
	}

	/**
	 * Builds one line per tag from its slice of m_pageText and opens a list dialog with curPos
	 * preselected. The titles are formatted before the null check, so a page that has not been
	 * scanned yet shows nothing. A tag range outside the text throws
	 * StringIndexOutOfBoundsException.
	 */
	public void showTagList(final String listName, final List<TagInfo> tagList, final int curPos) {
		String title = String.format(
			m_context.getText(R.string.webTagList_title_param).toString(), listName);
		String purpose = String.format(
			m_context.getText(R.string.webTagList_purpose_param).toString(),
			tagList.size(), listName);
		if( m_pageText == null ) return;

		List<String> lineList = new ArrayList<String>();
		for(int ii = 0; ii < tagList.size(); ii++) {
			TagInfo tag = tagList.get(ii);
			// For example a first tag whose range covers "Intro" gives the line "1 Intro".
			String line = String.format("%d %s", (ii + 1), m_pageText.substring(tag.fromPos, tag.toPos));
			lineList.add(line);
		}
		new BmsListBoxParams(m_activity, title, lineList, curPos ) {
			@Override
			public void onResult() {
				if( result == 1 ) {
					if( selection >= 0 ) {
						// Moves the current position to the start of the chosen tag and reports
						// the new position through the window link.
						m_pageCurPos = tagList.get(selection).fromPos;
						m_gbl.m_windowLink.onWebPosChange(m_activity, m_webView, m_pageCurPos);
					}
				}
			}
		}.setPurpose(-1, -1, purpose).show();
	}

	/**
	 * Keeps the tags that pass tagCheck and preselects the last match, in list order, whose start
	 * is at or before m_pageCurPos. For example matches starting at 5, 40 and 90 with the position
	 * at 50 preselect index 1; when no match starts before the position, the first item stays
	 * selected.
	 */
	public void showTagList(String listName, String[] tagNameList) {
		int selected = 0, itemNo = 0, curPos = m_pageCurPos;
	
		List<TagInfo> viewList = new ArrayList<TagInfo>();
		for(int ii = 0; ii < m_tagList.size(); ii++) {
			TagInfo tag = m_tagList.get(ii);
			if( !tag.tagCheck(tagNameList) ) continue;

			viewList.add(tag);
			if( tag.fromPos <= curPos ) selected = itemNo;
			itemNo++;
		}

		// With no matching tags a long toast names the list and no dialog opens.
		if( viewList.size() == 0 ) {
			String msg = String.format(
				m_context.getText(R.string.webTagList_no_tags_param).toString(),
				listName);
			BmsToast toast = BmsToast.makeText(m_activity, msg, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		showTagList(listName, viewList, selected);
	}

	/**
	 * Section list covers the six heading levels.
	 */
	public void showSectionTagList() {
		String title = m_context.getText(R.string.section_list_title).toString();
		String[] tagList = {"H1", "H2", "H3", "H4", "H5", "H6"};
		showTagList(title, tagList);
	}

	public void showFormTagList() {
		String title = m_context.getText(R.string.form_list_title).toString();
		String[] tagList = {"FORM"};
		showTagList(title, tagList);
	}

	/**
	 * Lists and tables share one dialog.
	 */
	public void showListTableTagList() {
		String title = m_context.getText(R.string.list_table_list_title).toString();
		String[] tagList = {"UL", "OL", "DL", "TABLE"};
		showTagList(title, tagList);
	}

	/**
	 * Same selection rule as showTagList(String, String[]), but filters with isLinkTag instead of
	 * a name list.
	 */
	public void showLinkTagList() {
		int selected = 0, itemNo = 0, curPos = m_pageCurPos;
		String title = m_context.getText(R.string.link_list_title).toString();
		List<TagInfo> viewList = new ArrayList<TagInfo>();
		for(int ii = 0; ii < m_tagList.size(); ii++) {
			TagInfo tag = m_tagList.get(ii);
			if( !tag.isLinkTag() ) continue;

			viewList.add(tag);
			if( tag.fromPos <= curPos ) selected = itemNo;
			itemNo++;
		}

		if( viewList.size() == 0 ) {
			String msg = String.format(
				m_context.getText(R.string.webTagList_no_tags_param).toString(),
				title);
			BmsToast toast = BmsToast.makeText(m_activity, msg, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		showTagList(title, viewList, selected);
	}

	/**
	 * Parses a getTagText reply: "tagCount:<n>\n", "curTagIndex:<n>\n", "tagList:<data>\n", then
	 * the text that the tag ranges index. The work is posted because the reply arrives on the
	 * JavaScript callback thread. A header that is missing leaves its value at -1 or null.
	 */
	public void viewTagList_forNoLink(String listName, final String result) {
		final String curListName = listName;
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				int idxOfNum, textLen, idxOfVal;
				int tagCount = -1;
				int curTagIndex = -1;
				String text = result;

				// Scan TagCount (first line)
				int iCount0 = text.indexOf("tagCount:");
				if( iCount0 == 0 ) {
					// 9 is the length of "tagCount:".
					idxOfNum = 9;
					iCount0 = text.indexOf("\n");
					if( iCount0 >= 0 ) {
						textLen = iCount0 - idxOfNum;
						String strTagCount = text.substring(idxOfNum, idxOfNum + textLen);
						tagCount = Integer.parseInt(strTagCount);
						idxOfVal = (iCount0 + 1);
						text = text.substring(idxOfVal);
					}
				}
				// Scan CurTagIndex (second line)
				iCount0 = text.indexOf("curTagIndex:");
				if( iCount0 == 0 ) {
					// 12 is the length of "curTagIndex:".
					idxOfNum = 12;
					iCount0 = text.indexOf("\n");
					if( iCount0 >= 0 ) {
						textLen = iCount0 - idxOfNum;
						String strCurIndex = text.substring(idxOfNum, idxOfNum + textLen);
						curTagIndex = Integer.parseInt(strCurIndex);
						idxOfVal = (iCount0 + 1);
						text = text.substring(idxOfVal);
					}
				}
				// Scan TagList (third line)
				String tagList = null;
				iCount0 = text.indexOf("tagList:");
				if( iCount0 == 0 ) {
					idxOfNum = 8;
					iCount0 = text.indexOf("\n");
					if( iCount0 >= 0 ) {
						textLen = iCount0 - idxOfNum;
						tagList = text.substring(idxOfNum, idxOfNum + textLen);
						idxOfVal = (iCount0 + 1);
						text = text.substring(idxOfVal);
					}
				}

				// call dialog box
				if( tagCount == 0 ) {
					String info =
						String.format(
							m_context.getText(R.string.webTagList_no_tags_param).toString(),
							curListName);
					BmsToast toast = BmsToast.makeText(m_activity, info, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// A fresh list replaces the previous one so onTagTextSelected resolves indexes
					// against the list now on screen.
					m_tagTextList = new TagTextList();
					m_tagTextList.setup(tagList);
					showTagTextList(curListName, m_tagTextList, text, curTagIndex);
				}
			}
		});
	}

	/**
	 * The preselection compares tagOrder with curTagIndex rather than text positions. For example
	 * tagOrder values 3, 8 and 15 with curTagIndex 10 preselect item 1. Lines are cut from the
	 * reply text passed in, not from m_pageText.
	 */
	public void showTagTextList(final String listName, final List<TagInfo> tagList,
			String text, final int curTagIndex) {
		String title = String.format(
			m_context.getText(R.string.webTagList_title_param).toString(), listName);
		String purpose = String.format(
			m_context.getText(R.string.webTagList_purpose_param).toString(),
			tagList.size(), listName);

		List<String> lineList = new ArrayList<String>();
		int curPos = 0;
		for(int ii = 0; ii < tagList.size(); ii++) {
			TagInfo tag = tagList.get(ii);
			if( tag.tagOrder <= curTagIndex ) curPos = ii;
			String line = String.format("%d %s", (ii + 1), text.substring(tag.fromPos, tag.toPos));
			lineList.add(line);
		}
		new BmsListBoxParams(m_activity, title, lineList, curPos ) {
			@Override
			public void onResult() {
				if( result == 1 ) {
					if( selection >= 0 ) {
						onTagTextSelected(selection);
					}
				}
			}
		}.setPurpose(-1, -1, purpose).show();
	}

	/**
	 * Ignores the selection when no list exists or the index is out of range; otherwise it
	 * activates the element through its tagOrder.
	 */
	protected void onTagTextSelected(int selected) {
		if( m_tagTextList == null ) return;
		if( selected < 0 || selected >= m_tagTextList.size() ) return;

		TagInfo tag = m_tagTextList.get(selected);
		setActiveElement(tag.tagOrder);
	}

	/**
	 * Stores the dialog title, then requests the semicolon-terminated tag names; onGetTagTextJS
	 * shows the result later.
	 */
	public void showSectionTagList_forNoLink() {
		m_targetTagTextName = m_context.getText(R.string.section_list_title).toString();
		getTagText("H1;H2;H3;H4;H5;H6;");
	}

	public void showFormTagList_forNoLink() {
		m_targetTagTextName = m_context.getText(R.string.form_list_title).toString();
		getTagText("Form;");
	}

	public void showListTableTagList_forNoLink() {
		m_targetTagTextName = m_context.getText(R.string.list_table_list_title).toString();
		getTagText("UL;OL;DL;TABLE;");
	}

	public void showLinkTagList_forNoLink() {
		m_targetTagTextName = m_context.getText(R.string.link_list_title).toString();
		getTagText("A;");
	}

	/**
	 * Preselects the last id whose start is at or before m_pageCurPos, or the first id when none
	 * is.
	 */
	public void showTagIdList() {
		if( m_idList.size() == 0 ) {
			String msg = m_context.getText(R.string.webTagIdList_no_ids).toString();
			BmsToast toast = BmsToast.makeText(m_activity, msg, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		int selected = 0, curPos = m_pageCurPos;
		for(int ii = 0; ii < m_idList.size(); ii++) {
			TagIdInfo idTag = m_idList.get(ii);
			if( idTag.fromPos <= curPos ) selected = ii;
		}
		showTagIdList(m_idList, selected);
	}

	/**
	 * Each line is "n id: text", with the element text cut down by top10Lines. Choosing an item
	 * with OK adds that id to the activity's favorites.
	 */
	public void showTagIdList(final List<TagIdInfo> idList, final int curPos) {
		String title = m_context.getText(R.string.webTagIdList_title).toString();
		String purpose = String.format(
			m_context.getText(R.string.webTagIdList_purpose_param).toString(),
			idList.size());
		if( m_pageText == null ) return;

		List<String> lineList = new ArrayList<String>();
		for(int ii = 0; ii < idList.size(); ii++) {
			TagIdInfo idTag = idList.get(ii);
			String line = String.format("%d %s: %s", (ii + 1), idTag.id,
				top10Lines(m_pageText.substring(idTag.fromPos, idTag.toPos)) );
			lineList.add(line);
		}
		new BmsListBoxParams(m_activity, title, lineList, curPos ) {
			@Override
			public void onResult() {
				if( result == 1 ) {
					if( selection >= 0 ) {
						TagIdInfo idTag = idList.get(selection);
						m_activity.addFavoritesIdRef(idTag.id);
					}
				}
			}
		}.setPurpose(-1, -1, purpose).show();
	}

	public void showTagIdList_forNoLink() {
		getTagIdText();
	}

	/**
	 * Sends the centre of the last focus rectangle as fractions of the WebView's width and height,
	 * or -1,-1 when there is no rectangle or the centre lies outside the view. For example a
	 * centre of (300, 500) with the view at (0, 100) and size 600x800 gives (0.5, 0.5).
	 */
	public void getTagIdText() {
		float curPosX = -1, curPosY = -1;
		Rect curRect = MainActivity.getLastFocusRect();
		if( curRect != null ) {
			// Integer division, so an odd sum of edges rounds the centre down.
			int actx = (int)((curRect.left + curRect.right) / 2);
			int acty = (int)((curRect.top + curRect.bottom) / 2);
			int[] avPos = new int[2];

			avPos[0] = avPos[1] = 0;
			m_webView.getLocationOnScreen(avPos);
			int width = m_webView.getWidth();
			int height = m_webView.getHeight();

			if( avPos[0] <= actx && actx < avPos[0] + width
			 && avPos[1] <= acty && acty < avPos[1] + height ) {
				float wvx = (float)(actx - avPos[0]) / width;
				float wvy = (float)(acty - avPos[1]) / height;
				curPosX = wvx;
				curPosY = wvy;
			}
		}

		int showAllItems = (m_gbl.m_webData.browser.showAllItems ? 1 : 0);
		String js = loadScript("getTagIdText.js");
		// Arguments in script order: the show-all flag as 0 or 1, then the two fractions.
		js = String.format(js, showAllItems, curPosX, curPosY);
		callJS("onGetTagIdTextJS", js);
	}

	@JavascriptInterface
	public void onGetTagIdTextJS(String result) {
		viewTagIdList_forNoLink(result);
	}

	/**
	 * Same three-header parse as viewTagList_forNoLink, with "tagIdCount:" and "curIdIndex:" (11
	 * characters each) and "tagIdList:" (10 characters). When the count is not 0, the new list
	 * replaces m_idList, so onTagIdSelected resolves selections against it.
	 */
	public void viewTagIdList_forNoLink(final String result) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				int idxOfNum, textLen, idxOfVal;
				int tagCount = -1;
				int curTagIndex = -1;
				String text = result;

				// Scan TagCount (first line)
				int iCount0 = text.indexOf("tagIdCount:");
				if( iCount0 == 0 ) {
					idxOfNum = 11;
					iCount0 = text.indexOf("\n");
					if( iCount0 >= 0 ) {
						textLen = iCount0 - idxOfNum;
						String strTagCount = text.substring(idxOfNum, idxOfNum + textLen);
						tagCount = Integer.parseInt(strTagCount);
						idxOfVal = (iCount0 + 1);
						text = text.substring(idxOfVal);
					}
				}
				// Scan CurTagIndex (second line)
				iCount0 = text.indexOf("curIdIndex:");
				if( iCount0 == 0 ) {
					idxOfNum = 11;
					iCount0 = text.indexOf("\n");
					if( iCount0 >= 0 ) {
						textLen = iCount0 - idxOfNum;
						String strCurIndex = text.substring(idxOfNum, idxOfNum + textLen);
						curTagIndex = Integer.parseInt(strCurIndex);
						idxOfVal = (iCount0 + 1);
						text = text.substring(idxOfVal);
					}
				}
				// Scan TagList (third line)
				String tagList = null;
				iCount0 = text.indexOf("tagIdList:");
				if( iCount0 == 0 ) {
					idxOfNum = 10;
					iCount0 = text.indexOf("\n");
					if( iCount0 >= 0 ) {
						textLen = iCount0 - idxOfNum;
						tagList = text.substring(idxOfNum, idxOfNum + textLen);
						idxOfVal = (iCount0 + 1);
						text = text.substring(idxOfVal);
					}
				}

				// call dialog box
				if( tagCount == 0 ) {
					String info =
						m_context.getText(R.string.webTagIdList_no_ids).toString();
					BmsToast toast = BmsToast.makeText(m_activity, info, Toast.LENGTH_LONG);
					toast.show();
				} else {
					m_idList = new TagIdList();
					m_idList.setup(tagList);
					showTagIdTextList(m_idList, text, curTagIndex);
				}
			}
		});
	}

	/**
	 * Preselects the last id whose fromPos is at or before curPos, or the first id when none is;
	 * the lines are cut from the reply text.
	 */
	public void showTagIdTextList(final List<TagIdInfo> idList, String text, final int curPos) {
		String title = m_context.getText(R.string.webTagIdList_title).toString();
		String purpose = String.format(
			m_context.getText(R.string.webTagIdList_purpose_param).toString(),
			idList.size());

		List<String> lineList = new ArrayList<String>();
		int selected = 0;
		for(int ii = 0; ii < idList.size(); ii++) {
			TagIdInfo idTag = idList.get(ii);
			if( idTag.fromPos <= curPos ) selected = ii;
			String line = String.format("%d %s: %s", (ii + 1), idTag.id,
				top10Lines(text.substring(idTag.fromPos, idTag.toPos)) );
			lineList.add(line);
		}
		new BmsListBoxParams(m_activity, title, lineList, selected ) {
			@Override
			public void onResult() {
				if( result == 1 ) {
					if( selection >= 0 ) {
						onTagIdSelected(selection);
					}
				}
			}
		}.setPurpose(-1, -1, purpose).show();
	}

	/**
	 * Split with limit 0 drops trailing empty strings, and at most the first ten lines are
	 * rejoined with "\n". For example "a\nb\n" gives "a\nb", and an empty string gives "".
	 */
	protected String top10Lines(String text) {
		String[] lines = text.split("\n", 0);
		int lineCount = lines.length;
		if( lineCount > 10 ) lineCount = 10;
		StringBuilder ret = new StringBuilder();
		for(int ii = 0; ii < lineCount; ii++) {
			if( ii > 0 ) ret.append("\n");
			ret.append(lines[ii]);
		}
		return ret.toString();
	}

	/**
	 * Ignores a missing list or an out-of-range index; otherwise it adds the chosen id to
	 * favorites.
	 */
	protected void onTagIdSelected(int selected) {
		if( m_idList == null ) return;
		if( selected < 0 || selected >= m_idList.size() ) return;

		TagIdInfo tag = m_idList.get(selected);
		m_activity.addFavoritesIdRef(tag.id);
	}

	/**
	 * The URL is passed through encodeUrl before loading; see fixEncode for the characters that
	 * stay unescaped.
	 */
	public void gotoUrl(String url) {
		url = encodeUrl(url);
		m_webView.loadUrl(url);
	}

	public void onGoHomepage() {
		String url = m_gbl.m_webData.browser.homePage.url;
		url = encodeUrl(url);	// "%23" -> "#"
		m_webView.loadUrl(url);
	}

	/**
	 * Stores the decoded form of the current URL, which onGoHomepage encodes again before loading,
	 * then speaks a confirmation that includes the title.
	 */
	public void onSetAsHomepageCommand() {
		String title = m_webView.getTitle();
		String url = m_webView.getUrl();
		url = decodeUrl(url);
		WebData_PageInfo homePage = new WebData_PageInfo(title, url);
		m_gbl.m_webData.browser.homePage = homePage;
		m_gbl.m_windowLink.speakText(m_activity,
			String.format(
				m_context.getText(R.string.set_homepage_param).toString(),
				title) );
	}

	public boolean getShowAllItems() {
		return m_gbl.m_webData.browser.showAllItems;
	}

	/**
	 * Rescans after the change so the outline reflects the new setting; a null id keeps any
	 * pending rescan target.
	 */
	public void setShowAllItems(boolean showAll) {
		m_gbl.m_webData.browser.showAllItems = showAll;
		rescanPageInfo(null);
	}

	public void onGoBack() {
		m_webView.goBack();
	}

	public void onGoForward() {
		m_webView.goForward();
	}

	protected void onBmsSelectedOnWebView(int curPos) {
		m_pageCurPos = curPos;
	}

	/**
	 * Any bit in 0x03 of metaFlags makes the key unhandled (false). Bit 0x04 reverses the search.
	 * Enter clicks at the position, Tab cycles through interactive controls, and letters or digits
	 * pick tag groups. For example 'H' with metaFlags 0x04 searches backwards through H1 to H6.
	 * Every other action is still reported as handled.
	 */
	protected boolean onBmsKeyOnWebView(int action, int metaFlags, int curPos) {
		String[] findTags = null;
		int metaEffectiveMask = 0x03;
		int metaReverseMask = 0x04;	// search backwards when set
		if( (metaFlags & metaEffectiveMask) != 0 ) return false;

		if( action == '\r' ) {
			clickAtPos(curPos);
			return true;
		}
		else if( action == '\t' ) {
			// Names use the "TAG/type" form found in the tag list, so input types can be told
			// apart.
			String[] tagList = {
				"A",
				"INPUT/text",		"INPUT/search",		"INPUT/tel",		"INPUT/url",	"INPUT/email",
				"INPUT/password",	"INPUT/number",		"INPUT/range",
				"INPUT/button",		"INPUT/submit", "INPUT/reset",	"INPUT/image",	"BUTTON/button",
				"BUTTON/submit",	"BUTTON/reset",
				"INPUT/checkbox",	"SELECT",
				"INPUT/radio",
				};
			if( (metaFlags & metaReverseMask) == 0 ) moveToNextTag(curPos, tagList);
			else moveToPreviousTag(curPos, tagList);
			return true;
		}

		if( action == 'H' ) findTags = new String[]{"H1", "H2", "H3", "H4", "H5", "H6"};	// h-
		else if( action == 'L' ) findTags = new String[]{"UL", "OL", "DL"};				// l-
		else if( action == 'I' ) findTags = new String[]{"LI", "DT", "DD"};				// i-
		else if( action == 'T' ) findTags = new String[]{"TABLE"};						// t-
		else if( action == 'K' ) findTags = new String[]{"A"};							// k-
		else if( action == 'F' ) findTags = new String[]{"FORM"};						// f-
		else if( action == 'E' ) {
			findTags = new String[]{"INPUT/text", "INPUT/search", "INPUT/tel", "INPUT/url",
				"INPUT/email", "INPUT/password", "INPUT/number", "INPUT/range"};
		}					// e-
		else if( action == 'B' ) {
			findTags = new String[]{"INPUT/button", "INPUT/submit", "INPUT/reset", "INPUT/image",
				"BUTTON/button", "BUTTON/submit", "BUTTON/reset"};
		}	// b-
		else if( action == 'X' ) findTags = new String[]{"INPUT/checkbox"};				// x-
		else if( action == 'C' ) findTags = new String[]{"SELECT"};						// c-
		else if( action == 'R' ) findTags = new String[]{"INPUT/radio"};					// r-
		else if( action == 'G' ) findTags = new String[]{"IMG"};							// g-

		else if( action == '1' ) findTags = new String[]{"H1"};							// 1
		else if( action == '2' ) findTags = new String[]{"H2"};							// 2
		else if( action == '3' ) findTags = new String[]{"H3"};							// 3
		else if( action == '4' ) findTags = new String[]{"H4"};							// 4
		else if( action == '5' ) findTags = new String[]{"H5"};							// 5
		else if( action == '6' ) findTags = new String[]{"H6"};							// 6

		if( findTags != null ) {
			if( (metaFlags & metaReverseMask) == 0 ) moveToNextTag(curPos, findTags);
			else moveToPreviousTag(curPos, findTags);
		}

		return true;
	}

	/**
	 * Same mapping as onBmsKeyOnWebView, but letters match in either case and the shifted digits
	 * !"#$%& also select heading levels 1 to 6. Unlike the key handler, it returns false for a
	 * character with no mapping.
	 */
	protected boolean onBmsCharOnWebView(int charCode, int metaFlags, int curPos) {
		String[] findTags = null;
		int metaEffectiveMask = 0x03;
		int metaReverseMask = 0x04;	// search backwards when set
		if( (metaFlags & metaEffectiveMask) != 0 ) return false;

		if( charCode == 'H' || charCode == 'h' ) findTags = new String[]{"H1", "H2", "H3", "H4", "H5", "H6"};	// h H
		else if( charCode == 'L' || charCode == 'l' ) findTags = new String[]{"UL", "OL", "DL"};	// l L
		else if( charCode == 'I' || charCode == 'i' ) findTags = new String[]{"LI", "DT", "DD"};	// i I
		else if( charCode == 'T' || charCode == 't' ) findTags = new String[]{"TABLE"};				// t T
		else if( charCode == 'K' || charCode == 'k' ) findTags = new String[]{"A"};					// k K
		else if( charCode == 'F' || charCode == 'f' ) findTags = new String[]{"FORM"};				// f F
		else if( charCode == 'E' || charCode == 'e' ) findTags = new String[]{
			"INPUT/text", "INPUT/search", "INPUT/tel", "INPUT/url",
			"INPUT/email", "INPUT/password", "INPUT/number", "INPUT/range"};		//  e-
		else if( charCode == 'B' || charCode == 'b' ) findTags = new String[]{
			"INPUT/button", "INPUT/submit", "INPUT/reset", "INPUT/image",
			"BUTTON/button", "BUTTON/submit", "BUTTON/reset"};	//  b-
		else if( charCode == 'X' || charCode == 'x' ) findTags = new String[]{"INPUT/checkbox"};	// x-
		else if( charCode == 'C' || charCode == 'c' ) findTags = new String[]{"SELECT"};			// c-
		else if( charCode == 'R' || charCode == 'r' ) findTags = new String[]{"INPUT/radio"};		// r-
		else if( charCode == 'G' || charCode == 'g' ) findTags = new String[]{"IMG"};				// g-

		else if( charCode == '!' ) findTags = new String[]{"H1"};									// !
		else if( charCode == '"' ) findTags = new String[]{"H2"};									// "
		else if( charCode == '#' ) findTags = new String[]{"H3"};									// #
		else if( charCode == '$' ) findTags = new String[]{"H4"};									// $
		else if( charCode == '%' ) findTags = new String[]{"H5"};									// %
		else if( charCode == '&' ) findTags = new String[]{"H6"};									// &

		else if( charCode == '1' ) findTags = new String[]{"H1"};									// 1
		else if( charCode == '2' ) findTags = new String[]{"H2"};									// 2
		else if( charCode == '3' ) findTags = new String[]{"H3"};									// 3
		else if( charCode == '4' ) findTags = new String[]{"H4"};									// 4
		else if( charCode == '5' ) findTags = new String[]{"H5"};									// 5
		else if( charCode == '6' ) findTags = new String[]{"H6"};									// 6

		if( findTags != null ) {
			if( (metaFlags & metaReverseMask) == 0 ) moveToNextTag(curPos, findTags);
			else moveToPreviousTag(curPos, findTags);
			return true;
		}

		return false;
	}

	/**
	 * A negative result from nextTag means no match, which is answered with a beep instead of a
	 * move.
	 */
	public boolean moveToNextTag(int curPos, String[] tagNameList) {
		int nextPos = m_tagList.nextTag(curPos, tagNameList);
		if( nextPos >= 0 ) {
			m_pageCurPos = nextPos;
			m_gbl.m_windowLink.onWebPosChange(m_activity, m_webView, m_pageCurPos);
			return true;
		}

		// Not found.
		String beepStr = "-G8";
		m_gbl.m_windowLink.playBeepStr(m_activity, beepStr);
		return false;
	}

	/**
	 * Mirror of moveToNextTag that searches backwards from curPos.
	 */
	public boolean moveToPreviousTag(int curPos, String[] tagNameList) {
		int prevPos = m_tagList.previousTag(curPos, tagNameList);
		if( prevPos >= 0 ) {
			m_pageCurPos = prevPos;
			m_gbl.m_windowLink.onWebPosChange(m_activity, m_webView, m_pageCurPos);
			return true;
		}

		// Not found.
		String beepStr = "-G8";
		m_gbl.m_windowLink.playBeepStr(m_activity, beepStr);
		return false;
	}

	/**
	 * Among link, button, submit, editable, checkable and chooseable tags, picks the one whose
	 * isCoverPosition value for curPos is positive and smallest; on a tie the first one in list
	 * order wins. For example covers of 120 and 8 select the second tag. The chosen tag goes to
	 * the first matching handler in the order below. Returns false when nothing covers the
	 * position.
	 */
	public boolean clickAtPos(int curPos) {
		int selectedTag = -1, minCover = 0;
		for(int ii = 0; ii < m_tagList.size(); ii++) {
			TagInfo tag = m_tagList.get(ii);
			if( !tag.isLinkTag() && !tag.isButtonTag() && !tag.isSubmitTag()
			 && !tag.isEditableTag() && !tag.isCheckableTag() && !tag.isChooseableTag() ) continue;

			int cover = tag.isCoverPosition(curPos);
			if( cover > 0 ) {
				if( selectedTag < 0 || minCover > cover ) {
					selectedTag = ii;
					minCover = cover;
				}
			}
		}

		if( selectedTag >= 0 ) {
			TagInfo tag = m_tagList.get(selectedTag);
			if( tag.isLinkTag() ) {
				clickLink(tag);
				return true;
			} else if( tag.isButtonTag() ) {
				clickElement(tag);
				return true;
			} else if( tag.isSubmitTag() ) {
				clickElement(tag);
				return true;
			} else if( tag.isEditableTag() ) {
				String attribName = "value";
				editElementAttribValue(tag, attribName);
				return true;
			} else if( tag.isCheckableTag() ) {
				checkElement(tag);
				return true;
			} else if( tag.tagName.equals("FORM") && tag.tagIndex >= 0 ) {
				showFormDlg(tag.tagIndex);
			}
			if( tag.isChooseableTag() ) {
				chooseOption(tag);
				return true;
			}
		}
		return false;
	}

	/**
	 * The part before "/" is the element tag, so "INPUT/submit" becomes "INPUT". The script's
	 * value goes to jumpToJS.
	 */
	public void clickLink(TagInfo tag) {
		String linkTagName = tag.tagName.split("/", 2)[0];
		String js = loadScript("clickLinkFormat.js");
		js = String.format(js, linkTagName, tag.tagIndex);
		callJS("jumpToJS", js);
	}

	public void clickElement(TagInfo tag) {
		// Cleared first so that getRequestedParams afterwards returns only parameters reported for
		// this click.
		m_requestedParams = null;	// Clear before submit.
		String tagName = tag.tagName.split("/", 2)[0];
		String js = loadScript("clickElementFormat.js");
		js = String.format(js, tagName, tag.tagIndex);
		setRescanViewPos(tag);
		callJS("evalJS", js);
		// The rescan runs 200 ms later so it picks up changes the click made to the page.
		m_handler.postDelayed(new Runnable() {
			public void run() {
				rescanPageInfo(null);
			}
		}, 200);
	}

	/**
	 * INPUT values go through a dedicated script that takes the index and the escaped value; every
	 * other case fills all four fields of the generic attribute script, each string escaped.
	 */
	public void setElementAttribValue(String tagName, int tagIndex, String attribName, String attribValue) {
		String js;
		if( tagName.equals("INPUT") && attribName.equals("value") ) {	// input-text
			js = loadScript("setInputTextFormat.js");
			js = String.format(js, tagIndex, escapeJsString(attribValue));
		}
		else {	// others
			js = loadScript("setAttributeFormat.js");
			js = String.format(js, escapeJsString(tagName), tagIndex,
				escapeJsString(attribName), escapeJsString(attribValue));
		}
		callJS("evalJS", js);
		m_handler.postDelayed(new Runnable() {
			public void run() {
				rescanPageInfo(null);
			}
		}, 200);
	}

	private String escapeJsString(String src) {
		if( src == null ) return null;
		StringBuilder sb = new StringBuilder(src.length());
		for(int ii = 0; ii < src.length(); ii++) {
			char c = src.charAt(ii);
			if( c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
			 || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029 ) {
				sb.append(String.format("\\u%04x", (int)c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Password inputs report to a separate callback, which opens the edit box in "Pass" mode
	 * instead of "SLEdit".
	 */
	public void editElementAttribValue(TagInfo tag, String attribName) {
		String tagName = tag.tagName.split("/", 2)[0];
		String js = loadScript("editAttributeFormat.js");
		js = String.format(js, tagName, tag.tagIndex, attribName);
		setRescanViewPos(tag);
		String methodName = "editElemAttribValueJS";
		if( tag.tagName.equals("INPUT/password") ) methodName = "editElemPasswordValueJS";
		callJS(methodName, js);
	}

	public void selectOption(int tagIndex, int optionIndex) {
		String js = loadScript("selectOptionFormat.js");
		js = String.format(js, tagIndex, optionIndex);
		callJS("evalJS", js);
		m_handler.postDelayed(new Runnable() {
			public void run() {
				rescanPageInfo(null);
			}
		}, 200);
	}

	/**
	 * The script's reply goes to chooseOptionJS, which builds the option dialog.
	 */
	public void chooseOption(TagInfo tag) {
		String js = loadScript("chooseOptionFormat.js");
		js = String.format(js, tag.tagIndex);
		setRescanViewPos(tag);
		callJS("chooseOptionJS", js);
	}

	/**
	 * Checkboxes and radios are addressed by their own index. An OPTION is addressed through its
	 * enclosing SELECT, which also becomes the rescan target; when no SELECT is found the method
	 * returns without a rescan. Any other tag name injects nothing but still schedules the rescan.
	 */
	public void checkElement(TagInfo tag) {
		String js;
		if( tag.tagName.equals("INPUT/checkbox") ) {			// input-checkbox
			js = loadScript("clickCheckBoxFormat.js");
			js = String.format(js, tag.tagIndex);
			setRescanViewPos(tag);
			callJS("evalJS", js);
		}
		else if( tag.tagName.equals("INPUT/radio") ) {					// input-radio
			js = loadScript("selectRadioFormat.js");
			js = String.format(js, tag.tagIndex);
			setRescanViewPos(tag);
			callJS("evalJS", js);
		}
		else if( tag.tagName.equals("OPTION") ) {					// option
			TagInfo selectTag = m_tagList.findParentTagInfo("SELECT", tag);
			if( selectTag == null ) return;
			js = loadScript("clickOptionFormat.js");
			js = String.format(js, selectTag.tagIndex,
				tag.tagIndex);
			setRescanViewPos(selectTag);
			callJS("evalJS", js);
		}
		m_handler.postDelayed(new Runnable() {
			public void run() {
				rescanPageInfo(null);
			}
		}, 200);
	}

	/**
	 * Only active when m_bmsLink is true; the script's value goes to setCurPosJS.
	 */
	public void syncCurPos(float xPos, float yPos) {
		if( !m_bmsLink ) return;
		String js = loadScript("getFromPos.js");
		js = String.format(js, xPos, yPos);
		callJS("setCurPosJS", js);
	}

	/**
	 * For example callJS("evalJS", "1+1") loads "javascript:window.MyWebView.evalJS( 1+1 );", so
	 * jsParams must be a single JavaScript expression.
	 */
	protected void callJS(String methodName, String jsParams) {
		String js = "javascript:window.MyWebView." + methodName + "( "+ jsParams +" );";
		m_webView.loadUrl(js);
	}

	@JavascriptInterface
	public void evalJS( String res ) {
	}

	@JavascriptInterface
	public void onFormSubmitJS( String params ) {
		m_requestedParams = params;
	}

	@JavascriptInterface
	public void setCurPosJS(final String text) {
		final int pos = Integer.parseInt(text);
		if( pos < 0 ) return;
		if( m_pageCurPos == pos ) return;
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_pageCurPos = pos;
				m_gbl.m_windowLink.onWebPosChange(m_activity, m_webView, m_pageCurPos);
			}
		});
	}

	@JavascriptInterface
	public void jumpToJS(String text) {
		if( text.length() <= 0 ) return;
		if( m_currentUrl == null ) return;

		String basePart = m_currentUrl.split("[?]", 2)[0];
		basePart = basePart.split("[#]", 2)[0];

		String[] final_split = text.split("[?]", 2)[0].split("[#]", 2);
		if( final_split.length > 1 ) {
			try {
				URL baseUrl = new URL(basePart);
				URL url = new URL(baseUrl, final_split[0]);
				if( url.equals(baseUrl) ) {
					// This string can be relative URL.

					m_jumpHash = final_split[1];
					// A non-empty fragment drops the stored element target so the rescan lands on
					// the fragment instead.
					if( m_jumpHash.length() > 0 ) clearRescanViewPos();
					m_handler.postDelayed(new Runnable() {
						public void run() {
							rescanPageInfo(m_jumpHash);
						}
					}, 1000);
				}
			}
			catch( Exception e ) {
			}
		}
	}

	/**
	 * "&com;" is replaced before "&amp;", so "a&com;b&amp;c" becomes "a,b&c", while "&amp;com;"
	 * becomes the literal "&com;" and not a comma.
	 */
	protected String unescapeComma(String src) {
		String dst = src;
		dst = dst.replace("&com;", ",");
		dst = dst.replace("&amp;", "&");
		return dst;
	}

	@JavascriptInterface
	public void editElemAttribValueJS(String text) {
		String[] part = text.split(",", 5);
		final String tagName = part[0];
		final int tagIndex = Integer.parseInt(part[1]);
		final String attribName = part[2];
		String attribValue = unescapeComma(part[3]);	// "&com;" -> ","
		String msgLabel = unescapeComma(part[4]);		// "&com;" -> ","

		String title = m_context.getText(R.string.form_textedit_title).toString();
		if( msgLabel.length() <= 0 ) msgLabel = m_context.getText(R.string.textedit_label).toString();
		new BmsEditBoxParams(m_activity, title, attribValue, "SLEdit") {
			@Override
			public void onResult() {
				if( result == 1 ) {
					setElementAttribValue(tagName, tagIndex, attribName, value);
				}
			}
		}.setLabel(msgLabel.length() * 35, 50, msgLabel).show();
	}

	@JavascriptInterface
	public void editElemPasswordValueJS(String text) {
		String[] part = text.split(",", 5);
		final String tagName = part[0];
		final int tagIndex = Integer.parseInt(part[1]);
		final String attribName = part[2];
		String attribValue = unescapeComma(part[3]);	// "&com;" -> ","
		String msgLabel = unescapeComma(part[4]);		// "&com;" -> ","

		String title = m_context.getText(R.string.form_passwordedit_title).toString();
		if( msgLabel.length() <= 0 ) msgLabel = m_context.getText(R.string.passwordedit_label).toString();
		new BmsEditBoxParams(m_activity, title, attribValue, "Pass") {
			@Override
			public void onResult() {
				if( result == 1 ) {
					setElementAttribValue(tagName, tagIndex, attribName, value);
				}
			}
		}.setLabel(msgLabel.length() * 35, 50, msgLabel).show();
	}

	@JavascriptInterface
	public void chooseOptionJS(String text) {
		String[] part = text.split(",", 4);
		final int tagIndex = Integer.parseInt(part[0]);
		int selection = Integer.parseInt(part[1]);
		String msgLabel = unescapeComma(part[2]);		// "&com;" -> ","
		String optionsText = part[3];

		String title = m_context.getText(R.string.form_chooseoption_title).toString();
		if( msgLabel.length() <= 0 ) msgLabel = m_context.getText(R.string.chooseoption_label).toString();
		List<String> optionList = new ArrayList<String>();
		String[] optionArray = optionsText.split(",", 0);
		for(int ii = 0; ii < optionArray.length; ii++) {
			optionList.add(unescapeComma(optionArray[ii]));
		}
		new BmsListBoxParams(m_activity, title, optionList, selection) {
			@Override
			public void onResult() {
				if( result == 1 ) {
					selectOption(tagIndex, selection);
				}
			}
		}.setLabel(msgLabel.length() * 35, 50, msgLabel).show();
	}

	/**
	 * Reads the script directly with readText, so unlike loadScript there is no fallback
	 * expression; the formatted form index selects the form, and the reply goes to
	 * getFormDlgInfoJS.
	 */
	public void showFormDlg(final int formIndex) {
		ReadFromAssets readText = new ReadFromAssets(m_context.getApplicationContext());
		String js = readText.readText("scripts/scanFormTag.js");
		js = String.format(js, formIndex);
	    m_webView.loadUrl("javascript:window.MyWebView.getFormDlgInfoJS( "+ js +" );");
	}

	/**
	 * Only logs the reply line, and only while logging is enabled.
	 */
	public void showFormDlg(String line) {
		if( m_fEnableLogging ) m_gbl.m_bmCmdMgr.sendLogText_Command(line);
	}

	@JavascriptInterface
	public void getFormDlgInfoJS(final String result) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				showFormDlg(result);
			}
		});
	}

	/**
	 * Returns the input unchanged if UTF-8 is reported unsupported; note that URLDecoder also
	 * turns "+" into a space, so "a%20b+c" becomes "a b c".
	 */
	public String decodeUrl(String before) {
		String after = before;
		try {
			after = URLDecoder.decode(before, "UTF-8");
		} catch( UnsupportedEncodingException e ) {
			return before;
		}
		return after;
	}

	public String encodeUrl(String before) {
		String after = null;
		try {
			after = URLEncoder.encode(before, "UTF-8");
		} catch( UnsupportedEncodingException e ) {
			return null;
		}

		after = fixEncode(after);
		return after;
	}

	protected String fixEncode(String url) {
		String text = url;

		// Only these six delimiters are restored; every other escape URLEncoder produced stays
		// encoded.
		text = text.replace("%23", "#");// "#"
		text = text.replace("%26", "&");// "&"
		text = text.replace("%2F", "/");// "/"
		text = text.replace("%3A", ":");// ":"
		text = text.replace("%3D", "=");// "="
		text = text.replace("%3F", "?");// "?"

		return text;
	}

	/**
	 * Copies "title: url" and speaks a confirmation only when both the title and the URL are
	 * present.
	 */
	public void copyTitleAndUrl() {
		String title = m_webView.getTitle();
		String url = m_webView.getUrl();
		if( url != null ) url = decodeUrl(url);
		if( title != null && url != null ) {
			ClipOperation clipOp = new ClipOperation(m_context);
			clipOp.setText(title +": "+ url);
			BmsWindowLink windowLink = m_gbl.m_windowLink;
			windowLink.speakText(m_context,
				m_context.getText(R.string.title_and_url_copyed_to_clipboard).toString());
		}
	}

	/**
	 * The page text comes back through onCopyTextJS.
	 */
	public void copyWholeText() {
		int showAllItems = (m_gbl.m_webData.browser.showAllItems ? 1 : 0);
		String js = loadScript("copyText.js");
		js = String.format(js, showAllItems);
		callJS("onCopyTextJS", js);
	}

	@JavascriptInterface
	public void onCopyTextJS(String text) {
		ClipOperation clipOp = new ClipOperation(m_context);
		clipOp.setText(text);
		BmsWindowLink windowLink = m_gbl.m_windowLink;
		windowLink.speakText(m_context,
			m_context.getText(R.string.text_content_copyed_to_clipboard).toString());
	}

	/**
	 * In linked mode the text from the last viewResult is used as it stands. Otherwise the URL is
	 * recorded first so that onPageHistoryJS, which reads m_currentUrl, files the fetched text
	 * under the right page.
	 */
	public void pageHistory() {
		if( m_bmsLink ) {
			onPageHistory(m_currentUrl, m_pageText);
		} else {
			m_currentUrl = m_webView.getUrl();
			int showAllItems = (m_gbl.m_webData.browser.showAllItems ? 1 : 0);
			String js = loadScript("copyText.js");
			js = String.format(js, showAllItems);
			callJS("onPageHistoryJS", js);
		}
	}

	/**
	 * Compares the text with the stored copy for the URL. With no stored copy the text is saved
	 * and a message is shown. When lines differ, the text and the joined difference lines are
	 * saved and the difference is displayed. When nothing differs, the last saved difference is
	 * shown if one exists. Storage work runs on the calling thread, and only the toast and
	 * activity launch are posted.
	 */
	public void onPageHistory(final String url, final String text_raw) {
		if( url == null ) return;
		if( text_raw == null ) return;

				PageHistory history = new PageHistory(m_context);
				String viewText = null;
				String message = null;

				String latest = history.loadPage(url);
				if( latest == null || latest.length() == 0 ) {
					history.savePage(url, text_raw);
					message = m_context.getText(R.string.pagetext_no_previous_data).toString();
				} else {
					// Only a non-empty difference overwrites the stored page, so an unchanged
					// visit keeps the last difference available.
					List<String> listDiff = history.compare(latest, text_raw);
					if( listDiff.size() > 0 ) {
						history.savePage(url, text_raw);

						StringBuilder diff = new StringBuilder();
						for(String line: listDiff) {
							diff.append(line + "\n");
						}
						String diffText = diff.toString();
						history.savePageDiff(url, diffText);

						viewText = m_context.getText(R.string.pagetext_following_lines_added).toString()
							+ diffText;
					} else {
						message = m_context.getText(R.string.pagetext_no_changes).toString();
						String last_diff = history.loadPageDiff(url);
						if( last_diff != null && last_diff.length() > 0 ) {
							viewText = m_context.getText(R.string.pagetext_last_changes_are).toString()
								+ last_diff;
						}
					}
				}

				final String final_message = message;
				final String final_viewText = viewText;
				// The message and the view text can both be set, in which case the toast shows and
				// the text viewer opens.
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						if( final_message != null ) {
							BmsToast toast = BmsToast.makeText(m_activity, final_message, Toast.LENGTH_LONG);
							toast.show();
						}
						if( final_viewText != null ) {
							String title = m_context.getText(R.string.pagetext_added_lines_title).toString();
							Intent intent = new Intent(m_context, TextViewActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("Title", title);
							bundle.putString("TextMessage", final_viewText);
							intent.putExtras(bundle);
							m_activity.startActivity(intent);
						}
					}
				});
	}

	/**
	 * Reads m_currentUrl when the callback arrives, not when the request was sent.
	 */
	@JavascriptInterface
	public void onPageHistoryJS(String text) {
		onPageHistory(m_currentUrl, text);
	}

	/**
	 * Same focus-point calculation as getTagIdText; the script takes the tag list, the show-all
	 * flag and the two fractions, in that order.
	 */
	public void getTagText(String tagList) {
		float curPosX = -1, curPosY = -1;
		Rect curRect = MainActivity.getLastFocusRect();
		if( curRect != null ) {
			int actx = (int)((curRect.left + curRect.right) / 2);
			int acty = (int)((curRect.top + curRect.bottom) / 2);
			int[] avPos = new int[2];

			avPos[0] = avPos[1] = 0;
			m_webView.getLocationOnScreen(avPos);
			int width = m_webView.getWidth();
			int height = m_webView.getHeight();

			if( avPos[0] <= actx && actx < avPos[0] + width
			 && avPos[1] <= acty && acty < avPos[1] + height ) {
				float wvx = (float)(actx - avPos[0]) / width;
				float wvy = (float)(acty - avPos[1]) / height;
				curPosX = wvx;
				curPosY = wvy;
			}
		}

		int showAllItems = (m_gbl.m_webData.browser.showAllItems ? 1 : 0);
		String js = loadScript("getTagText.js");
		js = String.format(js, tagList, showAllItems, curPosX, curPosY);
		callJS("onGetTagTextJS", js);
	}

	@JavascriptInterface
	public void onGetTagTextJS(String text) {
		viewTagList_forNoLink(m_targetTagTextName, text);
	}

	/**
	 * The index is a tagOrder value from a tag-text list; the reply goes to onSetActiveElementJS.
	 */
	public void setActiveElement(int tagIndex) {
		String js = loadScript("setActiveElement.js");
		js = String.format(js, tagIndex);
		callJS("onSetActiveElementJS", js);
	}

	@JavascriptInterface
	public void onSetActiveElementJS(String text) {
		float vx = -1, vy = -1;
		if( text.startsWith("Pos:") ) {
			String[] parts = text.substring(4).split(",", 0);
			if( parts.length == 2 ) {
				vx = Float.parseFloat(parts[0]);
				vy = Float.parseFloat(parts[1]);
				callAccessPressLocation(vx, vy);
			}
		}
	}

	/**
	 * Converts view fractions to screen pixels, truncating toward zero. For example the view at
	 * (0, 100) with size 800x1200 and (0.25, 0.5) gives (200, 700). The press is skipped when no
	 * BmsAccessConnection instance exists.
	 */
	protected void callAccessPressLocation(float vx, float vy) {
		int avx, avy;
		int[] avPos = new int[2];
		int width, height;

		avPos[0] = avPos[1] = 0;
		m_webView.getLocationOnScreen(avPos);
		width = m_webView.getWidth();
		height = m_webView.getHeight();

		avx = (int)(avPos[0] + width * vx);
		avy = (int)(avPos[1] + height * vy);

		BmsAccessConnection conn = BmsAccessConnection.getInstance();
		if( conn != null ) conn.appPressLocation(avx, avy);
	}

	/**
	 * Reset to null before each check, so isEditableState reports false until the reply to the
	 * latest check arrives.
	 */
	String m_activeElementType = null;
	public void isEditableCheck() {
		m_activeElementType = null;
		String js = loadScript("getActiveElementType.js");
		callJS("isEditableStateJS", js);
	}

	/**
	 * Prefix match, so "TEXTAREA" or any "INPUT/text"-style value counts as editable, while
	 * "INPUT/checkbox" does not.
	 */
	public boolean isEditableState() {
		if( m_activeElementType == null ) return false;
		String[] editable = {
			"INPUT/text",	"INPUT/password",
			"INPUT/search",	"INPUT/tel",	"INPUT/url",		"INPUT/email",
			"TEXTAREA",
			};
		for(String search: editable) {
			if( m_activeElementType.startsWith(search) ) return true;
		}
		return false;
	}

	@JavascriptInterface
	public void isEditableStateJS(String text) {
		m_activeElementType = text;
	}

	// for debug
	public void sendDbgInfo(String line) {
		if( m_fEnableLogging ) m_gbl.m_bmCmdMgr.sendLogText_Command(line);
	}

	@JavascriptInterface
	public void sendDbgInfoJS(final String result) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				sendDbgInfo(result);
			}
		});
	}

	/**
	 * Sends the whole page markup through sendDbgInfoJS, so it reaches the log only while logging
	 * is enabled.
	 */
	protected void sendHtmlSourceInfo() {
	    m_webView.loadUrl(
	    	"javascript:window.MyWebView.sendDbgInfoJS( "+ "document.documentElement.outerHTML" +" );");
	}

	public void toggleEnableLogging(MenuItem mi) {
		// The new state is the opposite of the item's current check mark, and the item is then set
		// to match it.
		m_fEnableLogging = !mi.isChecked();
		if( m_fEnableLogging ) {
			mi.setChecked(true);
		} else {
			mi.setChecked(false);
		}
	}

}
