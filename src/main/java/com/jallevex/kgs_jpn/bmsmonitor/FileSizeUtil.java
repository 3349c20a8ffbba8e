/*
 * Formats a byte count in decimal units with one truncated fractional digit, picking the bytes,
 * kB, MB or GB format string from resources.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

public class FileSizeUtil {
    public FileSizeUtil(Context context) {
        m_context = context;
    }

    public String getDispSize(long filesize) {
        if (filesize < 1000) {
            return String.format(m_context.getText(R.string.filesize_format_bytes).toString(), filesize);
        } else if (filesize < 1000000) {
            return String.format(m_context.getText(R.string.filesize_format_kbytes).toString(), filesize / 1000, filesize / 100 % 10);
        } else if (filesize < 1000000000) {
            // For 1234567 this passes 1234567 / 1000000 = 1 and 12 % 10 = 2.
            return String.format(m_context.getText(R.string.filesize_format_mbytes).toString(), filesize / 1000000, filesize / 100000 % 10);
        } else {
            return String.format(m_context.getText(R.string.filesize_format_gbytes).toString(), filesize / 1000000000, filesize / 100000000 % 10);
        }
    }

    Context m_context;
}
