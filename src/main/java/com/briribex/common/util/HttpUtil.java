/*
 * Sends the app's HTTP requests and wraps each outcome in a JsonResponse. sendRequest picks a
 * transport from the request type: form POST, GET, hand-written multipart POST, or one upload per
 * file path. On success the body is stored with setRawJson. For the exceptions each method
 * catches, it sets a message and return code "-1" instead of throwing. The form, GET and
 * single-file paths each build a fresh Apache HttpClient with 30-second connect and read timeouts.
 * The multipart path writes its body itself over HttpURLConnection, and no state is kept between
 * calls.
 */
package com.briribex.common.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.briribex.common.log.LogHelper;
import com.briribex.common.net.JsonResponse;
import com.briribex.common.net.RemoteRequest;
import com.briribex.common.photocapture.mult.ImageCompressor;

/**
 * 网络请求操作类
 */
public class HttpUtil {

    /**
     * 发送请求，返回参数与标识
     * 
     * @param req
     * @return
     */
    public static JsonResponse sendRequest(RemoteRequest req) {

        // Request types are compared with ==; a type matching none of the branches, including
        // null, falls through to the final branch, which is the same form POST as the first.
        if (req.getRequestType() == RemoteRequest.RequestType.Request_HttpPost) {

            return postForm(req.getUrl(), req.getParams(), req.getHeaders());

        } else if (req.getRequestType() == RemoteRequest.RequestType.Request_HttpFileDEF) {

            // On this path params are sent both as a URL query and as extra attributes on each
            // part header, and keys are local file paths.
            return postMultipart(req.getUrl(), req.getParams(), req.getKeys());

        } else if (req.getRequestType() == RemoteRequest.RequestType.Request_HttpFileDFS
                || req.getRequestType() == RemoteRequest.RequestType.Request_HttpSnailDFS) {

            // Both upload types post each path in keys separately and ignore params and headers.
            return uploadFiles(req.getUrl(), req.getKeys());

        } else if (req.getRequestType() == RemoteRequest.RequestType.Request_HttpGet) {

            return getRequest(req.getUrl(), req.getParams(), req.getHeaders());

        } else {

            return postForm(req.getUrl(), req.getParams(), req.getHeaders());
        }

    }

    /**
     * Appends param to url as a query string and executes a GET with the given headers; a
     * "CommandID" entry is also copied into the result's note.
     */
    public static JsonResponse getRequest(String url,
            Map<Object, Object> param, Map<String, String> headers) {

        JsonResponse result = new JsonResponse();

        try {
            String str = "";
            if (param != null) {
                for (Map.Entry<Object, Object> entry : param.entrySet()) {
                    if (entry.getKey().equals("CommandID"))
                        result.setNote((String) entry.getValue());
                    String format = "";
                    // The first pair gets "?" and later pairs "&", so {a=1, b=x y} becomes
                    // "?a=1&b=x+y". Only values are URL-encoded. The check looks only at the
                    // suffix being built, so url should not already carry a query. Pair order
                    // follows the map's iteration order.
                    if (str.indexOf("?") >= 0) {
                        format = "&";
                    } else {
                        format = "?";
                    }
                    str = str
                            + String.format("%s%s=%s", format,
                                    entry.getKey(),
                                    URLEncoder.encode((String) entry.getValue(), "UTF-8"));

                }
            }

            url = url + str;

            HttpGet httpGet = new HttpGet(url);

            // 自定义Headers
            if (headers != null && headers.size() > 0) {

                for (Map.Entry<String, String> entry : headers.entrySet()) {

                    httpGet.addHeader(entry.getKey(), entry.getValue());

                }

            }

            // A new client per call, with 30 000 ms for both the connect timeout and the socket
            // read timeout.
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                    30 * 1000);

            HttpResponse response = null;

            response = client.execute(httpGet);
            // The body is decoded as UTF-8, the same as postForm. An empty body and a non-200
            // status give the same "-1" result.
            String resString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

            if (!TextUtils.isEmpty(resString)
                    && response.getStatusLine().getStatusCode() == 200) {
                result.setRawJson(resString);
            } else {
                result.setMessage("服务器无返回数据!");
                result.setReturnCode("-1");
            }

        } catch (Exception e) {
            // Any exception, including a ClassCastException from a non-String value, is printed
            // and reported as a "-1" result.
            e.printStackTrace();
            result.setMessage("请求数据出错!" + e.getMessage());
            result.setReturnCode("-1");
        }

        return result;
    }

    /**
     * 上传单个文件
     * 
     * @param actionUrl
     * @param uploadFile
     * @return
     * @throws IOException
     * @throws FileNotFoundException
     * @throws ClientProtocolException
     * @throws ParseException
     * @throws JSONException
     */
    private static JSONObject uploadFile(String actionUrl, String uploadFile)
            throws IOException, FileNotFoundException, ClientProtocolException,
            ParseException, JSONException {
        // Posts one file as a multipart form and parses the whole reply as a JSON object; every
        // exception propagates to uploadFiles, which maps it to a "-1" result.
        BasicHttpContext localContext = new BasicHttpContext();

        HttpParams httpParameters = new BasicHttpParams();
        httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);

        HttpPost httpPost = new HttpPost(actionUrl);
        HttpClient client = new DefaultHttpClient(httpParameters);
        client.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                30 * 1000);

        // The text after the last '/', so "/sdcard/a/b.jpg" gives "b.jpg"; a path with no '/' is
        // used whole because lastIndexOf returns -1 and the substring starts at 0.
        String fileName = uploadFile.substring(uploadFile.lastIndexOf('/') + 1);

        StringBody path = new StringBody(uploadFile, ContentType.TEXT_PLAIN);
        // The full path is sent in the "filename" part, and the bare name (held in length) in the
        // "keyword" part.
        StringBody length = new StringBody(fileName, ContentType.TEXT_PLAIN);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setCharset(Charset.forName("UTF-8"));
        File file = new File(uploadFile);

        // content 类型对应多种方式
        FileBody fileBody = new FileBody(file);
        // The same file content is added three times, as "bin1", "bin2" and "bin", so the request
        // body is roughly three times the file size.
        builder.addPart("bin1", fileBody);
        builder.addBinaryBody("bin2", file);
        InputStream in = new FileInputStream(file);

        byte[] partByte = new byte[(int) file.length()];
        in.read(partByte);
        in.close();

        builder.addPart("bin", new ByteArrayBody(partByte, "bin"));
        builder.addPart("filename", path);
        builder.addPart("keyword", length);

        httpPost.setHeader("Connection", "Keep-Alive");
        httpPost.setHeader("Charset", "UTF-8");

        HttpEntity entity = builder.build();
        entity.toString();
        httpPost.setEntity(entity);

        HttpResponse response = client.execute(httpPost, localContext);
        entity = response.getEntity();
        // The reply is decoded with the charset from its Content-Type, or the library default when
        // none is given; a body that is not a JSON object throws JSONException.
        return new JSONObject(EntityUtils.toString(entity));
    }

    /**
     * 批量上传文件
     * 
     * @param actionUrl
     * @param keys
     * @return
     */
    @SuppressWarnings("deprecation")
    public static JsonResponse uploadFiles(String actionUrl, List<String> keys) {

        // Uploads every path in keys in order and collects the "filename" field of each reply, so
        // replies carrying "x" and "y" give {"data":["x","y"]}.
        JsonResponse result = new JsonResponse();

        try {
            // A null or empty list is reported as an error before any request is made.
            if (keys == null || keys.size() <= 0) {
                result.setMessage("请求数据出错!");
                result.setReturnCode("-1");
            } else {
                List<Object> list = new ArrayList<Object>();
                for (String string : keys) {
                    // The first upload that throws ends the loop; files already sent are not
                    // listed, and the result carries only the error.
                    JSONObject res = uploadFile(actionUrl, string);
                    list.add(res.getString("filename"));
                }

                org.json.JSONArray array = new org.json.JSONArray(list);
                JSONObject json = new JSONObject();
                json.put("data", array);

                result.setRawJson(json.toString());

            }

        } catch (UnsupportedEncodingException e) {
            // These IOException subclasses must be caught before IOException itself. A
            // ClientProtocolException from HttpClient is not a java.net.ProtocolException, so it
            // reaches the IOException branch.
            result.setMessage("编码出现错误!" + e.getMessage());
            result.setReturnCode("-1");

        } catch (ProtocolException e) {
            result.setMessage("http client 协议异常!" + e.getMessage());
            result.setReturnCode("-1");
        } catch (IOException e) {
            result.setMessage("请求数据出错!" + e.getMessage());
            result.setReturnCode("-1");
        } catch (ParseException e) {

            result.setMessage("数据格式出现错误!" + e.getMessage());
            result.setReturnCode("-1");

        } catch (JSONException e) {
            result.setMessage("数据格式出现错误!" + e.getMessage());
            result.setReturnCode("-1");
        }
        return result;
    }

    /**
     * 附件上传,返回数据
     * 
     * @param actionUrl
     * @param params
     * @param keys
     * @return
     */
    @SuppressWarnings("deprecation")
    public static JsonResponse postMultipart(String actionUrl,
            Map<Object, Object> params, List<String> keys) {

        // Writes a multipart POST by hand: each path in keys becomes part "file0", "file1" and so
        // on. Each part's file name is a random UUID that keeps the original extension, and the
        // reply is read back as text.
        JsonResponse result = new JsonResponse();
        HttpURLConnection con = null;
        DataOutputStream ds = null;
        BufferedReader reader = null;

        try {
            String param = "";
            String str = "";
            if (params != null) {
                for (Map.Entry<Object, Object> entry : params.entrySet()) {
                    // Each entry adds ;key="value" without escaping, so {id=7} gives ;id="7", and
                    // this string is appended to every part's Content-Disposition line.
                    param = param
                            + String.format(";%s=\"%s\"", entry.getKey(),
                                    entry.getValue());

                    String format = "";
                    if (str.indexOf("?") >= 0) {
                        format = "&";
                    } else {
                        format = "?";
                    }
                    str = str
                            + String.format("%s%s=%s", format,
                                    entry.getKey(),
                                    URLEncoder.encode((String) entry.getValue(), "UTF-8"));

                }
            }

            actionUrl = actionUrl + str;

            URL url = new URL(actionUrl);
            con = (HttpURLConnection) url.openConnection();
            /* 允许Input、Output，不使用Cache */
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            /* 设置传送的method=POST */
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            /* 设置Content-Type */
            con.setRequestProperty("Content-Type", "multipart/form-data;"
                    + "boundary=" + "*****");

            ds = new DataOutputStream(con.getOutputStream());

            // keys must not be null; a NullPointerException here is not caught.
            for (int i = 0; i < keys.size(); i++) {

                String fnmae = keys.get(i);
                // start and endlen are the last '/' and '.'; type is the extension including the
                // dot, so "/x/pic.JPG" gives ".JPG".
                int start = fnmae.lastIndexOf("/");
                int endlen = fnmae.lastIndexOf(".");
                String filename = "";
                String type = "";
                if (start > 0) {
                    filename = fnmae.substring(start + 1, fnmae.length());
                }
                if (endlen > 0) {
                    type = fnmae.substring(endlen, fnmae.length());
                }

                // The name the server sees is 32 hex digits followed by the extension; the
                // original name is not sent.
                filename = String.format("%s%s", UUID.randomUUID().toString()
                        .replace("-", ""), type);

                ds.writeBytes("--" + "*****" + "\r\n");
                // getBytes() encodes with the platform charset, whereas the writeBytes calls keep
                // only the low byte of each char.
                ds.write(String.format(
                        "Content-Disposition: form-data; name=\"%s\";"
                                + "filename=\"%s\"%s",
                        "file" + i, filename,
                        StringUtil.isEmpty(param) ? "\r\n" : param + "\r\n").getBytes());

                // This blank line ends the part headers; the file bytes follow directly, with no
                // per-part Content-Type.
                ds.writeBytes("\r\n");

                // 图片先压缩再上传
                File file = null;
                // The extension check is case-sensitive, so ".JPG" or ".PNG" files are sent
                // without compression.
                if (".jpg".equals(type) || ".jpeg".equals(type)
                        || ".gif".equals(type) || ".png".equals(type)
                        || ".bmp".equals(type)) {

                    // For images, the bytes sent are those of the File returned by
                    // ImageCompressor.compress, not those of the original path.
                    file = ImageCompressor.compress(fnmae);
                } else {
                    file = new File(fnmae);
                }
                InputStream in = new FileInputStream(file);

                byte[] partByte = new byte[(int) file.length()];
                in.read(partByte);
                in.close();
                ds.write(partByte);

                ds.writeBytes("\r\n");
            }

            // The boundary followed by "--" marks the end of the multipart body.
            ds.writeBytes("--" + "*****" + "--" + "\r\n");

            ds.flush();
            // Closing the stream finishes the request body before getInputStream reads the reply;
            // closeQuietly closes it a second time in finally.
            ds.close();

            InputStream is = con.getInputStream();
            reader = new BufferedReader(new InputStreamReader(
                    is));

            // Lines are rejoined with CRLF, so the stored text ends with "\r\n" and every line
            // break becomes CRLF.
            String line = reader.readLine();
            StringBuffer strBuffer = new StringBuffer();
            while (line != null) {
                strBuffer.append(line).append("\r\n");
                line = reader.readLine();
            }

            reader.close();
            // The text is re-encoded with the platform charset and decoded as UTF-8; when the
            // default charset is UTF-8, as on Android, the text is unchanged.
            result.setRawJson(new String(strBuffer.toString().getBytes(),
                    HTTP.UTF_8));

        } catch (UnsupportedEncodingException e) {
            result.setMessage("编码出现错误!" + e.getMessage());
            result.setReturnCode("-1");

        } catch (ProtocolException e) {
            result.setMessage("http client 协议异常!" + e.getMessage());
            result.setReturnCode("-1");
        } catch (IOException e) {
            result.setMessage("请求数据出错!" + e.getMessage());
            result.setReturnCode("-1");
        } finally {
            // Runs on every exit; closeQuietly accepts null and ignores errors from streams that
            // are already closed.
            closeQuietly(ds);
            closeQuietly(reader);
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * 
     * @param actionUrl
     * @param params
     * @param headers
     * @return
     */
    public static JsonResponse postForm(String actionUrl,
            Map<Object, Object> params, Map<String, String> headers) {

        // Sends params as a UTF-8 urlencoded form body with the given headers. It logs the URL,
        // every pair and the successful reply. As in getRequest, only status 200 with a non-empty
        // body counts as success.
        JsonResponse result = new JsonResponse();

        HttpPost httpPost = new HttpPost(actionUrl);

        // 自定义Headers
        if (headers != null && headers.size() > 0) {

            for (Map.Entry<String, String> entry : headers.entrySet()) {

                httpPost.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // 表单数据
        List<NameValuePair> data = new ArrayList<NameValuePair>();

        LogHelper.info("request", "url:" + actionUrl);

        if (params != null) {

            // Keys and values are cast to String before the try block, so a non-String entry
            // throws ClassCastException straight to the caller.
            for (Object item : params.keySet()) {

                String key = (String) item;
                String value = (String) params.get(key);

                if (key.equals("CommandID"))
                    result.setNote(value);

                LogHelper.info("request", key + ":" + value);
                data.add(new BasicNameValuePair(key, value));

            }
        }

        HttpEntity entity = null;

        try {

            // UrlEncodedFormEntity can throw UnsupportedEncodingException for the charset name,
            // which the first catch below handles.
            httpPost.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));

            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                    30 * 1000);

            HttpResponse response = null;

            response = client.execute(httpPost);
            entity = response.getEntity();

            String resString = EntityUtils.toString(entity, HTTP.UTF_8);

            if (!TextUtils.isEmpty(resString)
                    && response.getStatusLine().getStatusCode() == 200) {
                LogHelper.info("response", resString);
                result.setRawJson(resString);
            } else {
                result.setMessage("服务器无返回数据!");
                result.setReturnCode("-1");
            }

        } catch (UnsupportedEncodingException e) {
            result.setMessage("编码出现错误!" + e.getMessage());
            result.setReturnCode("-1");

        } catch (ClientProtocolException e) {
            result.setMessage("http client 协议异常!" + e.getMessage());
            result.setReturnCode("-1");
        } catch (IOException e) {
            result.setMessage("请求数据出错!" + e.getMessage());
            result.setReturnCode("-1");
        }
        return result;

    }

}
