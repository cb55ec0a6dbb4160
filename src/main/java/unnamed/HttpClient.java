/*
 * Sends one HttpRequest over HTTPS and turns the reply into the request's own response type.
 * execute builds the URL from the request's url and query, picks one of four private helpers by
 * method name and times the exchange into elapsedTime. It then hands any non-empty text to
 * parseResponse. Each helper opens a fresh connection, sends the bearer token read from
 * SessionManager, reads the whole body as UTF-8, disconnects whenever a connection was opened, and
 * catches every Exception, returning null.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs one request synchronously on the calling thread and returns the parsed response, or null on
 * any failure.
 */
public class HttpClient {
    /**
     * Milliseconds taken by the last exchange; it stays unchanged when execute returns early for a
     * missing request or URL.
     */
    public long elapsedTime;
    private final String tag;
    /**
     * Set once by the constructor. execute reads the request's url, query, method and body anew on
     * each run.
     */
    private HttpRequest request;

    public HttpClient(HttpRequest request) {
        this.tag = HttpClient.class.getSimpleName();
        this.request = request;
    }

    /**
     * An http: URL gives a connection that is not an HttpsURLConnection, so this cast throws and
     * the calling helper returns null.
     */
    private static HttpsURLConnection createConnection(String url) throws IOException {
        return (HttpsURLConnection) (new URL(url)).openConnection();
    }

    /**
     * Returns null when the request or URL is missing, the method is not GET, PUT, POST or DELETE,
     * the body is empty, or anything throws. Callers treat null as a network failure.
     */
    public final HttpResponse execute() {
        // A missing request or URL is only logged, and both cases fall through to the null return
        // at the end.
        if (this.request == null) {
            Logger.error(this.tag, "Get no request object.");
        } else {
            String url = this.request.url;
            if (url == null) {
                Logger.error(this.tag, "Get no request URL.");
            } else {
                // The query is appended after "?" as given; for example, url u with query "a=1"
                // gives "u?a=1". With a null query the URL is sent with no escaping at all.
                if (this.request.query != null) {
                    url += "?" + this.request.query;
                    // Escaping covers the whole URL, not only the query. "%" goes first so the
                    // escapes added after it are not escaped again; e.g. "a+b c" becomes
                    // "a%2Bb%20c".
                    url = url.replace("%", "%25");
                    url = url.replace("+", "%2B");
                    url = url.replace(" ", "%20");
                }

                // Request details are logged at info level, but only when debug is enabled.
                if (Logger.isDebugEnabled()) {
                    Logger.info(this.tag, "URL: " + url + " " + this);
                    Logger.info(this.tag, "Method: " + this.request.method);
                }

                // The helpers catch their own exceptions, so this catch mainly sees failures from
                // parseResponse or from logging.
                try {
                    // elapsedTime covers connecting, sending and reading the response.
                    long currentTime = System.currentTimeMillis();
                    String response;
                    if ("GET".equals(this.request.method)) {
                        // The token is read at send time, so a token set after the request was
                        // built is still used.
                        response = get(SessionManager.getInstance().token, url);
                    } else {
                        String body;
                        if ("PUT".equals(this.request.method)) {
                            body = this.request.getBody();
                            if (body != null) {
                                // The JSON body gets the same escaping, in the same order, before
                                // it is sent.
                                body = body.replace("%", "%25");
                                body = body.replace("+", "%2B");
                                body = body.replace(" ", "%20");
                            }

                            response = put(SessionManager.getInstance().token, url, body);
                        } else if ("POST".equals(this.request.method)) {
                            body = this.request.getBody();
                            if (body != null) {
                                body = body.replace("%", "%25");
                                body = body.replace("+", "%2B");
                                body = body.replace(" ", "%20");
                            }

                            response = post(SessionManager.getInstance().token, url, body);
                        } else if ("DELETE".equals(this.request.method)) {
                            // GET and DELETE send no body, so getBody is never called for them.
                            response = delete(SessionManager.getInstance().token, url);
                        } else {
                            // Method names are compared case-sensitively, so "get" lands here,
                            // leaves response null and ends in the "no response content" log.
                            response = null;
                        }
                    }

                    this.elapsedTime = System.currentTimeMillis() - currentTime;
                    // An empty body counts as no response, so parseResponse never receives empty
                    // input.
                    if (response != null && !"".equals(response)) {
                        if (Logger.isDebugEnabled()) {
                            Logger.info(this.tag, this.request.getClass().getSimpleName() + " Response content: " + response);
                        }

                        // parseResponse picks the concrete HttpResponse type; if it throws, the
                        // catch below also leads to null.
                        return this.request.parseResponse(response);
                    }

                    Logger.error(this.tag, "Error, no response content.");
                } catch (Exception e) {
                    Logger.error(this.tag, "Exception happens when running http task: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // Every path except a successful parse ends here.
        return null;
    }

    /**
     * Returns the body as UTF-8 text, or null on a status of 300 or more, a timeout or any I/O
     * error.
     */
    private static String get(String token, String url) {
        HttpsURLConnection con = null;
        try {
            con = createConnection(url);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/json");
            // The Authorization header is sent only for a non-empty token.
            if (token != null && !"".equals(token)) {
                // The scheme is written in lower case; for example, token "t1" gives the header
                // "bearer t1".
                con.setRequestProperty("Authorization", "bearer " + token);
            }

            // Connect timeout is 3 s and read timeout is 5 s; a timeout ends in a null result.
            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);
            con.connect();
            // Status 300 and above becomes an exception caught below, so the method returns null.
            // post and put instead rely on getInputStream throwing for error statuses.
            if (con.getResponseCode() >= 300) {
                throw new Exception("HTTP Request is not success, Response code is " + con.getResponseCode());
            } else {
                // Reached only for a status below 300.
                BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads in 1 KB chunks and decodes as UTF-8 only after the stream ends, so
                // multibyte characters split across chunks stay intact.
                byte[] buf = new byte[1024];

                while (true) {
                    int len;
                    if ((len = in.read(buf)) == -1) {
                        // At the end of the stream the collected bytes are decoded once; for
                        // example, reads of 1024, 1024 and 10 bytes give a single 2058-byte
                        // decode.
                        baos.close();
                        return baos.toString("utf-8");
                    }

                    baos.write(buf, 0, len);
                    baos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                // Runs after the return value has been computed, so the connection is given up on
                // success and failure alike.
                con.disconnect();
            }
        }
    }

    /**
     * Sends paramsJson as the POST body and returns the response text, or null on any exception.
     */
    private static String post(String token, String url, String paramsJson) {
        HttpsURLConnection con = null;
        try {
            con = createConnection(url);
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/json");
            if (token != null && !"".equals(token)) {
                con.setRequestProperty("Authorization", "bearer " + token);
            }

            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);
            // setDoOutput must be set before getOutputStream, and getOutputStream also opens the
            // connection, so no explicit connect is needed.
            con.setDoOutput(true);
            con.setDoInput(true);
            // PrintWriter over the raw stream encodes the body with the platform default charset.
            PrintWriter out = new PrintWriter(con.getOutputStream());
            // A null body throws here, and the catch below turns that into a null result.
            out.write(paramsJson);
            out.flush();
            // Closing the writer finishes the body before the response is read.
            out.close();
            BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            while (true) {
                int len;
                if ((len = in.read(buf)) == -1) {
                    baos.close();
                    return baos.toString("utf-8");
                }

                baos.write(buf, 0, len);
                baos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Same steps as post, with method PUT; execute has already escaped the body in the same way.
     */
    private static String put(String token, String url, String paramsJson) {
        HttpsURLConnection con = null;
        try {
            con = createConnection(url);
            con.setRequestMethod("PUT");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/json");
            if (token != null && !"".equals(token)) {
                con.setRequestProperty("Authorization", "bearer " + token);
            }

            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);
            con.setDoOutput(true);
            con.setDoInput(true);
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.write(paramsJson);
            out.flush();
            out.close();
            BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            while (true) {
                int len;
                if ((len = in.read(buf)) == -1) {
                    baos.close();
                    return baos.toString("utf-8");
                }

                baos.write(buf, 0, len);
                baos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Same flow as get, with method DELETE: no body, an explicit connect, a status check, then the
     * read loop.
     */
    private static String delete(String token, String url) {
        HttpsURLConnection con = null;
        try {
            con = createConnection(url);
            con.setRequestMethod("DELETE");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/json");
            if (token != null && !"".equals(token)) {
                con.setRequestProperty("Authorization", "bearer " + token);
            }

            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);
            con.connect();
            // For example, status 404 throws here and the method returns null, while 204 goes on
            // to read an empty body, which execute treats as no response.
            if (con.getResponseCode() >= 300) {
                throw new Exception("HTTP Request is not success, Response code is " + con.getResponseCode());
            } else {
                BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];

                while (true) {
                    int len;
                    if ((len = in.read(buf)) == -1) {
                        baos.close();
                        return baos.toString("utf-8");
                    }

                    baos.write(buf, 0, len);
                    baos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
