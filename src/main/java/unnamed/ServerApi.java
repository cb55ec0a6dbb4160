/*
 * Maps an API id to its HTTP method and to its request URL.
 */
package unnamed;

public interface ServerApi {
    String getMethod(int apiId);

    String getUrl(int apiId, Object... args);
}
