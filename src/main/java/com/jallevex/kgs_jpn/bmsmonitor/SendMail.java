package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one mail over SMTP on its own thread, the counterpart of ReceiveMail. The result goes to
 * the handler as SendMailActivity.MSG_SEND_RESULT; a sent mail is marked "SENT" and saved, so the
 * caller moves it to the out box.
 */
public class SendMail implements Runnable {

	protected Context m_context;
	protected MailGeneralSettings m_generalSet;
	protected MailServerSettings m_serverSet;
	protected MailData m_mailData;

	/**
	 * Checked only before connecting and before sending. A cancel after the second check still
	 * lets the mail go out and be saved; only the result message is dropped.
	 */
	protected boolean m_canceled;

	protected Handler m_handler;

	public SendMail(
		Context context, 
		MailerSettings mailerSet) 
	{
		m_context = context;
		
		if( mailerSet != null ){
			m_generalSet = mailerSet.general;
			m_serverSet = mailerSet.server;
		}
	}
	
	/**
	 * Returns at once and always true: true means the thread started, not that the mail went out.
	 * Results sent before setHandler is called are dropped, so set the handler first.
	 */
	public boolean sendMail(MailData mailData){
	
		m_mailData = mailData;
		new Thread(this).start();
		return true;
	}

	// 送信バックグラウンド処理

	@Override
	public void run() {
	
		// Anything unexpected, such as missing general settings, is logged and still reported as
		// -1, so the caller is not left waiting.
		try {
		
			processSending();
		}
		catch( Exception e )
		{
			new MyExceptionLog(m_context).onException(e);
			sendResults(-1, e.toString());
		}
	}
	
	/**
	 * Every exit reports 0 or -1, except the two cancel checks, which return without any result.
	 */
	void processSending(){
	
		// The server is null after the user deleted the settings in use.
		if( m_serverSet == null ){
			sendResults(-1, m_context.getText(R.string.inform_insufficient_server_settings_message).toString());
			return;
		}
		
		MailHeader header = m_mailData.header;
		
		Properties props = new Properties();
		
		// The timeout setting is in seconds, while JavaMail expects milliseconds.
		props.setProperty("mail.smtp.connectiontimeout", String.format("%d", m_generalSet.sendingTimeout*1000));
		// A setting of 30 gives "30000". Both properties get the same value.
		props.setProperty("mail.smtp.timeout", String.format("%d", m_generalSet.sendingTimeout*1000));
		props.setProperty("mail.smtp.auth", m_serverSet.useSmtpAuth ? "true" : "false");
		
		if( m_serverSet.useSSL ){
			props.setProperty("mail.smtp.ssl.enable", "true");
		}
		else {
			// Without SSL the connection is upgraded when the server offers STARTTLS.
			props.setProperty("mail.smtp.starttls.enable", "true");
		}
		
		Session session = Session.getInstance(props);
		
		Transport transport = null;
		
		try {
			MimeMessage message = new MimeMessage(session);
			
			MailAddress from = new MailAddress(MailAddress.FROM, m_serverSet.userName, m_serverSet.mailAddress);
			message.setFrom(from.toInternetAddress());
			
			// The first address that cannot be converted ends the send with its own message; TO is
			// checked before CC and BCC.
			if( !setRecipients(message, Message.RecipientType.TO, header.addrToList) ) return;
			if( !setRecipients(message, Message.RecipientType.CC, header.addrCcList) ) return;
			if( !setRecipients(message, Message.RecipientType.BCC, header.addrBccList) ) return;
			
			message.setSubject(header.subject, "UTF-8");
			
			// One Date for both the message header and the saved sentDate, so the two match.
			Date sentDate = new Date();
			message.setSentDate(sentDate);
			
			String text = (m_mailData.mainText != null) ? m_mailData.mainText.text : "";
			
			// attachmentFileList must not be null; an empty list sends plain text without a
			// multipart.
			if( header.attachmentFileList.size() == 0 ){
				message.setText(text, "UTF-8");
			}
			else {
				MimeMultipart multipart = new MimeMultipart();
				
				MimeBodyPart textPart = new MimeBodyPart();
				textPart.setText(text, "UTF-8");
				multipart.addBodyPart(textPart);
				
				for( MailAttachment ma : header.attachmentFileList ){
				
					// The data file has a generated name, so the attachment's own name is set
					// after attaching.
					MimeBodyPart filePart = new MimeBodyPart();
					// The file is read here, so it must still exist; a missing file ends in the
					// IOException branch below.
					filePart.attachFile(new File(ma.path));
					filePart.setFileName(ma.filename);
					multipart.addBodyPart(filePart);
				}
				message.setContent(multipart);
			}
			
			if( m_canceled ) return;
			
			transport = session.getTransport("smtp");
			
			// Without SMTP auth no account is passed, since JavaMail logs in whenever one is given.
			transport.connect(
				m_serverSet.smtpServerName, 
				m_serverSet.smtpServerPort, 
				m_serverSet.useSmtpAuth ? m_serverSet.smtpAccount : null, 
				m_serverSet.useSmtpAuth ? m_serverSet.smtpPassword : null);
			
			if( m_canceled ) return;
			
			// Unlike the static Transport.send, sendMessage on an instance does not call
			// saveChanges, so the MIME headers are brought up to date here.
			message.saveChanges();
			transport.sendMessage(message, message.getAllRecipients());
			
			// The sent mail keeps its sender and time; the "SENT" status tells the caller to move
			// it from the edit box to the out box.
			header.setAddrFrom(from);
			header.sentDate = sentDate.getTime();
			header.setStatus("SENT");
			m_mailData.saveData();
			
			sendResults(0, m_context.getText(R.string.send_mail_result_succeeded).toString());
		}
		catch( MessagingException e ){
			sendResults(-1, e.toString());
		}
		catch( IOException e ){
			// An attachment file could not be read.
			sendResults(-1, e.toString());
		}
		finally {
		
			// The result is already reported by now, so a failing close is ignored.
			if( transport != null ){
				try {
					transport.close();
				}
				catch( MessagingException e ){
				}
			}
		}
	}
	
	/**
	 * An address that cannot be converted stops the send and is reported, rather than being
	 * dropped from the mail.
	 */
	protected boolean setRecipients(MimeMessage message, Message.RecipientType type, List<MailAddress> addrList)
		throws MessagingException
	{
		List<InternetAddress> list = new ArrayList<InternetAddress>();
		
		for( MailAddress ma : addrList ){
		
			InternetAddress ia = ma.toInternetAddress();
			
			if( ia == null ){
				sendResults(-1, String.format(
					m_context.getText(R.string.send_mail_result_invalid_address_param).toString(), 
					ma.address));
				return false;
			}
			list.add(ia);
		}
		
		// An empty list leaves that recipient type unset.
		if( list.size() > 0 ){
			message.setRecipients(type, list.toArray(new InternetAddress[list.size()]));
		}
		return true;
	}
	
	public void setHandler(Handler handler){
	
		m_handler = handler;
	}
	
	public void cancel(){
	
		m_canceled = true;
	}

	/**
	 * result is 0 on success and -1 on failure; the receiver reads the keys "result" and
	 * "resultMessage".
	 */
	private void sendResults(int result, String s)
	{
		// Copied once, so the null check and the send use the same handler even if setHandler runs
		// meanwhile.
		Handler handler = m_handler;

		if( handler == null ) return;
		
		// Once cancelled, no further results reach the handler, including errors.
		if( m_canceled ) return;
		
		android.os.Message msg = handler.obtainMessage(SendMailActivity.MSG_SEND_RESULT);

		Bundle bundle = new Bundle();
		bundle.putInt("result", result);
		bundle.putString("resultMessage", s);
		msg.setData(bundle);

		handler.sendMessage(msg);
	}
}
