package com.garvolin.lib.kanbanize.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
 * Creates a card by sending one mail per call. The board name goes in the subject and the card
 * fields in the body.
 */
public class KanbanizeEmailApi {

	Properties mProperties;

	public KanbanizeEmailApi() {

		mProperties = new Properties();
		mProperties.put("mail.smtp.auth", false);
		mProperties.put("mail.smtp.starttls.enable", "true");
		// The system properties kanbanize.smtp.host and kanbanize.smtp.port point it at another server.
		mProperties.put("mail.smtp.host", System.getProperty("kanbanize.smtp.host", "10.49.70.7"));
		mProperties.put("mail.smtp.port", System.getProperty("kanbanize.smtp.port", "25"));
		mProperties.put("mail.smtp.ssl.trust", "smtp.mailtrap.io");

	}

	/**
	 * cardDetails must not be null. An empty map still sends the workflow name and description.
	 */
	public void createCard(String boardName, String workflowname, String title, String description,
			Map<String, String> cardDetails) throws AddressException, MessagingException {

		/* Step 1: Setup Mail Session */
		Session session = Session.getInstance(mProperties);

		/* Step 2: Create a New Email Message */
		Message message = new MimeMessage(session);
		message.setFrom(new InternetAddress("automation@sender.example"));
		message.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse("board_notifications@mailbox.example"));

		// For example, boardName "Ops" and title "Fix" give the subject "{Ops} Fix".
		message.setSubject("{" + boardName + "} " + title);

		{
			String msg = "{\r\n";
			msg += " #workflowname: " + workflowname;
			msg += " #description: " + description;
			for (Entry<String, String> entry : cardDetails.entrySet()) {
				// Keys are lower-cased, so ("Priority", "High") becomes " #priority: High"
				// followed by CRLF.
				msg += " #" + entry.getKey().toLowerCase() + ": " + entry.getValue() + "\r\n";
			}
			msg += " }\r\n";
			
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			// The body is sent as HTML in UTF-8.
			mimeBodyPart.setContent(msg, "text/html; charset=utf-8");
	
			/* Step 3b: Create a Multipart and Add MimeBodyPart [s] to It */
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(mimeBodyPart);
			
			/* Step 3c: Set the Mulitpart Object to The Message Object */
			message.setContent(multipart);
		}

		/* Step 4: Send Email Message(s) */
		Transport.send(message);
	}

}
