/*
 * Sends one card by e-mail with KanbanizeEmailApi. Run against the SMTP stand-in (README "Part search
 * and Kanbanize stand-ins"), which prints the message it receives: java -cp <classpath>
 * -Dkanbanize.smtp.host=127.0.0.1 -Dkanbanize.smtp.port=2525 examples/KanbanizeMailExample.java
 */
import com.garvolin.lib.kanbanize.mail.KanbanizeEmailApi;

import java.util.LinkedHashMap;
import java.util.Map;

public class KanbanizeMailExample {
	public static void main(String[] args) throws Exception {
		// Never the shipped host: without settings the stand-in's address is used.
		System.setProperty("kanbanize.smtp.host", System.getProperty("kanbanize.smtp.host", "127.0.0.1"));
		System.setProperty("kanbanize.smtp.port", System.getProperty("kanbanize.smtp.port", "2525"));
		Map<String, String> details = new LinkedHashMap<>();
		details.put("Priority", "High");
		details.put("Serial", "SN 24-0003");
		new KanbanizeEmailApi().createCard("Device service", "Repairs", "Repair SN 24-0003", "Unit returned: no output", details);
		System.out.println("Sent {Device service} Repair SN 24-0003 to " + System.getProperty("kanbanize.smtp.host")
				+ ":" + System.getProperty("kanbanize.smtp.port"));
	}
}
