/*
 * Reads and writes plain text on the system clipboard through the given Context. getText takes the
 * first item of the primary clip, and setText replaces the primary clip with a single text/plain
 * item labelled "text_data".
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipOperation {
	private Context	m_context;

    public ClipOperation(Context context)
    {
    	m_context = context;
    }

    public CharSequence getText()
    {
    	CharSequence text = null;

		ClipboardManager clipManager = (ClipboardManager)m_context.getSystemService(Context.CLIPBOARD_SERVICE);
	    // Returns null when there is no primary clip. A non-text first item also gives null from
	    // getText.
	    ClipData clip = clipManager.getPrimaryClip();
	    if (clip != null) {
	    	ClipData.Item item = clip.getItemAt(0);
	    	text = item.getText();
		}
    	return text;
    }
    
	public boolean setText(CharSequence text) {

	    ClipData.Item item = new ClipData.Item(text);
	    String[] mimeTypes = new String[1];
	    mimeTypes[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
	    ClipData clipData = new ClipData(
	            new ClipDescription("text_data", mimeTypes),
	            item);

		ClipboardManager clipManager = (ClipboardManager)m_context.getSystemService(Context.CLIPBOARD_SERVICE);
	    clipManager.setPrimaryClip(clipData);
        // Reports true unconditionally once the clip has been set.
        return true;
    }
}
