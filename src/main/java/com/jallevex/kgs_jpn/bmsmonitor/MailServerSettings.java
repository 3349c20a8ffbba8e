/*
 * Account settings for receiving by POP3 or IMAP and sending by SMTP, stored as XML attributes.
 * checkData reports whether the settings are complete enough to use.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

public class MailServerSettings
{
	/**
	 * Attributes without required=false must be present when reading XML, or Simple XML rejects
	 * the whole entry.
	 */
	@Attribute
	public String	entryName = "";				// サーバの名称，プロバイダ名を管理用に設定
	@Attribute(required=false)
	public String	pop3ServerName = "";		// POP3受信サーバ名
	@Attribute(required=false)
	public int		pop3ServerPort = 0;			// POP3受信サーバポート
	@Attribute(required=false)
	public String	imapServerName = "";		// IMAP受信サーバ名
	@Attribute(required=false)
	public int		imapServerPort = 0;			// IMAP受信サーバポート
	@Attribute
	public String	account = "";				// ユーザID
	@Attribute
	public String	password = "";				// パスワード
	@Attribute
	public String	mailAddress = "";			// メールアドレス
	@Attribute
	public boolean	deleteReceivedMail = false;	// 受信メールを削除するか？（POP3使用のとき）

	@Attribute
	public String	smtpServerName = "";		// SMTP送信サーバ名
	@Attribute
	public int		smtpServerPort = 0;			// SMTP送信サーバポート
	@Attribute(required=false)
	public boolean	useSmtpAuth = false;		// SMTP認証を使用する
	@Attribute(required=false)
	public String	smtpAccount = "";			// SMTP送信サーバ認証ユーザID
	@Attribute(required=false)
	public String	smtpPassword = "";			// SMTP送信サーバ認証パスワード
	@Attribute
	public String	userName = "";				// ユーザ表示名

	@Attribute(required=false)
	public boolean	useSSL = false;				// 送受信でSSLを使用する

	// ここから下は内部変数
	@Attribute(required=false)
	public String	settingInfoPath = "";		// 設定情報が格納されたファイルのパス

	// 設定データのチェック．不足があった場合はfalseを返す
	public boolean checkData()
	{
		if (entryName == null || entryName.length() == 0) return false;
		// Receiving needs either a POP3 name with a nonzero port or an IMAP name with a nonzero
		// port. For example, a blank POP3 name passes if the IMAP name and port are both set.
		if (pop3ServerName == null || pop3ServerName.length() == 0 || pop3ServerPort == 0) {
			if (imapServerName == null || imapServerName.length() == 0 || imapServerPort == 0) {
				return false;
			}
		}
		if (account == null || account.length() == 0) return false;
		if (password == null || password.length() == 0) return false;
		if (mailAddress == null || mailAddress.length() == 0) return false;
		// The SMTP account and password are not checked even when useSmtpAuth is true, and useSSL
		// and port ranges are not checked either.
		if (smtpServerName == null || smtpServerName.length() == 0) return false;
		if (smtpServerPort == 0) return false;
		if (userName == null || userName.length() == 0) return false;

		return true;
	}

	public void confirmData()
	{
	}

	public void setDefaultData()
	{
	}
}
