/*
 * Represents one settings record tied to its definition (DefineAppSettings) and to the file path
 * it is stored under. A record is created with defaults, from a sub-item array, from a file or
 * from a Bundle. Each path builds or parses AppSettingData, adds any column the definition lists
 * but the data lacks, and falls back to the definition's defaults under a new key when parsing
 * fails. Typed getters and setters find values by entry name in data and read title, type and
 * input type from def. A static registry hands out integer numbers so an instance can reach
 * SettingsEntryListActivity by number through an Intent.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSettingItem {
    public AppSettingData data;
    public DefineAppSettings def;
    public String absolutePath;
    public String itemKey;

    // 一時データを登録する場合
    protected static int nextRegisterNo = 1;
    /**
     * Static registry shared across the process. Numbers start at 1 and grow by one per
     * registration, so an unregistered number is not handed out again. Entries stay until
     * unregisterInstance removes them.
     */
    protected static Map<Integer, AppSettingItem> registeredInstances = new HashMap<Integer, AppSettingItem>();

    ///////////////////////////////////////////////////////////////////////////////////
    public static int registerInstance(AppSettingItem instance){
        // Post-increment returns the current number and then advances the counter: the first call
        // yields 1, the second 2.
        int registerNo = nextRegisterNo++;
        registeredInstances.put(registerNo, instance);
        return registerNo;
    }

    /**
     * Removes and returns the instance, or returns null if the number is unknown or was already
     * removed.
     */
    public static AppSettingItem unregisterInstance(int registerNo){
        if ( ! registeredInstances.containsKey(registerNo) ){
            return null;
        }
        AppSettingItem instance = registeredInstances.get(registerNo);
        registeredInstances.remove(registerNo);
        return instance;
    }

    /**
     * Looks the instance up without removing it, so the entry stays for later calls.
     */
    public static AppSettingItem referInstance(int registerNo){
        if ( ! registeredInstances.containsKey(registerNo) ){
            return null;
        }
        return registeredInstances.get(registerNo);
    }

    /**
     * Builds year.month.day.hour.minute.second from the current local time, zero-padded. Calendar
     * months are 0-based, hence the +1. Two calls within the same second return the same key.
     */
    public static String genItemKey() {
        Calendar cdr = Calendar.getInstance();
        return String.format("%04d.%02d.%02d.%02d.%02d.%02d",
                cdr.get(Calendar.YEAR),
                cdr.get(Calendar.MONTH) + 1,
                cdr.get(Calendar.DAY_OF_MONTH),
                cdr.get(Calendar.HOUR_OF_DAY),
                cdr.get(Calendar.MINUTE),
                cdr.get(Calendar.SECOND));
    }

    // 新規の設定データを直接生成する場合
    public static AppSettingItem createItem(Context context, DefineAppSettings def) {
        // Passing a null list to newData makes the data come from the definition's default
        // entries.
        if ( def == null ){
            return null;
        }
        AppSettingItem instance = new AppSettingItem();
        if ( ! instance.newData(context, null, def) ){
            return null;
        }
        return  instance;
    }

    // プログラムから設定データを生成する場合
    public static AppSettingItem createItem(Context context, AppSettingSubItem[] list, String i_defFileName) {
        // Loads the definition by file name and delegates; if the definition fails to load, the
        // result is null.
        DefineAppSettings def = DefineAppSettings.load(context, i_defFileName);
        if ( def == null ){
            return null;
        }
        return createItem(context, list, def);
    }

    // プログラムから設定データを生成する場合
    public static AppSettingItem createItem(Context context, AppSettingSubItem[] list, DefineAppSettings def) {
        if ( def == null ){
            return null;
        }
        AppSettingItem instance = new AppSettingItem();
        if ( ! instance.newData(context, list, def) ){
            return null;
        }
        return  instance;
    }

    /**
     * Binds def and generates a fresh key. Given sub-items become the data, and dataCheck then
     * adds any defined column they lack; otherwise def's defaults are used. The file path is
     * computed from appName, dataName and key + ".xml", but nothing is written until saveData.
     */
    public boolean newData(Context context, AppSettingSubItem[] list, DefineAppSettings def) {
        if ( def == null ) {
            return false;
        }

        this.def = def;
        String itemKey = genItemKey();

        if (list != null) {
            data = new AppSettingData(itemKey, list);
            dataCheck(context);
        } else {
            data = def.defaultEntries(context, itemKey);
        }
        File outf = new DataIOUtil(context, false).setDataFile(def.appName, def.dataName, itemKey + ".xml");
        absolutePath = outf.getAbsolutePath();

        return true;
    }

    // ファイルから設定データを読み取る場合
    public static AppSettingItem openItem(Context context, File dataFileName, DefineAppSettings def) {
        AppSettingItem instance = new AppSettingItem();
        if (!instance.loadData(context, dataFileName, def) ) {
            return null;
        }
        return instance;
    }

    /**
     * Returns false only for a null def. An empty or unparsable file does not fail: data falls
     * back to fresh defaults under a new key, and absolutePath still points at the given file, so
     * a later saveData overwrites it.
     */
    public boolean loadData(Context context, File dataFileName, DefineAppSettings def) {
        if ( def == null ) {
            return false;
        }

        this.def = def;

        // Reset first so that a failed read or parse leaves null and triggers the default branch
        // below.
        data = null;
        DataIOUtil dataIOUtil = new DataIOUtil(context, false);
        String dataXml = dataIOUtil.loadString(dataFileName);
        if ((dataXml != null) && (dataXml.length() > 0)) {
            data = AppSettingData.parseString(dataXml);
            if ( data != null ){
                dataCheck(context);
            }
        }

        if ( data == null ) {
            String itemKey = genItemKey();
            data = def.defaultEntries(context, itemKey);
        }
        absolutePath = dataFileName.getAbsolutePath();

        return true;
    }

    /**
     * Writes to itemPathName when given, otherwise to the path set by newData or loadData. Returns
     * false when neither path is known or serialization fails; otherwise returns the result of
     * DataIOUtil.saveString.
     */
    public boolean saveData(Context context, String itemPathName) {
        String useFileName = (itemPathName != null)?itemPathName:absolutePath;
        if ( useFileName == null ) {
            return false;
        }
        File outf = new File(useFileName);
        String dataXml = data.toString();
        if (dataXml == null) {
            return false;
        }

        DataIOUtil dataIOUtil = new DataIOUtil(context, false);
        return dataIOUtil.saveString(outf, dataXml);
    }

    /**
     * Deletes the backing file if a path is known. The result of delete and any exception are
     * ignored, so callers cannot tell whether a file existed.
     */
    public void removeData(){
        if ( absolutePath == null ) {
            return;
        }

        try {
            File file = new File(absolutePath);
            file.delete();
        } catch ( Exception e ) {
            // do nothing
        }
    }

    /**
     * Rebuilds an instance from a Bundle holding the strings "defFileName" and "dataXml"; if
     * either is missing the result is null. An empty or unparsable dataXml falls back to defaults
     * under a new key. absolutePath stays null, so saveData then needs an explicit path.
     */
    public static AppSettingItem parseBundle(Context context, Bundle bundle) {
        String defFileName= bundle.getString("defFileName");
        String dataXml =bundle.getString("dataXml");

        if ( (defFileName == null) || (dataXml == null) ){
            return null;
        }

        AppSettingItem instance = new AppSettingItem();
        instance.def = DefineAppSettings.load(context, defFileName);
        if ( instance.def == null ) {
            return null;
        }

        instance.data = null;
        if ((dataXml != null) && (dataXml.length() > 0)) {
            instance.data = AppSettingData.parseString(dataXml);
            if ( instance.data != null ){
                instance.dataCheck(context);
            }
        }

        if ( instance.data == null ) {
            String itemKey = genItemKey();
            instance.data = instance.def.defaultEntries(context, itemKey);
        }

        return instance;
    }

    /**
     * The position indexes def.list, the definition's column order, not data.list. An out-of-range
     * position throws from List.get.
     */
    String getEntryName(int position){
        AppSettingColumn column = def.list.get(position);
        if ( column != null ){
            return column.entryName;
        }
        return null;
    }

    /**
     * getEntryTitle, getEntryExpression and getEntryType read definition metadata and return null
     * for names that def does not define.
     */
    String getEntryTitle(String entryName){
        AppSettingColumn column = def.findColumn(entryName);
        if ( column != null ){
            return column.entryTitle;
        }
        return null;
    }

    String getEntryExpression(String entryName){
        AppSettingColumn column = def.findColumn(entryName);
        if ( column != null ){
            return column.entryExpression;
        }
        return null;
    }

    String getEntryType(String entryName){
        AppSettingColumn column = def.findColumn(entryName);
        if ( column != null ){
            return column.entryType;
        }
        return null;
    }

    /**
     * The value getters read data, not def; a name with no sub-item gives null.
     */
    String getStringValue(String entryName){
        AppSettingSubItem subItem = data.findSubItem(entryName);
        if (subItem != null){
            return subItem.getValue();
        }
        return null;
    }

    String getDisplayValue(String entryName){
        AppSettingSubItem subItem = data.findSubItem(entryName);
        if (subItem != null){
            return subItem.getDisplayValue();
        }
        return null;
    }

    /**
     * If the entry is missing from data but def defines it, a new sub-item is appended with the
     * column's type and input type. An unknown name returns null and changes nothing. For an
     * existing entry, setValue also recomputes the display text.
     */
    String setStringValue(Context context, String entryName, String newValue){
        AppSettingSubItem subItem = data.findSubItem(entryName);
        if ( subItem == null ){
            AppSettingColumn column = def.findColumn(entryName);
            if ( column == null ){
                return null;
            }

            subItem = new AppSettingSubItem(context, entryName, column.entryType, newValue, column.entryInputType);
            data.add(subItem);
            return newValue;
        } else {
            return subItem.setValue(context, newValue);
        }
    }

    /**
     * Parses the stored text as a decimal number; a name without a sub-item gives 0.
     * Integer.parseInt throws NumberFormatException for empty or non-numeric text.
     */
    int getIntegerValue(String entryName){
        AppSettingSubItem subItem = data.findSubItem(entryName);
        if (subItem != null){
            return Integer.parseInt(subItem.getValue());
        }
        return 0;
    }

    /**
     * Stores the value as decimal text, so 42 becomes "42". Returns 0 when the name is not a
     * defined column. A newly appended sub-item here gets an empty input type.
     */
    int setIntegerValue(Context context, String entryName, int newValue){
        AppSettingSubItem subItem = data.findSubItem(entryName);
        if ( subItem == null ){
            AppSettingColumn column = def.findColumn(entryName);
            if ( column == null ){
                return 0;
            }

            subItem = new AppSettingSubItem(context, entryName, column.entryType, String.format("%d",newValue),"");
            data.add(subItem);
            return newValue;
        } else {
            subItem.setValue(context,String.format("%d",newValue));
            return newValue;
        }
    }

    /**
     * Only the exact text "true" counts as true; "True" or "1" read as false.
     */
    boolean getBooleanValue(String entryName){
        AppSettingSubItem subItem = data.findSubItem(entryName);
        if (subItem != null){
            return subItem.getValue().equals("true");
        }
        return false;
    }

    /**
     * Stores "true" or "false"; returns false for names that are not defined columns.
     */
    boolean setBooleanValue(Context context, String entryName, boolean newValue){
        AppSettingSubItem subItem = data.findSubItem(entryName);
        if ( subItem == null ){
            AppSettingColumn column = def.findColumn(entryName);
            if ( column == null ){
                return false;
            }

            subItem = new AppSettingSubItem(context, entryName, column.entryType, (newValue?"true":"false"),column.entryInputType);
            data.add(subItem);
            return newValue;
        } else {
            subItem.setValue(context,(newValue?"true":"false"));
            return newValue;
        }
    }

    /**
     * Unlike the other metadata getters, an unknown name yields an empty string rather than null.
     */
    String getEntryInputType(String entryName){
        AppSettingColumn column = def.findColumn(entryName);
        if ( column != null ){
            return column.entryInputType;
        }
        return "";
    }

    // 設定値をユーザに編集させる
    public int editSettings(Activity activity, int requestCode) {
        // 設定用のデータ編集画面を起動する
        int registerNo = registerInstance(this);

        // Only the registry number travels in the Intent extras, under "RegisterNo", not the
        // object itself. The entry stays in the static registry until a caller unregisters it; the
        // number is returned so the caller can do that when the result arrives.
        Intent intent = new Intent(activity, SettingsEntryListActivity.class);
        Bundle args = new Bundle();
        args.putInt("RegisterNo",registerNo);
        intent.putExtras(args);

        activity.startActivityForResult(intent, requestCode);

        return registerNo;
    }

    // 保存された設定データの内容を再チェック
    protected boolean dataCheck(Context context) {
        // Appends a default sub-item for each definition column missing from data. Sub-items whose
        // names def does not list are kept, and the method always returns true.
        for ( AppSettingColumn column : def.list ){
            AppSettingSubItem item = data.findSubItem(column.entryName);
            if ( item == null ){
                item = column.defaultEntry(context);
                data.add(item);
            }
        }
        return true;
    }

    // 他のデータと等価かかの判定
    public boolean equals(AppSettingItem another){
        // Compares raw values over def's columns only, treating a missing sub-item as the column's
        // default; display text and sub-items outside def are ignored. For example, if this record
        // lacks an entry and the other stores exactly that column's default, the two still compare
        // equal. This overloads rather than overrides Object.equals, so List.indexOf does not use
        // it.
        for ( AppSettingColumn column : def.list ){
            AppSettingSubItem myItem = data.findSubItem(column.entryName);
            String myValueStr = (myItem == null)?column.entryDefaultValue:myItem.getValue();

            AppSettingSubItem yourItem = another.data.findSubItem(column.entryName);
            String yourValueStr = (yourItem == null)?column.entryDefaultValue:yourItem.getValue();

            if ( ! myValueStr.equals(yourValueStr) ){
                return false;
            }
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    // 一覧用のデータを作成
    //////////////////////////////////////////////////////////////////////////
    // 選択用に設定項目の名前の一覧を生成
    public void setNameList(List<String> nameList) {
        // Lists sub-item names in data order, including any that def does not define.
        nameList.clear();
        for ( AppSettingSubItem item : data.list ) {
            nameList.add(item.name);
        }
    }

    // 表示用に設定項目のタイトルと値の一覧を表示形式にして生成
    public void setTitleValueList(List<String> ttlList, List<String> valList) {
        // Walks def's columns in definition order and skips those titled exactly "Hidden". ttlList
        // receives the entry name, and valList receives the title, a tab, then the display value,
        // or the raw default when the sub-item is missing. For example, title "Host" with display
        // value "abc" gives "Host\tabc".
        ttlList.clear();
        valList.clear();
        for ( AppSettingColumn column : def.list ){
            if ( column.entryTitle.equals("Hidden") ){
                continue;
            }
            AppSettingSubItem item = data.findSubItem(column.entryName);
            String valStr = (item == null)?column.entryDefaultValue:item.getDisplayValue();
            ttlList.add(column.entryName);
            valList.add(column.entryTitle + "\t" + valStr);
        }
    }
}
