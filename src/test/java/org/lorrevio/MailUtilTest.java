/*
 * Exercises MailUtil's address helpers and sends one real message with javax.mail to the loopback
 * SMTP receiver. The send helper joins the to, cc and bcc lists with getMails and keeps only the
 * addresses that checkGoodMail accepts. It then mails them through Transport.send and returns the
 * addresses it used. The other tests call the splitting, checking and user/domain helpers
 * directly.
 */
package org.lorrevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.lorrevio.core.utils.MailUtil;

/** MailUtil: the checked addresses of a mailing, sent with javax.mail to an SMTP receiver on loopback. */
public class MailUtilTest {

	/** Sends a message to the checked addresses of the to, cc and bcc lists; returns the good ones. */
	public static String[] send(int port, String to, String cc, String bcc) throws Exception {
		// Splits each list on commas and semicolons and joins the results in to, cc, bcc order.
		String[] all = MailUtil.getMails(to, cc, bcc);
		java.util.List<InternetAddress> good = new java.util.ArrayList<InternetAddress>();
		for (String a : all) {
			if (MailUtil.checkGoodMail(a)) {
				good.add(new InternetAddress(a));
			}
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", String.valueOf(port));
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress("noreply@corp.example"));
		// Every accepted address goes out as TO, whichever list it came from.
		message.setRecipients(Message.RecipientType.TO, good.toArray(new InternetAddress[0]));
		message.setSubject("hello");
		message.setText("body");
		Transport.send(message);
		String[] sent = new String[good.size()];
		for (int i = 0; i < sent.length; i++) {
			sent[i] = good.get(i).getAddress();
		}
		return sent;
	}

	@Test
	public void aMailingGoesToTheGoodAddressesOnly() throws Exception {
		try (Hosts.SmtpReceiver smtp = new Hosts.SmtpReceiver()) {
			String[] sent = send(smtp.port(), "tom@corp.example, bad@nodot;", " ann.lee@mail.example ", "x y@corp.example");
			assertArrayEquals(new String[] { "tom@corp.example", "ann.lee@mail.example" }, sent);
			// The receiver records one RCPT TO per address, in the same order.
			assertEquals(Arrays.asList(sent), smtp.recipients);
			assertTrue(smtp.data.toString().contains("Subject: hello"));
		}
	}

	@Test
	public void getMailsSplitsOnCommasAndSemicolonsAndJoinsInOrder() throws Exception {
		// A null list adds nothing and the empty piece after a trailing ';' is dropped.
		assertArrayEquals(new String[] { "a@b.cn", "c@d.cn", "e@f.cn" }, MailUtil.getMails(" a@b.cn, c@d.cn ;", null, "e@f.cn"));
		assertEquals(0, MailUtil.getMails(null).length);
	}

	@Test
	public void badAddressesAreRefused() {
		assertTrue(MailUtil.checkGoodMail("li_lei-2@mail.corp.example"));
		assertFalse(MailUtil.checkGoodMail(null));
		assertFalse(MailUtil.checkGoodMail("nobody"));
		// Refused in turn: a domain with no dot, a leading dot, a plus sign, a non-ASCII letter
		// and a doubled @.
		assertFalse(MailUtil.checkGoodMail("first.last@localhost"));
		assertFalse(MailUtil.checkGoodMail(".tom@corp.example"));
		assertFalse(MailUtil.checkGoodMail("tom+tag@corp.example"));
		assertFalse(MailUtil.checkGoodMail("张@corp.example"));
		assertFalse(MailUtil.checkGoodMail("a@@corp.example"));
	}

	@Test
	public void userAndDomain() {
		assertEquals("tom", MailUtil.getEmailUsername("tom@corp.example"));
		assertEquals("corp.example", MailUtil.getMailDomain("tom@corp.example"));
		// Input without @, and null, both give an empty string rather than an error.
		assertEquals("", MailUtil.getEmailUsername("tom"));
		assertEquals("", MailUtil.getMailDomain(null));
	}
}
