/*
 * Reads and writes small UTF-8 text files in the app's device-protected storage, the storage
 * Android makes available in direct boot, on API level N and above. Below N, every public method
 * forwards to the FileStringIoUtil made in the constructor. Each call on N and above creates a
 * fresh device-protected context from m_context and opens the file by name. The string list and
 * long forms are built on the same line format, and read and write errors are swallowed, so loads
 * return whatever was read before the failure.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

public class ProtectedFileIoUtil {
    protected Context m_context = null;
    /**
     * Set only below API level N, and used only there; on newer devices it stays null and each
     * method's version check keeps it from being touched.
     */
    protected FileStringIoUtil m_fsu = null;

    public ProtectedFileIoUtil(Context ctx) {
        m_context = ctx;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            m_fsu = new FileStringIoUtil(ctx);
        }
    }

    /**
     * Returns an empty string when the file is missing or unreadable, because the IOException is
     * caught and the still-empty builder is returned.
     */
    public String loadString(String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return m_fsu.loadString(path);
        }

        int cnt = 0;
        StringBuilder builder = new StringBuilder();
        Context deviceProtectedContext = m_context.createDeviceProtectedStorageContext();
        try {
            FileInputStream is = deviceProtectedContext.openFileInput(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")); // 文字コードUTF-8を指定
            String line;
            while ((line = reader.readLine()) != null) {
                // Puts a separator before every line except the first, so trailing newlines are
                // lost: a file holding "12\n" loads as "12", and "a\nb\n" loads as "a\nb".
                if (cnt++ > 0) {
                    builder.append("\n");
                }
                builder.append(line);
            }
        } catch (IOException e) {
        }

        return builder.toString();
    }

    /**
     * Appends to the caller's list without clearing it; on a read error the list keeps the lines
     * added before the failure.
     */
    public void loadStringList(String path, List<String> list) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            m_fsu.loadStringList(path, list);
            return;
        }
        Context deviceProtectedContext = m_context.createDeviceProtectedStorageContext();
        try {
            FileInputStream is = deviceProtectedContext.openFileInput(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")); // 文字コードUTF-8を指定
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
        } catch (IOException e) {
        }
    }

    public long loadLong(String path, long default_data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return m_fsu.loadLong(path, default_data);
        }

        // A missing or empty file yields the default, but non-numeric text reaches Long.parseLong,
        // whose NumberFormatException is not caught here.
        String str = loadString(path);
        if (str != null && str.length() > 0) {
            return Long.parseLong(str);
        }
        return default_data;
    }

    public void saveString(String path, String str) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            m_fsu.saveString(path, str);
            return;
        }

        Context deviceProtectedContext = m_context.createDeviceProtectedStorageContext();
        try {
            // MODE_PRIVATE replaces any existing content of the file rather than appending.
            FileOutputStream os = deviceProtectedContext.openFileOutput(path, Context.MODE_PRIVATE);

            //----------------------------------------------
            // 保存処理開始
            //----------------------------------------------
            // FileOutputStreamを生成
            PrintWriter pw = new PrintWriter( new OutputStreamWriter( os, "UTF-8" ) );
            // The PrintWriter buffers the text, and the close that follows flushes it into the
            // file.
            pw.append( str );
            // データ保存(ファイル生成)
            pw.close();
        } catch (IOException e) {
        }
    }

    public void saveStringList(String path, List<String> list) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            m_fsu.saveStringList(path, list);
            return;
        }

        Context deviceProtectedContext = m_context.createDeviceProtectedStorageContext();
        try {
            FileOutputStream os = deviceProtectedContext.openFileOutput(path, Context.MODE_PRIVATE);

            //----------------------------------------------
            // 保存処理開始
            //----------------------------------------------
            // FileOutputStreamを生成
            PrintWriter pw = new PrintWriter( new OutputStreamWriter( os, "UTF-8" ) );
            // Every element, the last included, gets a trailing "\n", so loadStringList reads back
            // the same elements and loadString returns them joined without the final newline.
            for (String line: list) {
                pw.append(line);
                pw.append("\n");
            }
            pw.close();
        } catch (IOException e) {
        }
    }

    public void saveLong(String path, long data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            m_fsu.saveLong(path, data);
            return;
        }

        // Stores the decimal text of the value, which is the form loadLong parses back.
        saveString(path, (new Long(data)).toString());
    }
}
