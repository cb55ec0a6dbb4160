/*
 * Sends signed, gzip-compressed JSON to a configured push server and downloads text or bytes over
 * HttpURLConnection, with bounded retries. All request methods, header names, header values and
 * sentinel results come from one string table that a static initializer builds once when the class
 * loads, so every method depends on that table. postJson gets its URL from Codec, opens the
 * connection through openConnectionForNetwork and maps the HTTP status to a small set of int
 * codes. fetchString returns either the body or a sentinel string that isErrorOrEmpty recognizes.
 * fetchBytes wraps downloadBytes in an outer retry loop.
 */
package cn.jpush.android.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

/**
 * Static-only helper; every member is static, so the class is used without creating instances.
 */
public final class HttpHelper {
    /**
     * Public mutable flag; the static initializer sets it to false when the class loads.
     */
    public static boolean enabled;
    /**
     * Table of request methods, header names and values, log prefixes and sentinel results, looked
     * up by fixed index everywhere in the class; it is filled once in the static block and never
     * written again.
     */
    private static final String[] strings;
    
    static {
        // Decryption init
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        // Each encoded entry becomes one decoded entry at the same index, so the two arrays have
        // the same length and the fixed indexes used later stay valid.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] cArr = encoded[index].toCharArray();
            int position = 0;
            // Each character is decoded in turn; an empty (blanked) entry stays empty
            while (position < cArr.length) {
                int mask;
                // The key cycles every five characters, so characters 0, 5, 10 and so on use the
                // same value; XOR with the same key restores the original, which makes the
                // transform its own inverse.
                switch (position % 5) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 99;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                cArr[position] = (char) (cArr[position] ^ mask);
                position++;
            }
            // Interning makes equal table entries share one String instance.
            decoded[index] = new String(cArr).intern();
        }
        strings = decoded;
        enabled = false;
    }
    
    /**
     * Returns 200, 401, 404 or 429 as received, 500 for any 5xx status, -5 for other statuses, -1
     * for an invalid URL or a connect/read failure, -2 for a null or empty JSON, -3 when
     * encryption or signing yields nothing, and -4 when compressing or writing the body fails.
     */
    public static int postJson(Context context, JSONObject jsonObject, boolean isShowLog) {
        int output_len;
        // The server URL comes from Codec slot 2; an empty result sends the method straight to the
        // -1 return.
        String server_url = Codec.getUrl(2);
        new StringBuilder(HttpHelper.strings[49]).append(server_url);
        Logger.trace();
        Logger.trace();
        boolean validUrl;
        if (!StringUtils.isEmpty(server_url)) {
            // The scheme rule depends on the URL: if Codec.allowsHttp accepts it, it must be an
            // http URL, otherwise it must be https, so a plain-http URL is rejected unless Codec
            // permits it.
            if (Codec.allowsHttp(server_url) ? URLUtil.isHttpUrl(server_url) : URLUtil.isHttpsUrl(server_url)) {
                validUrl = true;
            } else {
                Logger.error();
                validUrl = false;
            }
        } else {
            validUrl = false;
        }
        if (!validUrl) {
            return -1;
        }
        // Wi-Fi or unknown networks connect directly; some mobile APNs are routed through an HTTP
        // proxy, as decided in openConnectionForNetwork.
        HttpURLConnection connection = openConnectionForNetwork(context, server_url);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // Build.VERSION.SDK is a numeric string; on API levels below 8 a JVM system property from
        // the table is set before the request is made.
        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
            System.setProperty(HttpHelper.strings[8], HttpHelper.strings[7]);
        }
        try {
            connection.setRequestMethod(HttpHelper.strings[34]);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        String json_params = "";
        if (jsonObject != null) {
            json_params = jsonObject.toString();
        }
        // JSON is checked only after the connection is configured, so an empty payload still costs
        // one connection object but sends nothing.
        if (StringUtils.isEmpty(json_params)) {
            Logger.debug();
            return -2;
        }
        boolean has_conn = false;
        if (connection != null) {
            connection.setRequestProperty(HttpHelper.strings[45],
                    HttpHelper.strings[44]);
            connection.setRequestProperty(HttpHelper.strings[10],
                    HttpHelper.strings[37]);
            connection.setRequestProperty(HttpHelper.strings[40],
                    HttpHelper.strings[37]);
            connection.setRequestProperty(HttpHelper.strings[43],
                    PushSender.getClientInfo(context));
            // The JSON text is encrypted with Codec mode 2, but the ciphertext is only used as
            // input to Codec.sign; the resulting signature, with a table prefix, becomes a request
            // header.
            String json_params_aes = json_params == null ? Codec.encryptEmpty()
                    : Codec.encrypt(json_params, 2);
            if (StringUtils.isEmpty(json_params_aes)) {
                Logger.debug();
                has_conn = false;
            } else {
                String rsa_key = Codec.sign(json_params_aes);
                if (StringUtils.isEmpty(rsa_key)) {
                    Logger.debug();
                    has_conn = false;
                } else {
                    connection.setRequestProperty(HttpHelper.strings[39],
                            new StringBuilder(HttpHelper.strings[47]).append(
                                    rsa_key).toString());
                    connection.setRequestProperty(HttpHelper.strings[42],
                            HttpHelper.strings[29]);
                    has_conn = true;
                }
            }
        } else {
            Logger.error();
        }
        // Reaching this point with has_conn true means the signature header and the charset header
        // are both set.
        if (!has_conn) {
            Logger.debug();
            return -3;
        }
        try {
            // The body actually written is the gzip of the plain JSON bytes, encoded with the same
            // charset named in the header set earlier.
            byte[] output_result = json_params.getBytes(HttpHelper.strings[29]);
            ByteArrayOutputStream gzip_baos = new ByteArrayOutputStream();
            GZIPOutputStream gzip_os = new GZIPOutputStream(gzip_baos);
            gzip_os.write(output_result);
            gzip_os.close();
            output_result = gzip_baos.toByteArray();
            gzip_baos.close();
            // The compressed length goes into a header before getOutputStream, because request
            // properties cannot be changed once the connection has started writing.
            output_len = output_result.length;
            connection.setRequestProperty(HttpHelper.strings[46], String
                    .valueOf(output_len));
            OutputStream out_stream = connection.getOutputStream();
            out_stream.write(output_result);
            out_stream.flush();
            out_stream.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -4;
        } catch (IOException e) {
            e.printStackTrace();
            return -4;
        }
        try {
            // getResponseCode performs the exchange if it has not happened yet, so network
            // failures surface here as IOException and lead to -1.
            int response_status_code = connection.getResponseCode();
            new StringBuilder(HttpHelper.strings[38]).append(response_status_code);
            Logger.debug();
            if (response_status_code == HttpURLConnection.HTTP_OK) {
                return HttpURLConnection.HTTP_OK;
            }
            switch (response_status_code) {
                case 401:
                    Logger.warn();
                    return 401;
                case 404:
                    return HttpURLConnection.HTTP_NOT_FOUND;
                case 429:
                    return 429;
            }
            // Integer division groups statuses by hundreds; for example 503 / 100 = 5 returns 500,
            // while 302 falls through to -5.
            if (response_status_code / 100 == 5) {
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            return -5;
        } catch (ProtocolException e) {
            new StringBuilder(HttpHelper.strings[41]).append(e.getMessage());
            Logger.error();
            return -1;
        } catch (IOException e) {
            new StringBuilder(HttpHelper.strings[48]).append(e.getMessage());
            Logger.error();
            return -1;
        } catch (AssertionError e) {
            new StringBuilder(HttpHelper.strings[32]).append(e.toString());
            Logger.error();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * Returns the body on 2xx, a sentinel string from the table for handled error statuses, or
     * another sentinel once all attempts fail; null is possible for a 2xx other than 200 and for
     * unlisted 4xx codes such as 403, because rsp_content keeps its initial null.
     */
    public static String fetchString(String url, int retries, long delay) {
        new StringBuilder(HttpHelper.strings[25]).append(url);
        Logger.debug();
        // A delay outside 200 to 60000 ms falls back to 2000; for example 100 becomes 2000, while
        // 5000 is kept.
        if (delay < 200L || delay > 60000L) {
            delay = 2000;
        }
        String rsp_content = null;
        InputStream response_input = null;
        HttpURLConnection connection = null;
        int i = 0;
        // Each pass makes a fresh connection; the loop ends only by returning, either on a
        // received response or after the attempt limit.
        while (true) {
            int resp_code = 0;
            String rsp_content2 = null;
            boolean received = false;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.addRequestProperty(HttpHelper.strings[4], HttpHelper.strings[9]);
                connection.setRequestProperty(HttpHelper.strings[10], HttpHelper.strings[1]);
                if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                    System.setProperty(HttpHelper.strings[8], HttpHelper.strings[7]);
                }
                // The body is read only for exactly 200; for any other status rsp_content2 stays
                // null.
                resp_code = connection.getResponseCode();
                new StringBuilder(HttpHelper.strings[13]).append(resp_code);
                Logger.trace();
                if (resp_code == HttpURLConnection.HTTP_OK) {
                    response_input = connection.getInputStream();
                    rsp_content2 = new String(MeetingInviteEvent.readBytes(response_input), HttpHelper.strings[29]);
                }
                // received becomes true only when the status was obtained and, for 200, the body
                // was fully read; any exception leaves it false and leads to a retry.
                received = true;
            } catch (SSLPeerUnverifiedException e) {
                Logger.error(HttpHelper.strings[11], HttpHelper.strings[6]);
            } catch (Exception e) {
                Logger.logFailure();
            } catch (AssertionError e) {
                new StringBuilder(HttpHelper.strings[32]).append(e.toString());
                Logger.error();
            } finally {
                if (response_input != null) {
                    try {
                        response_input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (received) {
                // Any received response returns immediately without retrying, even for 5xx codes.
                if (resp_code >= 200 && resp_code < 300) {
                    rsp_content = rsp_content2;
                } else if (resp_code >= 400 && resp_code < 500) {
                    // 400 maps to its own sentinel, while the other listed 4xx codes share the
                    // same sentinel that 5xx and unexpected statuses use.
                    if (HttpURLConnection.HTTP_BAD_REQUEST == resp_code) {
                        new StringBuilder(HttpHelper.strings[27]).append(url);
                        Logger.debug();
                        rsp_content = HttpHelper.strings[22];
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == resp_code) {
                        new StringBuilder(HttpHelper.strings[26]).append(url);
                        Logger.debug();
                        rsp_content = HttpHelper.strings[21];
                    } else if (HttpURLConnection.HTTP_NOT_FOUND == resp_code) {
                        new StringBuilder(HttpHelper.strings[5]).append(url);
                        Logger.debug();
                        rsp_content = HttpHelper.strings[21];
                    } else if (HttpURLConnection.HTTP_NOT_ACCEPTABLE == resp_code) {
                        new StringBuilder(HttpHelper.strings[31]).append(url);
                        Logger.debug();
                        rsp_content = HttpHelper.strings[21];
                    } else if (HttpURLConnection.HTTP_CLIENT_TIMEOUT == resp_code) {
                        new StringBuilder(HttpHelper.strings[28]).append(url);
                        Logger.debug();
                        rsp_content = HttpHelper.strings[21];
                    } else if (HttpURLConnection.HTTP_CONFLICT == resp_code) {
                        new StringBuilder(HttpHelper.strings[30]).append(url);
                        Logger.debug();
                        rsp_content = HttpHelper.strings[21];
                    }
                } else if (resp_code >= 500 && resp_code < 600) {
                    new StringBuilder(HttpHelper.strings[24]).append(resp_code).append(HttpHelper.strings[2]).append(url);
                    Logger.debug();
                    rsp_content = HttpHelper.strings[21];
                } else {
                    new StringBuilder(HttpHelper.strings[3]).append(resp_code).append(HttpHelper.strings[2]).append(url);
                    Logger.debug();
                    rsp_content = HttpHelper.strings[21];
                }
                return rsp_content;
            }
            // Give up after five retries
            if (i >= 5) {
                return HttpHelper.strings[23];
            }
            // With the check before the increment, the loop makes six attempts in total (i from 0
            // to 5) with five fixed-length sleeps between them.
            i++;
            try {
                // An interrupt only cuts the current sleep short; the loop continues with the next
                // attempt.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }
    
    /**
     * Returns null if the URL is malformed or openConnection throws; the caller receives an
     * unconnected HttpURLConnection and must configure it before use.
     */
    public static HttpURLConnection openConnectionForNetwork(Context context, String str) {
        HttpURLConnection httpURLConnectionConnection = null;
        try {
            URL urlParse = new URL(str);
            // A result of 0 means PackageManager.PERMISSION_GRANTED; without the permission,
            // network state cannot be read, so the connection is always direct.
            if (context.getPackageManager().checkPermission(HttpHelper.strings[14], context.getPackageName()) == 0) {
                NetworkInfo networkInfo = ((ConnectivityManager) context
                        .getSystemService(HttpHelper.strings[19])).getActiveNetworkInfo();
                // Type 1 is ConnectivityManager.TYPE_WIFI; Wi-Fi, and the case where no network is
                // active, get a direct connection.
                if (networkInfo == null || networkInfo.getType() == 1) {
                    httpURLConnectionConnection = (HttpURLConnection) urlParse.openConnection();
                } else {
                    String extraInfo = networkInfo.getExtraInfo();
                    // On mobile networks getExtraInfo usually carries the APN name; only the three
                    // APN values in the table trigger the proxy, and a null value goes direct.
                    if (extraInfo == null || (!extraInfo.equals(HttpHelper.strings[16])
                            && !extraInfo.equals(HttpHelper.strings[18]) && !extraInfo
                            .equals(HttpHelper.strings[17]))) {
                        httpURLConnectionConnection = (HttpURLConnection) urlParse.openConnection();
                    } else {
                        // The proxy host comes from the table and uses port 80, with an HTTP-type
                        // Proxy wrapping the socket address.
                        InetSocketAddress inetSocketAddress = new InetSocketAddress(HttpHelper.strings[15], 80);
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, inetSocketAddress);
                        httpURLConnectionConnection = (HttpURLConnection) urlParse.openConnection(proxy);
                    }
                }
            } else {
                httpURLConnectionConnection = (HttpURLConnection) urlParse.openConnection();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return httpURLConnectionConnection;
    }
    
    /**
     * Must run before the connection connects, since setRequestProperty and setRequestMethod are
     * rejected afterward; a null connection is logged and ignored.
     */
    public static void configureConnection(HttpURLConnection http_conn, boolean is_need_sdk_ver) {
        if (http_conn == null) {
            Logger.error();
            return;
        }
        // The flag turns on a body upload using the same request method entry as postJson; without
        // it the method stays at the HttpURLConnection default.
        if (is_need_sdk_ver) {
            try {
                http_conn.setDoOutput(true);
                http_conn.setDoInput(true);
                http_conn.setRequestMethod(HttpHelper.strings[34]);
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
        }
        // These settings apply in both cases: no caching, two fixed headers (one carrying the
        // shared charset entry) and 30-second connect and read timeouts.
        http_conn.setUseCaches(false);
        http_conn.setRequestProperty(HttpHelper.strings[35], HttpHelper.strings[36]);
        http_conn.setRequestProperty(HttpHelper.strings[33], HttpHelper.strings[29]);
        http_conn.setConnectTimeout(30000);
        http_conn.setReadTimeout(30000);
    }
    
    /**
     * Treats null, empty and four table sentinels as failures; fetchString returns three of those
     * sentinels, so its result can be checked here.
     */
    public static boolean isErrorOrEmpty(String client_result) {
        return TextUtils.isEmpty(client_result)
                || client_result.equals(HttpHelper.strings[21])
                || client_result.equals(HttpHelper.strings[22])
                || client_result.equals(HttpHelper.strings[23])
                || client_result.equals(HttpHelper.strings[20]);
    }
    
    /**
     * Calls downloadBytes up to four times and returns the first non-null result; for example,
     * retries = 3 allows up to 4 × 4 = 16 HTTP attempts before null is returned.
     */
    public static byte[] fetchBytes(String url, int retries, long delay, int pagesize) {
        byte[] data = null;
        for (int i = 0; i < 4; i++) {
            data = downloadBytes(url, retries, delay);
            if (data != null) {
                return data;
            }
        }
        return data;
    }
    
    /**
     * Retries only when no response was received; any received status other than a usable 200
     * returns null at once.
     */
    private static byte[] downloadBytes(String str, int retries, long delay) {
        // retries is clamped to 1 to 10, with out-of-range values becoming 1; delay uses the same
        // 200 to 60000 ms rule as fetchString.
        if (retries <= 0 || retries > 10) {
            retries = 1;
        }
        if (delay < 200 || delay > 60000) {
            delay = 2000;
        }
        new StringBuilder(HttpHelper.strings[12]).append(str);
        Logger.debug();
        InputStream input_stream = null;
        HttpURLConnection connection = null;
        int retryCount = 0;
        while (true) {
            int responseCode = 0;
            int contentLength = 0;
            byte[] data = null;
            boolean received = false;
            try {
                connection = (HttpURLConnection) new URL(str).openConnection();
                connection.setRequestProperty(HttpHelper.strings[10], HttpHelper.strings[1]);
                connection.addRequestProperty(HttpHelper.strings[4], HttpHelper.strings[9]);
                if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                    System.setProperty(HttpHelper.strings[8], HttpHelper.strings[7]);
                }
                responseCode = connection.getResponseCode();
                new StringBuilder(HttpHelper.strings[13]).append(responseCode);
                Logger.trace();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the length header is missing; -1 counts as
                    // nonzero below, and data.length < -1 is never true, so the data is returned.
                    contentLength = connection.getContentLength();
                    input_stream = connection.getInputStream();
                    if (input_stream != null) {
                        data = MeetingInviteEvent.readBytes(input_stream);
                    }
                }
                received = true;
            } catch (SSLPeerUnverifiedException e) {
                Logger.error(HttpHelper.strings[11], HttpHelper.strings[6]);
            } catch (Exception e) {
                Logger.logFailure();
            } finally {
                if (input_stream != null) {
                    try {
                        input_stream.close();
                    } catch (IOException e) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (received) {
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    try {
                        // A body shorter than the announced length counts as a failed download
                        if (contentLength != 0) {
                            // If the stream was null, data stays null and this dereference throws;
                            // the catch below then returns null.
                            if (data.length < contentLength) {
                                Logger.debug();
                                return null;
                            }
                            return data;
                        }
                        // A declared length of exactly 0 is treated as a failure and returns null.
                        Logger.debug();
                        return null;
                    } catch (Exception e) {
                        Logger.logFailure();
                        return null;
                    }
                }
                // The message prefix depends on the status, but each of these branches ends in the
                // same null return without a retry.
                if (400 == responseCode) {
                    new StringBuilder(HttpHelper.strings[0]).append(str);
                } else if (404 == responseCode) {
                    new StringBuilder(HttpHelper.strings[5]).append(str);
                } else {
                    new StringBuilder(HttpHelper.strings[3]).append(responseCode)
                            .append(HttpHelper.strings[2]).append(str);
                }
                Logger.debug();
                return null;
            }
            // retries counts extra attempts, so up to retries + 1 connections are made; for
            // example retries = 3 gives four attempts.
            if (retryCount >= retries) {
                return null;
            }
            retryCount++;
            try {
                // The wait grows linearly: with delay 2000 the sleeps are 2000, 4000 and 6000 ms,
                // for 3 retries.
                Thread.sleep(retryCount * delay);
            } catch (InterruptedException e) {
            }
        }
    }
}
