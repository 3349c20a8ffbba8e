/*
 * Holds one mail's metadata: send date, subject, message IDs, addresses, attachments, status and
 * lock time. Simple XML serializes the annotated fields inside MailHeaderList, while unannotated
 * ones such as mailStore, m_folderName, isSendingMail and updated exist only in memory. Most
 * mutators set updated to flag unsaved changes. addRef and release keep a reference count, and the
 * last release unregisters the header from its MailStore. The body is not held here: openData asks
 * the store for a MailData, which isMatchToFilter uses for Body: rules before closing it again.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.mail.Part;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class MailHeader
{
	@Attribute(required=false)
	public int		mailId;		// ID番号
	/**
	 * Owning store, not serialized. While it is null, openData returns null and release
	 * unregisters nothing; copyAttachmentsFrom assigns one when it is missing.
	 */
	public MailStore mailStore;

	@Attribute(required=false)
	public long		registTime;		// 追加時刻
	@Attribute(required=false)
	public long		sentDate;		// 送信（受信）日時
	@Attribute(required=false)
	public boolean	trashData;		// 削除された状態のデータか？

	/**
	 * Not serialized; only isMemberOf reads it.
	 */
	public String	m_folderName;		// フォルダ名

	/**
	 * Not serialized and true by default, so a header read back from XML counts as outgoing unless
	 * this is set afterwards. It selects SENT versus READ status handling and whether the
	 * recipient or the sender is displayed.
	 */
	public boolean	isSendingMail = true;

	@Attribute(required=false)
	public String	status = "";

	@Attribute(required=false)
	public String	subject = "";
	@ElementList(required=false)
	public List<String> messageIds = new ArrayList<String>();

	@Element(required=false)
	public MailAddress	addrFrom = new MailAddress();
	@ElementList(required=false)
	public List<MailAddress>	addrToList = new ArrayList<MailAddress>();
	@ElementList(required=false)
	public List<MailAddress>	addrCcList = new ArrayList<MailAddress>();
	@ElementList(required=false)
	public List<MailAddress>	addrBccList = new ArrayList<MailAddress>();
	@Element(required=false)
	public MailAddress	addrReplyTo= new MailAddress();

	@ElementList(required=false)
	public List<MailAttachment>	attachmentFileList = new ArrayList<MailAttachment>();

	/**
	 * Zero means unlocked; otherwise it holds the epoch milliseconds at the moment of locking.
	 * MailRef treats any value above zero as locked.
	 */
	@Attribute(required=false)
	public long		lockTime;			// ロックした時刻（0はロックなし）

	// ここから下は内部変数
	@Attribute(required=false)
	public int		refCount;			// 参照カウント
	public boolean	removed;
	public boolean	tempData;			// データが一時的なもの(disk保存用に保存しない)
	/**
	 * Set by the mutators below whenever a change has not yet been saved.
	 */
	protected boolean	updated;			// データ更新後に、データが未保存か

	// メールサムネ作成時に使用する、ここから下は使い捨てデータ
	public int			openedCount;

	// 新しい参照者が増える
	public void addRef()
	{
		refCount++;
	}

	// 参照者がなくなる
	public void release()
	{
		// Each call that leaves the count at zero or below calls unregisterData, so calls to
		// addRef and release must be balanced.
		refCount--;
		if (refCount <= 0) {
			if (mailStore != null) {
				mailStore.unregisterData(this);
			}
		}
	}

	public void checkAttachements()
	{
		// MailHeaderList.parseString runs this on every header after reading XML.
		for (MailAttachment ma : attachmentFileList) {
			ma.check();
		}
	}

	// 該当するフォルダのメンバーか？
	public boolean isMemberOf(String folderName)
	{
		// A null folder matches no name, not even a null argument.
		if (m_folderName == null) {
			return false;
		}
		return m_folderName.equals(folderName);
	}

	// データの削除
	public void clear()
	{
		// Only the subject, addresses and the attachment list are reset. Attachment files are not
		// deleted, unlike removeAllAttachmentFiles, and message IDs, status, dates and updated are
		// left as they are.
		subject = "";

		addrFrom = new MailAddress();
		addrToList.clear();
		addrCcList.clear();
		addrBccList.clear();
		addrReplyTo = new MailAddress();

		attachmentFileList.clear();
	}

	// データの削除
	public void clearAddrs()
	{
		// From and Reply-To are kept; only the recipient lists are emptied.
		addrToList.clear();
		addrCcList.clear();
		addrBccList.clear();
	}

	// データが空か（メール用の@IDはデータが無い）
	public boolean isEmpty()
	{
		// From, Reply-To, message IDs and dates are not examined, so a header with only a sender
		// and a message ID still counts as empty.
		if (subject.length() > 0) return false;
		if (addrToList.size() > 0) return false;
		if (addrCcList.size() > 0) return false;
		if (addrBccList.size() > 0) return false;
		if (attachmentFileList.size() > 0) return false;

		return true;
	}

	// 重複データか？
	public boolean isSameData(MailHeader md)
	{
		// Two headers are duplicates when they have the same sent date and subject, the same
		// number of message IDs, and the same sender. Their To, Cc and Bcc lists must also match
		// pairwise by position, so the same recipients in another order count as different.
		// Reply-To and attachments are ignored.
		if (sentDate != md.sentDate) return false;

		if (!subject.equals(md.subject)) return false;

		// メッセージIDは件数のみ比較する
		if (messageIds.size() != md.messageIds.size()) return false;

		if (!addrFrom.isSameAddress(md.addrFrom)) return false;

		if (addrToList.size() != md.addrToList.size()) return false;
		for (int ncnt = 0; ncnt < addrToList.size(); ncnt++) {
			if (!addrToList.get(ncnt).isSameAddress(md.addrToList.get(ncnt))) return false;
		}

		if (addrCcList.size() != md.addrCcList.size()) return false;
		for (int ncnt = 0; ncnt < addrCcList.size(); ncnt++) {
			if (!addrCcList.get(ncnt).isSameAddress(md.addrCcList.get(ncnt))) return false;
		}

		if (addrBccList.size() != md.addrBccList.size()) return false;
		for (int ncnt = 0; ncnt < addrBccList.size(); ncnt++) {
			if (!addrBccList.get(ncnt).isSameAddress(md.addrBccList.get(ncnt))) return false;
		}

		return true;
	}

	// データのプロトタイプを生成する
	public String getIdentityProfile()
	{
		// Every list item is followed by a comma. For example, sentDate 1000, subject Hi, one ID
		// a, sender address x and no recipients give
		// Sent:1000;Subject:Hi;MsgIds:{a,};From:x;To:{};Cc:{};. Bcc, Reply-To and personal names
		// are left out.
		StringBuilder sb = new StringBuilder();

		sb.append(String.format("Sent:%d;", sentDate));
		sb.append(String.format("Subject:%s;", subject));
		sb.append("MsgIds:{");
		for (String s : messageIds) {
			sb.append(s);
			sb.append(",");
		}
		sb.append("};");
		sb.append(String.format("From:%s;", addrFrom.address));
		sb.append("To:{");
		for (MailAddress ma : addrToList) {
			sb.append(ma.address);
			sb.append(",");
		}
		sb.append("};");
		sb.append("Cc:{");
		for (MailAddress ma : addrCcList) {
			sb.append(ma.address);
			sb.append(",");
		}
		sb.append("};");

		return sb.toString();
	}

	public MailData openData()
	{
		// When the returned MailData is no longer needed it is closed with closeData, as
		// isMatchToFilter does.
		if (mailStore == null) return null;

		return mailStore.openData(this);
	}

	// データをロックしているか？
	public boolean isDataLocked()
	{
		return (lockTime != 0);
	}

	// データをロック(オン)/ロック解除(オフ)状態にする．
	public boolean lockData(boolean flg)
	{
		// If the header is already in the requested state, the method returns false and leaves
		// updated untouched. Otherwise it stores the current time (lock) or zero (unlock).
		if (flg) {
			if (lockTime != 0) return false;	// 既にロックしている
			lockTime = System.currentTimeMillis();
		}
		else {
			if (lockTime == 0) return false;	// ロックしていない
			lockTime = 0;
		}

		// データに変更が発生した
		updated = true;

		return true;
	}

	// ロックのON/OFF
	public boolean toggleLockData()
	{
		// Unlike lockData, this always changes state, so it always returns true and marks the
		// header updated.
		if (lockTime != 0) {
			lockTime = 0;					// ロックを解除
		}
		else {
			lockTime = System.currentTimeMillis();	// 現在時刻を設定
		}

		// データに変更が発生した
		updated = true;

		return true;
	}

	// 状態
	public boolean setStatus(String _status)
	{
		// An unchanged status returns false and does not mark the header updated.
		if (status.equals(_status)) return false;

		status = _status;

		// データに変更が発生した
		updated = true;

		return true;
	}

	// 複数のメッセージIDを追加する
	public void setMessageId(String[] _messageIds)
	{
		// IDs are appended, not replaced, and duplicates are kept; a null array changes nothing
		// and leaves updated as it was.
		if (_messageIds != null) {
			for (int ncnt = 0; ncnt < _messageIds.length; ncnt++) {
				messageIds.add(_messageIds[ncnt]);
			}
			updated = true;
		}
	}

	// 送信者，受信者のアドレス設定
	public void setAddrFrom(MailAddress _addr)
	{
		// The address setters store the given object itself and add no duplicate check to the
		// lists.
		addrFrom = _addr;
		updated = true;
	}
	public void addAddrTo(MailAddress _addr)
	{
		addrToList.add(_addr);
		updated = true;
	}
	public void addAddrCc(MailAddress _addr)
	{
		addrCcList.add(_addr);
		updated = true;
	}
	public void addAddrBcc(MailAddress _addr)
	{
		addrBccList.add(_addr);
		updated = true;
	}
	public void setAddrReplyTo(MailAddress _addr)
	{
		addrReplyTo = _addr;
		updated = true;
	}

	// 件名を設定する
	public boolean setSubject(String s)
	{
		// 件名
		if (subject.equals(s)) return false;
		subject = s;

		// データに変更が発生した
		updated = true;

		return true;
	}

	// パーソナルフィールドが空のアドレスを補完する
	public boolean fillOutPersonalField(List<AddressPickup> pickupList)
	{
		// Each address may fill an empty personal name from pickupList. Results are ORed into
		// updated, so one change marks the header dirty and no result clears the flag. Bcc and
		// Reply-To are skipped, and the method returns true in every case.
		if (addrFrom != null) {
			updated |= addrFrom.fillOutPersonalField(pickupList);
		}

		for (MailAddress ma : addrToList) {
			updated |= ma.fillOutPersonalField(pickupList);
		}
		for (MailAddress ma : addrCcList) {
			updated |= ma.fillOutPersonalField(pickupList);
		}

		return true;
	}

	// ファイルを添付する
	public void addAttachmentFile(String contentsType, File file, String url)
	{
		// All three overloads wrap their source in a MailAttachment and pass it to
		// addAttachmentFile(MailAttachment).
		MailAttachment ma = new MailAttachment(contentsType, file, url);
		addAttachmentFile(ma);
	}
	// ファイルを添付する
	public void addAttachmentFile(String contentsType, File file, InputStream st)
	{
		MailAttachment ma = new MailAttachment(contentsType, file, st);
		addAttachmentFile(ma);
	}
	// ファイルを添付する
	public void addAttachmentFile(String contentsType, File file, Part part)
	{
		MailAttachment ma = new MailAttachment(contentsType, file, part);
		addAttachmentFile(ma);
	}

	public void addAttachmentFile(MailAttachment ma)
	{
		// Adding the attachment also clears its tempData, taking it out of temporary state.
		attachmentFileList.add(ma);

		// テンポラリ状態の解除
		ma.tempData = false;
		updated = true;
	}

	public boolean removeAttachmentFile(int index)
	{
		// An index at or past the end returns false. Otherwise the entry leaves the list before
		// its file is deleted with removeFile.
		if (index >= attachmentFileList.size()) return false;

		MailAttachment ma = attachmentFileList.get(index);
		attachmentFileList.remove(index);

		ma.removeFile();

		updated = true;

		return true;
	}

	public void removeAllAttachmentFiles()
	{
		// Each file is deleted before the list is emptied, whereas clear only empties the list.
		for (int ncnt = 0; ncnt < attachmentFileList.size(); ncnt++) {
			MailAttachment ma = attachmentFileList.get(ncnt);
			ma.removeFile();
		}
		attachmentFileList.clear();

		updated = true;
	}

	public MailAttachment getAttachment(int index)
	{
		// An index at or past the end yields null.
		if (index < attachmentFileList.size()) {
			return attachmentFileList.get(index);
		}

		return null;
	}

	public List<MailAttachment> getAttachmentList()
	{
		// This is the live list, so changes made through it do not set updated.
		return attachmentFileList;
	}

	// 別のメールからファイルの複製を作る，新しいメールストアからも複製を参照
	public void copyAttachmentsFrom(Context con, MailHeader md)
	{
		// When no store is set yet, isSendingMail chooses the outgoing or incoming store, and the
		// copies are written into that store's data directory.
		if (mailStore == null) {
			if (isSendingMail) {
				mailStore = MailStore.getOutMails(con);
			}
			else {
				mailStore = MailStore.getInMails(con);
			}
		}

		File mailDataDir = mailStore.getDataDir();

		for (MailAttachment ma : md.attachmentFileList) {
			// Attachments whose copyFile returns null are skipped silently. updated is not set
			// anywhere in this method.
			MailAttachment mat = ma.copyFile(mailDataDir);
			if (mat != null) {
				attachmentFileList.add(mat);
			}
		}
	}

	// マスタのサマリを出力
	public String getSummary(Context con, int order)
	{
		// An empty subject falls back to the no-subject resource text, and a sentDate of zero
		// leaves the date column empty.
		String subjectText = con.getText(R.string.mail_no_subject).toString();
		if (subject.length() > 0) {
			subjectText = subject;
		}

		String dispDate = "";
		if (sentDate != 0) {
			dispDate = getDispDateTime(con);
		}

		String statusText;
		String dispName;
		// Outgoing mail shows sent or not sent with the first To recipient; incoming mail shows
		// read or not read with the sender.
		if (isSendingMail) {
			if (status.equals("SENT")) {
				statusText = con.getText(R.string.mail_status_sent).toString();
			}
			else {
				statusText = con.getText(R.string.mail_status_not_sent).toString();
			}
			dispName = getDispPrimaryRecipient(con);
		}
		else {
			if (status.equals("READ")) {
				statusText = con.getText(R.string.mail_status_read).toString();
			}
			else {
				statusText = con.getText(R.string.mail_status_not_read).toString();
			}
			dispName = getDispSender(con);
		}
		String line;
		// Order 1 gives status, name, subject, date; order 2 gives status, date, name, subject;
		// any other value gives status, subject, date, name. Every field, the last included, ends
		// with a tab.
		if (order == 1) {
			line = String.format("%s\t%s\t%s\t%s\t", statusText, dispName, subjectText, dispDate);
		}
		else if (order == 2) {
			line = String.format("%s\t%s\t%s\t%s\t", statusText, dispDate, dispName, subjectText);
		}
		else {
			line = String.format("%s\t%s\t%s\t%s\t", statusText, subjectText, dispDate, dispName);
		}

		return line;
	}

	public boolean isNotSent()
	{
		// Only outgoing mail can be not sent; for incoming mail this returns false.
		if (isSendingMail) {
			if (!status.equals("SENT")) return true;
		}

		return false;
	}

	public boolean isNotRead()
	{
		if (!isSendingMail) {
			if (!status.equals("READ")) return true;
		}

		return false;
	}

	// スパムメールの識別
	public static boolean isSpamSubject(String subject)
	{
		// Both markers are case-sensitive substring checks that may match anywhere in the subject.
		if (subject.indexOf("Spam:") >= 0) {
			return true;
		}
		if (subject.indexOf("[SPAM]") >= 0) {
			return true;
		}

		return false;
	}

	public boolean isSpamData()
	{
		if (isSpamSubject(subject)) return true;

		return false;
	}

	// Stringで表現したフィルタリングに一致するか？
	public boolean isMatchToFilter(String filter)
	{
		// Each line is one Field:text rule, where Field is Subject, From, To, Cc or Body and a
		// leading ! negates the rule. Text is matched as a case-sensitive substring, and From, To
		// and Cc rules test both the address and the personal name. Empty lines and lines with
		// other prefixes match nothing.
		String[] filterArray = filter.split("[\r\n]", 0);

		boolean isBodyFilter = false;
		boolean filterLodged = false;
		boolean unmatchLodged = false;

		// Example: with the rules From:shop and !Subject:ad, a subject "ad news" and a sender
		// address containing shop, the first rule sets filterLodged and the second matches while
		// negated, so the method returns false.
		for (String fs : filterArray) {
			String arg;
			boolean unmatch = false;

			// ! はフィルタに合致しないことを示す
			if (fs.startsWith("!")) {
				arg = fs.substring(1);
				unmatch = true;
			}
			else {
				arg = fs;
			}

			// 本文に対するフィルタが存在するか？　本文データ側のフィルタチェックを後で実行
			if (arg.startsWith("Body:")) {
				// Body rules are deferred so that the body is loaded only when at least one of
				// them exists.
				isBodyFilter = true;
				continue;
			}

			boolean matchLodged = false;

			// 件名
			if (arg.startsWith("Subject:")) {
				String pettern = arg.substring("Subject:".length());
				if (subject != null && subject.indexOf(pettern) >= 0) {
					matchLodged = true;
				}
			}

			// 送信者アドレスフィルタ
			if (arg.startsWith("From:")) {
				String pettern = arg.substring("From:".length());
				if (addrFrom != null) {
					if (addrFrom.address != null && addrFrom.address.indexOf(pettern) >= 0) {
						matchLodged = true;
					}
					else if (addrFrom.personal != null && addrFrom.personal.indexOf(pettern) >= 0) {
						matchLodged = true;
					}
				}
			}

			// 宛先フィルタ
			if (arg.startsWith("To:")) {
				String pettern = arg.substring("To:".length());
				for (MailAddress addr : addrToList) {
					if (addr.address != null && addr.address.indexOf(pettern) >= 0) {
						matchLodged = true;
					}
					else if (addr.personal != null && addr.personal.indexOf(pettern) >= 0) {
						matchLodged = true;
					}
				}
			}

			// Ccフィルタ
			if (arg.startsWith("Cc:")) {
				String pettern = arg.substring("Cc:".length());
				for (MailAddress addr : addrCcList) {
					if (addr.address != null && addr.address.indexOf(pettern) >= 0) {
						matchLodged = true;
					}
					else if (addr.personal != null && addr.personal.indexOf(pettern) >= 0) {
						matchLodged = true;
					}
				}
			}

			// 合致するフィルタが見つかった
			if (matchLodged) {
				if (unmatch) {	// 合致しないフィルタだったら、不合致
					return false;
				}
				else {
					filterLodged = true;
				}
			}
		}

		// 本文に対するフィルタが存在する場合のみここでフィルタチェック
		if (isBodyFilter) {
			// Body rules run only if the store returns data with mainText; otherwise they neither
			// match nor reject. A negated Body match stops the loop and rejects, and the data is
			// closed before returning either way.
			MailData md = openData();
			if (md != null) {
				if (md.mainText != null) {
					for (String fs : filterArray) {
						String arg;
						boolean unmatch = false;

						// ! はフィルタに合致しないことを示す
						if (fs.startsWith("!")) {
							arg = fs.substring(1);
							unmatch = true;
						}
						else {
							arg = fs;
						}

						// 本文に対するフィルタか？
						if (arg.startsWith("Body:")) {
							String pettern = arg.substring("Body:".length());
							if (md.mainText.text.indexOf(pettern) >= 0) {
								if (unmatch) {
									unmatchLodged = true;
									break;
								}
								else {
									filterLodged = true;
								}
							}
						}
					}
				}
			}
			if (md != null) {
				md.closeData();
			}

			if (unmatchLodged) {
				return false;
			}
		}

		// Only a positive match sets filterLodged, so a filter made only of negated rules never
		// returns true.
		if (filterLodged) {
			return true;
		}

		return false;
	}

	public String getDispDateTime(Context con)
	{
		// Yesterday is found by stepping the Calendar back one day, so month and year rollovers
		// are handled. All fields are compared in the default time zone.
		Calendar current = Calendar.getInstance();
		int currentYear = current.get(Calendar.YEAR);
		int currentMonth = current.get(Calendar.MONTH);	// January is zero;
		int currentDayOfMonth = current.get(Calendar.DAY_OF_MONTH);
		current.add(Calendar.DATE, -1);
		int yesterdayYear = current.get(Calendar.YEAR);
		int yesterdayMonth = current.get(Calendar.MONTH);	// January is zero;
		int yesterdayDayOfMonth = current.get(Calendar.DAY_OF_MONTH);

		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(sentDate);

		// time
		String dispTime = String.format(con.getText(R.string.time_format_hm).toString(), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));

		// date
		if (
			currentYear == date.get(Calendar.YEAR) &&
			currentMonth == date.get(Calendar.MONTH) &&
			currentDayOfMonth == date.get(Calendar.DAY_OF_MONTH)
			) {
			return String.format("%s %s", con.getText(R.string.today_name).toString(), dispTime);
		}
		else if (
				yesterdayYear == date.get(Calendar.YEAR) &&
				yesterdayMonth == date.get(Calendar.MONTH) &&
				yesterdayDayOfMonth == date.get(Calendar.DAY_OF_MONTH)
				) {
			return String.format("%s %s", con.getText(R.string.yesterday_name).toString(), dispTime);
		}
		else if (currentYear == date.get(Calendar.YEAR)) {
			// Dates earlier in the current year show month and day, and older years add the year.
			// Calendar months are zero-based, hence the +1.
			return String.format("%s %s",
					String.format(con.getText(R.string.date_format_md).toString(), date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE)),
					dispTime);
		}
		else {
			return String.format("%s %s",
					String.format(con.getText(R.string.date_format_ymd).toString(), date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE)),
					dispTime);
		}
	}
	public String getFullDateTime()
	{
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(sentDate);

		// The format gives year, two-digit month, two-digit day, unpadded hour and two-digit
		// minute.
		return String.format("%d/%02d/%02d %d:%02d",
				date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE),
				date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
	}

	// 相手方宛先表示
	public String getDispPrimaryRecipient(Context con)
	{
		String addrName;

		// Only the first To address is shown. A contact name found by ContactNoteUtil takes
		// priority over the personal field, and an empty personal field leaves only the bracketed
		// address.
		if (addrToList.size() == 0) return "";

		MailAddress addr = addrToList.get(0);

		ContactNoteUtil contactNote = new ContactNoteUtil(con);

		String namePickup = contactNote.getNameByAddress(addr.address);
		if (namePickup != null) {
			addrName = String.format("To: %s", namePickup);
		}
		else if (addr.personal.length() > 0) {
			addrName = String.format("To: %s <%s>", addr.personal, addr.address);
		}
		else {
			addrName = String.format("To: <%s>", addr.address);
		}

		return addrName;
	}

	// 発信者表示
	public String getDispSender(Context con)
	{
		String addrName;

		// Follows the same priority as getDispPrimaryRecipient: contact name, then personal name
		// with address, then the bare address.
		if (addrFrom == null) return "";

		ContactNoteUtil contactNote = new ContactNoteUtil(con);

		String namePickup = contactNote.getNameByAddress(addrFrom.address);

		if (namePickup != null) {
			addrName = String.format("From: %s", namePickup);
		}
		else if (addrFrom.personal.length() > 0) {
			addrName = String.format("From: %s <%s>", addrFrom.personal, addrFrom.address);
		}
		else {
			addrName = String.format("From: <%s>", addrFrom.address);
		}

		return addrName;
	}
}
