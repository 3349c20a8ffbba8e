/*
 * Describes one mail folder as a record that Simple XML can serialize, and sends mail operations
 * to the MailDir for that folder. User folders map to data folder names with a "User_" or
 * "UserSent_" prefix chosen by sendingFlag; other folders use the plain name. Each operation opens
 * the MailDir, acts and closes it, so the last close saves the header list. sendingFlag also picks
 * the outgoing or incoming MailStore.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class MailFolder {
	@Attribute(required=false)
	public String folderName;

	@Attribute
	public boolean sendingFlag;
	@Attribute(required=false)
	public boolean userFlag;
	@Attribute(required=false)
	public boolean hidden;
	@Element(required=false)
	public String filter;

	/**
	 * Not serialized. Once set through setRemoved, both count methods return 0 without opening the
	 * folder.
	 */
	protected boolean m_removed;

	public MailFolder(){
		folderName = "";
		userFlag = false;
		hidden = false;
		filter = "";
	}
	public MailFolder(boolean in_sendingFlag, String in_folderName){
		sendingFlag = in_sendingFlag;
		folderName = in_folderName;
		userFlag = false;
		hidden = false;
		filter = "";
	}
	/**
	 * Passing a filter marks the folder as a user folder.
	 */
	public MailFolder(boolean in_sendingFlag, String in_folderName, String in_filter){
		sendingFlag = in_sendingFlag;
		folderName = in_folderName;
		userFlag = true;
		hidden = false;
		filter = in_filter;
	}

	/**
	 * Renames the data folder on disk from the current name to the new one. The prefix follows the
	 * sendingFlag parameter, not the field. An empty or null filter is replaced with sample text
	 * from resources, and only user folders keep the filter.
	 */
	public MailFolder setFolderName(Context context, boolean sendingFlag, String folderName, String filter){
		if (filter == null || filter.length() == 0){
			filter = context.getText(sendingFlag ? R.string.mailfolder_sent_filter_sample : R.string.mailfolder_receiving_filter_sample).toString();
		}
		DataIOUtil IO = new DataIOUtil(context, false);

		if (userFlag){
			if (sendingFlag){
				IO.renameDataFolder("Mailer", "UserSent_" + this.folderName, "UserSent_" + folderName);
			}else{
				IO.renameDataFolder("Mailer", "User_" + this.folderName, "User_" + folderName);
			}
		}else{
			IO.renameDataFolder("Mailer", this.folderName, folderName);
		}

		this.folderName = folderName;
		if (userFlag){
			this.filter = filter;
		}
		return this;
	}

	/**
	 * A name starting with "Edit" gets the edit title whatever sendingFlag is. The folder name
	 * fills the format's placeholder.
	 */
	public String getTitle(Context context){
		String titleString = folderName.startsWith("Edit") ?
				context.getText(R.string.edit_mail_folder_title_param).toString() :
				sendingFlag ?
						context.getText(R.string.out_mail_folder_title_param).toString():
						context.getText(R.string.in_mail_folder_title_param).toString();
		String output = String.format(titleString, folderName);
		return output;
	}

	public String mailFolderName(){
		if (userFlag){
			return sendingFlag ? "UserSent_" + folderName : "User_" + folderName;
		}else{
			return folderName;
		}
	}

	public int count(Context context){
		if (m_removed)return 0;
		MailDir instance = MailDir.openDir(context, mailFolderName());
		instance.refresh();
		int counter = instance.getSize();
		instance.closeDir();
		return counter;
	}

	/**
	 * counts[0] gets the trash size and counts[1] the unread count, filling only as many slots as
	 * the array has. The live size is returned. The explicit refresh matters when the instance is
	 * already open elsewhere and so was not refreshed by openDir.
	 */
	public int count(Context context, int[] counts){
		if (m_removed)return 0;
		MailDir instance = MailDir.openDir(context, mailFolderName());
		instance.refresh();
		int counter = instance.getSize();
		if (counts != null){
			if (counts.length >= 1)counts[0] = instance.getTrashSize();
			if (counts.length >= 2)counts[1] = instance.countNotReadMails();
		}
		instance.closeDir();
		return counter;
	}

	/**
	 * The caller must balance this with closeDir or removeDir on the returned instance.
	 */
	public MailDir openFolder(Context context){
		MailDir instance = MailDir.openDir(context, mailFolderName());
		return instance;
	}

	/**
	 * The mail is registered in its store before its header is added to the folder.
	 */
	public boolean addEntry(Context context, MailData mail){
		MailStore store = sendingFlag ? MailStore.getOutMails(context) : MailStore.getInMails(context);
		store.registerData(mail);

		MailDir instance = MailDir.openDir(context, mailFolderName());
		instance.addEntry(mail.header);
		instance.closeDir();
		return true;
	}

	public boolean removeEntry(Context context, MailData mail, boolean removeData){
		MailDir instance = MailDir.openDir(context, mailFolderName());

		MailStore store = sendingFlag ? MailStore.getOutMails(context) : MailStore.getInMails(context);
		store.closeData(mail.header);

		instance.removeEntry(mail.header, removeData);

		instance.closeDir();
		return true;
	}
	/**
	 * The store entry is closed in every case. The folder entry goes only when forced, or when the
	 * header is marked removed and no one still has it open. Removal here never marks data
	 * removed.
	 */
	public boolean closeEntry(Context context, MailData mail, boolean forceRemove){
		MailDir instance = MailDir.openDir(context, mailFolderName());
		MailStore store = sendingFlag ? MailStore.getOutMails(context) : MailStore.getInMails(context);
		store.closeData(mail.header);

		if (forceRemove || (mail.header.removed && mail.header.openedCount <= 0)){
			instance.removeEntry(mail.header, false);
		}

		instance.closeDir();
		return true;
	}
	public void setRemoved() {
		m_removed = true;
	}

	/**
	 * The header is added as it is; unlike the MailData overload, nothing is registered in a store
	 * first.
	 */
	public boolean addEntry(Context context, MailHeader mail){
		MailDir instance = openFolder(context);
		instance.addEntry(mail);
		instance.closeDir();
		return true;
	}

	public void clearTrashCan(Context context){
		MailDir instance = this.openFolder(context);
		instance.clearTrashCanEntries(true);
		instance.closeDir();
	}
}
