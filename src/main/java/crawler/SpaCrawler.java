/*
 * Checks an online booking calendar for open appointment times and emails what it finds. main
 * reads and checks the command-line options, turns weekday names into DayOfWeek values and months
 * into first-of-month dates, then calls crawl. For each month, crawl posts one request for the
 * month's active days and, for each day on a requested weekday, one request for its times. It
 * scrapes both HTML replies with regular expressions and gathers matches into a single text.
 * sendEmail mails that text, or a no-results note if asked, over authenticated SMTP. Any exception
 * thrown by crawl is mailed as a stack trace to a fixed address.
 */
package crawler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PatternOptionBuilder;
import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;

/**
 * TODO: configurable URL (store static parts in config)?
 */
public class SpaCrawler {

	/**
	 * The empty first entry shifts the indices so that indexOf matches DayOfWeek.of numbering:
	 * "mon" is 1 (MONDAY) and "wed" is 3 (WEDNESDAY).
	 */
	private static List<String> dow = Arrays.asList("", "mon", "tue", "wed", "thu", "fri", "sat", "sun");

	public static void main(String[] args) throws Exception {

		Options options = new Options();

		// With valueSeparator(',') and unlimited values, "-days mon,wed" gives the two values
		// "mon" and "wed".
		Option days = Option.builder("days").argName("days").hasArg().desc("days of the week (mon-sun)")
				.numberOfArgs(Option.UNLIMITED_VALUES).valueSeparator(',').required(true).build();
		options.addOption(days);

		Option monthsOption = Option.builder("months").argName("months").hasArg()
				.desc("months to be considered (e.g., \"2022-05\" for May 2022)").numberOfArgs(Option.UNLIMITED_VALUES)
				.valueSeparator(',').required(true).build();
		options.addOption(monthsOption);

		// With NUMBER_VALUE, commons-cli turns integer text such as "2" into a Long, which is
		// later unboxed with intValue().
		Option num = Option.builder("num").argName("num").hasArg().desc("number of people (e.g., 2)")
				.type(PatternOptionBuilder.NUMBER_VALUE).required(true).build();
		options.addOption(num);

		// TODO: make boolean value?
		Option msg_on_no = Option.builder("msg_on_no").argName("msg_on_no").hasArg()
				.desc("message if no results (true/false)").hasArg(false).required(false).build();
		options.addOption(msg_on_no);

		Option recip = Option.builder("recip").argName("recip").hasArg().desc("email recipients").valueSeparator(',')
				.numberOfArgs(Option.UNLIMITED_VALUES).required(true).build();
		options.addOption(recip);

		// parse args
		CommandLineParser parser = new DefaultParser();
		// A missing required option or an unknown one ends the run here with only a message on
		// stderr, so nothing is crawled or mailed.
		CommandLine line = null;
		try {
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println(exp.getMessage());
			return;
		}

		// days
		String[] dayNames = line.getOptionValues("days");

		List<DayOfWeek> daysOfWeek = new ArrayList<>();
		for (String d : dayNames) {
			// The empty check is needed because "" is in dow at index 0, and DayOfWeek.of(0) would
			// throw. Any other unknown name stops the run before anything is crawled.
			if (d.isEmpty() || !dow.contains(d)) {
				System.err.println("expecting mon-fri for days");
				return;
			} else
				daysOfWeek.add(DayOfWeek.of(dow.indexOf(d)));
		}

		// months
		List<String> months = Arrays.stream(line.getOptionValues("months")).map(m -> m + "-01")
				.collect(Collectors.toList());

		// other args
		int numPeople = ((Long) line.getParsedOptionValue("num")).intValue();
		// The option takes no value, so only its presence counts: giving "-msg_on_no" makes this
		// true.
		boolean msgOnNoResults = line.hasOption("msg_on_no");
		List<String> recipients = Arrays.asList(line.getOptionValues("recip"));

		// TODO: verify email address?

		System.out.println("days: " + daysOfWeek);
		System.out.println("months: " + months);
		System.out.println("number of people: " + numPeople);
		System.out.println("(msg if no results: " + msgOnNoResults + ")");
		System.out.println("recipients: " + recipients);
		System.out.println();

		// Only failures inside crawl are caught. An exception from the error mail itself leaves
		// main uncaught.
		try {
			crawl(daysOfWeek, months, numPeople, msgOnNoResults, recipients);
		} catch (Exception e) {
			e.printStackTrace();
			// send stack trace
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String stackTrace = sw.toString();
			// The mail goes to a fixed address and not to the recip list.
			sendEmail("Crawl Error", stackTrace, Arrays.asList("spa.crawler@mail.example"));
		}
	}

	/**
	 * Only the month values and numPeople are sent with the requests; dates on other weekdays than
	 * days are skipped before their times are requested.
	 */
	public static void crawl(List<DayOfWeek> days, List<String> months, int numPeople, boolean msgOnNoResults,
			List<String> recipients) throws Exception {

		System.out.println("checking website ...\n");
		// The base URL can be overridden with the spa.url system property. The same value is used
		// for both request kinds and for the link appended to the results.
		String url = System.getProperty("spa.url", "https://sensea.as.me");

		// Collects the results for every month and date; crawl uses its emptiness later to pick
		// the title and decide whether to mail.
		StringBuffer output = new StringBuffer();
		// The single d accepts days with or without a leading zero, so it parses both the scraped
		// "2022-08-17" and the built "2022-05-01".
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-d");

		// Captures the day attribute of each calendar cell marked as an active day. The non-greedy
		// group stops at the first closing quote.
		Pattern datePat = Pattern.compile("<td class='scheduleday  activeday' day='(.*?)'");
		// DOTALL lets one entry span line breaks. The non-greedy match ends each entry at the next
		// "<br />", so each radio input becomes one time slot.
		Pattern entryPat = Pattern.compile("<input type='radio'(.*?)<br />", Pattern.DOTALL);
		Pattern timePat = Pattern.compile("data-readable-date=\".*?\" value=\"(.*?)\"");

		// iterate through specified months (list of YYYY-MM-01)
		for (String month : months) {

			// performs HTTP POST for available dates for given number of people
			Content monthPage = Request.Post(url + "/schedule.php?action=showCalendar&fulldate=1&owner=18896876&template=monthly")
					.bodyForm(Form.form().add("type", "15360506").add("calendar", "3581411").add("month", month)
							.add("skip", "true")
							.add("options[qty]", numPeople + "").add("options[numDays]", "5")
							.add("ignoreAppointment", "").add("appointmentType", "").add("calendarID", "").build())
					.execute().returnContent();

			String availDates = monthPage.asString();
			Matcher dateMat = datePat.matcher(availDates);
			while (dateMat.find()) {

				// e.g., 2022-08-17
				String dateString = dateMat.group(1);
				// A scraped day that doesn't fit the pattern throws DateTimeParseException, which
				// ends the crawl and leads to the error mail in main.
				LocalDate date = LocalDate.parse(dateString, dateFormat);

				// Skipping here saves the second request for dates on unwanted weekdays.
				if (!days.contains(date.getDayOfWeek()))
					continue;

				// get available spots for given date (expecting dateString as is)
				Content timesPage = Request.Post(
						url + "/schedule.php?action=availableTimes&showSelect=0&fulldate=1&owner=18896876")
						.bodyForm(Form.form().add("type", "15360506").add("calendar", "3581411").add("date", dateString)
								.add("ignoreAppointment", "").add("appointmentType", "").build())
						.execute().returnContent();

				List<String> found = new ArrayList<>();
				String availSpots = timesPage.asString();

				Matcher entryMat = entryPat.matcher(availSpots);
				while (entryMat.find()) {

					String entry = entryMat.group(1);

					Matcher timeMat = timePat.matcher(entry);
					timeMat.find();
					String dateAndTime = timeMat.group(1);

					// Keeps the text after the first space, so a value "2022-08-17 10:00" yields
					// "10:00". With no space, indexOf gives -1 and the whole value is kept.
					String time = dateAndTime.substring(dateAndTime.indexOf(" ") + 1);

					// Adds the plural s only above one: numPeople 1 gives "1 spot at 10:00", 2
					// gives "2 spots at 10:00".
					String out = numPeople + " spot" + (numPeople > 1 ? "s" : "") + " at " + time;
					found.add(out);
				}

				if (!found.isEmpty()) {
					// Writes a heading such as "date: 2022-08-17 (wednesday)", then one line per
					// slot and a blank line.
					output.append("date: " + date + " (" + date.getDayOfWeek().toString().toLowerCase() + ")\n");
					output.append(found.stream().collect(Collectors.joining("\n")));
					output.append("\n\n");
				}
			}
		}

		String title = "Available Spots!";
		String contents = output.toString();
		// On an empty result the note lists the month names derived from the built dates
		// ("2022-05-01" becomes "may") and the weekday names.
		if (output.isEmpty()) {
			title = "No available spots :-(";
			contents = "No spots for "+ numPeople + " people or more during "
					+ months.stream().map(s -> LocalDate.parse(s, dateFormat).getMonth().toString().toLowerCase())
					.collect(Collectors.joining(", ")) + " (days: "
					+ days.stream().map(d -> d.toString().toLowerCase()).collect(Collectors.joining(", ")) + ")";
		} else {
			// The schedule link comes after the blank line that ends the last date block.
			contents += url + "/schedule.php";
		}

		System.out.println(title);
		System.out.println(contents);
		// Results are always mailed; the no-results note is mailed only when msg_on_no was given.
		if (!output.isEmpty() || msgOnNoResults)
			sendEmail(title, contents, recipients);
	}

	// TODO: structure depending on whether spots are available
	private static void sendEmail(String subject, String contents, List<String> recipients) throws Exception {

		String usn = "spa.crawler@mail.example";
		String pwd = "YOUR_APP_PASSWORD";

		Properties prop = new Properties();
		// Host and port can be overridden with system properties. The defaults use port 587 with
		// STARTTLS, as enabled below.
		prop.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		prop.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
		prop.put("mail.smtp.auth", "true");
		prop.put("mail.smtp.starttls.enable", "true");
		prop.put("mail.smtp.ssl.protocols", "TLSv1.2");

		// The Authenticator hands these credentials to the session each time the SMTP server asks
		// for a login.
		Session session = Session.getInstance(prop, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(usn, pwd);
			}
		});

		Message message = new MimeMessage(session);
		message.setFrom(new InternetAddress("notifications@crawler.example"));

		// The list is joined with ", " so that InternetAddress.parse can split it back into
		// addresses. An address that is not valid makes parse throw.
		String recipStr = recipients.stream().collect(Collectors.joining(", "));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipStr));
		message.setSubject(subject);

		MimeBodyPart mimeBodyPart = new MimeBodyPart();
		// Newlines are swapped for <br /> because the body is sent as HTML, where plain newlines
		// would not show as line breaks.
		contents = contents.replace("\n", "<br />");
		mimeBodyPart.setContent(contents, "text/html; charset=utf-8");

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(mimeBodyPart);

		message.setContent(multipart);
		// Transport.send connects with the session settings. A failure throws a MessagingException
		// that propagates to the caller.
		Transport.send(message);

		System.out.println("\nsent email to: " + recipStr);
	}
}
