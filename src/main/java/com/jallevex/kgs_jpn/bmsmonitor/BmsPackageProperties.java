/*
 * Stores per-package settings as XML: the package name, a support switch, a notification vibration
 * count and a message-box flag. toString and parseString convert to and from XML and return null
 * on failure. load and save use them with one file per package through DataIOUtil.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

// 特定パッケージ用設定値
@Root
public class BmsPackageProperties {
    // 対象パッケージ名
    @Attribute
    public String packageName;

    // アプリケーション対応状況
    @Attribute(required = false)
    public int appSupportSwitch;    // アプリケーションサポート可否

    // 処理設定値
    @Attribute(required = false)
    public int notificationVibrationCount;  // 通知時のバイブレーション回数

    /**
     * An optional attribute that stays 0 when the XML lacks it.
     */
    @Attribute(required = false)
    public int showNotificationMsgBox;      // 通知時のメッセージボックス表示

    /**
     * Persister builds the object through this constructor. Optional attributes missing from the
     * XML therefore keep these defaults, so the vibration count falls back to 3.
     */
    public BmsPackageProperties() {
        packageName = "";
        notificationVibrationCount = 3;
    }

    public BmsPackageProperties(String pack) {
        packageName = pack;
        notificationVibrationCount = 3;
    }

    @Override
    public String toString() {
        Serializer serializer = new Persister();
        StringWriter sw = new StringWriter();
        String ret = null;
        try {
            serializer.write(this, sw);
            ret = sw.toString();

        } catch (Exception e) {
            ;
        }
        return ret;
    }

    /**
     * Returns null for malformed or null input, or when packageName is missing.
     */
    public static BmsPackageProperties parseString(String param) {
        Serializer serializer = new Persister();
        BmsPackageProperties mode = null;
        try {
            mode = serializer.read(BmsPackageProperties.class, new StringReader(param));

        } catch (Exception e) {
            ;
        }
        return mode;
    }

    /**
     * Returns null when no data file can be set up, when it yields no text, or when the text fails
     * to parse. Callers must handle null as "no stored settings".
     */
    protected static BmsPackageProperties load(Context context, String pack) {
        DataIOUtil dio = new DataIOUtil(context, false);
        File file = dio.setDataFile("Access", "PackageProperties", pack);
        if (file == null) {
            return null;
        }

        String param = dio.loadString(file);
        if (param != null) {
            return parseString(param);
        }

        return null;
    }

    protected void save(Context context) {
        // The package name selects the file, so an empty or null name is never saved.
        if (packageName == null || packageName.length() == 0) {
            return;
        }

        DataIOUtil dio = new DataIOUtil(context, false);
        File file = dio.setDataFile("Access", "PackageProperties", packageName);
        if (file != null) {
            dio.saveString(file, toString());
        }
    }
}
