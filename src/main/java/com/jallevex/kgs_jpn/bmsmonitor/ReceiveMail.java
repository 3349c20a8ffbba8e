/*
 * Downloads mail from a POP3 or IMAPS server on a background thread, turns each message into a
 * stored MailData, and reports the outcome to an Android Handler. receiveMail starts a thread that
 * runs run, and run calls processReceiving, which connects, opens INBOX and passes every message
 * through getMailHeader, parseMessage, scanMailHeader and scanMailParts. Accepted mail is
 * registered in MailStore and MailDir, and ServerAccessInfo records which messages the server
 * still holds. Results and errors are sent as Handler messages with code 100; cancel stops the
 * message loop and silences further reports.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class ReceiveMail implements Runnable {

	protected Context m_context;
	protected MailDir m_mailDir;
	protected MailStore m_inMails;
	protected MailGeneralSettings m_generalSet;
	protected MailServerSettings m_serverSet;
	
	/**
	 * Kept for the life of the object, so a later run reuses these settings; the IMAP path sets
	 * nothing here and passes host and port to connect instead.
	 */
	protected Properties props = new Properties();
	protected boolean useIMap = false;
	
	/**
	 * Set and cleared by run so a second call on the same instance returns while one is in
	 * progress.
	 */
	protected boolean m_receiving;
	protected boolean m_exceptionOccured;
	/**
	 * Set only by cancel and never reset here, so every later run on a cancelled instance stops
	 * before reading any message.
	 */
	protected boolean m_canceled;

	protected Handler m_handler;
	
	ServerAccessInfo m_serverAccessInfo;

	/**
	 * When mailerSet is null both settings objects stay null, and processReceiving then throws a
	 * NullPointerException that run catches and logs.
	 */
	public ReceiveMail(
		Context context, 
		MailerSettings mailerSet,
		MailDir mailDir) 
	{
		m_context = context;
		
		if( mailerSet != null ){
			m_generalSet = mailerSet.general;
			m_serverSet = mailerSet.server;
		}
	
		m_inMails = MailStore.getInMails(m_context);
		m_mailDir = mailDir;
	}
	
	
	/**
	 * Always returns true without waiting; the outcome arrives only through the Handler and
	 * isExceptionOccured.
	 */
	public boolean receiveMail(){
	
		new Thread(this).start();
		return true;
	}

	public boolean isExceptionOccured(){
	
		return m_exceptionOccured;
	}

	// 受信バックグラウンド処理

	@Override
	public void run() {
	
		if( m_receiving ) return;
		
		m_receiving = true;
		m_exceptionOccured = false;

		try {
		
			processReceiving();
		}
		catch( Exception e )
		{
			// Only exceptions escaping processReceiving set the flag; connection or folder
			// failures handled inside it just call debugOut and return.
			new MyExceptionLog(m_context).onException(e);
			m_exceptionOccured = true;
			debugOut(e.toString());
		}

		m_receiving = false;
	}
	
	void processReceiving(){
	
		// IMAP is chosen only with a non-empty server name and a positive port; otherwise POP3 is
		// configured through props.
		useIMap = (m_serverSet.imapServerName != null) &&
			m_serverSet.imapServerName.length() > 0 &&
			m_serverSet.imapServerPort > 0;

		if( !useIMap ) {
		
			props.setProperty("mail.pop3.host", m_serverSet.pop3ServerName);
			props.setProperty("mail.pop3.port", String.format("%d", m_serverSet.pop3ServerPort));
		
			// The timeout setting is in seconds and JavaMail expects milliseconds, so 30 becomes
			// "30000".
			props.setProperty("mail.pop3.connectiontimeout", String.format("%d", m_generalSet.receivingTimeout*1000));
			props.setProperty("mail.pop3.timeout", String.format("%d", m_generalSet.receivingTimeout*1000));
			
			if( m_serverSet.useSSL ) {

				// With fallback false a failed SSL handshake ends the connection instead of
				// retrying as plain text.
				props.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");  
				props.setProperty("mail.pop3.socketFactory.fallback", "false");  
				props.setProperty("mail.pop3.socketFactory.port", String.format("%d", m_serverSet.pop3ServerPort));
			}
		}
		
		Session session;

		if(useIMap){
			session = Session.getInstance(props, new PlainAuthenticator(
				m_serverSet.account, m_serverSet.password));  
		}
		else {
			session = Session.getInstance(props, new PlainAuthenticator(
				m_serverSet.account, m_serverSet.password));  
		}
		
		Store store = null;
		
		try {
			try {
				// The IMAP path always uses the SSL "imaps" protocol.
				if(useIMap) store = session.getStore("imaps");
				else store = session.getStore("pop3");
			}
			catch( NoSuchProviderException e ) {
				debugOut("Failed in getting pop3 provider." + e.toString());
				return;
			}

			try {
				// POP3 connect takes host and port from props and credentials from
				// PlainAuthenticator; IMAP passes them all explicitly.
				if(useIMap) store.connect(
					m_serverSet.imapServerName, 
					m_serverSet.imapServerPort,
					m_serverSet.account, 
					m_serverSet.password);
				else store.connect();  //カスタマイズしてもOK  
			}
			catch( AuthenticationFailedException e ) {
				//サーバ接続時のエラー
				debugOut("Failed in authentication." + e.toString());
				return;
			}
			catch( MessagingException e ) {
				//サーバ接続時のエラー
				debugOut("Failed in the server connection." + e.toString());
				return;
			}
			
			Folder folder = null;
			
			try {  
				try {
					//通常は"INBOX"指定でOK
					folder = store.getFolder("INBOX");
				}
				catch( MessagingException e ){
					debugOut("Failed in getting INBOX." + e.toString());
					return;
				}

				try {
					// Write access is needed for the DELETED flags set in scanMailHeader to take
					// effect on close.
					if( m_serverSet.deleteReceivedMail ){
						folder.open(Folder.READ_WRITE);
					}
					else {
						folder.open(Folder.READ_ONLY);  
					}
				}
				catch( MessagingException e ){
					debugOut("Failed in opening folder." + e.toString());
					return;
				}
	
				// Keyed by the POP3 server name even when IMAP is used.
				m_serverAccessInfo = new ServerAccessInfo(m_context, m_serverSet.pop3ServerName);

				int mail_append = 0;
				int mail_failed = 0;
				
				try {
					Message[] messages = folder.getMessages();
					
					for( int i = 0; i < messages.length; i++ ){
					
						// Checked once per message; the finally blocks still close folder and
						// store after a break.
						if(m_canceled) break;
						
						try {
							Message message = messages[i];
							
							// The profile is recorded before parseMessage filters anything, so
							// spam, duplicates and already-seen messages are marked as still on
							// the server too.
							MailHeader mailHeader = getMailHeader(message);
							
							String profile = mailHeader.getIdentityProfile();
					
							if( profile != null ) {
							
								m_serverAccessInfo.serverStillKeepsData(profile);
							}
						
							MailData mailData = parseMessage(message);
						
							if( mailData != null ) {

								// The header is registered in the store and directory before the
								// body and attachments are saved.
								m_inMails.registerHeader(mailData.header);
								m_mailDir.addEntry(mailData.header);

								mailData.saveData();
								
								mail_append++;
							}
						}
						catch( MessagingException e ){
							// パースエラー
							mail_failed++;
						}
					}
					
					m_serverAccessInfo.save();
					
					// Messages dropped by filtering (parseMessage returning null) count as neither
					// appended nor failed.
					if( mail_failed > 0 ) {
					
						String s = String.format(
							m_context.getText(R.string.receive_message_failed_param).toString(), 
							mail_append, mail_failed);
						
						sendResults(mail_append, s);
					}
					else {
						String s = String.format(
							m_context.getText(R.string.receive_message_succeeded_param).toString(), 
							mail_append);
				
						sendResults(mail_append, s);
					}

				}
				catch( MessagingException e ){
					//本文メッセージのダウンロードに失敗した場合
					debugOut("Failed in getting message." + e.toString());
					return;
				}
			}
			finally {

				if( folder != null ){
					try {

						// close(true) expunges messages flagged DELETED; a cancelled run closes
						// with false so nothing is removed.
						if( m_canceled
						|| m_serverSet.deleteReceivedMail == false ){
							folder.close(false);
						}
						else {
							folder.close(true);  //trueでメール削除
						}
					}
					catch( MessagingException e ) {
						debugOut("Failed in closing folder." + e.toString());
					}
				}
			}
		}
		finally {
		
			if( store != null ){
				try {
					// Runs on every path, including the early returns above, once a store was
					// obtained.
					store.close();  //サーバ接続を閉じる（必須）
				}
				catch( MessagingException e ){
					debugOut("Failed in disconnecting server." + e.toString());
				}
			}
		}
	}
		
	protected MailData parseMessage(Message message) 
		throws MessagingException
	{
		MailData result;
		
		result = scanMailHeader(message);
		
		if( result == null ) return null;
		
		try {
			scanMailParts(message, result);
		}
		catch( MessagingException e ){
			// scanMailHeader has already flagged the message DELETED; clearing it keeps an
			// unparsed message on the server before the error is rethrown and counted as failed.
			if(m_serverSet.deleteReceivedMail){
				message.setFlag(Flags.Flag.DELETED, false);
			}
			throw e;
		}
		
		return result;
	}
	
	/**
	 * Builds the same header fields as scanMailHeader but with no filtering and no flag changes,
	 * so it is safe to call for every message just to get its identity profile.
	 */
	protected MailHeader getMailHeader(Message message)
		throws MessagingException
	{
		MailHeader result = new MailHeader();
		
		if((result.subject = message.getSubject()) == null){
			result.subject = "";
		}
		
		result.setMessageId(message.getHeader("Message-Id"));

		if(message.getSentDate() != null) {
		
			result.sentDate = message.getSentDate().getTime();
		}
		
		Address[] addrFrom = message.getFrom();
		if(addrFrom != null && addrFrom.length > 0){
		
			// Addresses are cast to InternetAddress; any other Address type throws
			// ClassCastException, which is not caught per message and ends the whole run.
			InternetAddress ia = (InternetAddress) addrFrom[0];
			result.setAddrFrom(new MailAddress(0, ia));
		}
		
		Address[] addrTo = message.getRecipients(Message.RecipientType.TO);
		if(addrTo != null){
		
			for(int i = 0; i < addrTo.length; i++) {
			
				InternetAddress ia = (InternetAddress) addrTo[i];
				result.addAddrTo(new MailAddress(1, ia));
			}
		}
		
		Address[] addrCc = message.getRecipients(Message.RecipientType.CC);
		if(addrCc != null){
		
			for(int i = 0; i < addrCc.length; i++){
			
				InternetAddress ia = (InternetAddress) addrCc[i];
				result.addAddrCc(new MailAddress(2, ia));
			}
		}
		
		Address[] addrReplyTo = message.getReplyTo();
		if(addrReplyTo != null && addrReplyTo.length > 0){
		
			InternetAddress ia = (InternetAddress) addrReplyTo[0];
			result.setAddrReplyTo(new MailAddress(4, ia));
		}

		return result;
	}
	
	protected MailData scanMailHeader(Message message)
		throws MessagingException
	{
		String subject = message.getSubject();
		if( subject == null ) subject = "";
		
		// Spam returns null before any flag is set, so such messages are neither stored nor
		// deleted from the server.
		if(m_generalSet.maskSpamMessages){

			if(MailHeader.isSpamSubject(subject)) {
			
				return null;
			}
		}
		
		MailData result = new MailData();
		MailHeader mailHeader = result.header;
		
		mailHeader.isSendingMail = false;
		
		mailHeader.subject = subject;
		
		mailHeader.setMessageId(message.getHeader("Message-Id"));

		if(message.getSentDate() != null) {
		
			mailHeader.sentDate = message.getSentDate().getTime();
		}
		
		Address[] addrFrom = message.getFrom();
		if(addrFrom != null && addrFrom.length > 0){
		
			InternetAddress ia = (InternetAddress) addrFrom[0];
			mailHeader.setAddrFrom(new MailAddress(0, ia));
		}
		
		Address[] addrTo = message.getRecipients(Message.RecipientType.TO);
		if(addrTo != null){
		
			for(int i = 0; i < addrTo.length; i++) {
			
				InternetAddress ia = (InternetAddress) addrTo[i];
				mailHeader.addAddrTo(new MailAddress(1, ia));
			}
		}
		
		Address[] addrCc = message.getRecipients(Message.RecipientType.CC);
		if(addrCc != null){
		
			for(int i = 0; i < addrCc.length; i++){
			
				InternetAddress ia = (InternetAddress) addrCc[i];
				mailHeader.addAddrCc(new MailAddress(2, ia));
			}
		}
		
		Address[] addrReplyTo = message.getReplyTo();
		if(addrReplyTo != null && addrReplyTo.length > 0){
		
			InternetAddress ia = (InternetAddress) addrReplyTo[0];
			mailHeader.setAddrReplyTo(new MailAddress(4, ia));
		}
		
		// A message matching an entry already in the local directory is skipped before the
		// deletion flag is set, so it stays on the server.
		for( MailRef ref : m_mailDir.m_list) {

			if(mailHeader.isSameData(ref.header)) return null;
		}
		
		// In delete mode every new message is flagged here, before its parts are read; otherwise
		// ServerAccessInfo drops messages it has already seen.
		if(m_serverSet.deleteReceivedMail){

			message.setFlag(Flags.Flag.DELETED, true);
		}
		else{
			String profile = mailHeader.getIdentityProfile();
			
			if(m_serverAccessInfo.isNewMessage(profile) == false) return null;
		}
		
		return result;
	}
	
	protected void scanMailParts(Part part, MailData result)
		throws MessagingException
	{
		String type = part.getContentType();
		
		try {
			ContentType contentType = new ContentType(type);
			
			type = contentType.toString();
		}
		catch( MessagingException e ){
		}

		// Attachment and inline parts become files, other parts are scanned recursively, and the
		// method returns after the loop; if the content is not a MimeMultipart or reading fails,
		// the part falls through to be read as text.
		if(part.isMimeType("multipart/*")) {
		
			Object o;
		
			try {
				o = part.getContent();
			
				if (o instanceof MimeMultipart) {
	  			
					MimeMultipart multipart = (MimeMultipart)o;

					for(int i = 0; i < multipart.getCount(); i++) {
					
						BodyPart bodyPart = multipart.getBodyPart(i);
						
						String disposition = bodyPart.getDisposition();

						if(Part.ATTACHMENT.equals(disposition)
							|| Part.INLINE.equals(disposition)){
							
							// ファイルを添付
							String name = bodyPart.getFileName();
							
							if( name != null ) {
							
								try{
									name = MimeUtility.decodeText(name);
								}
								catch( UnsupportedEncodingException e ){
								}
								
								// Keeps only the last path segment so a decoded name cannot point
								// outside the data directory.
								name = attachmentBaseName(name);
							}
							else { 
								name = "Untitled";
							}
							
							File dir = m_inMails.getDataDir();
							result.header.addAttachmentFile(name, dir, bodyPart);
						}
						else {
							scanMailParts(bodyPart, result);
						}
					}
					
					return;
				}
			}
			catch ( IOException e ){
			}
		}
		
		if(part.isMimeType("message/rfc822")){
		
			// skip
			// ex. Content-Type: message/rfc822; ...
		}
		
		Object o;
		
		try {
			o = part.getContent();
			
			MailText m = new MailText();
			
			String s = getMailPartString(o);

			if(part.isMimeType("text/html")) {

				m.parseHtml(s);
			}
			else {
				m.text = s;
			}
			
			// Called once for each text leaf, so a multipart message may set its main text several
			// times.
			result.setMainText(m);
		}
		catch( IOException e ){
			// Wrapped so the caller counts the message as failed rather than ending the run.
			throw new MessagingException("Failed in reading message text.", e);
		}
	}
	
	private static String attachmentBaseName(String name)
	{
		// For "a/b\c.txt" the last '/' is at 1 and the last '\' at 3, so i is 3 and the result is
		// "c.txt"; with no separator i is -1 and the whole name is kept.
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String s = name.substring(i + 1);
		
		// Names such as "dir/", "." or ".." leave nothing usable and become "Untitled".
		if( s.length() == 0 || s.equals(".") || s.equals("..") ) return "Untitled";
		
		return s;
	}
	
	protected String getMailPartString(Object o)
	{
		// Strings pass through, streams are read to the end and decoded, and any other content
		// such as a nested multipart yields "".
		if( o instanceof String ){

			return (String)o;
		}
		else if( o instanceof InputStream ){

			ByteArrayOutputStream out = null;
			
			BufferedInputStream input = new BufferedInputStream((InputStream) o);

			try {
				try {
					out = new ByteArrayOutputStream();  
					byte[] buf = new byte[1024];  
			
					for (;;) {  
						int l = input.read(buf);  
					
						if (l < 0) break;  
						out.write(buf, 0, l);  
					}  
				}
				finally {
					input.close();
				}
			}
			catch( IOException e ) {
			}
			
			// A read error keeps the bytes read so far, which are decoded like a complete body.
			if( out == null ) return "";
			
			String s = byteArrayToString(out.toByteArray());
			
			if( s == null ) return "";
			
			return s;
		}
		else {
			return "";
		}
	}
	
	protected static String byteArrayToString(byte[] bb)
	{
		// Each charset is accepted only if decoding and re-encoding gives back the exact bytes;
		// plain ASCII passes at UTF-8, while invalid UTF-8 turns into replacement characters,
		// fails the check and moves on to the next charset.
		String[] charsets = new String[]{
			"UTF-8",
			"Windows-31j",
			"SJIS",
			"UTF-16",
		};
	
		for( String charset : charsets ){
		
			try {
				String s = new String(bb, charset);
				
				if( Arrays.equals(bb, s.getBytes(charset))) {

					return s;
				}
			}
			catch( UnsupportedEncodingException e ){
			}
		}
		
		// Returned when no charset round-trips; getMailPartString turns this into "".
		return null;
	}
	
	
	/**
	 * Reads the stream to its end and always closes it; a null stream returns null.
	 */
	protected byte[] getMailPartData(InputStream input)
		throws IOException
	{
		if (input == null) return null;

		ByteArrayOutputStream out = null;
		
		try {
			out = new ByteArrayOutputStream();
			
			byte[] buf = new byte[1024];
			
			for ( ; ; ) {
				int l = input.read(buf);
			
				if (l < 0) break;
 
				out.write(buf, 0, l);
			}
		}
		finally {
			input.close();
		}
		
		return out.toByteArray();
	}

	/**
	 * Hands the session the fixed account and password whenever the provider asks for credentials.
	 */
	class PlainAuthenticator extends Authenticator {  
		  
		private final String user;
		private final String password;

		public PlainAuthenticator(String user, String password) {  
			super();  
			this.user = user;
			this.password = password;
		}  
	
		@Override  
		protected PasswordAuthentication getPasswordAuthentication() {  
			return new PasswordAuthentication(user, password);  
		}  
	}
	
	
	public void setHandler(Handler handler){
	
		m_handler = handler;
	}
	
	public void cancel(){
	
		m_canceled = true;
	}
	
	private void debugOut(String s){
	
		// Count -1 marks a diagnostic text rather than a receive result.
		sendResults(-1, s);
	}
	

	private void sendResults(int count, String s)
	{
		Handler handler = m_handler;

		// Without a handler or after cancel, results and diagnostics are dropped.
		if( handler == null ) return;
		
		if( m_canceled ) return;
		
		// Code 100 with "received" and "resultMessage" in the Bundle is the only message this
		// class sends.
		android.os.Message msg = handler.obtainMessage(100);

		Bundle bundle = new Bundle();
		bundle.putInt("received", count);
		bundle.putString("resultMessage", s);
		msg.setData(bundle);

		m_handler.sendMessage(msg);
	}
}
