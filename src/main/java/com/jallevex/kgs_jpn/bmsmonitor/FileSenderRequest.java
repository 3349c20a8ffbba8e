/*
 * Opens a document's stream up front and pairs it with its display name and size. create returns
 * null when the stream cannot be opened, and a non-empty parent is joined with a backslash, as in
 * "dir\file.txt".
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;

public class FileSenderRequest {
    long fileSize;
    String name;
    BufferedInputStream is;

    public static FileSenderRequest create(DocIoUtil util, String parent, DocumentFile file) {
        BufferedInputStream bis;
        try {
            // InputStreamを開く
            bis = util.getBufferedInputStream(file);
        } catch (Exception e) {
            return null;
        }

        FileSenderRequest r = new FileSenderRequest();
        if (parent.length() > 0) {
            r.name = String.format("%s\\%s", parent, file.getName());
        } else {
            r.name = file.getName();
        }
        r.fileSize = file.length();
        r.is = bis;
        return r;
    }
}
