// Replacement for the app's HTTP API (the real server can't be had): the SMS verification codes.
package replacement.api;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Issues a six-digit code for a phone (area code + number) and prints it, as the phone would show
 * the SMS; the code is accepted once, for ten minutes, and only for that phone. A new code for the
 * same phone replaces the last one.
 */
final class SmsCodes {

    static final long VALID_MILLIS = 10 * 60 * 1000L;
    static final int MAX_MISSES = 5;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> issued = new HashMap<>();
    private final Map<String, Integer> misses = new HashMap<>();

    private static String key(String areaCode, String telephone) {
        return (Http.empty(areaCode) ? "86" : areaCode.trim()) + " " + telephone.trim();
    }

    synchronized String issue(String areaCode, String telephone) {
        String code = String.format("%06d", random.nextInt(1000000));
        String key = key(areaCode, telephone);
        codes.put(key, code);
        issued.put(key, System.currentTimeMillis());
        misses.remove(key);
        System.out.println("[api-server] SMS to +" + key + ": your verification code is " + code);
        return code;
    }

    /** The code last issued for this phone and not yet used (what the phone shows). */
    synchronized String last(String areaCode, String telephone) {
        return codes.get(key(areaCode, telephone));
    }

    /**
     * True when the code is the one issued for this phone and still valid; it is then used up.
     * After MAX_MISSES wrong codes the issued one is void too.
     */
    synchronized boolean accept(String areaCode, String telephone, String code) {
        if (Http.empty(telephone) || Http.empty(code)) {
            return false;
        }
        String key = key(areaCode, telephone);
        String expected = codes.get(key);
        Long at = issued.get(key);
        if (expected == null || at == null || System.currentTimeMillis() - at > VALID_MILLIS
                || !expected.equals(code.trim())) {
            if (expected != null && misses.merge(key, 1, Integer::sum) >= MAX_MISSES) {
                codes.remove(key);
                issued.remove(key);
            }
            return false;
        }
        codes.remove(key);
        issued.remove(key);
        return true;
    }
}
