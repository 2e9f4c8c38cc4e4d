/*
 * Stand-in for the SMTP server that com.garvolin.lib.kanbanize.mail.KanbanizeEmailApi sends to: an
 * SMTP server from GreenMail (Maven Central, com.icegreen:greenmail) on this machine that prints
 * each message it receives. Run: java -cp <classpath> stubs/smtp/MailServer.java [port], then start
 * the client with -Dkanbanize.smtp.host=127.0.0.1 -Dkanbanize.smtp.port=<port>
 * (README "Part search and Kanbanize stand-ins").
 */
package smtp;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

public class MailServer {
	public static void main(String[] args) {
		GreenMail mail = new GreenMail(new ServerSetup(args.length > 0 ? Integer.parseInt(args[0]) : 2525, "127.0.0.1", "smtp"));
		mail.start();
		System.out.println("SMTP stand-in on 127.0.0.1:" + mail.getSmtp().getPort());
		for (int seen = 0;;) {
			if (!mail.waitForIncomingEmail(60_000, seen + 1)) continue;
			MimeMessage[] all = mail.getReceivedMessages();
			for (; seen < all.length; seen++)
				System.out.println("Received:\n" + GreenMailUtil.getWholeMessage(all[seen]) + "\n");
		}
	}
}
