package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import java.util.List;

public class BmsAccess extends AccessibilityService implements FocusSuggestionInfo, MyAccessButtonInterface, SilentModeUI, AirplaneModeUI {
    protected Globals m_gbl;
    protected AccessSettings m_accSet = new AccessSettings();
    protected AppInfo m_targetAppInfo;
    protected List<AppInfo> m_candidateAppList;
    protected BmsAccessConnection m_bmsAccessConn;
    protected EditHistory m_cmdLineHistory;
    protected EditHistory m_siteKeywordHistory;

    /**
     * Two-phase command: an empty cmdParam sends BMS an edit request whose reply comes back as
     * "Param:<keywords>". A focused node whose whole-tree text starts with "http" takes priority
     * and is registered as a favorite before the version check applies.
     */
    protected void inputUrlCommand(String cmdParam) {
        // If an URL is focused, hand it to the terminal to register as a favorite
        AccessibilityNodeInfo focusNode = getAccessibilityFocus();
        if (focusNode != null) {
            String urlStr = new AccessNodeScan(this, this, m_accSet).getWholeTreeText(focusNode);
            // The node is recycled right after its text is read, so it must not be used past this
            // point.
            QC.recycle(focusNode);
            if (urlStr != null && urlStr.startsWith("http")) {
                execBmsTerminal(MainMenuActivity.class, ".web:SetFavorites:" + urlStr, true);
                return;
            }
        }

        // Features below version key 1 are refused here, so the edit and select requests below are
        // only sent to a BMS with key 1 or higher.
        if (m_gbl.m_bmsVersionKey < 1) {
            // This BMS version does not support this feature!
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }

        if (cmdParam.length() == 0) {
            // Request site's keywords
            BmsEditReq bmsEditReq = new BmsEditReq();
            bmsEditReq.cmd = "AccBCmd:InputUrlParam:";
            bmsEditReq.title = getText(R.string.access_searchurl_title).toString();
            bmsEditReq.purpose = getText(R.string.access_searchurl_purpose).toString();
            bmsEditReq.label = getText(R.string.access_sitename_label).toString();
            bmsEditReq.noAutoIme = 1;
            m_siteKeywordHistory.load(bmsEditReq);
            m_bmsAccessConn.srvSendMessage(bmsEditReq.toString());
        } else if (cmdParam.startsWith("Param:")) {
            // Open Web page of URL, by searching Web Data/Favorites
            String keywordsStr = cmdParam.substring(6);
            if (!keywordsStr.startsWith("http") && keywordsStr.indexOf("=http") > 0) {
                registerUrl(keywordsStr);
                return;
            }

            // Save keywords to History
            if (keywordsStr.length() > 0) {
                m_siteKeywordHistory.save(keywordsStr);
            }

            // Get Web Data / Favorites, and load it if required
            WebData_Favorites wdFavorites = null;
            if (m_gbl.m_webData != null) {
                wdFavorites = m_gbl.m_webData.favorites;
            }
            if (wdFavorites == null) {
                WebData webData = WebData.loadData(this);
                if (webData == null) {
                    return;
                } else {
                    wdFavorites = webData.favorites;
                    if (wdFavorites == null) {
                        return;
                    }
                }
            }

            // Search by keywords in favorite list, and Request page list
            List<WebData_PageInfo> pagesList = wdFavorites.getList();
            // An empty favorites list and an empty match set both give the same no-match toast.
            if (pagesList.size() == 0) {
                sendToastMessage(R.string.access_searchurl_nomatch);
                return;
            }
            BmsSelReq bmsSelReq = new BmsSelReq();
            bmsSelReq.cmd = "AccBCmd:OpenUrl:";
            bmsSelReq.ctrlCmd = "AccBCmd:OpenWeb:";
            bmsSelReq.title = getText(R.string.access_inputurl_title).toString();
            bmsSelReq.purpose = getText(R.string.access_inputurl_purpose).toString();
            for (WebData_PageInfo pageInfo : pagesList) {
                // Matching is a case-sensitive substring test on the title or the URL. Each item
                // shows "title url" and carries the URL as its value, which comes back through
                // "AccBCmd:OpenUrl:".
                if (keywordsStr.length() == 0 || pageInfo.title.indexOf(keywordsStr) >= 0 || pageInfo.url.indexOf(keywordsStr) >= 0) {
                    bmsSelReq.addItem(String.format("%s %s", pageInfo.title, pageInfo.url), pageInfo.url);
                }
            }
            if (bmsSelReq.size() == 0) {
                sendToastMessage(R.string.access_searchurl_nomatch);
                return;
            }
            m_bmsAccessConn.srvSendMessage(bmsSelReq.toString());
        }
    }

    /**
     * Only strings starting with "http" are opened. This returns false, and does not throw, when
     * no activity can handle the view intent.
     */
    protected boolean openUrlCommand(String urlStr) {
        if (urlStr == null || !urlStr.startsWith("http")) {
            return false;
        }
        Uri uri = Uri.parse(urlStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is required because the intent is started from a service context rather than an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Unlike openUrlCommand, this hands the URL to the terminal's web screen instead of an
     * external viewer.
     */
    protected boolean openWebBrowserCommand(String urlStr) {
        if (urlStr == null || !urlStr.startsWith("http")) {
            return false;
        }
        execBmsTerminal(MainMenuActivity.class, ".web:" + urlStr, true);
        return true;
    }

    protected void registerUrl(String titleUrl) {
        // Separate title and URL
        String[] mapParts = titleUrl.split("=", 2);
        if (mapParts.length != 2) {
            return;
        }
        String title = mapParts[0];
        String url = mapParts[1];
        if (!url.startsWith("http")) {
            return;
        }

        // Get Web Data / Favorites, and load it if required
        WebData_Favorites wdFavorites = null;
        if (m_gbl.m_webData != null) {
            wdFavorites = m_gbl.m_webData.favorites;
        }
        // This stays null when the cached data is used. The save below depends on it to choose
        // between writing the freshly loaded copy and writing the cached one.
        WebData webData = null;
        if (wdFavorites == null) {
            webData = WebData.loadData(this);
            if (webData == null) {
                return;
            } else {
                wdFavorites = webData.favorites;
                if (wdFavorites == null) {
                    return;
                }
            }
        }

        // Register the page as a new favorite.
        String existingTitle = wdFavorites.hasUrl(url);
        if (existingTitle != null) {
            // This page was already registered. Do nothing.
            sendToastMessage(String.format(getText(R.string.access_favorite_page_already_registered).toString(), existingTitle));
        } else {
            // Add this page
            if (wdFavorites.add(new WebData_PageInfo(title, url))) {
                // Save Web Data / Favorites
                if (webData != null) {
                    webData.saveData(this);
                } else if (m_gbl.m_webData != null) {
                    m_gbl.m_webData.saveData(this);
                }
                sendToastMessage(String.format(getText(R.string.access_favorite_page_registered).toString(), title));
            }
        }
    }

    /**
     * direction is passed straight to focusSearch. When there is no current accessibility focus or
     * no node in that direction, nothing happens.
     */
    protected void moveAccessibilityFocusCommand(int direction) {
        AccessibilityNodeInfo focusNode = getAccessibilityFocus();
        if (focusNode == null) {
            return;
        }
        AccessibilityNodeInfo nextFocusNode = focusNode.focusSearch(direction);
        QC.recycle(focusNode);
        if (nextFocusNode != null) {
            nextFocusNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
            QC.recycle(nextFocusNode);
        }
    }

    protected void execAliasCommand(String cmdParam) {
        if (m_gbl.m_bmsVersionKey < 1) {
            // This BMS version does not support this feature!
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        // Check if lock-screen
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardLocked()) {
            BmsAcc bmsAcc = new BmsAcc("Display");
            bmsAcc.speech = getText(R.string.device_is_locked).toString();
            m_bmsAccessConn.srvSendMessage(bmsAcc.toString());
            if (m_gbl.m_ttsUtil != null) {
                m_gbl.m_ttsUtil.speakText(bmsAcc.speech);
            }
            return;
        }
        if (cmdParam.length() == 0) {
            // Edit an alias to exec App
            BmsEditReq bmsEditReq = new BmsEditReq();
            bmsEditReq.cmd = "AccBCmd:ExecAliasParam:";
            bmsEditReq.title = getText(R.string.access_shortcutalias_title).toString();
            bmsEditReq.purpose = getText(R.string.access_execalias_purpose).toString();
            bmsEditReq.label = getText(R.string.access_shortcutalias_label).toString();
            bmsEditReq.noAutoIme = 1;
            m_cmdLineHistory.load(bmsEditReq);
            m_bmsAccessConn.srvSendMessage(bmsEditReq.toString());
        } else if (cmdParam.startsWith("Param:")) {
            // Exec the shortcut of the entered alias
            String alias = cmdParam.substring(6);
            if (alias.length() > 0) {
                m_cmdLineHistory.save(alias);
                execShortcut(alias);
            }
        }
    }

    /**
     * Three-step flow, with state kept in fields between replies. An empty parameter picks the
     * target app, "App:<class>" resolves a chosen entry point from m_candidateAppList, and
     * "Param:<alias>" applies the edit to m_targetAppInfo.
     */
    protected void setAliasCommand(String cmdParam) {
        if (m_gbl.m_bmsVersionKey < 1) {
            // This BMS version does not support this feature!
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        // Check if lock-screen
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardLocked()) {
            BmsAcc bmsAcc = new BmsAcc("Display");
            bmsAcc.speech = getText(R.string.device_is_locked).toString();
            m_bmsAccessConn.srvSendMessage(bmsAcc.toString());
            if (m_gbl.m_ttsUtil != null) {
                m_gbl.m_ttsUtil.speakText(bmsAcc.speech);
            }
            return;
        }
        if (cmdParam.length() == 0) {
            // Confirm app entry-point
            m_targetAppInfo = getLauncherSelection();
            if (m_targetAppInfo == null) {
                String packageName = getCurrentAppPackageName();
                if (packageName == null) {
                    return;
                }
                // Get all entry-points of the app which is used in foreground
                List<AppInfo> appList = MyAppListUI.getAppListByPackageName(this, packageName);
                if (appList.size() == 0) {
                    return;
                }
                // With more than one entry point the flow pauses here. The reply returns as
                // "App:<class>" and is matched against m_candidateAppList.
                if (appList.size() != 1) {
                    // Select an entry-point
                    m_candidateAppList = appList;
                    selectAppCmd(getText(R.string.access_shortcutalias_selectclass_title).toString(),
                            String.format(getText(R.string.access_shortcutalias_selectclass_purpose).toString(), appList.size()),
                            "AccBCmd:SetAliasApp:",
                            appList);
                    return;
                } else {
                    m_targetAppInfo = appList.get(0);
                }
            }
            // Set an alias to the app
            String aliasPrev = getAppAlias(m_targetAppInfo);
            BmsEditReq bmsEditReq = new BmsEditReq();
            bmsEditReq.cmd = "AccBCmd:SetAliasParam:";
            bmsEditReq.title = getText(R.string.access_shortcutalias_title).toString();
            bmsEditReq.purpose = getText(R.string.access_setalias_purpose).toString();
            bmsEditReq.label = getText(R.string.access_shortcutalias_label).toString();
            bmsEditReq.value = aliasPrev;
            bmsEditReq.showValue = 1;
            bmsEditReq.noAutoIme = 1;
            m_bmsAccessConn.srvSendMessage(bmsEditReq.toString());
        } else if (cmdParam.startsWith("App:")) {
            // App entry-point Selected. Edit an alias to be given to the app
            if (m_candidateAppList == null) {
                return;
            }
            String className = cmdParam.substring(4);
            // m_targetAppInfo is not cleared before this search, so when no class name matches, a
            // target left over from an earlier command stays in effect.
            for (AppInfo appInfo : m_candidateAppList) {
                String classNameStr = appInfo.classNameStr();
                if (classNameStr != null && classNameStr.equals(className)) {
                    m_targetAppInfo = appInfo;
                    break;
                }
            }
            // The candidate list is single-use. A repeated "App:" reply is ignored.
            m_candidateAppList = null;
            if (m_targetAppInfo == null) {
                return;
            }

            String aliasPrev = getAppAlias(m_targetAppInfo);
            BmsEditReq bmsEditReq = new BmsEditReq();
            bmsEditReq.cmd = "AccBCmd:SetAliasParam:";
            bmsEditReq.title = getText(R.string.access_shortcutalias_title).toString();
            bmsEditReq.purpose = getText(R.string.access_setalias_purpose).toString();
            bmsEditReq.label = getText(R.string.access_shortcutalias_label).toString();
            bmsEditReq.value = aliasPrev;
            bmsEditReq.showValue = 1;
            bmsEditReq.noAutoIme = 1;
            m_bmsAccessConn.srvSendMessage(bmsEditReq.toString());
        } else if (cmdParam.startsWith("Param:")) {
            // Edit Done. Register / Update / Remove an alias of the app
            if (m_targetAppInfo == null) {
                return;
            }
            String aliasPrev = getAppAlias(m_targetAppInfo);
            String alias = cmdParam.substring(6);
            PackageClassInfo targetPackageClassInfo = m_targetAppInfo.getPackageClassInfo();
            // A non-empty alias sets or replaces the shortcut. An empty alias removes the previous
            // one, and only if there was one. aliasPrev must be non-null here.
            if (alias.length() > 0) {
                setShortcut(alias, targetPackageClassInfo);
            } else if (aliasPrev.length() > 0) {
                unsetAlias(aliasPrev);
            }
        }
    }

    /**
     * Lists of zero or one app send nothing, because there is no choice to make. The first app is
     * preselected, and each item's value is its class name.
     */
    protected void selectAppCmd(String title, String purpose, String command, List<AppInfo> appList) {
        if (1 >= appList.size()) {
            return;
        }
        BmsSelReq bmsSelReq = new BmsSelReq();
        bmsSelReq.cmd = command;
        bmsSelReq.title = title;
        bmsSelReq.purpose = purpose;
        bmsSelReq.initpos = 0;
        bmsSelReq.value = appList.get(0).classNameStr();
        for (AppInfo appInfo : appList) {
            bmsSelReq.addItem(appInfo.labelStr(), appInfo.classNameStr());
        }
        m_bmsAccessConn.srvSendMessage(bmsSelReq.toString());
    }

    /**
     * Returns the scanner's result, or -1 for an unknown command. A 0 result is signalled by a
     * beep.
     */
    protected int performActionMoveCommand(String moveCmdStr) {
        int retval = -1;
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        boolean detailedOutput = false;
        // A "Detailed" suffix turns on detailed output and is stripped before dispatch, so
        // "MoveToNextDetailed" runs MoveToNext. The suffix is honoured only by the top, next,
        // previous, last and group moves.
        if (moveCmdStr.endsWith("Detailed")) {
            moveCmdStr = moveCmdStr.substring(0, moveCmdStr.length() - "Detailed".length());
            detailedOutput = true;
        }
        if (moveCmdStr.equals("MoveToTop")) {
            retval = nodeScan.moveToTop(detailedOutput);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNext")) {
            retval = nodeScan.moveToNext(detailedOutput);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPrevious")) {
            retval = nodeScan.moveToPrevious(detailedOutput);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToLast")) {
            retval = nodeScan.moveToLast(detailedOutput);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextGroup")) {
            retval = nodeScan.moveToNextGroup(detailedOutput);
            // Group moves report the new nesting position to BMS on success instead of staying
            // silent.
            if (retval != 0) {
                // Report the nested position of the focused node to BMS
                String nestedPositionInfo = nodeScan.getNestedPositionInfo();
                if (nestedPositionInfo != null) {
                    BmsAcc bmsAcc = new BmsAcc("Display");
                    bmsAcc.focusPosition = nestedPositionInfo;
                    m_bmsAccessConn.srvSendMessage(bmsAcc.toString());
                }
            } else {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousGroup")) {
            retval = nodeScan.moveToPreviousGroup(detailedOutput);
            if (retval != 0) {
                // Report the nested position of the focused node to BMS
                String nestedPositionInfo = nodeScan.getNestedPositionInfo();
                if (nestedPositionInfo != null) {
                    BmsAcc bmsAcc = new BmsAcc("Display");
                    bmsAcc.focusPosition = nestedPositionInfo;
                    m_bmsAccessConn.srvSendMessage(bmsAcc.toString());
                }
            } else {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextSibling")) {
            retval = nodeScan.moveToNextSibling();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousSibling")) {
            retval = nodeScan.moveToPreviousSibling();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("ScrollBackward")) {
            retval = nodeScan.scrollBackward();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("ScrollForward")) {
            retval = nodeScan.scrollForward();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextActionable")) {
            retval = nodeScan.moveToNextActionable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousActionable")) {
            retval = nodeScan.moveToPreviousActionable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextEditable")) {
            retval = nodeScan.moveToNextEditable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousEditable")) {
            retval = nodeScan.moveToPreviousEditable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextListItem")) {
            retval = nodeScan.moveToNextListItem();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousListItem")) {
            retval = nodeScan.moveToPreviousListItem();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextList")) {
            retval = nodeScan.moveToNextList();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousList")) {
            retval = nodeScan.moveToPreviousList();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextScrollable")) {
            retval = nodeScan.moveToNextScrollable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousScrollable")) {
            retval = nodeScan.moveToPreviousScrollable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextWindow")) {
            // Window lists go through QC so that they are recycled right after the scan.
            List<AccessibilityWindowInfo> windows = QC.add(getWindows());
            retval = nodeScan.moveToNextWindow(windows);
            QC.recycle(windows);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousWindow")) {
            List<AccessibilityWindowInfo> windows = QC.add(getWindows());
            retval = nodeScan.moveToPreviousWindow(windows);
            QC.recycle(windows);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("SetMark")) {
            // Setting a mark always counts as success.
            retval = 1;
            setMark();
        } else if (moveCmdStr.equals("GotoMark")) {
            retval = gotoMark();
            if (retval == 0) {
                playBeep("-G8");
            }
        }
        return retval;
    }

    /**
     * The prefix picks the direction: "Next" is 4 characters and "Previous" is 8. For example,
     * "NextSect2" moves to the next H2. Unknown tags leave retval at 0 and beep.
     */
    protected int performActionBrowserCommand(String browserCmdStr) {
        int retval = 0;

        if (browserCmdStr.startsWith("Next")) {
            // A single-tag mapping is tried first. Only names without one fall back to a tag list.
            String element = browserCmdTag(browserCmdStr.substring(4));
            if (element != null) {
                retval = MoveToNextHtmlItem(element);
            } else {
                String[] elements = browserCmdTags(browserCmdStr.substring(4));
                if (elements != null) {
                    retval = MoveToNextHtmlItem(elements);
                }
            }
        } else if (browserCmdStr.startsWith("Previous")) {
            String element = browserCmdTag(browserCmdStr.substring(8));
            if (element != null) {
                retval = MoveToPreviousHtmlItem(element);
            } else {
                String[] elements = browserCmdTags(browserCmdStr.substring(8));
                if (elements != null) {
                    retval = MoveToPreviousHtmlItem(elements);
                }
            }
        }

        if (retval == 0) {
            playBeep("-G8");
        }
        return retval;
    }

    /**
     * Returns null for unmapped names. "Sects" maps to SECTION here, so the H1 to H6 list in
     * browserCmdTags is never reached from performActionBrowserCommand.
     */
    protected String browserCmdTag(String tagPart) {
        String element = null;
        if (tagPart.startsWith("Sect")) {
            if (tagPart.equals("Sects")) {
                element = "SECTION";
            } else if (tagPart.equals("Sect1")) {
                element = "H1";
            } else if (tagPart.equals("Sect2")) {
                element = "H2";
            } else if (tagPart.equals("Sect3")) {
                element = "H3";
            } else if (tagPart.equals("Sect4")) {
                element = "H4";
            } else if (tagPart.equals("Sect5")) {
                element = "H5";
            } else if (tagPart.equals("Sect6")) {
                element = "H6";
            }
        } else {
            if (tagPart.equals("Button")) {
                element = "BUTTON";
            } else if (tagPart.equals("Link")) {
                element = "LINK";
            } else if (tagPart.equals("Table")) {
                element = "TABLE";
            }
        }
        return element;
    }

    protected String[] browserCmdTags(String tagPart) {
        String[] elements = null;
        if (tagPart.equals("Sects")) {
            elements = new String[]{"H1", "H2", "H3", "H4", "H5", "H6"};
        }
        return elements;
    }

    /**
     * Returns 1 when the action was performed somewhere, else 0. The element name is passed under
     * the key the platform uses for the HTML-element argument.
     */
    protected int MoveToNextHtmlItem(String element) {
        int retval = 0;
        Bundle args = new Bundle();
        args.putString("ACTION_ARGUMENT_HTML_ELEMENT_STRING", element);
        if (performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_HTML_ELEMENT.getId(), args)) {
            retval = 1;
        }
        return retval;
    }

    protected int MoveToNextHtmlItem(String[] elements) {
        int retval = 0;
        Bundle args = new Bundle();
        args.putStringArray("ACTION_ARGUMENT_HTML_ELEMENT_STRING", elements);
        if (performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_HTML_ELEMENT.getId(), args)) {
            retval = 1;
        }
        return retval;
    }

    protected int MoveToPreviousHtmlItem(String element) {
        int retval = 0;
        Bundle args = new Bundle();
        args.putString("ACTION_ARGUMENT_HTML_ELEMENT_STRING", element);
        if (performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_HTML_ELEMENT.getId(), args)) {
            retval = 1;
        }
        return retval;
    }

    protected int MoveToPreviousHtmlItem(String[] elements) {
        int retval = 0;
        Bundle args = new Bundle();
        args.putStringArray("ACTION_ARGUMENT_HTML_ELEMENT_STRING", elements);
        if (performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_HTML_ELEMENT.getId(), args)) {
            retval = 1;
        }
        return retval;
    }

}
