/*
 * Builds intents that ask the user to grant access to a storage volume, either the primary one or
 * the first mounted volume whose description starts with "USB", and stores per-tag storage names,
 * URIs and paths through FileStringIoUtil. getVolumeIntent maps a tag to one of the two builders,
 * and both return null below Android N or when no mounted volume matches. saveStorageUri also
 * records its tag under "FilerRootFolder", the key that loadStorageUri and loadStoragePath fall
 * back to when their tag is null.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

public class VolumeUtil {
    protected Context m_context;

    /**
     * Read when the object is built; only dumpVolumeInfo uses it.
     */
    BmsWindowLink wl = BmsWindowLink.getInstance();

    public VolumeUtil(Context context) {
        m_context = context;
    }

    public Intent getPrimaryVolumeIntent() {
        // StorageVolume and getPrimaryStorageVolume need API 24 (N).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;

        Intent intent = null;

        StorageManager storageManager = (StorageManager) m_context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume primaryVolume = storageManager.getPrimaryStorageVolume();
        if (primaryVolume != null) {
            String primaryVolumeState = primaryVolume.getState();
            // Only a mounted volume yields an intent; otherwise the result stays null.
            if (primaryVolumeState.equals(Environment.MEDIA_MOUNTED)) {
                // From Q on the document-tree picker is used; below, access to the whole volume is
                // requested first, then the Downloads directory if that gives null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent = primaryVolume.createOpenDocumentTreeIntent();
                } else {
                    intent = primaryVolume.createAccessIntent(null);
                    if (intent == null) {
                        intent = primaryVolume.createAccessIntent(Environment.DIRECTORY_DOWNLOADS);
                    }
                }
            }
        }
        return intent;
    }

    public Intent getUsbDriveIntent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;

        Intent intent = null;

        StorageManager storageManager = (StorageManager) m_context.getSystemService(Context.STORAGE_SERVICE);

        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            String volumeDesc = volume.getDescription(m_context);
            // Case-sensitive prefix match on the user-visible description; an unmounted match does
            // not stop the search.
            if (volumeDesc.startsWith("USB")) {
                String volumeState = volume.getState();
                if (volumeState.equals(Environment.MEDIA_MOUNTED)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        intent = volume.createOpenDocumentTreeIntent();
                    } else {
                        intent = volume.createAccessIntent(null);
                        if (intent == null) {
                            intent = volume.createAccessIntent(Environment.DIRECTORY_DOWNLOADS);
                        }
                    }
                    // Stops at the first mounted "USB" volume.
                    break;
                }
            }
        }
        return intent;
    }

    public Intent getVolumeIntent(String volumeTag) {
        // Tags other than "PrimaryVolume" and "UsbDrive" give null.
        if (volumeTag.equals("PrimaryVolume")) {
            return getPrimaryVolumeIntent();
        }
        if (volumeTag.equals("UsbDrive")) {
            return getUsbDriveIntent();
        }
        return null;
    }

    public void dumpVolumeInfo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;

        StorageManager storageManager = (StorageManager) m_context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            // Sends each volume's description to the window link log, one line per volume.
            wl.sendLogText(volume.getDescription(m_context) + "\r\n");
        }
    }

    public String loadStorageName(String tag) {
        FileStringIoUtil fileIo = new FileStringIoUtil(m_context);
        String name = fileIo.loadString(tag);
        // An empty stored name is treated as no name.
        if (name == null || name.length() == 0) return null;
        return name;
    }

    public void saveStorageName(String tag, String name) {
        if (name == null) return;
        FileStringIoUtil fileIo = new FileStringIoUtil(m_context);
        fileIo.saveString(tag, name);
    }

    public Uri loadStorageUri(String tag) {
        FileStringIoUtil fileIo = new FileStringIoUtil(m_context);

        // A null tag means the tag last saved by saveStorageUri.
        if (tag == null) {
            tag = fileIo.loadString("FilerRootFolder");
            if (tag == null || tag.length() == 0) return null;
        }
        String uriText = fileIo.loadString(tag);
        if (uriText == null || uriText.length() == 0) return null;
        return Uri.parse(uriText);
    }

    public void saveStorageUri(String tag, Uri uri) {
        if (tag == null) return;
        FileStringIoUtil fileIo = new FileStringIoUtil(m_context);

        // The tag becomes the default that null-tag lookups use.
        fileIo.saveString("FilerRootFolder", tag);
        fileIo.saveString(tag, uri.toString());
    }

    public String loadStoragePath(String tag) {
        FileStringIoUtil fileIo = new FileStringIoUtil(m_context);

        if (tag == null) {
            tag = fileIo.loadString("FilerRootFolder");
            if (tag == null || tag.length() == 0) return null;
        }
        // Paths are kept under the tag plus ".path", e.g. "UsbDrive.path", so they do not clash
        // with the URI stored under the bare tag.
        return fileIo.loadString(tag + ".path");
    }

    public void saveStoragePath(String tag, String path) {
        if (tag == null) return;
        FileStringIoUtil fileIo = new FileStringIoUtil(m_context);

        fileIo.saveString(tag + ".path", path);
    }
}
