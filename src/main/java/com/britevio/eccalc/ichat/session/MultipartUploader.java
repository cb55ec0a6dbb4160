/*
 * Sends a multipart/form-data POST made of text fields followed by files read from local paths,
 * and returns the response body as a string. postMultipartForm writes each parameter as a part,
 * then each non-empty path as a file part whose content type getMimeType picks from the extension,
 * then the closing boundary. Exceptions are printed and swallowed, so the caller gets an empty
 * string on failure and null when no files are given.
 */
package com.britevio.eccalc.ichat.session;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class MultipartUploader {

    public String postMultipartForm(String urlStr, Map<String, String> paramsMap, List<String> files) {
        // A null or empty list returns null before any connection is opened; paramsMap must not be
        // null because it is iterated directly.
        if(files == null || files.size() <=0 ){
            return null;
        }

        String end = "\r\n";
        String Hyphens = "--";
        // The header boundary has no extra leading dashes; each delimiter line adds "--" in front,
        // and the final line adds "--" on both sides.
        String boundary = "------WebKitFormBoundarywL3jvc3wm30NCvQt";
        String BOUNDARY = "--" + boundary + "\r\n";

        String resultStr = "";
        InputStream inputStream = null;
        DataOutputStream dos = null;
        HttpURLConnection conn = null;

        try
        {
            // This system property applies to every HttpURLConnection in the process, not just
            // this one.
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(50000);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection","Keep-Alive");
            conn.setRequestProperty("Charset","UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : paramsMap.entrySet())
            {
                // Each text part is a delimiter, a disposition header, a blank line, the value and
                // a CRLF.
                sb.append(Hyphens).append(boundary).append(end);
                sb.append("Content-Disposition: form-data; name=\""+entry.getKey()+"\""+ end +end);
                sb.append(entry.getValue());
                sb.append(end);
            }

            dos = new DataOutputStream(conn.getOutputStream());
            // getBytes without a charset uses the platform default encoding.
            dos.write(sb.toString().getBytes());

            for (int i = 0; i < files.size(); i++) {
                String filePath =  files.get(i);
                // Empty paths are skipped but the index still advances, so part names follow list
                // positions; paths ["", "/a/b.png"] give one part named file1 with filename b.png.
                if(!TextUtils.isEmpty(filePath)){
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    StringBuilder partHeader = new StringBuilder();
                    partHeader.append(BOUNDARY);
                    partHeader.append("Content-Disposition: form-data; name=\"file" + i+ "\"; filename=\"").append(fileName).append("\"").append(end);
                    partHeader.append("Content-Type: " + getMimeType(fileName)).append(end).append(end);
                    dos.write(partHeader.toString().getBytes());
                    FileInputStream fis = new FileInputStream(filePath);
                    // The file is copied in 1 KB chunks, so it is never held whole in memory.
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = fis.read(buffer)) != -1) {
                        dos.write(buffer, 0, count);
                    }
                    dos.writeBytes(end);
                    fis.close();
                    dos.flush();
                }
            }

            // The closing delimiter ends the body; the response is read only after it is written.
            dos.writeBytes(Hyphens + boundary + Hyphens + end);

            inputStream = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");

            int ss;
            StringBuffer sr = new StringBuffer();
            // The body is decoded as UTF-8 and read one character at a time.
            while ((ss = inputStreamReader.read()) != -1) {
                sr.append((char) ss);
            }
            resultStr = sr.toString();


        } catch (ConnectTimeoutException e) {
            // resultStr is assigned only after the whole body is read, so any failure returns an
            // empty string.
            e.printStackTrace();
        }catch (EOFException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The connection is disconnected first, then both streams are closed; an IOException
            // on close is only printed.
            if(conn != null){
                conn.disconnect();
            }
            try {
                if (dos != null) {
                    dos.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultStr;
    }

    /**
     * Matches case-sensitive suffixes in the listed forms only; "a.jpeg" falls through to
     * application/octet-stream, while "a.JPEG" maps to image/jpg.
     */
    private static final String getMimeType(String URL){
        final String png = ".png";
        final String PNG = ".PNG";
        final String jpg = ".jpg";
        final String JPEG = ".JPEG";
        final String JPG = ".JPG";
        final String bmp = ".bmp";
        final String BMP = ".BMP";
        String mType = "";
        if (URL.endsWith(png) || URL.endsWith(PNG)) {
            mType = "image/png";
        } else if (URL.endsWith(jpg) || URL.endsWith(JPEG) || URL.endsWith(JPG)) {
            mType = "image/jpg";
        } else if (URL.endsWith(bmp) || URL.endsWith(BMP)) {
            mType = "image/bmp";
        } else {
            mType = "application/octet-stream";
        }
        return mType;
    }
}
