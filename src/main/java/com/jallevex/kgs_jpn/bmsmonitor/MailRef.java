/*
 * A serialized pointer to a mail by ID, display number and store name. getSummary formats a list
 * row from the linked header, like MailHeader.getSummary, but prefixed with the number and a lock
 * mark.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import org.simpleframework.xml.Attribute;

public class MailRef
{
	@Attribute
	public int		mailId;				// ID
	@Attribute
	public int		mailNumber;			// 番号
	@Attribute
	public String	storeName = "";		// 保存フォルダ名

	/**
	 * Neither field is serialized. header must be set before getSummary is called, since every
	 * column is read from it.
	 */
	MailHeader		header;
	MailDir			mailDir;

	public String getSummary(Context con, int order)
	{
		// Any lockTime above zero counts as locked.
		boolean lockedFlg = (header.lockTime > 0);
		String eStr = lockedFlg ? con.getText(R.string.mail_locked).toString() : con.getText(R.string.mail_not_locked).toString();

		// The number and the lock text are joined with no tab: mailNumber 12 with a locked mail
		// gives 12 followed by the locked text, then a tab before the status. The column order
		// after that follows MailHeader.getSummary.
		String resultChar = String.format("%d", mailNumber);

		String subjectText = con.getText(R.string.mail_no_subject).toString();
		if (header.subject.length() > 0) {
			subjectText = header.subject;
		}

		String dispDate = "";
		if (header.sentDate != 0) {
			dispDate = header.getDispDateTime(con);
		}

		String statusText;
		String dispName;
		if (header.isSendingMail) {
			if (header.status.equals("SENT")) {
				statusText = con.getText(R.string.mail_status_sent).toString();
			}
			else {
				statusText = con.getText(R.string.mail_status_not_sent).toString();
			}
			dispName = header.getDispPrimaryRecipient(con);
		}
		else {
			if (header.status.equals("READ")) {
				statusText = con.getText(R.string.mail_status_read).toString();
			}
			else {
				statusText = con.getText(R.string.mail_status_not_read).toString();
			}
			dispName = header.getDispSender(con);
		}

		String line;
		if (order == 1) {
			line = String.format("%s%s\t%s\t%s\t%s\t%s\t", resultChar, eStr, statusText, dispName, subjectText, dispDate);
		}
		else if (order == 2) {
			line = String.format("%s%s\t%s\t%s\t%s\t%s\t", resultChar, eStr, statusText, dispDate, dispName, subjectText);
		}
		else {
			line = String.format("%s%s\t%s\t%s\t%s\t%s\t", resultChar, eStr, statusText, subjectText, dispDate, dispName);
		}

		return line;
	}
}
