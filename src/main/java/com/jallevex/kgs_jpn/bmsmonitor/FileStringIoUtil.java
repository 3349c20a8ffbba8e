/*
 * Reads and writes small UTF-8 text files in the app's private storage. Read failures, including a
 * missing file, give empty results instead of exceptions, and write failures are dropped.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

public class FileStringIoUtil {
    public FileStringIoUtil(Context context) {
        m_context = context;
    }

    /**
     * Lines are rejoined with "\n" and no trailing newline, so "a\nb\n" on disk loads as "a\nb"; a
     * missing file gives "".
     */
    public String loadString(String filename) {
        StringBuilder sb = new StringBuilder();
        try {
            FileInputStream fis = m_context.openFileInput(filename);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(fis, "UTF-8"));

            int n = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (n++ > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        }
        catch (IOException e){ }

        return sb.toString();
    }

    /**
     * Appends to the given list without clearing it, one entry per line.
     */
    public void loadStringList(String filename, List<String> list) {
        try {
            FileInputStream fis = m_context.openFileInput(filename);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(fis, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
        }
        catch (IOException e){ }
    }

    public long loadLong(String filename, long valDef) {
        String val = loadString(filename);
        if (val != null && val.length() > 0) {
            // Empty or absent content returns valDef. Non-numeric text makes Long.parseLong throw
            // NumberFormatException, which this method does not catch.
            return Long.parseLong(val);
        }
        return valDef;
    }

    public void saveString(String filename, String content) {
        try {
            // MODE_PRIVATE replaces any existing content of the file.
            FileOutputStream fos = m_context.openFileOutput(filename, Context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            pw.append(content);
            pw.close();
        } catch (IOException e) {}
    }

    public void saveStringList(String filename, List<String> list) {
        try {
            FileOutputStream fos = m_context.openFileOutput(filename, Context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            // Each entry ends with "\n", so loadStringList reads the same list back as long as no
            // entry holds a line break.
            for(String line : list) {
                pw.append(line);
                pw.append("\n");
            }
            pw.close();
        } catch (IOException e) {}
    }

    public void saveLong(String filename, long content) {
        saveString(filename, Long.valueOf(content).toString());
    }

    protected Context m_context;
}
