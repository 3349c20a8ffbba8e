/*
 * Reads a text file from the app's assets into a list of lines and strips a leading byte order
 * mark from the first line. readText rebuilds a single string with "\n" after every line.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ReadFromAssets {
    Context m_context;
    public ReadFromAssets(Context context) {
        m_context = context;
    }

    /**
     * Never returns null: a missing asset or a read error returns the lines read before the
     * failure, which may be none.
     */
    public List<String> readTextList(String path) {
        List<String> list = new ArrayList<>();

        AssetManager as = m_context.getAssets();
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = as.open(path);

            // No charset is given, so the platform default is used, which is UTF-8 on Android.
            br = new BufferedReader(new InputStreamReader(is));
            String strLine;
            while (( strLine = br.readLine()) != null) {
                list.add(strLine);
            }
        } catch (Exception fe) {
        } finally {
            // Closing the reader also closes the stream; closing the stream first and the reader
            // afterwards is harmless, and errors during close are ignored.
            try {
                if (is != null) {
                    is.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }

        // Strip a leading byte order mark
        if (list.size() > 0) {
            String strLine = list.get(0);
            // The mark decodes to the single character U+FEFF, so one character is removed, and
            // only on the first line.
            if (strLine.startsWith("\ufeff")) {
                list.set(0, strLine.substring(1, strLine.length()));
            }
        }

        return list;
    }

    /**
     * Every line, the last included, is followed by "\n"; an empty or missing asset gives an empty
     * string.
     */
    public String readText(String path) {
        List<String> list = readTextList(path);

        StringBuilder sb = new StringBuilder();
        for (String strLine: list) {
            sb.append(strLine);
            sb.append("\n");
        }
        return sb.toString();
    }
}
