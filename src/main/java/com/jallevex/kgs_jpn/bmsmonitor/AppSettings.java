/*
 * Manages the collection of settings records for one definition file. It loads the definition at
 * construction, creates, opens and removes records, and builds display lists. loadData scans the
 * definition's data directory and opens every file found, replacing the current list. Removing a
 * record deletes its backing file as well as dropping it from the list. The Context given at
 * construction is kept and passed to every record operation.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppSettings {
    public List<AppSettingItem> list;
    public DefineAppSettings def;
    Context context;
    //////////////////////////////////////////////////////////////////////////////////////////
    // 主構造
    //////////////////////////////////////////////////////////////////////////////////////////
    public AppSettings(Context i_context, String i_defFileName){
        context = i_context;

        list = new ArrayList<AppSettingItem>();
        // def stays null if the definition fails to load; createItem and openItem then return
        // null.
        def = DefineAppSettings.load(i_context, i_defFileName);
    }

    // 設定要素を一つ追加する
    public AppSettingItem createItem(){
        // The new record is not added to list; call add to keep it.
        return AppSettingItem.createItem(context, def);
    }

    // 同一の設定データが存在するかを調べる
    public int hasSameData(AppSettingItem in_cmp){
        // Skips the very same object so an item already in the list does not match itself, then
        // returns the index of the first record with equal values, or -1.
        for ( int i = 0; i < list.size(); ++i ){
            AppSettingItem itemData = list.get(i);
            if ( itemData == in_cmp ){
                continue;
            }
            if ( itemData.equals(in_cmp) ){
                return i;
            }
        }
        return -1;
    }

    // 作成済みの設定項目をリストに追加する
    public void add(AppSettingItem newData){
        // Rejects null and duplicates by reference, because indexOf uses Object.equals, which
        // AppSettingItem does not override.
        if ((newData != null) && (list.indexOf(newData)) == -1){
            list.add(newData);
        }
    }

    // ファイルから設定情報を読み取る
    // @pre : def が正しく設定されていること
    public AppSettingItem openItem(File dataFileName){
        // A record is opened and appended even if its file could not be parsed, because openItem
        // falls back to defaults; it returns null only when def is null.
        AppSettingItem data = AppSettingItem.openItem(context, dataFileName,def);
        if ( data != null ){
            list.add(data);
        }
        return data;
    }

    // 該当する要素を削除
    public void removeItem(int position){
        // getItem returns null for positions at or past the end, which makes this a no-op there.
        AppSettingItem data = getItem(position);
        if ( data != null ){
            // XML書き込み済みデータを削除する
            data.removeData();
            // 内部リストから削除
            list.remove(position);
        }
    }

    // 該当する要素を削除
    public void removeItem(AppSettingItem data){
        // XML書き込み済みデータを削除する
        data.removeData();
        // 内部リストから削除
        int position = list.indexOf(data);
        // position is -1 when the item was not in this list; its file has already been deleted
        // above in either case.
        if ( position >= 0 ){
            list.remove(position);
        }
    }

    // 設定ファイルからリストを呼び出す
    // @pre : def が正しく設定されていること
    public int loadData(){
        // Resolves the data directory for appName and dataName; a null result leaves the list
        // untouched and reports 0.
        DataIOUtil dataIOUtil = new DataIOUtil(context, false);
        File inputDir = dataIOUtil.setDataFile(def.appName, def.dataName,null);
        if (inputDir == null) {
            return 0;
        }

        // The list is cleared only once the directory is known. File.list returns null on an I/O
        // error or for a non-directory, which gives 0 with an empty list.
        list.clear();
        String[] filenameList = inputDir.list();
        if (filenameList == null) {
            return 0;
        }
        // Every file is opened regardless of its extension; the return value counts the records
        // now in the list.
        for (String fileName : filenameList) {
            openItem(new File(inputDir, fileName));
        }
        return list.size();
    }

    // リストのサイズを返す
    public int size(){
        return list.size();
    }

    // リストから要素を一つ取り出す
    public AppSettingItem getItem(int position){
        if ( position < list.size() )
            return list.get(position);
        return null;
    }

    // リストに登録済みの場合に要素を検索して 番号を返す
    public int indexOf(AppSettingItem searchData){
        return list.indexOf(searchData);
    }

    //////////////////////////////////////////////////////////////////////////
    // 一覧用のデータを作成
    //////////////////////////////////////////////////////////////////////////
    // タイトル用に主カラムの一覧を生成
    public void setMainColumnList(List<String> mainColumnList) {
        mainColumnList.clear();
        for ( AppSettingItem item : list ) {
            // One entry per record: the raw value of def.mainColumnName, or null when a record
            // lacks it.
            mainColumnList.add(item.getStringValue(def.mainColumnName));
        }
    }

    // 縦リスト用に選択カラムの値一覧を生成
    public void setSelectedColumnList(String[] selectedColumnNames, List<String> selectedColumnList) {
        // Each record becomes its selected values, each followed by a tab including the last, and
        // a missing value leaves an empty slot. For example, names {a, b} with values "1" and none
        // give "1\t\t".
        selectedColumnList.clear();
        for ( AppSettingItem item : list ) {
            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < selectedColumnNames.length; ++i ){
                String txt = item.getStringValue(selectedColumnNames[i]);
                if ( txt != null ){
                    sb.append(txt);
                }
                sb.append("\t");
            }
            selectedColumnList.add(sb.toString());
        }
    }
}
