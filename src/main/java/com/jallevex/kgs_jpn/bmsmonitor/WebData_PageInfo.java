/*
 * Holds one favorite web page (title, URL, last-access number, short name) and converts it three
 * ways: to and from a tab-separated line via toString and parseData, to a settings item made of
 * Title, URL and ShortName sub-items via toSettings, and back from an edited settings item via
 * copySettings. The four public fields are marked as Simple XML attributes, so the same object can
 * also be written as XML attributes.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import org.simpleframework.xml.Attribute;

public class WebData_PageInfo
{
    @Attribute
    public String   title;
    @Attribute
    public String   url;
    @Attribute
    public int      lastAccess;
    @Attribute
    public String   shortName;

    //--------------------------------------
    // 定数
    //--------------------------------------
    static  private String WEB_PAGE_INFO_DELIMIT = "\t";

    //-----------------------------------------------------------
    // コンストラクタ
    //-----------------------------------------------------------
    public WebData_PageInfo()
    {
        // Every string field starts empty rather than null, and parseData relies on this so fields
        // missing from its input stay empty; lastAccess keeps Java's default of 0.
        title = new String();
        url = new String();
        shortName = new String();
    }
    public WebData_PageInfo(String initTitle, String initUrl)
    {
        title = initTitle;
        url = initUrl;
        shortName = new String();
    }
    public WebData_PageInfo(String initTitle, String initUrl, String initShortName)
    {
        title = initTitle;
        url = initUrl;
        shortName = initShortName;
    }

    //-----------------------------------------------------------
    // オブジェクトのデータを文字列として取得する
    //-----------------------------------------------------------
    @Override
    public String toString()
    {
        // Every field is followed by a tab, including the last, so title T, url U, lastAccess 5
        // and shortName S become T, tab, U, tab, 5, tab, S, tab.
        String        result = title + WEB_PAGE_INFO_DELIMIT + url + WEB_PAGE_INFO_DELIMIT
                + lastAccess + WEB_PAGE_INFO_DELIMIT + shortName + WEB_PAGE_INFO_DELIMIT;
        return result;
    }

    //-----------------------------------------------------------
    // 文字列のデータを元にWebPageデータを取得する
    //-----------------------------------------------------------
    static  public WebData_PageInfo parseData(String strData)
    {
        if (strData == null)
            return null;

        WebData_PageInfo  result = new WebData_PageInfo();
        // A limit of 0 drops trailing empty strings, so with an empty short name the line T, tab,
        // U, tab, 0, tab, tab splits into only three pieces and the length checks below leave
        // shortName empty.
        String[] lineDatas = strData.split(WEB_PAGE_INFO_DELIMIT, 0);

        if (lineDatas.length > 0)
        {
            result.title = lineDatas[0];
        }
        if (lineDatas.length > 1)
        {
            result.url = lineDatas[1];
        }
        if (lineDatas.length > 2)
        {
            // A third field that is not a decimal integer makes Integer.parseInt throw
            // NumberFormatException out of this method.
            result.lastAccess = Integer.parseInt(lineDatas[2]);
        }
        if (lineDatas.length > 3)
        {
            result.shortName = lineDatas[3];
        }
        return result;
    }

    //-----------------------------------------------------------
    // 現在のデータから設定オブジェクトを作成する
    //-----------------------------------------------------------
    public  AppSettingItem toSettings(Context context)
    {
        // The names Title, URL and ShortName are the same keys copySettings later reads back from
        // the edited item.
        AppSettingSubItem[]		subItems = new AppSettingSubItem[]
                {
                        new AppSettingSubItem(context, "Title", "String", title, ""),
                        new AppSettingSubItem(context, "URL", "String", url, "url"),
                        new AppSettingSubItem(context, "ShortName", "String", shortName, "alpha"),
                };

        return AppSettingItem.createItem(context, subItems, "FavoritesPageSettings.xml");
    }

    //-----------------------------------------------------------
    // 設定オブジェクトから値をコピーする
    //-----------------------------------------------------------
    public  void copySettings(AppSettingItem  settings)
    {
        String          valString;
        valString = settings.getStringValue("Title");
        // A null value leaves the current field unchanged, so a settings item lacking a key
        // updates only the fields it does have.
        if (valString != null)
            title = valString;
        valString = settings.getStringValue("URL");
        if (valString != null)
            url = valString;
        valString = settings.getStringValue("ShortName");
        if (valString != null)
            shortName = valString;
    }

}
