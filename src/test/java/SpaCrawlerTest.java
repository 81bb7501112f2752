/*
 * Tests that run SpaCrawler.main against the BookingSite server and a GreenMail SMTP server, both
 * on loopback, then check the mail it sent. The site, its schedule file and its url are set up
 * once for the class. Each test rewrites the schedule before crawling, because the site rereads
 * that file on every request. The mail system properties are set once, but spa.url is reset before
 * each test because one test points it elsewhere. The tests expect the mailbox to be empty when
 * each one starts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import crawler.SpaCrawler;

/**
 * Runs SpaCrawler.main against the stand-in booking site and GreenMail, both on loopback.
 */
public class SpaCrawlerTest {

	/**
	 * GreenMail listens on its SMTP test setup and takes mail without a login.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

	/**
	 * Tests rewrite this file; the site reads it again on each request, so no restart is needed.
	 */
	static Path schedule;
	static HttpServer site;
	static String url;

	@BeforeAll
	static void startSite() throws Exception {
		schedule = Files.createTempFile("schedule", ".txt");
		// Port 0 lets the system pick a free port, which the next line reads back into url.
		site = BookingSite.start(schedule, 0);
		url = "http://127.0.0.1:" + site.getAddress().getPort();
		// These properties point mail.smtp.host and mail.smtp.port at GreenMail's SMTP setup.
		System.setProperty("mail.smtp.host", ServerSetupTest.SMTP.getBindAddress());
		System.setProperty("mail.smtp.port", "" + ServerSetupTest.SMTP.getPort());
	}

	@AfterAll
	static void stopSite() throws Exception {
		site.stop(0);
		Files.delete(schedule);
	}

	@BeforeEach
	void pointAtSite() {
		// Needed before every test, because mailsStackTraceOfFailedCrawlToOwnAddress points
		// spa.url at a closed port.
		System.setProperty("spa.url", url);
	}

	/**
	 * Expects multipart content whose first part is a String; any other shape throws
	 * ClassCastException.
	 */
	static String body(MimeMessage mail) throws Exception {
		return (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
	}

	@Test
	void mailsSpotsOnChosenDaysToEachRecipient() throws Exception {
		// 2022-05-04 is a wednesday
		Files.writeString(schedule, "2022-05-02 10:00 3\n2022-05-03 09:00 2\n2022-05-04 11:00 4\n");
		// Trace: with num 2, all three slots have enough spots, but the Wednesday slot is dropped
		// by -days. Monday and Tuesday each report "2 spots", which is the party size asked for,
		// not the 3 or 2 spots open.
		SpaCrawler.main(new String[] { "-days", "mon,tue", "-months", "2022-05", "-num", "2", "-recip",
				"a@one.example,b@two.example" });
		// GreenMail keeps one copy a recipient
		MimeMessage[] mails = greenMail.getReceivedMessages();
		// There is one copy per recipient, and each copy lists both addresses.
		assertEquals(2, mails.length);
		for (MimeMessage mail : mails) {
			assertEquals("a@one.example, b@two.example", InternetAddress.toString(mail.getAllRecipients()));
			assertEquals("Available Spots!", mail.getSubject());
			assertEquals("date: 2022-05-02 (monday)<br />2 spots at 10:00<br /><br />"
					+ "date: 2022-05-03 (tuesday)<br />2 spots at 09:00<br /><br />" + url + "/schedule.php",
					body(mail));
		}
	}

	@Test
	void mailsNoSpotsOnlyWithMsgOnNo() throws Exception {
		// One open spot is below -num 2, so the site lists no day and the first run mails nothing.
		Files.writeString(schedule, "2022-05-02 10:00 1\n");
		SpaCrawler.main(new String[] { "-days", "mon,tue", "-months", "2022-05", "-num", "2", "-recip", "a@one.example" });
		assertEquals(0, greenMail.getReceivedMessages().length);

		SpaCrawler.main(new String[] { "-days", "mon,tue", "-months", "2022-05", "-num", "2", "-recip", "a@one.example",
				"-msg_on_no" });
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("No available spots :-(", mails[0].getSubject());
		assertEquals("No spots for 2 people or more during may (days: monday, tuesday)", body(mails[0]));
	}

	@Test
	void mailsStackTraceOfFailedCrawlToOwnAddress() throws Exception {
		// The socket takes a free port and closes at the end of the block, so the crawler finds no
		// listener there.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("spa.url", "http://127.0.0.1:" + closed.getLocalPort());
		}
		SpaCrawler.main(new String[] { "-days", "mon", "-months", "2022-05", "-num", "2", "-recip", "a@one.example" });
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		// The error goes to this fixed address, not to the -recip address.
		assertEquals("spa.crawler@mail.example", InternetAddress.toString(mails[0].getAllRecipients()));
		assertEquals("Crawl Error", mails[0].getSubject());
		assertTrue(body(mails[0]).contains("HttpHostConnectException"));
	}

	@Test
	void refusesBadOptionsBeforeCrawling() throws Exception {
		Files.writeString(schedule, "");
		String valid = " -months 2022-05 -num 2 -msg_on_no";
		// Each case holds an argument line, which is split on spaces, and the exact text expected
		// on stderr.
		List<List<String>> cases = List.of(List.of("-days mon" + valid, "Missing required option: recip"),
				List.of("-days mon,xyz -recip a@one.example" + valid, "expecting mon-fri for days"),
				List.of("-days mon,,tue -recip a@one.example" + valid, "expecting mon-fri for days"));
		// The streams are kept so the finally block can restore them even if main throws.
		PrintStream stdout = System.out, stderr = System.err;
		for (List<String> c : cases) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
			System.setOut(new PrintStream(out));
			System.setErr(new PrintStream(err));
			try {
				SpaCrawler.main(c.get(0).split(" "));
			} finally {
				System.setOut(stdout);
				System.setErr(stderr);
			}
			// The argument line is the assertion message, so a failure shows which case it was.
			assertEquals(c.get(1), err.toString().trim(), c.get(0));
			assertEquals("", out.toString(), c.get(0));
		}
		// with -msg_on_no, a crawl would have mailed
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
