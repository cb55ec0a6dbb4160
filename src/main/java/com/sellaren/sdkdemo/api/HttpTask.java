/*
 * Runs one HttpRequest over HTTPS and hands the raw reply back to that request for parsing.
 * execute checks the request and its URL, percent-escapes three characters in the content, and
 * picks a static helper by method. GET puts the content in the query string, while PUT, POST and
 * DELETE write it as the body. Each helper sets JSON headers, an optional bearer token and
 * 3-second connect and 5-second read timeouts, then reads the whole reply as UTF-8. Each failure
 * path, from a missing URL to an exception, yields null instead of a result.
 */
package com.sellaren.sdkdemo.api;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpTask {

    private final String TAG = "HttpTask";

    private HttpRequest request;
    /**
     * A null or empty token means no Authorization header is sent.
     */
    private String token;

    public HttpTask(HttpRequest request) {
        this.request = request;
        this.token = null;
    }

    public HttpTask(HttpRequest request, String token) {
        this.request = request;
        this.token = token;
    }

    /**
     * Returns the request's parsed result, or null when the request or URL is missing, the method
     * is not GET, PUT, POST or DELETE, the reply is empty, or anything throws.
     */
    public HttpResult execute() {
        if (request == null) {
            Log.e(TAG, "Get no request object.");
            return null;
        }

        String url = request.getUrl();
        if (url == null) {
            Log.e(TAG, "Get no request URL.");
            return null;
        }

        Log.e(TAG, "URL: " + url);
        String content = request.getContent();
        Log.e(TAG, "Content: " + request.getContent());

        if (content != null) {
            // % is replaced first so that the escapes added by the next two lines are not escaped
            // again: "a b+%" becomes "a b+%25", then "a b%2B%25", then "a%20b%2B%25"; with %
            // replaced last, %2B would turn into %252B.
            content = content.replace("%", "%25");
            content = content.replace("+", "%2B");
            content = content.replace(" ", "%20");
        }

        try {
            String response = null;

            if ("GET".equals(request.getMethod())) {
                // GET sends no body, so the escaped content becomes the query string of the URL.
                content = url + "?" + content;
                response = get(token, content);
            }
            else if ("PUT".equals(request.getMethod())) {
                response = put(token, url, content);
            }
            else if ("POST".equals(request.getMethod())) {
                response = post(token, url, content);
            }
            else if ("DELETE".equals(request.getMethod())) {
                response = delete(token, url, content);
            }

            // A method that matches none of the four leaves response null, so it also ends here.
            if (response == null || "".equals(response)) {
                Log.e(TAG, "Error, no response content.");
                return null;
            }

            Log.i(TAG, request.getClass().getSimpleName() + " Response content: " + response);
            return request.parseResponse(response);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception happens when running http task: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the whole reply body, or null on any exception, including the one thrown below for a
     * status of 300 or above.
     */
    public static String get(String token, String urlStr) {
        try {
            HttpsURLConnection conn = openHttpsConnection(urlStr);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            if (token != null && !"".equals(token)) {
                conn.setRequestProperty("Authorization", "bearer " + token);
            }
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            conn.connect();

            // Redirects and errors alike count as failure: a status of 300 or more throws, and the
            // catch turns that into null.
            if (conn.getResponseCode() >= 300) {
                throw new Exception("HTTP Request is not success, Response code is " + conn.getResponseCode());
            }

            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[ 1024 ];
            int size = 0;
            // read returns -1 only at end of stream. Each chunk of up to 1024 bytes is appended,
            // and the bytes are decoded once at the end, so a UTF-8 character split across two
            // chunks stays whole.
            while ( (size = in.read(buf)) != -1 ) {
                out.write(buf, 0, size);
                out.flush();
            }
            out.close();

            return out.toString("utf-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike get, this does not test the status code itself; a 4xx or 5xx status shows up as an
     * exception from getInputStream, which ends in null.
     */
    public static String post(String token, String urlStr, String data) {
        try {
            HttpsURLConnection conn = openHttpsConnection(urlStr);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            if (token != null && !"".equals(token)) {
                conn.setRequestProperty("Authorization", "bearer " + token);
            }
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);

            // Output must be enabled before getOutputStream, which opens the stream that the
            // content is written to as the body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.write(data);
            // Flushing pushes the body out before getInputStream sends the request and waits for
            // the reply.
            out.flush();

            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int size = 0;
            while ( (size = in.read(buf)) != -1) {
                os.write(buf, 0, size);
                os.flush();
            }
            os.close();

            return os.toString("utf-8");

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same flow as post, with PUT as the method.
     */
    public static String put(String token, String urlStr, String data) {
        try {
            HttpsURLConnection conn = openHttpsConnection(urlStr);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            if (token != null && !"".equals(token)) {
                conn.setRequestProperty("Authorization", "bearer " + token);
            }
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.write(data);
            out.flush();

            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[ 1024 ];
            int size = 0;
            while ( (size = in.read(buf)) != -1) {
                os.write(buf, 0, size);
                os.flush();
            }
            os.close();

            return os.toString("utf-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same flow as post, but with DELETE; the content is still written as a request body.
     */
    public static String delete(String token, String urlStr, String data) {
        try {
            HttpsURLConnection conn = openHttpsConnection(urlStr);
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            if (token != null && !"".equals(token)) {
                conn.setRequestProperty("Authorization", "bearer " + token);
            }
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.write(data);
            out.flush();

            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[ 1024 ];
            int size = 0;
            while ( (size = in.read(buf)) != -1) {
                os.write(buf, 0, size);
                os.flush();
            }
            os.close();

            return os.toString("utf-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Opens an HTTPS connection to the given URL with the platform's default certificate
     * and hostname validation.
     */
    private static HttpsURLConnection openHttpsConnection(String url) throws Exception {
        URLConnection conn = new URL(url).openConnection();
        // A URL whose scheme is not https gives a connection that fails this cast; every caller
        // catches the exception and returns null.
        return (HttpsURLConnection)conn;
    }
}
