/*
 * Sends SMTP mail through JavaMail, keeping the session, message, properties and credentials in
 * fields between calls. Calls must run in order: setupServerProperties builds the session,
 * SetMimeMessage builds a message on it, and sendEmail connects and sends it; skipping a step
 * leaves a field null.
 */
package com.talririo.dbl;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class apiEmail {

	Session newSession = null;
	MimeMessage mimeMessage = null;
	Properties properties = null;
    String strUser = "";
    String strPass = "";
	

	apiEmail() {
		// These are the JVM's own system properties, so the SMTP settings written later are
		// visible process-wide.
		properties = System.getProperties();
	}
	
	public void sendEmail() throws MessagingException {
		
		Transport transport = newSession.getTransport("smtp");
		try {
			transport.connect(properties.getProperty("mail.smtp.host"),strUser, strPass);
			transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
		} finally {
			// Runs even if connect or send throws; the exception still propagates, so the success
			// line prints only after a send.
			transport.close();
		}
		System.out.println("Email successfully sent!!!");
		
	}
	
	public void SetMimeMessage(String strSub, String strBody, String[] arrRec) throws AddressException, MessagingException {
		
		// Replaces any earlier message; each entry of arrRec becomes a TO recipient, and an
		// unparsable address throws AddressException.
		mimeMessage = new MimeMessage(newSession);
		for (int i = 0; i < arrRec.length; i++) {
			mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(arrRec[i]));			
		}
		mimeMessage.setSubject(strSub);
		String html = "<p>" + strBody + "</p>";
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(strBody, "utf-8");
		MimeBodyPart htmlPart = new MimeBodyPart();
		htmlPart.setContent(html, "text/html; charset=utf-8");
		// Create the multipart.
		MimeMultipart multipart = new MimeMultipart();
		// Add parts to multipart.
		multipart.addBodyPart(htmlPart);
		mimeMessage.setContent(multipart);		
		mimeMessage.saveChanges();
		
		
	}
	
	public void setupServerProperties(String strHost, String strPort, String strAuth,String strTls,String strUser, String strPass) {

		properties.put("mail.smtp.host", strHost);
		properties.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
		properties.put("mail.smtp.port", strPort);
		properties.put("mail.smtp.auth", strAuth);
        properties.put("mail.smtp.starttls.enable", strTls);
        this.strUser = strUser;
        this.strPass = strPass;       

        // getDefaultInstance creates the JVM-wide default session only on its first call and
        // returns that same session afterwards.
        newSession = Session.getDefaultInstance(properties, null);
	}
}
