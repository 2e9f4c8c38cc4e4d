package com.garvolin.lib.kanbanize.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.Map;

import org.junit.jupiter.api.Test;

class KanbanizeEmailApiTest {

	@Test
	void cardMailReceived() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			System.setProperty("kanbanize.smtp.host", "127.0.0.1");
			System.setProperty("kanbanize.smtp.port", String.valueOf(mail.getSmtp().getPort()));
			new KanbanizeEmailApi().createCard("Device service", "Repairs", "Repair SN 1", "No output", Map.of("Priority", "High"));
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("{Device service} Repair SN 1", m.getSubject());
			assertEquals("board_notifications@mailbox.example", m.getAllRecipients()[0].toString());
			String body = GreenMailUtil.getBody(m);
			assertTrue(body.contains("{\r\n #workflowname: Repairs #description: No output #priority: High\r\n }"), body);
		} finally {
			mail.stop();
			System.clearProperty("kanbanize.smtp.host");
			System.clearProperty("kanbanize.smtp.port");
		}
	}
}
