/*
 * Reports the app's identifiers to a server on a background thread and passes on the result the
 * server returns. execute queues a task on one shared single-threaded executor. run picks one or
 * more device-id slots, and for each one reportInfo builds a sorted, signed query, sends it
 * through doRequest, and decrypts and checks the result field of a JSON reply. When the reply is
 * not JSON, saveResponse writes its headers and body to a private file and packs it, and
 * retryUpload posts that pack as a multipart upload, recursing a bounded number of times. A
 * non-empty result is stored and reported by uploadResult, and a stored result lets later runs
 * skip the server query.
 */
package cn.jpush.android.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.JPushConfig;
import cn.jpush.android.command.ControlActions;

/**
 * Extends Thread, but execute hands instances to the executor as plain Runnables; each instance
 * keeps its context and identifiers from construction, plus state for one run.
 */
public final class HttpReportTask
  extends Thread
{
  /**
   * Shared by every instance and replaced by each constructor call, so a new task starts with an
   * empty cookie store; doRequest creates one only if it is still null.
   */
  private static CookieManager cookieManager;
  /**
   * Filled once in the static initializer; header names, parameter keys, file names and log texts
   * are read from it by index.
   */
  private static final String[] STRINGS;
  /**
   * Has one worker thread, so queued tasks run one after another.
   */
  private static ExecutorService executor;
  /**
   * Guards the fallback path in reportInfo, which rewrites and deletes files with fixed names that
   * every instance shares.
   */
  private static Object lock;
  /**
   * Counts tasks currently inside run; execute compares it with 2 to drop new submissions.
   */
  private static AtomicInteger runningCount;
  private String appKey;
  private String deviceId;
  private String extraInfo;
  private String userId;
  private Context context;
  /**
   * Counts recursive re-uploads made by retryUpload in the current fallback; reportInfo resets it
   * to zero under the lock before the first upload.
   */
  private int retryCount = 0;
  
  private HttpReportTask() {}
  
  /**
   * Reads the three identifiers, passing each still-null field as the fallback value. It then
   * installs a new accept-all cookie manager as the process-wide default handler, which drops
   * cookies gathered by earlier tasks.
   */
  private HttpReportTask(Context context)
  {
    appKey = PushSender.getAppKey(context, appKey);
    userId = PushSender.getUserId(context, userId);
    extraInfo = PushSender.getExtraInfo(context, extraInfo);
    cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    CookieHandler.setDefault(cookieManager);
    this.context = context;
  }
  
  /**
   * Maps a type name to 2, 0 or 1 by a case-insensitive match against three table entries; null,
   * empty or unmatched input gives -1.
   */
  public static int parseType(String type)
  {
    if (StringUtils.isEmpty(type)) {
      return -1;
    }
    if (type.equalsIgnoreCase(STRINGS[89])) {
      return 2;
    }
    if (type.equalsIgnoreCase(STRINGS[88])) {
      return 0;
    }
    if (type.equalsIgnoreCase(STRINGS[90])) {
      return 1;
    }
    return -1;
  }
  
  /**
   * Sends a POST to url, with file as a multipart body under fieldName when file is given, and
   * returns the response for status 200. Other statuses and exceptions are retried after a pause
   * of retryDelay, up to four attempts in all; after that a response with code -1 is returned.
   * Null comes back on 404, on a non-200 result while the network is down, or when redirects run
   * out.
   */
  private HttpResponse doRequest(Context context, String url, int redirectsLeft, long retryDelay, boolean followRedirects, File file, String fieldName)
  {
    Logger.verbose();
    new StringBuilder(STRINGS[56]).append(url).append(STRINGS[58]).append(file != null ? file.getAbsolutePath() : null).append(STRINGS[51]).append(fieldName).append(STRINGS[60]).append(file != null ? file.getName() : null).append(STRINGS[50]).append(followRedirects);
    Logger.verbose();
    // Keeps the pause between attempts within 200 to 60000 ms and otherwise uses 2000. The
    // callers' 30000 is kept, while 0 from a redirect, or 100, becomes 2000.
    long l = ((retryDelay >= 200L) && (retryDelay <= 60000L)) ? retryDelay : 2000L;
    // A random UUID serves as the multipart boundary and is new for each call.
    String str = UUID.randomUUID().toString();
    String str1 = STRINGS[55];
    String str2 = STRINGS[70];
    String str3 = STRINGS[67];
    // Covers the case where no constructor has set the manager yet; this one is not installed as
    // the default handler.
    if (cookieManager == null) {
      cookieManager = new CookieManager();
    }
    String str4 = null;
    HttpURLConnection connection = null;
    InputStream in = null;
    Map<String, List<String>> headers = null;
    // i keeps the last status code across attempts and stays -1 until a response arrives; j counts
    // retries already made.
    int i = -1;
    int j = 0;
    for (;;)
    {
      try
      {
        // Each attempt opens a new connection, which the finally block below disconnects.
        connection = HttpHelper.openConnectionForNetwork(context, url);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod(STRINGS[49]);
        connection.setRequestProperty(STRINGS[52], STRINGS[7]);
        connection.addRequestProperty(STRINGS[75], STRINGS[76]);
        // This system property is set only on API levels below 8, before the connection is used.
        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
          System.setProperty(STRINGS[73], STRINGS[79]);
        }
        // All stored cookies are joined into one request header, so cookies from earlier responses
        // and redirects go out with each attempt.
        if (cookieManager.getCookieStore().getCookies().size() > 0) {
          connection.setRequestProperty(STRINGS[66], TextUtils.join("", cookieManager.getCookieStore().getCookies()));
        }
        // Callers pass false, so a 302 is handled by hand below and not by the connection.
        connection.setInstanceFollowRedirects(followRedirects);
        new StringBuilder(STRINGS[45]).append(file);
        Logger.verbose();
        // With no file, no body is written even though output is enabled; getResponseCode then
        // sends the request as it is.
        if (file != null)
        {
          // multipart body carrying the file
          connection.setRequestProperty(STRINGS[69], str3 + STRINGS[46] + str);
          OutputStream out = connection.getOutputStream();
          DataOutputStream dataOut = new DataOutputStream(out);
          // The part header is the boundary line followed by a disposition naming fieldName and
          // the file's name, built from table entries and the UUID.
          StringBuffer partHeader = new StringBuffer().append(str1).append(str).append(str2).append(new StringBuilder(STRINGS[68]).append(fieldName).append(STRINGS[63]).append(file.getName()).append("").append(str2).toString());
          dataOut.write(partHeader.append(new StringBuilder(STRINGS[78]).append(str2).toString()).append(str2).toString().getBytes());
          FileInputStream fileIn = new FileInputStream(file);
          byte[] buffer = new byte[1024];
          // Copies the file in 1024-byte chunks until read returns -1; an empty file adds no
          // bytes.
          for (;;)
          {
            int count = fileIn.read(buffer);
            if (count == -1) {
              break;
            }
            dataOut.write(buffer, 0, count);
          }
          fileIn.close();
          dataOut.write(str2.getBytes());
          // Writes the closing boundary; closing the stream completes the body before the status
          // is read.
          dataOut.write((str1 + str + str1 + str2).getBytes());
          dataOut.flush();
          dataOut.close();
        }
        // Reading the status sends the request. Cookies from the reply are stored before any
        // redirect, so the next hop carries them.
        i = connection.getResponseCode();
        syncCookies(connection.getHeaderFields());
        new StringBuilder(STRINGS[47]).append(i);
        Logger.verbose();
        // Redirects are followed recursively with one fewer allowed, no body and the default
        // pause. With the callers' 10, the calls at 10 down to 0 each follow a 302, and a 302 at
        // -1 gives null, so at most eleven hops are followed.
        if (i == 302)
        {
          String location = connection.getHeaderField(STRINGS[77]);
          new StringBuilder(STRINGS[64]).append(location);
          Logger.verbose();
          if (redirectsLeft < 0) {
            return null;
          }
          return doRequest(context, location, redirectsLeft - 1, 0L, followRedirects, null, null);
        }
        // Only status 200 returns from inside the loop; any other status except 302 falls through
        // to the retry check below.
        if (i == 200)
        {
          in = connection.getInputStream();
          headers = connection.getHeaderFields();
          String body = new String(MeetingInviteEvent.readBytes(in), STRINGS[7]);
          if ((i < 200) || (i >= 300))
          {
            if ((i >= 400) && (i < 500))
            {
              if (400 == i)
              {
                new StringBuilder(STRINGS[57]).append(url);
                Logger.warn();
                str4 = STRINGS[54];
              }
              else if (401 == i)
              {
                new StringBuilder(STRINGS[72]).append(url);
                Logger.warn();
                str4 = STRINGS[61];
              }
              else if (404 == i)
              {
                new StringBuilder(STRINGS[65]).append(url);
                Logger.warn();
                str4 = STRINGS[61];
              }
              else if (406 == i)
              {
                new StringBuilder(STRINGS[74]).append(url);
                Logger.warn();
                str4 = STRINGS[61];
              }
              else if (408 == i)
              {
                new StringBuilder(STRINGS[62]).append(url);
                Logger.warn();
                str4 = STRINGS[61];
              }
              else if (409 == i)
              {
                new StringBuilder(STRINGS[80]).append(url);
                Logger.warn();
                str4 = STRINGS[61];
              }
            }
            else if ((i >= 500) && (i < 600))
            {
              new StringBuilder(STRINGS[71]).append(i).append(STRINGS[48]).append(url);
              Logger.warn();
              str4 = STRINGS[61];
            }
            else
            {
              new StringBuilder(STRINGS[53]).append(i).append(STRINGS[48]).append(url);
              Logger.warn();
              str4 = STRINGS[61];
            }
            body = str4;
          }
          return new HttpResponse(i, headers, body);
        }
      }
      catch (SSLPeerUnverifiedException e)
      {
        Logger.error();
      }
      catch (Exception e)
      {
        Logger.fatal();
      }
      catch (AssertionError e)
      {
        new StringBuilder(STRINGS[59]).append(e.toString());
        Logger.error();
      }
      finally
      {
        // Runs on every path, including the returns above, so each attempt releases its stream and
        // connection.
        if (in != null) {
          try
          {
            in.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
        if (connection != null) {
          connection.disconnect();
        }
      }
      // Gives up at once on 404, or when the last status was not 200 and no network is connected;
      // with i still -1 after an exception, this means the device is offline.
      if ((i == 404) || ((i != 200) && (!PushSender.isNetworkConnected(context)))) {
        return null;
      }
      // Attempts with j at 0, 1 and 2 each sleep and retry. The fourth attempt finds j at 3 and
      // returns the code -1 response, with the headers of the last reply if there was one.
      if (j >= 3) {
        return new HttpResponse(-1, headers, STRINGS[81]);
      }
      j++;
      try
      {
        // An interruption is ignored and the loop goes on to the next attempt.
        Thread.sleep(l);
      }
      catch (InterruptedException e) {}
    }
  }
  
  /**
   * Stores the slot's value in the deviceId field, which reportInfo and retryUpload use as the
   * base of the request URL.
   */
  private String loadDeviceId(int index)
  {
    deviceId = JPushConfig.getDeviceId(context, index);
    new StringBuilder(STRINGS[43]).append(deviceId);
    Logger.verbose();
    return deviceId;
  }
  
  /**
   * Writes the response to disk and packs it; the pack is uploaded only if packing succeeds, and
   * null is returned otherwise.
   */
  private String handleResponse(String query, HttpResponse response)
  {
    if (saveResponse(context, response)) {
      return retryUpload(query);
    }
    return null;
  }
  
  /**
   * Joins the values in the TreeMap's ascending key order, appends the secret, digests the string
   * and upper-cases the digest; keys are not part of the input, and an empty map gives null.
   * Example: entries b=2 and a=1 give "12" followed by the secret.
   */
  private String signParams(TreeMap<String, String> params)
  {
    if (params.size() == 0)
    {
      Logger.debug();
      return null;
    }
    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
    StringBuilder sb = new StringBuilder();
    while (iterator.hasNext()) {
      sb.append(iterator.next().getValue());
    }
    String str = JPushConfig.getSecret(context);
    new StringBuilder(STRINGS[85]).append(str);
    Logger.verbose();
    String signature = PushSender.digest(sb.toString() + str).toUpperCase();
    new StringBuilder(STRINGS[84]).append(sb);
    Logger.verbose();
    new StringBuilder(STRINGS[83]).append(signature);
    Logger.verbose();
    return signature;
  }
  
  /**
   * Drops the request when two or more tasks are already inside run. Tasks still waiting on the
   * executor have not incremented the counter yet, so this check does not count them.
   */
  public static void execute(Context context)
  {
    Logger.verbose();
    if (runningCount.get() >= 2)
    {
      Logger.verbose();
      return;
    }
    executor.execute(new HttpReportTask(context));
  }
  
  /**
   * Adds only the first cookie that HttpCookie.parse returns for each value of this header. A
   * malformed value throws IllegalArgumentException, which the catch in doRequest turns into
   * another attempt.
   */
  private static void syncCookies(Map<String, List<String>> headers)
  {
    List<String> cookies = headers.get(STRINGS[82]);
    if (cookies != null) {
      for (String str : cookies) {
        cookieManager.getCookieStore().add(null, HttpCookie.parse(str).get(0));
      }
    }
  }
  
  /**
   * Writes the headers and body into one private file and packs that file into a second one.
   * Returns true only when packing succeeds, and false for a null context or any write failure.
   */
  private static boolean saveResponse(Context context, HttpResponse response)
  {
    boolean packed = false;
    if (context == null)
    {
      Logger.debug();
      return false;
    }
    if (response != null) {
      try
      {
        new StringBuilder(STRINGS[3]).append(response);
        Logger.verbose();
      }
      catch (Exception e)
      {
        Logger.trace();
      }
    }
    FileOutputStream out = null;
    String str = STRINGS[6];
    StringBuilder sb = new StringBuilder("");
    // Each header is written as its key, a separator, and its values joined by another separator,
    // then a newline; an entry with a null key adds only its values. A separator entry and the
    // body follow.
    if ((response.headers != null) && (response.headers.size() > 0)) {
      for (Map.Entry<String, List<String>> entry : response.headers.entrySet())
      {
        if (entry.getKey() != null)
        {
          sb.append(entry.getKey());
          sb.append(STRINGS[4]);
        }
        Iterator<String> iterator = entry.getValue().iterator();
        while (iterator.hasNext())
        {
          sb.append(iterator.next());
          if (iterator.hasNext()) {
            sb.append(STRINGS[14]);
          }
        }
        sb.append("\n");
      }
    }
    sb.append(STRINGS[10]);
    if (!TextUtils.isEmpty(response.body)) {
      sb.append(response.body);
    }
    try
    {
      // Mode 0 is private and truncates, and deleting first also clears any earlier dump.
      context.deleteFile(str);
      out = context.openFileOutput(str, 0);
      out.write(sb.toString().getBytes(STRINGS[7]));
    }
    catch (FileNotFoundException e)
    {
      new StringBuilder(STRINGS[9]).append(str).append(STRINGS[11]).append(e.getMessage());
      Logger.warn();
      return false;
    }
    catch (UnsupportedEncodingException e)
    {
      new StringBuilder(STRINGS[13]).append(str).append(STRINGS[5]).append(e.getMessage());
      Logger.warn();
      return false;
    }
    catch (IOException e)
    {
      new StringBuilder(STRINGS[2]).append(str).append(STRINGS[5]).append(e.getMessage());
      Logger.warn();
      return false;
    }
    catch (NullPointerException e)
    {
      new StringBuilder(STRINGS[1]).append(str).append(STRINGS[12]).append(e.getMessage());
      Logger.warn();
      return false;
    }
    finally
    {
      // Closes the stream on every path, including the early returns.
      IoUtils.closeQuietly(out);
    }
    try
    {
      // Deletes the pack target first, then rebuilds it from the single dump file in the app's
      // files directory.
      String str1 = STRINGS[8];
      context.deleteFile(str1);
      String filesDir = context.getFilesDir() + File.separator;
      List<File> files = new ArrayList<File>();
      files.add(new File(filesDir + STRINGS[6]));
      FileUtils.pack(files, new File(filesDir + str1));
      packed = true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return packed;
  }
  
  /**
   * Builds, signs and sends the report for the current deviceId; returns true only when a valid
   * result is obtained and handed to uploadResult.
   */
  private boolean reportInfo(String appKey, String userId, String extraInfo)
  {
    new StringBuilder(STRINGS[28]).append(appKey).append(STRINGS[35]).append(userId).append(STRINGS[37]).append(extraInfo);
    Logger.verbose();
    TreeMap<String, String> params = new TreeMap<String, String>();
    if (!StringUtils.isEmpty(appKey)) {
      params.put(STRINGS[41], appKey);
    }
    if (!StringUtils.isEmpty(userId)) {
      params.put(STRINGS[38], userId);
    }
    if (!StringUtils.isEmpty(extraInfo)) {
      params.put(STRINGS[36], extraInfo);
    }
    // These three entries are added on every call; together with any non-empty identifiers, they
    // are what signParams signs.
    params.put(STRINGS[34], JPushConfig.getAppInfo(context));
    params.put(STRINGS[26], JPushConfig.getDeviceInfo(context));
    params.put(STRINGS[29], DeviceInfo.getInfo());
    // The signature entry is added after signing, so it is not part of its own input, but it is
    // encoded into the query like the other entries.
    params.put(STRINGS[32], signParams(params));
    String str = "";
    // The query lists each key followed by its URL-encoded value, in key order; an encoding
    // failure leaves that entry out.
    for (Map.Entry<String, String> entry : params.entrySet()) {
      try
      {
        str = str + "" + entry.getKey() + "" + URLEncoder.encode(entry.getValue(), STRINGS[7]);
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
    }
    new StringBuilder(STRINGS[33]).append(str);
    Logger.verbose();
    HttpResponse response;
    try
    {
      // No automatic redirects, 10 manual redirects allowed, 30 s between attempts and no file;
      // any Throwable counts as failure.
      response = doRequest(context, deviceId + STRINGS[27] + str, 10, 30000L, false, null, null);
    }
    catch (Throwable e)
    {
      return false;
    }
    if (response == null) {
      return false;
    }
    new StringBuilder(STRINGS[40]).append(response.code).append(STRINGS[30]).append(response.body);
    Logger.verbose();
    if (response.code != 200) {
      return false;
    }
    // A JSON reply must carry 200 in its status field, and its result field is then decrypted and
    // checked. A non-JSON reply with headers or a body goes to the file-upload fallback.
    JSONObject json = parseJson(response.body);
    String result = null;
    if (json != null)
    {
      if (json.optInt(STRINGS[31], -1) != 200) {
        return false;
      }
      result = parseResult(json.optString(STRINGS[39]));
    }
    else if ((response.headers != null) || (!TextUtils.isEmpty(response.body)))
    {
      // The lock stops tasks from overlapping on the shared dump and pack files, and both files
      // are deleted afterwards whatever the outcome.
      synchronized (lock)
      {
        retryCount = 0;
        try
        {
          result = handleResponse(str, response);
        }
        catch (Throwable e) {}
        context.deleteFile(STRINGS[6]);
        context.deleteFile(STRINGS[8]);
      }
    }
    // A non-empty result is stored and reported before true is returned.
    if (!TextUtils.isEmpty(result))
    {
      uploadResult(result);
      return true;
    }
    return false;
  }
  
  /**
   * Digests the app key, user id and extra info concatenated, with empty strings for missing
   * values, so the same three values always give the same key; a null context gives an empty
   * string.
   */
  public static String computeKey(Context context)
  {
    if (context == null)
    {
      Logger.debug();
      return "";
    }
    String str = PushSender.digest(PushSender.getAppKey(context, "") + PushSender.getUserId(context, "") + PushSender.getExtraInfo(context, ""));
    new StringBuilder(STRINGS[44]).append(str);
    Logger.verbose();
    return str;
  }
  
  /**
   * Decrypts the text and returns it only if it is non-empty and fully matches Patterns.RESULT;
   * otherwise returns null.
   */
  private String parseResult(String encrypted)
  {
    String str = decrypt(encrypted);
    new StringBuilder(STRINGS[42]).append(str);
    Logger.verbose();
    if (StringUtils.isEmpty(str))
    {
      Logger.debug();
      return null;
    }
    if (!Patterns.RESULT.matcher(str).matches())
    {
      Logger.debug();
      str = null;
    }
    return str;
  }
  
  /**
   * Any parse failure gives null, which callers treat as a non-JSON reply.
   */
  private static JSONObject parseJson(String text)
  {
    try
    {
      return new JSONObject(text);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Posts the packed dump as a multipart field to the same endpoint with the same query. A JSON
   * reply is handled as in reportInfo, while a non-JSON reply dumps and uploads again. Starting
   * from 0, retryCount reaches 5 over uploads one to five, and the sixth non-JSON reply finds 5 >
   * 4 and stops, so there are at most six uploads.
   */
  private String retryUpload(String query)
  {
    new StringBuilder(STRINGS[86]).append(query);
    Logger.warn();
    String str = null;
    // An empty query gives null without sending a request.
    if (TextUtils.isEmpty(query))
    {
      Logger.debug();
      return null;
    }
    HttpResponse response;
    try
    {
      response = doRequest(context, deviceId + STRINGS[27] + query, 10, 30000L, false, new File(context.getFilesDir() + File.separator + STRINGS[8]), STRINGS[87]);
    }
    catch (Throwable e)
    {
      return str;
    }
    new StringBuilder(STRINGS[40]).append(response.code).append(STRINGS[30]).append(response.body);
    Logger.verbose();
    if (response.code != 200) {
      return null;
    }
    JSONObject json = parseJson(response.body);
    if (json != null)
    {
      if (json.optInt(STRINGS[31], -1) != 200) {
        return null;
      }
      str = parseResult(json.optString(STRINGS[39]));
    }
    else if ((response.headers != null) || (!TextUtils.isEmpty(response.body)))
    {
      if (retryCount > 4) {
        return null;
      }
      retryCount += 1;
      try
      {
        str = handleResponse(query, response);
      }
      catch (Throwable e) {}
    }
    return str;
  }
  
  /**
   * Stores the result first, so a later run reports it again instead of querying the server, even
   * if this report fails.
   */
  private void uploadResult(String result)
  {
    new StringBuilder(STRINGS[97]).append(result);
    Logger.verbose();
    JPushConfig.saveResult(context, result);
    try
    {
      // Identifiers are included only when they are non-empty.
      JSONObject json = new JSONObject();
      json.put(STRINGS[39], result);
      if (!StringUtils.isEmpty(appKey)) {
        json.put(STRINGS[41], appKey);
      }
      if (!StringUtils.isEmpty(extraInfo)) {
        json.put(STRINGS[36], extraInfo);
      }
      if (!StringUtils.isEmpty(userId)) {
        json.put(STRINGS[38], userId);
      }
      String str = json.toString();
      // When encryption throws, the plain JSON text is sent instead.
      try
      {
        str = JPushConfig.encrypt(str);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // The report carries the text, a timestamp and a fixed type entry, and the pending flag is
      // cleared once it is passed on. An empty text skips the report, but the result stays saved.
      if (!StringUtils.isEmpty(str))
      {
        JSONObject report = new JSONObject();
        report.put(STRINGS[95], str);
        report.put(STRINGS[94], JPushConfig.getTimestamp());
        report.put(STRINGS[96], STRINGS[92]);
        new StringBuilder(STRINGS[91]).append(str);
        Logger.verbose();
        new StringBuilder(STRINGS[93]).append(report.toString());
        Logger.verbose();
        ControlActions.report(context, report);
        JPushConfig.setReportPending(context, false);
      }
    }
    catch (JSONException e)
    {
      Logger.info();
    }
  }
  
  /**
   * Uses the first 16 characters of the secret as the key; a shorter or missing secret throws and,
   * like any other failure, gives null.
   */
  private String decrypt(String encrypted)
  {
    try
    {
      return AesUtils.decrypt(encrypted, JPushConfig.getSecret(context).substring(0, 16));
    }
    catch (Exception e)
    {
      new StringBuilder(STRINGS[0]).append(e.getMessage());
      Logger.debug();
    }
    return null;
  }
  
  /**
   * Counts itself as running and stops early when all three identifiers are empty. Otherwise it
   * either reports a saved result or queries the server with one or more device-id slots.
   */
  @Override
  public final void run()
  {
    runningCount.incrementAndGet();
    try
    {
      if ((StringUtils.isEmpty(appKey)) && (StringUtils.isEmpty(userId)) && (StringUtils.isEmpty(extraInfo)))
      {
        Logger.debug();
        // The early return skips the decrement at the end, so the decrement is done here.
        runningCount.decrementAndGet();
        return;
      }
      String str = JPushConfig.getSavedResult(context);
      if (StringUtils.isEmpty(str))
      {
        JPushConfig.prepareReport();
        String info = extraInfo;
        int i = 0;
        int j;
        // The prefix of extraInfo selects a slot: one group of four prefixes gives 0, and two
        // groups of three give 1 and 2. Any other value, or an empty one, gives -1.
        if (!StringUtils.isEmpty(info))
        {
          if ((info.startsWith(STRINGS[18])) || (info.startsWith(STRINGS[25])) || (info.startsWith(STRINGS[24])) || (info.startsWith(STRINGS[23]))) {
            j = 0;
          } else if ((info.startsWith(STRINGS[19])) || (info.startsWith(STRINGS[17])) || (info.startsWith(STRINGS[21]))) {
            j = 1;
          } else if ((info.startsWith(STRINGS[22])) || (info.startsWith(STRINGS[15])) || (info.startsWith(STRINGS[16]))) {
            j = 2;
          } else {
            j = -1;
          }
        }
        else
        {
          j = -1;
        }
        new StringBuilder(STRINGS[20]).append(j);
        Logger.verbose();
        // With no slot chosen, slots 0 to 2 are tried in order until a report succeeds, skipping a
        // slot whose value is empty or equal to the last one tried. Example: slots giving A, A and
        // B try A, skip the second slot, then try B.
        if (j == -1)
        {
          String lastDeviceId = "";
          while (i < 3)
          {
            loadDeviceId(i);
            new StringBuilder(STRINGS[20]).append(i);
            Logger.verbose();
            i++;
            if ((!StringUtils.isEmpty(deviceId)) && (!lastDeviceId.equals(deviceId)))
            {
              lastDeviceId = deviceId;
              if (reportInfo(appKey, userId, extraInfo)) {
                break;
              }
            }
            else
            {
              Logger.verbose();
            }
          }
        }
        else
        {
          // A chosen slot gets a single attempt, and only if its value is non-empty.
          loadDeviceId(j);
          if (!StringUtils.isEmpty(deviceId)) {
            reportInfo(appKey, userId, extraInfo);
          }
        }
      }
      else
      {
        uploadResult(str);
      }
    }
    catch (Exception e) {}
    // Also reached after the exceptions caught above, which keeps the counter balanced.
    runningCount.decrementAndGet();
  }
  
  /**
   * Runs once when the class loads, so the table, executor, lock and counter all exist before
   * execute or any constructor runs.
   */
  static
  {
    // string table decoded with a repeating five-value XOR key
    String[] arrayOfString = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    for (int i = 0; i < arrayOfString.length; i++)
    {
      char[] arrayOfChar = arrayOfString[i].toCharArray();
      for (int j = 0; j < arrayOfChar.length; j++)
      {
        int k;
        // The constant depends only on j mod 5, so positions 0, 5 and 10 use the same value, and
        // likewise for the other remainders.
        switch (j % 5)
        {
        case 0: 
          k = 34;
          break;
        case 1: 
          k = 51;
          break;
        case 2: 
          k = 16;
          break;
        case 3: 
          k = 77;
          break;
        default: 
          k = 111;
          break;
        }
        arrayOfChar[j] = ((char)(arrayOfChar[j] ^ k));
      }
      // Interned so that equal entries share one instance.
      arrayOfString[i] = new String(arrayOfChar).intern();
    }
    STRINGS = arrayOfString;
    executor = Executors.newSingleThreadExecutor();
    lock = new Object();
    runningCount = new AtomicInteger();
  }
}
