/*
 * Walks a view tree and turns each supported Android widget into a BmsCtrl appended to
 * outWindowInfo.ctrls, in depth-first order. Plain containers are searched recursively, while
 * lists, grids and web views are recorded as single controls without looking inside them. Each
 * control gets a type string, status flags in its name, coordinates relative to the panel, size
 * and its text. Found list and grid views are also collected into the caller's list.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class BmsViewParser {
    protected static BmsViewParser m_instance = null;
    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * constructor is protected, so other classes get an instance here or through a subclass.
     */
    public static BmsViewParser getInstance() {
        if (m_instance == null) {
            m_instance = new BmsViewParser();
        }

        return m_instance;
    }

    protected BmsViewParser() {
    }

    /**
     * Taken from its own singleton when the parser is built; used below to map view ids (toBmsID)
     * and convert text (AppStrToBmsStr).
     */
    protected BmsActionReceiver m_actionReceiver = BmsActionReceiver.getInstance();

    /**
     * srcWindowPos is the panel's screen position and is subtracted from each control's position.
     * catchViews and listViews may be null; outWindowInfo must not be, since its ctrls list is
     * always appended to.
     */
    public void getWindowInfo(int srcWindowPos[], ViewGroup srcView, BmsDlg outWindowInfo, Map<View, BmsListProperty> catchViews, List<View> listViews) {
        ViewGroup parent = srcView;
        // Local to this call, so each container level being scanned can mark its own first Button
        // as the guide key.
        boolean guideFound = false;

        for (int i = 0; i < parent.getChildCount(); i++) {
            String name = "";
            int exAttr = 0;
            boolean isList = false;
            boolean isWeb = false;

            View child = parent.getChildAt(i);

            if (child instanceof ViewGroup) {
                // ListView, GridView and WebView are kept as one control each; any other ViewGroup
                // is descended into and is not recorded itself.
                if ((child instanceof ListView) || (child instanceof GridView)) {
                    if (listViews != null)
                        listViews.add(child);
                    isList = true;
                } else if (child instanceof WebView) {
                    isWeb = true;
                } else {
                    getWindowInfo(srcWindowPos, (ViewGroup) child, outWindowInfo, catchViews, listViews);
                    continue;
                }
            }

            String type = "Text";	// 不明の時はテキストとみなす

            if(isList){
                type = "List";
                if (catchViews != null) {
                    // A list registered in catchViews overrides the default "List" type with its
                    // own type string.
                    BmsListProperty lst = catchViews.get(child);
                    if (lst != null) {
                        type = lst.type;
                    }
                }
            } else  if(isWeb){
                type = "Web";
            }else if (child instanceof RadioButton) {
                type = "RB";
            } else if (child instanceof CheckBox) {
                type = "CB";
            } else if (child instanceof Button) {
                type = "Btn";
            } else if (child instanceof EditText) {
                int inputType = ((EditText) child).getInputType();
                // Keeps only the input class bits, e.g. a numeric password field becomes
                // TYPE_CLASS_NUMBER and is typed "Num".
                int inputStockType = inputType & EditorInfo.TYPE_MASK_CLASS;
                type = null;
                switch (inputStockType) {
                    case InputType.TYPE_CLASS_NUMBER:
                        type = "Num";
                        break;
                    case InputType.TYPE_CLASS_PHONE:
                    case InputType.TYPE_CLASS_DATETIME:
                        // Phone and date/time fields get exAttr 2 and fall through to the
                        // single-line or multi-line edit type below.
                        exAttr = 2;
                        type = null;
                        break;
                    case InputType.TYPE_CLASS_TEXT:
                        int mode = (inputType & EditorInfo.TYPE_MASK_VARIATION);
                        if (mode == EditorInfo.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT ||
                                mode == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                                mode == EditorInfo.TYPE_TEXT_VARIATION_URI ||
                                mode == EditorInfo.TYPE_TEXT_VARIATION_PHONETIC
                                ) {
                            exAttr = 2;
                            type = null;
                        } else if (mode == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD) {
                            type = "Pass";
                        }
                        break;
                }
                // Reached for text fields whose variation is neither password nor one of the
                // listed variations, for the exAttr 2 cases, and for input classes not listed.
                if (type == null) {
                    type = isTextViewSingleLine((TextView) child) ? "SLEdit" : "Edit";
                }
            }else if (child instanceof TextView) {
                // Non-focusable text counts as a static "Label" unless the window is a dialog,
                // where all plain TextViews count as "Text".
                type = (outWindowInfo.isDialogWindow || child.isFocusable() || child.isFocusableInTouchMode()) ? "Text" : "Label";
            } else{
                continue;	//対応しないタイプは無視
            }

            int theId = child.getId();
            int btnID = m_actionReceiver.toBmsID(theId);
            if (child.hasFocus()) {
                name += "(F)";		// focus
            }
            // INVISIBLE and GONE share the "(H)" flag. A focused, visible, checked first button
            // gets the name "(F)(V)(C)(G)".
            switch (child.getVisibility()){
                case View.VISIBLE :name += "(V)";break;
                case View.INVISIBLE:name += "(H)";break;
                case View.GONE:name += "(H)";break;
            }
            if(!isList && !isWeb) {
                if (child instanceof CheckBox) {
                    name += ((CheckBox) child).isChecked()? "(C)":"(U)";	// checked / unchecked
                } else if (child instanceof RadioButton) {
                    name += ((RadioButton) child).isChecked()? "(C)":"(U)";	// checked / unchecked
                }
                // CheckBox and RadioButton are Buttons too, so the first of them at this level can
                // also take "(G)".
                if (child instanceof Button && guideFound == false) {
                    name += "(G)";	// guide key(ガイドキーは１つだけ)
                    guideFound = true;
                }
            }

            // 必ずパネル基準の座標に変換
            int pos[] = { 0, 0 };
            child.getLocationOnScreen(pos);
            // Screen position minus panel position: a child at (120, 300) in a panel at (100, 200)
            // is stored at (20, 100).
            pos[0] -= srcWindowPos[0];
            pos[1] -= srcWindowPos[1];

            String str = "";
            // Only TextView subclasses carry text; other controls and empty text both give an
            // empty string.
            CharSequence txt1 = (child instanceof TextView) ? ((TextView) child).getText() : null;
            if (txt1 != null && txt1.length()>0) {
                str = txt1.toString();
            }

            BmsCtrl bc = new BmsCtrl(type, btnID, name , pos[0] , pos[1], child.getWidth(), child.getHeight(), m_actionReceiver.AppStrToBmsStr(str), exAttr);
            outWindowInfo.ctrls.add(bc);

            LayoutTrace.onLayoutChange(child, "Init: ", 1,pos[0] , pos[1], child.getWidth(), child.getHeight());
        }
    }

    /**
     * Reads the private mSingleLine field by reflection; getDeclaredField looks only at fields
     * declared by the runtime class itself.
     */
    private boolean isTextViewSingleLine(TextView txt)
    {
        try {
            // XxxView.mSingleLineがpublicでないので無理矢理取り出す。
            Field obj = txt.getClass().getDeclaredField("mSingleLine");
            obj.setAccessible(true);
            return obj.getBoolean(txt);
        } catch (Exception e) {
            // Any lookup or access failure falls back to the input type: with no
            // TYPE_TEXT_FLAG_MULTI_LINE bit the field counts as single line.
            return (txt.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0;
        }
    }
}
