/*
 * Splits, parses and loosely validates e-mail addresses held as plain strings. Null or '@'-less
 * input gives empty parts rather than an exception, and lists separated by commas or semicolons
 * become arrays, optionally merged from three lists.
 */
package org.lorrevio.core.utils;

import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailUtil {

  public static final int MAX_MESSAGES_PER_TRANSPORT = 100;
  private static Log log = LogFactory.getLog(MailUtil.class);

  private MailUtil() {
  }

  public static String getEmailUsername(String email) {
    if (email == null) {
      return "";
    }
    int idx = email.indexOf('@');
    if (idx == -1) {
      return "";
    } else {
      return email.substring(0, idx);
    }
  }

  public static String getMailDomain(String email) {
    if (email == null) {
      return "";
    }
    int idx = email.indexOf('@');
    if (idx == -1) {
      return "";
    } else {
      idx++;
      return email.substring(idx);
    }
  }

  public static boolean checkGoodMail(String email) {
    if (email == null) {
      return false;
    }
    int indexOfAt = email.indexOf('@');
    int indexOfDot = email.lastIndexOf('.');
    // The last dot must follow the first '@', so "a.b@c" fails because 3 >= 1.
    if (indexOfAt == -1 || indexOfDot == -1 || indexOfAt >= indexOfDot) {
      return false;
    }
    int length = email.length();
    for (int i = 0; i < length; i++) {
      char ch = email.charAt(i);
      if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
        if (ch != '_' && ch != '-' && ch != '.' && ch != '@') {
          return false;
        }
        // Only letters and digits may start the address; the listed symbols are allowed later.
        if (i == 0) {
          return false;
        }
      }
    }
    try {
      // JavaMail's parser gives the final verdict, and a parse failure is logged and reported as
      // false.
      new InternetAddress(email);
      return true;
    } catch (Exception ex) {
      log.error("Error when running checkGoodMail", ex);
    }
    return false;
  }

  public static String[] getMails(String mails) throws Exception {
    if (mails == null) {
      mails = "";
    }
    mails = mails.trim();
    mails = mails.replace(',', ';');
    StringTokenizer st = new StringTokenizer(mails, ";");
    int tokens = st.countTokens();
    String[] result = new String[tokens];
    String tmp = null;
    int idx = 0;
    while (st.hasMoreTokens()) {
      tmp = st.nextToken().trim();
      checkGoodMail(tmp);
      result[idx] = tmp;
      idx++;
    }
    return result;
  }

  public static String[] getMails(String mails1, String mails2, String mails3)
      throws Exception {
    String[] result1 = getMails(mails1);
    String[] result2 = getMails(mails2);
    String[] result3 = getMails(mails3);
    // Sized for all three parts, which are copied back to back with mails1's addresses first.
    String[] result = new String[result1.length + result2.length
        + result3.length];
    int idx = 0;
    for (String elem : result1) {
      result[idx] = elem;
      idx++;
    }
    for (String elem : result2) {
      result[idx] = elem;
      idx++;
    }
    for (String elem : result3) {
      result[idx] = elem;
      idx++;
    }

    return result;
  }
}
