package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

public class AccessNodeScan {

    protected FocusSuggestionInfo m_suggest = null;
    protected NodeLabel m_nodeLabel = null;
    protected AccessSettings m_accSet = null;
    protected String [] m_keywords;
    protected Context m_context;
    protected int m_result;
    // Reliability of getParent()
    boolean m_getParentIsNotReliable = true;

    public AccessNodeScan(Context context, FocusSuggestionInfo suggestionInfo, AccessSettings accSet) {
        m_context = context;
        m_suggest = suggestionInfo;
        m_accSet = accSet;
    }

    public void setKeyword(String[] keywords) {
        m_keywords = keywords;
        m_nodeLabel = NodeLabel.getInstance(null);
    }

    public void setNodeLabelMode() {
        m_nodeLabel = NodeLabel.getInstance(null);
    }

    public int moveToActiveWindowTop(boolean large) {
        AccessibilityNodeInfo prevNode = m_suggest.getActiveWindowRoot();
        if (prevNode == null) {
            return 0;
        }
        int mode = (large == true) ? 2 : 1;
        while (true) {
            AccessibilityNodeInfo node = searchNextNode(prevNode, mode);
            if (node == null) {
                break;
            }
            QC.recycle(prevNode);

            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                m_result = 1;
                prevNode = node;
                break;
            }
            prevNode = node;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(prevNode);
        return m_result;
    }

    public int moveToTop(boolean large) {
        AccessibilityNodeInfo prevNode = m_suggest.getWindowRoot();
        if (prevNode == null) {
            return 0;
        }
        int mode = (large == true) ? 2 : 1;
        while (true) {
            AccessibilityNodeInfo node = searchNextNode(prevNode, mode);
            if (node == null) {
                break;
            }
            QC.recycle(prevNode);
            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                m_result = 1;
                prevNode = node;
                break;
            }
            prevNode = node;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(prevNode);
        return m_result;
    }

    public int moveToNext(boolean large) {
        AccessibilityNodeInfo prevNode = m_suggest.getAccessibilityFocus();
        if (prevNode == null) {
            focusRecovery();
            return 3;
        }

        int mode = (large == true) ? 2 : 1;
        while (true) {
            AccessibilityNodeInfo node = searchNextNode(prevNode, mode);
            if (node == null) {
                break;
            }
            QC.recycle(prevNode);
            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                m_result = 1;
                prevNode = node;
                break;
            }
            prevNode = node;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(prevNode);
        return m_result;
    }

    public int moveToPrevious(boolean large) {
        AccessibilityNodeInfo prevNode = m_suggest.getAccessibilityFocus();
        if (prevNode == null) {
            focusRecovery();
            return 3;
        }
        int mode = (large == true) ? 2 : 1;
        while (true) {
            AccessibilityNodeInfo node = searchPreviousNode(prevNode, mode);
            if (node == null) {
                break;
            }
            QC.recycle(prevNode);
            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                m_result = 1;
                prevNode = node;
                break;
            }
            prevNode = node;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(prevNode);
        return m_result;
    }

    public int moveToLast(boolean large) {
        int mode = (large == true) ? 2 : 1;
        AccessibilityNodeInfo node = searchLastNode(mode);
        if (node == null) {
            return 0;
        }
        while (true) {
            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                m_result = 1;
                break;
            }
            AccessibilityNodeInfo node2 = searchPreviousNode(node, mode);
            if (node2 == null) {
                break;
            }
            QC.recycle(node);
            node = node2;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(node);
        return m_result;
    }

    public int moveToNextGroup(boolean large) {
        AccessibilityNodeInfo prevNode = m_suggest.getAccessibilityFocus();
        if (prevNode == null) {
            focusRecovery();
            return 3;
        }
        AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
        QC.recycle(prevNode);
        if (parentNode == null) {
            return 0;
        }
        int mode = (large == true) ? 2 : 1;

        AccessibilityNodeInfo node = searchNextParent(parentNode, mode);
        if (node == null) {
            return m_result;
        }
        while (true) {
            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                m_result = 1;
                break;
            }
            AccessibilityNodeInfo node2 = searchNextNode(node, mode);
            if (node2 == null) {
                break;
            }
            QC.recycle(node);
            node = node2;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(node);
        return m_result;
    }

    public int moveToPreviousGroup(boolean large) {
        AccessibilityNodeInfo prevNode = m_suggest.getAccessibilityFocus();
        if (prevNode == null) {
            focusRecovery();
            return 3;
        }
        AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
        QC.recycle(prevNode);
        if (parentNode == null) {
            return 0;
        }
        int mode = (large == true) ? 2 : 1;

        if (checkStopCondition(parentNode, mode) == false) {
            parentNode = searchPreviousParent(parentNode, mode);
            if (parentNode == null) {
                return m_result;
            }
        }
        while (true) {
            if (parentNode.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                m_result = 1;
                break;
            }
            AccessibilityNodeInfo node = searchPreviousNode(parentNode, mode);
            if (node == null) {
                break;
            }
            QC.recycle(parentNode);
            parentNode = node;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(parentNode);
        return m_result;
    }

    public int moveToNextSibling() {
        AccessibilityNodeInfo prevNode = m_suggest.getAccessibilityFocus();
        if (prevNode == null) {
            focusRecovery();
            return 3;
        }
        AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
        if (parentNode == null) {
            QC.recycle(prevNode);
            return 0;
        }

        while (true) {
            AccessibilityNodeInfo node = searchNextSiblingsSub(parentNode, prevNode, false, 2);
            if (node == null) {
                break;
            }
            if (node == parentNode) {
                m_result = 2;
                break;
            }
            QC.recycle(prevNode);
            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                m_result = 1;
                prevNode = node;
                break;
            }
            prevNode = node;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(prevNode);
        QC.recycle(parentNode);
        return m_result;
    }

    public int moveToPreviousSibling() {
        AccessibilityNodeInfo prevNode = m_suggest.getAccessibilityFocus();
        if (prevNode == null) {
            focusRecovery();
            return 3;
        }
        AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
        if (parentNode == null) {
            QC.recycle(prevNode);
            return 0;
        }

        while (true) {
            AccessibilityNodeInfo node = searchPreviousSiblingsSub(parentNode, prevNode, false, 2);
            if (node == null) {
                break;
            }
            if (node == parentNode) {
                m_result = 2;
                break;
            }
            QC.recycle(prevNode);
            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                m_result = 1;
                prevNode = node;
                break;
            }
            prevNode = node;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(prevNode);
        QC.recycle(parentNode);
        return m_result;
    }

    protected boolean listUnitScroll(AccessibilityNodeInfo fromNode, AccessibilityNodeInfo parentNode, boolean forward) {
        AccessibilityNodeInfo.CollectionItemInfo itemInfo = fromNode.getCollectionItemInfo();
        if (itemInfo != null) {
            int row = itemInfo.getRowIndex();
            int column = itemInfo.getColumnIndex();
            int rowSpan = itemInfo.getRowSpan();
            int columnSpan = itemInfo.getColumnSpan();
            AccessibilityNodeInfo.CollectionInfo info = parentNode.getCollectionInfo();
            if (info != null) {
                int rowCount = info.getRowCount();
                int columnCount = info.getColumnCount();
                int scrUnit;
                if (rowCount >= 1000) {
                    scrUnit = rowCount/20;
                } else if (rowCount >= 100) {
                    scrUnit = rowCount/10;
                } else if (rowCount >= 30) {
                    scrUnit = rowCount/5;
                } else {
                    return false;
                }
                if (forward == true) {
                    row += scrUnit;
                    if (row >= rowCount) {
                        row = rowCount - 1;
                        if (itemInfo.getRowIndex() >= row) {
                            return false;
                        }
                    }

                } else {
                    if (row >= scrUnit) {
                        row -= scrUnit;
                    } else if (row > 0) {
                        row = 0;
                    } else {
                        return false;
                    }
                }

                Bundle bundle = new Bundle();

                bundle.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT, row);
                bundle.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_COLUMN_INT, column);
                if (parentNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION.getId(), bundle)) {
                    m_suggest.setFocusSuggestion(parentNode.hashCode(), row, column);
                    return true;
                }
            }
        }
        return false;
    }

    public int scrollBackward() {
        AccessibilityNodeInfo prevNode = m_suggest.getAccessibilityFocus();
        if (prevNode == null) {
            focusRecovery();
            return 3;
        }
        AccessibilityNodeInfo currentNode = getParentSafe(prevNode);
        if (currentNode == null) {
            QC.recycle(prevNode);
            return 0;
        }

        while (true) {
            if (listUnitScroll(prevNode, currentNode, false)) {
                m_result = 1;
                break;
            }

            if (currentNode.isScrollable()) {
                // Put accessibility focus on the first sibling once before scrolling
                AccessibilityNodeInfo subNode = searchTopSiblingsSub(currentNode, prevNode);
                if (subNode != null) {
                    subNode.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                    QC.recycle(subNode);
                }

                // Refresh before scroll action
                currentNode.refresh();
                if (currentNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
                    m_result = 1;
                } else {
                    m_result = 0;
                }
                break;
            } else {
                AccessibilityNodeInfo node = getParentSafe(currentNode);
                if (node == null) {
                    break;
                }
                QC.recycle(prevNode);
                prevNode = currentNode;
                currentNode = node;
            }
        }
        // If something goes wrong, clear outstandings
        QC.recycle(currentNode);
        QC.recycle(prevNode);
        return m_result;
    }

    protected AccessibilityNodeInfo searchTopSiblingsSub(AccessibilityNodeInfo parentNode, AccessibilityNodeInfo findNode) {
        int siblingsCount = parentNode.getChildCount();
        AccessibilityNodeInfo node;
        int i;
        for (i = 0; i < siblingsCount; i++) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            if (node.equals(findNode) == true) {
                QC.recycle(node);
                return null;
            } else {
                return node;
            }
        }
        return null;
    }

    public int scrollForward() {
        AccessibilityNodeInfo prevNode = m_suggest.getAccessibilityFocus();
        if (prevNode == null) {
            focusRecovery();
            return 3;
        }
        AccessibilityNodeInfo currentNode = getParentSafe(prevNode);
        if (currentNode == null) {
            QC.recycle(prevNode);
            return 0;
        }

        while (true) {
            if (listUnitScroll(prevNode, currentNode, true)) {
                m_result = 1;
                break;
            }

            if (currentNode.isScrollable()) {
                // Put accessibility focus on the last sibling once before scrolling
                AccessibilityNodeInfo subNode = searchLastSiblingsSub(currentNode, prevNode);
                if (subNode != null) {
                    subNode.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                    QC.recycle(subNode);
                }

                // Refresh before scroll action
                currentNode.refresh();
                if (currentNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) {
                    m_result = 1;
                } else {
                    m_result = 0;
                }
                break;
            } else {
                AccessibilityNodeInfo node = getParentSafe(currentNode);
                if (node == null) {
                    break;
                }
                QC.recycle(prevNode);
                prevNode = currentNode;
                currentNode = node;
            }
        }
        // If something goes wrong, clear outstandings
        QC.recycle(currentNode);
        QC.recycle(prevNode);
        return m_result;
    }

    protected AccessibilityNodeInfo searchLastSiblingsSub(AccessibilityNodeInfo parentNode, AccessibilityNodeInfo findNode) {
        int siblingsCount = parentNode.getChildCount();
        AccessibilityNodeInfo node;
        int i;
        for (i = siblingsCount - 1; i >= 0; i--) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            if (node.equals(findNode) == true) {
                QC.recycle(node);
                return null;
            } else {
                return node;
            }
        }
        return null;
    }

    protected boolean checkCollectionScroll(AccessibilityNodeInfo scrollableNode, AccessibilityNodeInfo fromNode, boolean forward) {
        if (scrollableNode.isScrollable() == false) {
            return false;
        }
        AccessibilityNodeInfo.CollectionItemInfo itemInfo = fromNode.getCollectionItemInfo();
        if (itemInfo != null) {
            int row = itemInfo.getRowIndex();
            int column = itemInfo.getColumnIndex();
            int rowSpan = itemInfo.getRowSpan();
            int columnSpan = itemInfo.getColumnSpan();
            AccessibilityNodeInfo.CollectionInfo scrInfo = scrollableNode.getCollectionInfo();
            if (scrInfo != null) {
                int rowCount = scrInfo.getRowCount();
                int columnCount = scrInfo.getColumnCount();

                if (forward == true) {
                    column += columnSpan;
                    if (column >= columnCount) {
                        column = 0;
                        row++;
                        if (row >= rowCount) {
                            return false;
                        }
                    }
                } else {
                    if (column > 0) {
                        column--;
                    } else {
                        column = columnCount - 1;
                        row--;
                        if (row < 0) {
                            return false;
                        }
                    }
                }
                Bundle bundle = new Bundle();

                bundle.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT, row);
                bundle.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_COLUMN_INT, column);
                if (scrollableNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION.getId(), bundle)) {
                    m_suggest.setFocusSuggestion(scrollableNode.hashCode(), row, column);
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean checkCollectionScroll2(AccessibilityNodeInfo scrollableNode, AccessibilityNodeInfo fromNode, boolean forward) {
        if (scrollableNode.isScrollable() == false) {
            return false;
        }
        AccessibilityNodeInfo.CollectionItemInfo itemInfo = fromNode.getCollectionItemInfo();
        if (itemInfo != null) {
            int row = itemInfo.getRowIndex();
            int column = itemInfo.getColumnIndex();
            int rowSpan = itemInfo.getRowSpan();
            int columnSpan = itemInfo.getColumnSpan();
            AccessibilityNodeInfo.CollectionInfo scrInfo = scrollableNode.getCollectionInfo();
            if (scrInfo != null) {
                int rowCount = scrInfo.getRowCount();
                int columnCount = scrInfo.getColumnCount();

                if (forward == true) {
                    int newColumn = column + columnSpan;
                    if (newColumn < columnCount) {
                        if (scrollableNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.getId())) {
                            m_suggest.setFocusSuggestion(scrollableNode.hashCode(), row, newColumn);
                            return true;
                        } else if (scrollableNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) {
                            m_suggest.setFocusSuggestion(scrollableNode.hashCode(), row, newColumn);
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        int newRow = row + 1;
                        if (newRow < rowCount) {
                            if (scrollableNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.getId())) {
                                m_suggest.setFocusSuggestion(scrollableNode.hashCode(), newRow, 0);
                                return true;
                            } else if (scrollableNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) {
                                m_suggest.setFocusSuggestion(scrollableNode.hashCode(), newRow, 0);
                                return true;
                            }
                        }
                    }
                    return false;
                } else {
                    if (column > 0) {
                        int newColumn = column - 1;
                        if (scrollableNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.getId())) {
                            m_suggest.setFocusSuggestion(scrollableNode.hashCode(), row, newColumn);
                            return true;
                        } else if (scrollableNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
                            m_suggest.setFocusSuggestion(scrollableNode.hashCode(), row, newColumn);
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        int newRow = row - 1;
                        if (newRow >= 0) {
                            int newColumn = columnCount - 1;
                            if (scrollableNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.getId())) {
                                m_suggest.setFocusSuggestion(scrollableNode.hashCode(), newRow, newColumn);
                                return true;
                            } else if (scrollableNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
                                m_suggest.setFocusSuggestion(scrollableNode.hashCode(), newRow, newColumn);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    protected AccessibilityNodeInfo searchNextNode(AccessibilityNodeInfo prevNode, int mode) {
        int childCount = prevNode.getChildCount();
        if (childCount > 0) {
            // The children of a node with text that is actionable are searched in mode 0
            int childMode = mode;
            if (mode == 1 && isSkipChildCondition(prevNode)) {
                childMode = 0;
            }
            for (int i = 0; i < childCount; i++) {
                AccessibilityNodeInfo node = getChildSafe(prevNode, i);
                if (node == null) {
                    continue;
                }
                if (checkStopCondition(node, childMode)) {
                    return node;
                }

                AccessibilityNodeInfo node2 = searchNextNodeSub(node, childMode);
                if (node2 != null) {
                    QC.recycle(node);
                    return node2;
                }
                QC.recycle(node);
            }
        }
        AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
        if (parentNode == null) {
            return null;
        }
        AccessibilityNodeInfo node = searchNextSiblingsSub(parentNode, prevNode, true, mode);
        if (node != null) {
            if (node == parentNode) {
                m_result = 2;
                node= null;
            }
            QC.recycle(parentNode);
            return node;
        }
        return searchNextParent(parentNode, mode);
    }

    protected AccessibilityNodeInfo searchNextParent(AccessibilityNodeInfo prevNode, int mode) {
        while (true) {
            AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
            if (parentNode == null) {
                QC.recycle(prevNode);
                return null;
            }
            AccessibilityNodeInfo node = searchNextSiblingsSub(parentNode, prevNode, true, mode);
            if (node != null) {
                if (node == parentNode) {
                    m_result = 2;
                    node= null;
                }
                QC.recycle(parentNode);
                QC.recycle(prevNode);
                return node;
            }
            QC.recycle(prevNode);
            prevNode = parentNode;
        }
    }

    protected AccessibilityNodeInfo searchNextNodeSub(AccessibilityNodeInfo prevNode, int mode) {
        int childCount = prevNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfo node = getChildSafe(prevNode, i);
            if (node == null) {
                continue;
            }
            if (checkStopCondition(node, mode)) {
                return node;
            }
            AccessibilityNodeInfo node2 = searchNextNodeSub(node, mode);
            if (node2 != null) {
                QC.recycle(node);
                return node2;
            }
            QC.recycle(node);
        }
        return null;
    }

    protected AccessibilityNodeInfo searchNextSiblingsSub(AccessibilityNodeInfo parentNode, AccessibilityNodeInfo findNode, boolean childSearch, int mode) {
        checkCollectionScroll(parentNode, findNode, true);
        int siblingsCount = parentNode.getChildCount();
        AccessibilityNodeInfo node;
        int i;
        for (i = 0; i < siblingsCount; i++) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            if (node.equals(findNode) == true) {
                QC.recycle(node);
                break;
            }
            QC.recycle(node);
        }
        if (i == (siblingsCount - 1) && checkCollectionScroll2(parentNode, findNode, true)) {
            return parentNode;
        }
        i++;
        for (; i < siblingsCount; i++) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            if (checkStopCondition(node, mode)) {
                return node;
            }
            if (childSearch == true) {
                AccessibilityNodeInfo node2 = searchNextNodeSub(node, mode);
                if (node2 != null) {
                    QC.recycle(node);
                    return node2;
                }
            }
            QC.recycle(node);
        }
        return null;
    }

    protected AccessibilityNodeInfo searchPreviousNode(AccessibilityNodeInfo prevNode, int mode) {
        // The siblings of a node with text that is actionable are searched in mode 0
        int siblingMode = mode;
        if (mode == 1 && isSkipChildCondition(prevNode)) {
            siblingMode = 0;
        }
        AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
        if (parentNode == null) {
            return null;
        }
        AccessibilityNodeInfo node = searchPreviousSiblingsSub(parentNode, prevNode, true, siblingMode);
        if (node != null) {
            if (node == parentNode) {
                m_result = 2;
                QC.recycle(parentNode);
                return null;
            }
            QC.recycle(parentNode);
            return node;
        }
        if (checkStopCondition(parentNode, mode)) {
            return parentNode;
        }
        return searchPreviousParent(parentNode, mode);
    }

    protected AccessibilityNodeInfo searchPreviousParent(AccessibilityNodeInfo prevNode, int mode) {
        while (true) {
            AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
            if (parentNode == null) {
                QC.recycle(prevNode);
                return null;
            }
            AccessibilityNodeInfo node = searchPreviousSiblingsSub(parentNode, prevNode, true, mode);
            if (node != null) {
                if (node == parentNode) {
                    m_result = 2;
                    node= null;
                }
                QC.recycle(parentNode);
                QC.recycle(prevNode);
                return node;
            }
            if (checkStopCondition(parentNode, mode)) {
                return parentNode;
            }
            QC.recycle(prevNode);
            prevNode = parentNode;
        }
    }

    protected AccessibilityNodeInfo searchPreviousNodeSub(AccessibilityNodeInfo prevNode, int mode) {
        int childCount = prevNode.getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            AccessibilityNodeInfo node = getChildSafe(prevNode, i);
            if (node == null) {
                continue;
            }
            AccessibilityNodeInfo node2 = searchPreviousNodeSub(node, mode);
            if (node2 != null) {
                QC.recycle(node);
                return node2;
            }
            if (checkStopCondition(node, mode)) {
                return node;
            }
            QC.recycle(node);
        }
        return null;
    }

    protected AccessibilityNodeInfo searchPreviousSiblingsSub(AccessibilityNodeInfo parentNode, AccessibilityNodeInfo findNode, boolean childSearch, int mode) {
        checkCollectionScroll(parentNode, findNode, false);
        int siblingsCount = parentNode.getChildCount();
        AccessibilityNodeInfo node;
        int i;
        for (i = siblingsCount - 1; i >= 0; i--) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            if (node.equals(findNode) == true) {
                QC.recycle(node);
                break;
            }
            QC.recycle(node);
        }
        if (i == 0 && checkCollectionScroll2(parentNode, findNode, false)) {
            return parentNode;
        }

        for (i--; i >= 0; i--) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            if (childSearch == true) {
                AccessibilityNodeInfo node2 = searchPreviousNodeSub(node, mode);
                if (node2 != null) {
                    QC.recycle(node);
                    return node2;
                }
            }
            if (mode == 0) {
                mode = 1;
            }
            if (checkStopCondition(node, mode)) {
                return node;
            }
            QC.recycle(node);
        }
        return null;
    }

    protected AccessibilityNodeInfo searchLastNode(int mode) {
        AccessibilityNodeInfo node = m_suggest.getWindowRoot();
        if (node == null) {
            return null;
        }
        AccessibilityNodeInfo node2 = searchPreviousNodeSub(node, mode);
        QC.recycle(node);
        return node2;
    }

    protected boolean isSkipChildCondition(AccessibilityNodeInfo checkNode) {
        if (hasText(checkNode) == true && isActionable(checkNode)) {
            return true;
        }
        return false;
    }

    protected boolean checkStopCondition(AccessibilityNodeInfo checkNode, int smode) {
        if (m_accSet.showAllNodes == false && checkNode.isVisibleToUser() == false) {
            return false;
        }
        if (m_keywords != null) {
            CharSequence description = checkNode.getContentDescription();
            if (description == null) {
                description = checkNode.getText();
            }
            if (description == null) {
                return false;
            }
            String viewListStr = description.toString();
            // Node Label option
            if (m_nodeLabel != null) {
                String label = checkNode.getViewIdResourceName();
                if (label != null) {
                    CharSequence labelStr = m_nodeLabel.getLabel(label);
                    if (labelStr != null) {
                        viewListStr = String.format("%s %s", labelStr.toString(), viewListStr);
                    }
                }
            }

            for (String keyword: m_keywords) {
                if (viewListStr.contains(keyword)) {
                    return true;
                }
            }
            return false;
        }

        if (m_nodeLabel != null) {
            String label = checkNode.getViewIdResourceName();
            if (label == null) {
                return false;
            }
            return m_nodeLabel.isRegistered(label);
        }

        if (smode >= 2) {
            return true;
        }

        if (hasText(checkNode) == false) {
            return false;
        }
        if (smode >= 1) {
            return true;
        }
        return isActionable(checkNode);
    }

    public int moveToNextActionable() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToNextNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return isActionable(checkNode);
            }
        });
    }

    public int moveToPreviousActionable() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToPreviousNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return isActionable(checkNode);
            }
        });
    }

    public int moveToNextEditable() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToNextNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return checkNode.isEditable();
            }
        });
    }

    public int moveToPreviousEditable() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToPreviousNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return checkNode.isEditable();
            }
        });
    }

    public int moveToNextListItem() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToNextNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return checkNode.getCollectionItemInfo() != null;
            }
            public boolean test(AccessibilityNodeInfo fromNode, AccessibilityNodeInfo checkNode) {
                return fromNode.getCollectionInfo() != null;
            }
        });
    }

    public int moveToPreviousListItem() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToPreviousNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return checkNode.getCollectionItemInfo() != null;
            }
            public boolean test(AccessibilityNodeInfo fromNode, AccessibilityNodeInfo checkNode) {
                return fromNode.getCollectionInfo() != null;
            }
        });
    }

    public int moveToNextList() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToNextNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return checkNode.getCollectionInfo() != null;
            }
        });
    }

    public int moveToPreviousList() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToPreviousNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return checkNode.getCollectionInfo() != null;
            }
        });
    }

    public int moveToNextScrollable() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToNextNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return checkNode.isScrollable();
            }
        });
    }

    public int moveToPreviousScrollable() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return 0;
        }

        return moveToPreviousNode(focusNode, new NodeCondition() {
            public boolean test(AccessibilityNodeInfo checkNode) {
                return checkNode.isScrollable();
            }
        });
    }

    protected int moveToNextNode(AccessibilityNodeInfo prevNode, NodeCondition condition) {
        int result = 0;
        while (true) {
            AccessibilityNodeInfo node = searchNextNode(prevNode, condition);
            if (node == null) {
                break;
            }
            QC.recycle(prevNode);
            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                result = 1;
                prevNode = node;
                break;
            }
            prevNode = node;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(prevNode);
        return result;
    }

    public int moveToPreviousNode(AccessibilityNodeInfo prevNode, NodeCondition condition) {
        int result = 0;
        while (true) {
            AccessibilityNodeInfo node = searchPreviousNode(prevNode, condition);
            if (node == null) {
                break;
            }
            QC.recycle(prevNode);
            if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                result = 1;
                prevNode = node;
                break;
            }
            prevNode = node;
        }
        // If something goes wrong, clear outstandings
        QC.recycle(prevNode);
        return result;
    }

    protected AccessibilityNodeInfo searchNextNode(AccessibilityNodeInfo prevNode, NodeCondition condition) {
        int childCount = prevNode.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                AccessibilityNodeInfo node = getChildSafe(prevNode, i);
                if (node == null) {
                    continue;
                }
                if (condition.test(node)) {
                    return node;
                }

                AccessibilityNodeInfo node2 = searchNextNodeSub(node, condition);
                if (node2 != null) {
                    QC.recycle(node);
                    return node2;
                }
                QC.recycle(node);
            }
        }
        AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
        if (parentNode == null) {
            return null;
        }
        AccessibilityNodeInfo node = searchNextSiblingsSub(parentNode, prevNode, condition);
        if (node != null) {
            QC.recycle(parentNode);
            return node;
        }
        return searchNextParent(parentNode, condition);
    }

    protected AccessibilityNodeInfo searchNextParent(AccessibilityNodeInfo prevNode, NodeCondition condition) {
        while (true) {
            AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
            if (parentNode == null) {
                QC.recycle(prevNode);
                return null;
            }
            AccessibilityNodeInfo node = searchNextSiblingsSub(parentNode, prevNode, condition);
            if (node != null) {
                QC.recycle(parentNode);
                QC.recycle(prevNode);
                return node;
            }
            QC.recycle(prevNode);
            prevNode = parentNode;
        }
    }

    protected AccessibilityNodeInfo searchNextNodeSub(AccessibilityNodeInfo prevNode, NodeCondition condition) {
        int childCount = prevNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfo node = getChildSafe(prevNode, i);
            if (node == null) {
                continue;
            }
            if (condition.test(node)) {
                return node;
            }
            AccessibilityNodeInfo node2 = searchNextNodeSub(node, condition);
            if (node2 != null) {
                QC.recycle(node);
                return node2;
            }
            QC.recycle(node);
        }
        return null;
    }

    protected AccessibilityNodeInfo searchNextSiblingsSub(AccessibilityNodeInfo parentNode, AccessibilityNodeInfo findNode, NodeCondition condition) {
        int siblingsCount = parentNode.getChildCount();
        AccessibilityNodeInfo node;
        int i;
        for (i = 0; i < siblingsCount; i++) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            if (node.equals(findNode) == true) {
                QC.recycle(node);
                break;
            }
            QC.recycle(node);
        }
        i++;
        int firstIndex = i;
        for (; i < siblingsCount; i++) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            if (i == firstIndex && condition.test(parentNode, node)) {
                return node;
            }
            if (condition.test(node)) {
                return node;
            }
            AccessibilityNodeInfo node2 = searchNextNodeSub(node, condition);
            if (node2 != null) {
                QC.recycle(node);
                return node2;
            }
            QC.recycle(node);
        }
        return null;
    }

    protected AccessibilityNodeInfo searchPreviousNode(AccessibilityNodeInfo prevNode, NodeCondition condition) {
        AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
        if (parentNode == null) {
            return null;
        }
        AccessibilityNodeInfo node = searchPreviousSiblingsSub(parentNode, prevNode, condition);
        if (node != null) {
            QC.recycle(parentNode);
            return node;
        }

        if (condition.test(parentNode)) {
            return parentNode;
        }
        return searchPreviousParent(parentNode, condition);
    }

    protected AccessibilityNodeInfo searchPreviousParent(AccessibilityNodeInfo prevNode, NodeCondition condition) {
        while (true) {
            AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
            if (parentNode == null) {
                QC.recycle(prevNode);
                return null;
            }
            AccessibilityNodeInfo node = searchPreviousSiblingsSub(parentNode, prevNode, condition);
            if (node != null) {
                QC.recycle(parentNode);
                QC.recycle(prevNode);
                return node;
            }
            if (condition.test(parentNode)) {
                return parentNode;
            }

            QC.recycle(prevNode);
            prevNode = parentNode;
        }
    }

    protected AccessibilityNodeInfo searchPreviousNodeSub(AccessibilityNodeInfo prevNode, NodeCondition condition) {
        int childCount = prevNode.getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            AccessibilityNodeInfo node = getChildSafe(prevNode, i);
            if (node == null) {
                continue;
            }
            AccessibilityNodeInfo node2 = searchPreviousNodeSub(node, condition);
            if (node2 != null) {
                QC.recycle(node);
                return node2;
            }
            if (condition.test(node)) {
                return node;
            }
            QC.recycle(node);
        }
        return null;
    }

    protected AccessibilityNodeInfo searchPreviousSiblingsSub(AccessibilityNodeInfo parentNode, AccessibilityNodeInfo findNode, NodeCondition condition) {
        int siblingsCount = parentNode.getChildCount();
        AccessibilityNodeInfo node;
        int i;
        for (i = siblingsCount - 1; i >= 0; i--) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            if (node.equals(findNode) == true) {
                QC.recycle(node);
                break;
            }
            QC.recycle(node);
        }
        i--;
        int firstIndex = i;
        for (; i >= 0; i--) {
            node = getChildSafe(parentNode, i);
            if (node == null) {
                continue;
            }
            AccessibilityNodeInfo node2 = searchPreviousNodeSub(node, condition);
            if (node2 != null) {
                QC.recycle(node);
                return node2;
            }
            if (i == firstIndex && condition.test(parentNode, node)) {
                return node;
            }

            if (condition.test(node)) {
                return node;
            }
            QC.recycle(node);
        }
        return null;
    }

    protected boolean isActionable(AccessibilityNodeInfo checkNode) {
        if (checkNode.isClickable()) {
            return true;
        }
        if (checkNode.isLongClickable()) {
            return true;
        }
        if (checkNode.isCheckable()) {
            return true;
        }
        return false;
    }

    protected boolean hasText(AccessibilityNodeInfo checkNode) {
        if (checkNode.isEditable()) {
            return true;
        }

        CharSequence description = checkNode.getContentDescription();
        if (description == null) {
             description = checkNode.getText();
        }

        if (description == null) {
            return false;
        }
        return !isEmptyText(description);
    }

    protected boolean isEmptyText(CharSequence tokenStr) {
        String str = tokenStr.toString();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < '\u0000' || '\u0020' <= ch) {
                return false;
            }
        }
        return true;
    }

    public String getWindowTitle() {
        AccessibilityNodeInfo node = m_suggest.getWindowRoot();
        if (node == null) {
            return null;
        }

        CharSequence title = null;
        AccessibilityWindowInfo info = QC.add(node.getWindow());
        if (info != null) {
            title = info.getTitle();
            QC.recycle(info);
        }
        String titleStr = null;
        if (title != null) {
            titleStr = title.toString();
        }
        QC.recycle(node);
        return titleStr;
    }

    public String getWholeTreeText(AccessibilityNodeInfo prevNode) {
        m_nodeLabel = NodeLabel.getInstance(null);
        StringBuilder builder = new StringBuilder();
        getTreeTextSub(prevNode, builder);
        return builder.toString();
    }

    public String getItemActions() {
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        do {
            if (focusNode.isClickable()) {
                builder.append(m_context.getText(R.string.access_node_clickable).toString());
            }
            if (focusNode.isLongClickable()) {
                builder.append(m_context.getText(R.string.access_node_long_clickable).toString());
            }
            if (focusNode.isSelected()) {
                builder.append(m_context.getText(R.string.access_node_selected).toString());
            }
            if (focusNode.isCheckable()) {
                if (focusNode.isChecked()) {
                    builder.append(m_context.getText(R.string.access_node_checked).toString());
                } else {
                    builder.append(m_context.getText(R.string.access_node_unchecked).toString());
                }
            }
            if (focusNode.isEditable()) {
                if (focusNode.isMultiLine()) {
                    builder.append(m_context.getText(R.string.access_node_multiline_editable).toString());
                } else {
                    builder.append(m_context.getText(R.string.access_node_editable).toString());
                }
            }
            if (focusNode.isScrollable()) {
                builder.append(m_context.getText(R.string.access_node_scrollable).toString());
            }
            if (builder.length() == 0) {
                builder.append(m_context.getText(R.string.access_node_no_actions).toString());
            }
        } while (false);
        QC.recycle(focusNode);
        return builder.toString();
    }

    public String getFocusPositionInfo() {
        boolean result = false;
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        int mode = 0;
        do {
            if (getFocusPositionInfoSub(mode, focusNode, builder)) {
                result = true;
                break;
            }

            AccessibilityNodeInfo parentNode = getParentSafe(focusNode);
            if (parentNode == null) {
                break;
            }
            QC.recycle(focusNode);
            focusNode = parentNode;
            mode++;
        } while (true);

        QC.recycle(focusNode);
        focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode != null) {
            result |= getNodeNestPositionSub(focusNode, builder);
        }

        return (result == true) ? builder.toString() : null;
    }

    protected boolean getFocusPositionInfoSub(int mode, AccessibilityNodeInfo prevNode, StringBuilder builder) {
        boolean result = false;
        AccessibilityNodeInfo.CollectionInfo collectionInfo = prevNode.getCollectionInfo();
        if (mode == 0 && collectionInfo != null) {
            int rowCount = collectionInfo.getRowCount();
            int colCount = collectionInfo.getColumnCount();
            builder.append(String.format(m_context.getText(R.string.access_rowcol_list_size).toString(), rowCount, colCount));
            result = true;
        } else {
            AccessibilityNodeInfo.CollectionItemInfo itemInfo = prevNode.getCollectionItemInfo();
            if (itemInfo != null) {
                int row = itemInfo.getRowIndex();
                int column = itemInfo.getColumnIndex();
                int rowSpan = itemInfo.getRowSpan();
                int columnSpan = itemInfo.getColumnSpan();
                AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
                if (parentNode != null) {
                    collectionInfo = parentNode.getCollectionInfo();
                    if (collectionInfo != null) {
                        int rowCount = collectionInfo.getRowCount();
                        int colCount = collectionInfo.getColumnCount();
                        if (colCount <= 1) {
                            builder.append(String.format(m_context.getText(R.string.access_row_list_position).toString(), row + 1, rowCount));
                        } else if (rowCount <= 1) {
                            builder.append(String.format(m_context.getText(R.string.access_col_list_position).toString(), column + 1, colCount));
                        } else {
                            builder.append(String.format(m_context.getText(R.string.access_rowcol_list_position).toString(), row + 1, column + 1, rowCount, colCount));
                        }
                        result = true;
                    }
                    QC.recycle(parentNode);
                }
            }
        }
        return result;
    }

    public String getNestedPositionInfo() {
        boolean result = false;
        AccessibilityNodeInfo focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        focusNode = m_suggest.getAccessibilityFocus();
        if (focusNode != null) {
            result |= getNodeNestPositionSub(focusNode, builder);
        }

        return (result == true) ? builder.toString() : null;
    }

    protected boolean getNodeNestPositionSub(AccessibilityNodeInfo prevNode, StringBuilder builder) {
        int childCount = 0;
        int child = 0;
        int parentCount = 0;
        AccessibilityNodeInfo parentNode = getParentSafe(prevNode);
        if (parentNode != null) {
            childCount = parentNode.getChildCount();
            for (child = 0; child < childCount; child++) {
                AccessibilityNodeInfo node = getChildSafe(parentNode, child);
                if (node == null) {
                    continue;
                }
                if (node.equals(prevNode) == true) {
                    QC.recycle(node);
                    break;
                }
                QC.recycle(node);
            }
            // Not found among the siblings
            if (child >= childCount) {
                child = 0;
            }
            parentCount = 1;
            do {
                AccessibilityNodeInfo node = getParentSafe(parentNode);
                QC.recycle(parentNode);
                if (node == null) {
                    break;
                }
                parentNode = node;
                parentCount++;
            } while (true);
        }

        builder.append(String.format(m_context.getText(R.string.access_node_nest_position).toString(), parentCount, child + 1, childCount));
        return true;
    }

    public void getTreeTextSub(AccessibilityNodeInfo prevNode, StringBuilder builder) {
        CharSequence description = prevNode.getContentDescription();
        if (description == null) {
            description = prevNode.getText();
        }
        if (description != null) {
            if (prevNode.isEditable() || isEmptyText(description) == false) {
                String viewListStr = description.toString();
                // Node Label option
                if (m_nodeLabel != null) {
                    String label = prevNode.getViewIdResourceName();
                    if (label != null) {
                        CharSequence labelStr = m_nodeLabel.getLabel(label);
                        if (labelStr != null) {
                            viewListStr = String.format("%s %s", labelStr.toString(), viewListStr);
                        }
                    }
                }
                builder.append(viewListStr);
                builder.append("\n");
            }
        }

        int childCount = prevNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfo node = getChildSafe(prevNode, i);
            if (node == null) {
                continue;
            }
            if (m_accSet.showAllNodes || node.isVisibleToUser()) {
                getTreeTextSub(node, builder);
            }
            QC.recycle(node);
        }
    }

    public String dumpTree(AccessibilityNodeInfo prevNode) {
        StringBuilder builder = new StringBuilder();
        CharSequence packageName = prevNode.getPackageName();
        if (packageName != null) {
            builder.append(String.format("Package: %s\n", packageName.toString()));
        }
        dumpTreeSub(prevNode, "", builder);
        return builder.toString();
    }

    public void dumpTreeSub(AccessibilityNodeInfo prevNode, String prefix, StringBuilder builder) {
        builder.append(prefix);
        if (prevNode.isVisibleToUser() == false) {
            builder.append("Hidden ");
        }
        builder.append("{ ");
        CharSequence description = prevNode.getClassName();
        if (description != null) {
            builder.append(description.toString() + " ");
        }
        builder.append(String.format("[%d] ", prevNode.hashCode()));
        AccessibilityNodeInfo.CollectionInfo collectionInfo = prevNode.getCollectionInfo();
        if (collectionInfo != null) {
            int rowCount = collectionInfo.getRowCount();
            int colCount = collectionInfo.getColumnCount();
            builder.append(String.format("Coll(%d, %d), ", rowCount, colCount));
        }
        AccessibilityNodeInfo.CollectionItemInfo itemInfo = prevNode.getCollectionItemInfo();
        if (itemInfo != null) {
            int row = itemInfo.getRowIndex();
            int column = itemInfo.getColumnIndex();
            builder.append(String.format("Item(%d, %d), ", row, column));
        }
        AccessibilityNodeInfo.RangeInfo rangeInfo = prevNode.getRangeInfo();
        if (rangeInfo != null) {
            int type = rangeInfo.getType();
            float min = rangeInfo.getMin();
            float max = rangeInfo.getMax();
            float cur = rangeInfo.getCurrent();
            builder.append(String.format("Range(%s, %s - %s), ", floatToStr(cur, type), floatToStr(min, type), floatToStr(max, type)));
        }

        if (prevNode.isScrollable()) {
            builder.append("scrollable, ");
        }
        if (prevNode.isClickable()) {
            builder.append("clickable, ");
        }
        if (prevNode.isContextClickable()) {
            builder.append("contextClickable, ");
        }
        if (prevNode.isLongClickable()) {
            builder.append("longClickable, ");
        }
        if (prevNode.isSelected()) {
            builder.append("selected, ");
        }
        if (prevNode.isCheckable()) {
            if (prevNode.isChecked()) {
                builder.append("checked, ");
            } else {
                builder.append("unchecked, ");
            }
        }
        if (prevNode.isEditable()) {
            builder.append("editable, ");
        }
        if (prevNode.isMultiLine()) {
            builder.append("multiline, ");
        }
        if (prevNode.isPassword()) {
            builder.append("password, ");
        }
        description = prevNode.getViewIdResourceName();
        if (description != null) {
            builder.append(String.format("Res:%s, ", description.toString()));
        }

        builder.append("\n");
        prefix += "\t";
        description = prevNode.getContentDescription();
        if (description == null) {
            description = prevNode.getText();
        }
        if (description != null) {
            builder.append(prefix);
            builder.append(description.toString());
            builder.append("\n");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            description = prevNode.getHintText();
            if (description != null) {
                builder.append(prefix);
                builder.append(String.format("Hint: %s", description.toString()));
                builder.append("\n");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            description = prevNode.getTooltipText();
            if (description != null) {
                builder.append(prefix);
                builder.append(String.format("Tooltip: %s", description.toString()));
                builder.append("\n");
            }
        }

        int childCount = prevNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfo node = getChildSafe(prevNode, i);
            if (node == null) {
                continue;
            }
            dumpTreeSub(node, prefix, builder);
            QC.recycle(node);
        }
        builder.append(prefix.substring(0, prefix.length() - 1));
        builder.append("}");
        builder.append("\n");
    }

    protected String floatToStr(float val, int type) {
        String valStr = "<Unknown>";
        switch (type) {
            case AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT:
                valStr = String.format("%d", (int)val);
                break;
            case AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT:
                int intPart = (int)val;
                int floatPart = (int)((val - intPart) * 1000);
                if (floatPart < 0) {
                    // The fraction part is shown without its sign
                    floatPart = - floatPart;
                }
                valStr = String.format("%d.%03d", intPart, floatPart);
                break;
            case AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT:
                valStr = String.format("%d%%", (int)(val * 100));
                break;
        }
        return valStr;
    }


    protected void dumpActions(AccessibilityNodeInfo prevNode) {
        StringBuilder builder = new StringBuilder();

        CharSequence description = prevNode.getClassName();
        if (description != null) {
            builder.append(description.toString() + "\r\n");
        }

        for (AccessibilityNodeInfo.AccessibilityAction action: prevNode.getActionList()) {
            String cmdStr = "Unknown";
            if (action.equals(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)) {
                cmdStr = "ScrBackword";
            }
            if (action.equals(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)) {
                cmdStr = "ScrForword";
            }
            if (action.equals(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP)) {
                cmdStr = "ScrUp";
            }
            if (action.equals(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN)) {
                cmdStr = "ScrDown";
            }
            if (action.equals(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT)) {
                cmdStr = "ScrLeft";
            }
            if (action.equals(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT)) {
                cmdStr = "ScrRight";
            }
            if (action.equals(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION)) {
                cmdStr = "ScrPos";
            }
            builder.append(cmdStr + "\r\n");
        }
        BmsWindowLink.getInstance().sendLogText(builder.toString());
    }

    protected boolean focusRecovery() {
        if (m_suggest.RecoverAccessibilityFocus()) {
            return true;
        }
        moveToTop(false);
        return true;
    }

    protected AccessibilityNodeInfo getParentSafe(AccessibilityNodeInfo prevNode) {
        AccessibilityNodeInfo resultNode = null;
        if (m_getParentIsNotReliable) {
            AccessibilityNodeInfo rootNode = m_suggest.getActiveWindowRoot();
            if (rootNode != null) {
                resultNode = searchParentByBase(rootNode, prevNode);
                if (resultNode != null) {
                    return resultNode;
                }
            }
        }
        try {
            resultNode = QC.add(prevNode.getParent());
        } catch (Exception e) {
        }
        return resultNode;
    }

    protected AccessibilityNodeInfo searchParentByBase(AccessibilityNodeInfo rootNode, AccessibilityNodeInfo prevNode) {
        int childCount = rootNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfo childNode = QC.add(rootNode.getChild(i));
            if (childNode == null) {
                continue;
            }
            if (childNode.equals(prevNode)) {
                QC.recycle(childNode);
                return rootNode;
            }
            AccessibilityNodeInfo node2 = searchParentByBase(childNode, prevNode);
            if (node2 != null) {
                QC.recycle(rootNode);
                return node2;
            }
        }
        QC.recycle(rootNode);
        return null;
    }

    protected AccessibilityNodeInfo getChildSafe(AccessibilityNodeInfo prevNode, int index) {
        AccessibilityNodeInfo resultNode = null;
        try {
            resultNode = QC.add(prevNode.getChild(index));
        } catch (Exception e) {
        }
        return resultNode;
    }

    // Move to next window
    public int moveToNextWindow(List<AccessibilityWindowInfo> windows) {
        if (windows == null) {
            return 0;
        }
        int winCount = windows.size();
        if (winCount <= 1) {
            // If the number of windows is one, do nothing
            return 0;
        }
        int startIndex = -1;
        for (int i = 0; i < winCount; i++) {
            if (windows.get(i).isAccessibilityFocused()) {
                startIndex = i;
                break;
            }
        }
        if (startIndex != -1) {
            for (int checkCount = winCount, i = startIndex; checkCount > 0; checkCount--) {
                i = (i + 1) % winCount;
                if (i == startIndex) {
                    return 0;
                }
                AccessibilityWindowInfo info = windows.get(i);
                if (info != null && activateWindow(info) == 1) {
                    return 1;
                }
            }
        }
        return 0;
    }

    // Move to previous window
    public int moveToPreviousWindow(List<AccessibilityWindowInfo> windows) {
        if (windows == null) {
            return 0;
        }
        int winCount = windows.size();
        if (winCount <= 1) {
            // If the number of windows is one, do nothing
            return 0;
        }
        int startIndex = -1;
        for (int i = winCount - 1; i >= 0; i--) {
            if (windows.get(i).isAccessibilityFocused()) {
                startIndex = i;
                break;
            }
        }
        if (startIndex != -1) {
            for (int checkCount = winCount, i = startIndex; checkCount > 0; checkCount--) {
                i = (i + winCount - 1) % winCount;
                if (i == startIndex) {
                    return 0;
                }
                AccessibilityWindowInfo info = windows.get(i);
                if (info != null && activateWindow(info) == 1) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public int activateWindow(AccessibilityWindowInfo window) {
        m_result = 0;

        AccessibilityNodeInfo prevNode = QC.add(window.getRoot());
        if (prevNode != null) {
            int mode = 1;
            while (true) {
                AccessibilityNodeInfo node = searchNextNode(prevNode, mode);
                if (node == null) {
                    break;
                }
                QC.recycle(prevNode);
                if (node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)) {
                    m_result = 1;
                    prevNode = node;
                    break;
                }
                prevNode = node;
            }
            QC.recycle(prevNode);
        }
        return m_result;
    }

}
