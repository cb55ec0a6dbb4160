/*
 * Resolves numeric API ids 1 to 9 into an HTTP method and a request URL under a base URL built
 * from the "ulock.server" system property. The constructor fills two maps keyed by the same ids,
 * getMethod reads one of them, and getUrl reads the other, filling in the path placeholder for the
 * ids whose template has one.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.util.HashMap;

@SuppressLint({"UseSparseArrays"})
public class AlternateServerApi implements ServerApi {
    // The host comes from the setting "ulock.server" (host[:port]).
    private final String baseUrl = "https://" + System.getProperty("ulock.server", "www.vendor.example") + "/ilocks/api/apps/v1";
    private static final String logTag = "at";
    private HashMap<Integer, String> httpMethods = new HashMap();
    private HashMap<Integer, String> urlTemplates = new HashMap();

    public AlternateServerApi() {
        Logger.debug(logTag, "Initializing methods for production server APIs.");
        this.httpMethods.put(1, "POST");
        this.httpMethods.put(2, "PUT");
        this.httpMethods.put(3, "GET");
        this.httpMethods.put(6, "POST");
        this.httpMethods.put(7, "DELETE");
        this.httpMethods.put(4, "POST");
        this.httpMethods.put(5, "DELETE");
        this.httpMethods.put(8, "GET");
        this.httpMethods.put(9, "POST");
        Logger.debug(logTag, "Initializing URLs for production server APIs.");
        // Field initializers run before this body, so baseUrl already holds the host read when
        // this instance was built. Ids 1 and 2 share one URL and differ only by method, POST
        // versus PUT.
        this.urlTemplates.put(1, baseUrl + "/users/accesstoken");
        this.urlTemplates.put(2, baseUrl + "/users/accesstoken");
        this.urlTemplates.put(3, baseUrl + "/model/bluetooth");
        this.urlTemplates.put(6, baseUrl + "/locks");
        this.urlTemplates.put(7, baseUrl + "/locks/%1$s");
        this.urlTemplates.put(4, baseUrl + "/gateways");
        this.urlTemplates.put(5, baseUrl + "/gateways/%1$s");
        this.urlTemplates.put(8, baseUrl + "/locks/%1$s/guestKey");
        this.urlTemplates.put(9, baseUrl + "/records");
    }

    @Override
    public final String getMethod(int apiId) {
        // An id that was never put above yields null.
        return this.httpMethods.get(apiId);
    }

    @Override
    public final String getUrl(int apiId, Object... args) {
        String template = this.urlTemplates.get(apiId);
        // Ids 7, 5 and 8 need at least one argument, which replaces %1$s. For example, getUrl(7,
        // "ab12") gives baseUrl + "/locks/ab12". Every other id returns its stored template and
        // ignores args.
        if (apiId == 7) {
            return String.format(template, args[0]);
        } else if (apiId == 5) {
            return String.format(template, args[0]);
        } else {
            return apiId == 8 ? String.format(template, args[0]) : this.urlTemplates.get(apiId);
        }
    }

}
