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

public final class HttpReportTask
  extends Thread
{
  private static CookieManager cookieManager;
  private static final String[] STRINGS;
  private static ExecutorService executor;
  private static Object lock;
  private static AtomicInteger runningCount;
  private String appKey;
  private String deviceId;
  private String extraInfo;
  private String userId;
  private Context context;
  private int retryCount = 0;
  
  private HttpReportTask() {}
  
  private HttpReportTask(Context paramContext)
  {
    appKey = PushSender.getAppKey(paramContext, appKey);
    userId = PushSender.getUserId(paramContext, userId);
    extraInfo = PushSender.getExtraInfo(paramContext, extraInfo);
    cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    CookieHandler.setDefault(cookieManager);
    context = paramContext;
  }
  
  public static int parseType(String paramString)
  {
    if (StringUtils2.isEmpty(paramString)) {
      return -1;
    }
    if (paramString.equalsIgnoreCase(STRINGS[89])) {
      return 2;
    }
    if (paramString.equalsIgnoreCase(STRINGS[88])) {
      return 0;
    }
    if (paramString.equalsIgnoreCase(STRINGS[90])) {
      return 1;
    }
    return -1;
  }
  
  private HttpResponse doRequest(Context paramContext, String paramString1, int paramInt, long paramLong, boolean paramBoolean, File paramFile, String paramString2)
  {
    Logger2.verbose();
    new StringBuilder(STRINGS[56]).append(paramString1).append(STRINGS[58]).append(paramFile != null ? paramFile.getAbsolutePath() : null).append(STRINGS[51]).append(paramString2).append(STRINGS[60]).append(paramFile != null ? paramFile.getName() : null).append(STRINGS[50]).append(paramBoolean);
    Logger2.verbose();
    long l = ((paramLong >= 200L) && (paramLong <= 60000L)) ? paramLong : 2000L;
    String str = UUID.randomUUID().toString();
    String str1 = STRINGS[55];
    String str2 = STRINGS[70];
    String str3 = STRINGS[67];
    if (cookieManager == null) {
      cookieManager = new CookieManager();
    }
    String str4 = null;
    HttpURLConnection localHttpURLConnection = null;
    InputStream localInputStream = null;
    Map<String, List<String>> localMap = null;
    int i = -1;
    int j = 0;
    for (;;)
    {
      try
      {
        localHttpURLConnection = HttpHelper.openConnection2(paramContext, paramString1);
        localHttpURLConnection.setConnectTimeout(30000);
        localHttpURLConnection.setReadTimeout(30000);
        localHttpURLConnection.setDoInput(true);
        localHttpURLConnection.setDoOutput(true);
        localHttpURLConnection.setUseCaches(false);
        localHttpURLConnection.setRequestMethod(STRINGS[49]);
        localHttpURLConnection.setRequestProperty(STRINGS[52], STRINGS[7]);
        localHttpURLConnection.addRequestProperty(STRINGS[75], STRINGS[76]);
        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
          System.setProperty(STRINGS[73], STRINGS[79]);
        }
        if (cookieManager.getCookieStore().getCookies().size() > 0) {
          localHttpURLConnection.setRequestProperty(STRINGS[66], TextUtils.join("", cookieManager.getCookieStore().getCookies()));
        }
        localHttpURLConnection.setInstanceFollowRedirects(paramBoolean);
        new StringBuilder(STRINGS[45]).append(paramFile);
        Logger2.verbose();
        if (paramFile != null)
        {
          // multipart body carrying the file
          localHttpURLConnection.setRequestProperty(STRINGS[69], str3 + STRINGS[46] + str);
          OutputStream localOutputStream = localHttpURLConnection.getOutputStream();
          DataOutputStream localDataOutputStream = new DataOutputStream(localOutputStream);
          StringBuffer localStringBuffer = new StringBuffer().append(str1).append(str).append(str2).append(new StringBuilder(STRINGS[68]).append(paramString2).append(STRINGS[63]).append(paramFile.getName()).append("").append(str2).toString());
          localDataOutputStream.write(localStringBuffer.append(new StringBuilder(STRINGS[78]).append(str2).toString()).append(str2).toString().getBytes());
          FileInputStream localFileInputStream = new FileInputStream(paramFile);
          byte[] arrayOfByte = new byte[1024];
          for (;;)
          {
            int m = localFileInputStream.read(arrayOfByte);
            if (m == -1) {
              break;
            }
            localDataOutputStream.write(arrayOfByte, 0, m);
          }
          localFileInputStream.close();
          localDataOutputStream.write(str2.getBytes());
          localDataOutputStream.write((str1 + str + str1 + str2).getBytes());
          localDataOutputStream.flush();
          localDataOutputStream.close();
        }
        i = localHttpURLConnection.getResponseCode();
        syncCookies(localHttpURLConnection.getHeaderFields());
        new StringBuilder(STRINGS[47]).append(i);
        Logger2.verbose();
        if (i == 302)
        {
          String str5 = localHttpURLConnection.getHeaderField(STRINGS[77]);
          new StringBuilder(STRINGS[64]).append(str5);
          Logger2.verbose();
          if (paramInt < 0) {
            return null;
          }
          return doRequest(paramContext, str5, paramInt - 1, 0L, paramBoolean, null, null);
        }
        if (i == 200)
        {
          localInputStream = localHttpURLConnection.getInputStream();
          localMap = localHttpURLConnection.getHeaderFields();
          String str6 = new String(MeetingInviteEvent.readBytes(localInputStream), STRINGS[7]);
          if ((i < 200) || (i >= 300))
          {
            if ((i >= 400) && (i < 500))
            {
              if (400 == i)
              {
                new StringBuilder(STRINGS[57]).append(paramString1);
                Logger2.warn();
                str4 = STRINGS[54];
              }
              else if (401 == i)
              {
                new StringBuilder(STRINGS[72]).append(paramString1);
                Logger2.warn();
                str4 = STRINGS[61];
              }
              else if (404 == i)
              {
                new StringBuilder(STRINGS[65]).append(paramString1);
                Logger2.warn();
                str4 = STRINGS[61];
              }
              else if (406 == i)
              {
                new StringBuilder(STRINGS[74]).append(paramString1);
                Logger2.warn();
                str4 = STRINGS[61];
              }
              else if (408 == i)
              {
                new StringBuilder(STRINGS[62]).append(paramString1);
                Logger2.warn();
                str4 = STRINGS[61];
              }
              else if (409 == i)
              {
                new StringBuilder(STRINGS[80]).append(paramString1);
                Logger2.warn();
                str4 = STRINGS[61];
              }
            }
            else if ((i >= 500) && (i < 600))
            {
              new StringBuilder(STRINGS[71]).append(i).append(STRINGS[48]).append(paramString1);
              Logger2.warn();
              str4 = STRINGS[61];
            }
            else
            {
              new StringBuilder(STRINGS[53]).append(i).append(STRINGS[48]).append(paramString1);
              Logger2.warn();
              str4 = STRINGS[61];
            }
            str6 = str4;
          }
          return new HttpResponse(i, localMap, str6);
        }
      }
      catch (SSLPeerUnverifiedException localSSLPeerUnverifiedException)
      {
        Logger2.error();
      }
      catch (Exception localException)
      {
        Logger2.fatal();
      }
      catch (AssertionError localAssertionError)
      {
        new StringBuilder(STRINGS[59]).append(localAssertionError.toString());
        Logger2.error();
      }
      finally
      {
        if (localInputStream != null) {
          try
          {
            localInputStream.close();
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
          }
        }
        if (localHttpURLConnection != null) {
          localHttpURLConnection.disconnect();
        }
      }
      if ((i == 404) || ((i != 200) && (!PushSender.isNetworkConnected(paramContext)))) {
        return null;
      }
      if (j >= 3) {
        return new HttpResponse(-1, localMap, STRINGS[81]);
      }
      j++;
      try
      {
        Thread.sleep(l);
      }
      catch (InterruptedException localInterruptedException) {}
    }
  }
  
  private String loadDeviceId(int paramInt)
  {
    deviceId = JPushConfig.getDeviceId(context, paramInt);
    new StringBuilder(STRINGS[43]).append(deviceId);
    Logger2.verbose();
    return deviceId;
  }
  
  private String handleResponse(String paramString, HttpResponse paramHttpResponse)
  {
    if (saveResponse(context, paramHttpResponse)) {
      return retryUpload(paramString);
    }
    return null;
  }
  
  private String signParams(TreeMap<String, String> paramTreeMap)
  {
    if (paramTreeMap.size() == 0)
    {
      Logger2.debug();
      return null;
    }
    Iterator<Map.Entry<String, String>> localIterator = paramTreeMap.entrySet().iterator();
    StringBuilder localStringBuilder = new StringBuilder();
    while (localIterator.hasNext()) {
      localStringBuilder.append(localIterator.next().getValue());
    }
    String str = JPushConfig.getSecret(context);
    new StringBuilder(STRINGS[85]).append(str);
    Logger2.verbose();
    String str1 = PushSender.digest(localStringBuilder.toString() + str).toUpperCase();
    new StringBuilder(STRINGS[84]).append(localStringBuilder);
    Logger2.verbose();
    new StringBuilder(STRINGS[83]).append(str1);
    Logger2.verbose();
    return str1;
  }
  
  public static void execute(Context paramContext)
  {
    Logger2.verbose();
    if (runningCount.get() >= 2)
    {
      Logger2.verbose();
      return;
    }
    executor.execute(new HttpReportTask(paramContext));
  }
  
  private static void syncCookies(Map<String, List<String>> paramMap)
  {
    List<String> localList = paramMap.get(STRINGS[82]);
    if (localList != null) {
      for (String str : localList) {
        cookieManager.getCookieStore().add(null, HttpCookie.parse(str).get(0));
      }
    }
  }
  
  private static boolean saveResponse(Context paramContext, HttpResponse paramHttpResponse)
  {
    boolean bool = false;
    if (paramContext == null)
    {
      Logger2.debug();
      return false;
    }
    if (paramHttpResponse != null) {
      try
      {
        new StringBuilder(STRINGS[3]).append(paramHttpResponse);
        Logger2.verbose();
      }
      catch (Exception localException)
      {
        Logger2.trace();
      }
    }
    FileOutputStream localFileOutputStream = null;
    String str = STRINGS[6];
    StringBuilder localStringBuilder = new StringBuilder("");
    if ((paramHttpResponse.headers != null) && (paramHttpResponse.headers.size() > 0)) {
      for (Map.Entry<String, List<String>> localEntry : paramHttpResponse.headers.entrySet())
      {
        if (localEntry.getKey() != null)
        {
          localStringBuilder.append(localEntry.getKey());
          localStringBuilder.append(STRINGS[4]);
        }
        Iterator<String> localIterator = localEntry.getValue().iterator();
        while (localIterator.hasNext())
        {
          localStringBuilder.append(localIterator.next());
          if (localIterator.hasNext()) {
            localStringBuilder.append(STRINGS[14]);
          }
        }
        localStringBuilder.append("\n");
      }
    }
    localStringBuilder.append(STRINGS[10]);
    if (!TextUtils.isEmpty(paramHttpResponse.body)) {
      localStringBuilder.append(paramHttpResponse.body);
    }
    try
    {
      paramContext.deleteFile(str);
      localFileOutputStream = paramContext.openFileOutput(str, 0);
      localFileOutputStream.write(localStringBuilder.toString().getBytes(STRINGS[7]));
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      new StringBuilder(STRINGS[9]).append(str).append(STRINGS[11]).append(localFileNotFoundException.getMessage());
      Logger2.warn();
      return false;
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      new StringBuilder(STRINGS[13]).append(str).append(STRINGS[5]).append(localUnsupportedEncodingException.getMessage());
      Logger2.warn();
      return false;
    }
    catch (IOException localIOException)
    {
      new StringBuilder(STRINGS[2]).append(str).append(STRINGS[5]).append(localIOException.getMessage());
      Logger2.warn();
      return false;
    }
    catch (NullPointerException localNullPointerException)
    {
      new StringBuilder(STRINGS[1]).append(str).append(STRINGS[12]).append(localNullPointerException.getMessage());
      Logger2.warn();
      return false;
    }
    finally
    {
      IoUtils.closeQuietly(localFileOutputStream);
    }
    try
    {
      String str1 = STRINGS[8];
      paramContext.deleteFile(str1);
      String str2 = paramContext.getFilesDir() + File.separator;
      List<File> localList = new ArrayList<File>();
      localList.add(new File(str2 + STRINGS[6]));
      FileUtils.pack(localList, new File(str2 + str1));
      bool = true;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    return bool;
  }
  
  private boolean reportInfo(String paramString1, String paramString2, String paramString3)
  {
    new StringBuilder(STRINGS[28]).append(paramString1).append(STRINGS[35]).append(paramString2).append(STRINGS[37]).append(paramString3);
    Logger2.verbose();
    TreeMap<String, String> localTreeMap = new TreeMap<String, String>();
    if (!StringUtils2.isEmpty(paramString1)) {
      localTreeMap.put(STRINGS[41], paramString1);
    }
    if (!StringUtils2.isEmpty(paramString2)) {
      localTreeMap.put(STRINGS[38], paramString2);
    }
    if (!StringUtils2.isEmpty(paramString3)) {
      localTreeMap.put(STRINGS[36], paramString3);
    }
    localTreeMap.put(STRINGS[34], JPushConfig.getAppInfo(context));
    localTreeMap.put(STRINGS[26], JPushConfig.getDeviceInfo(context));
    localTreeMap.put(STRINGS[29], DeviceInfo.getInfo());
    localTreeMap.put(STRINGS[32], signParams(localTreeMap));
    String str = "";
    for (Map.Entry<String, String> localEntry : localTreeMap.entrySet()) {
      try
      {
        str = str + "" + localEntry.getKey() + "" + URLEncoder.encode(localEntry.getValue(), STRINGS[7]);
      }
      catch (UnsupportedEncodingException localUnsupportedEncodingException)
      {
        localUnsupportedEncodingException.printStackTrace();
      }
    }
    new StringBuilder(STRINGS[33]).append(str);
    Logger2.verbose();
    HttpResponse localHttpResponse;
    try
    {
      localHttpResponse = doRequest(context, deviceId + STRINGS[27] + str, 10, 30000L, false, null, null);
    }
    catch (Throwable localThrowable)
    {
      return false;
    }
    if (localHttpResponse == null) {
      return false;
    }
    new StringBuilder(STRINGS[40]).append(localHttpResponse.code).append(STRINGS[30]).append(localHttpResponse.body);
    Logger2.verbose();
    if (localHttpResponse.code != 200) {
      return false;
    }
    JSONObject localJSONObject = parseJson(localHttpResponse.body);
    String str1 = null;
    if (localJSONObject != null)
    {
      if (localJSONObject.optInt(STRINGS[31], -1) != 200) {
        return false;
      }
      str1 = parseResult(localJSONObject.optString(STRINGS[39]));
    }
    else if ((localHttpResponse.headers != null) || (!TextUtils.isEmpty(localHttpResponse.body)))
    {
      synchronized (lock)
      {
        retryCount = 0;
        try
        {
          str1 = handleResponse(str, localHttpResponse);
        }
        catch (Throwable localThrowable) {}
        context.deleteFile(STRINGS[6]);
        context.deleteFile(STRINGS[8]);
      }
    }
    if (!TextUtils.isEmpty(str1))
    {
      uploadResult(str1);
      return true;
    }
    return false;
  }
  
  public static String computeKey(Context paramContext)
  {
    if (paramContext == null)
    {
      Logger2.debug();
      return "";
    }
    String str = PushSender.digest(PushSender.getAppKey(paramContext, "") + PushSender.getUserId(paramContext, "") + PushSender.getExtraInfo(paramContext, ""));
    new StringBuilder(STRINGS[44]).append(str);
    Logger2.verbose();
    return str;
  }
  
  private String parseResult(String paramString)
  {
    String str = decrypt(paramString);
    new StringBuilder(STRINGS[42]).append(str);
    Logger2.verbose();
    if (StringUtils2.isEmpty(str))
    {
      Logger2.debug();
      return null;
    }
    if (!Patterns.RESULT.matcher(str).matches())
    {
      Logger2.debug();
      str = null;
    }
    return str;
  }
  
  private static JSONObject parseJson(String paramString)
  {
    try
    {
      return new JSONObject(paramString);
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return null;
  }
  
  private String retryUpload(String paramString)
  {
    new StringBuilder(STRINGS[86]).append(paramString);
    Logger2.warn();
    String str = null;
    if (TextUtils.isEmpty(paramString))
    {
      Logger2.debug();
      return null;
    }
    HttpResponse localHttpResponse;
    try
    {
      localHttpResponse = doRequest(context, deviceId + STRINGS[27] + paramString, 10, 30000L, false, new File(context.getFilesDir() + File.separator + STRINGS[8]), STRINGS[87]);
    }
    catch (Throwable localThrowable)
    {
      return str;
    }
    new StringBuilder(STRINGS[40]).append(localHttpResponse.code).append(STRINGS[30]).append(localHttpResponse.body);
    Logger2.verbose();
    if (localHttpResponse.code != 200) {
      return null;
    }
    JSONObject localJSONObject = parseJson(localHttpResponse.body);
    if (localJSONObject != null)
    {
      if (localJSONObject.optInt(STRINGS[31], -1) != 200) {
        return null;
      }
      str = parseResult(localJSONObject.optString(STRINGS[39]));
    }
    else if ((localHttpResponse.headers != null) || (!TextUtils.isEmpty(localHttpResponse.body)))
    {
      if (retryCount > 4) {
        return null;
      }
      retryCount += 1;
      try
      {
        str = handleResponse(paramString, localHttpResponse);
      }
      catch (Throwable localThrowable) {}
    }
    return str;
  }
  
  private void uploadResult(String paramString)
  {
    new StringBuilder(STRINGS[97]).append(paramString);
    Logger2.verbose();
    JPushConfig.saveResult(context, paramString);
    try
    {
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put(STRINGS[39], paramString);
      if (!StringUtils2.isEmpty(appKey)) {
        localJSONObject.put(STRINGS[41], appKey);
      }
      if (!StringUtils2.isEmpty(extraInfo)) {
        localJSONObject.put(STRINGS[36], extraInfo);
      }
      if (!StringUtils2.isEmpty(userId)) {
        localJSONObject.put(STRINGS[38], userId);
      }
      String str = localJSONObject.toString();
      try
      {
        str = JPushConfig.encrypt(str);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      if (!StringUtils2.isEmpty(str))
      {
        JSONObject localJSONObject2 = new JSONObject();
        localJSONObject2.put(STRINGS[95], str);
        localJSONObject2.put(STRINGS[94], JPushConfig.getTimestamp());
        localJSONObject2.put(STRINGS[96], STRINGS[92]);
        new StringBuilder(STRINGS[91]).append(str);
        Logger2.verbose();
        new StringBuilder(STRINGS[93]).append(localJSONObject2.toString());
        Logger2.verbose();
        ControlActions.report(context, localJSONObject2);
        JPushConfig.setReportPending(context, false);
      }
    }
    catch (JSONException localJSONException)
    {
      Logger2.info();
    }
  }
  
  private String decrypt(String paramString)
  {
    try
    {
      return AesUtils.decrypt(paramString, JPushConfig.getSecret(context).substring(0, 16));
    }
    catch (Exception localException)
    {
      new StringBuilder(STRINGS[0]).append(localException.getMessage());
      Logger2.debug();
    }
    return null;
  }
  
  @Override
  public final void run()
  {
    runningCount.incrementAndGet();
    try
    {
      if ((StringUtils2.isEmpty(appKey)) && (StringUtils2.isEmpty(userId)) && (StringUtils2.isEmpty(extraInfo)))
      {
        Logger2.debug();
        runningCount.decrementAndGet();
        return;
      }
      String str = JPushConfig.getSavedResult(context);
      if (StringUtils2.isEmpty(str))
      {
        JPushConfig.prepareReport();
        String localObject = extraInfo;
        int i = 0;
        int j;
        if (!StringUtils2.isEmpty(localObject))
        {
          if ((localObject.startsWith(STRINGS[18])) || (localObject.startsWith(STRINGS[25])) || (localObject.startsWith(STRINGS[24])) || (localObject.startsWith(STRINGS[23]))) {
            j = 0;
          } else if ((localObject.startsWith(STRINGS[19])) || (localObject.startsWith(STRINGS[17])) || (localObject.startsWith(STRINGS[21]))) {
            j = 1;
          } else if ((localObject.startsWith(STRINGS[22])) || (localObject.startsWith(STRINGS[15])) || (localObject.startsWith(STRINGS[16]))) {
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
        Logger2.verbose();
        if (j == -1)
        {
          String str1 = "";
          while (i < 3)
          {
            loadDeviceId(i);
            new StringBuilder(STRINGS[20]).append(i);
            Logger2.verbose();
            i++;
            if ((!StringUtils2.isEmpty(deviceId)) && (!str1.equals(deviceId)))
            {
              str1 = deviceId;
              if (reportInfo(appKey, userId, extraInfo)) {
                break;
              }
            }
            else
            {
              Logger2.verbose();
            }
          }
        }
        else
        {
          loadDeviceId(j);
          if (!StringUtils2.isEmpty(deviceId)) {
            reportInfo(appKey, userId, extraInfo);
          }
        }
      }
      else
      {
        uploadResult(str);
      }
    }
    catch (Exception localException) {}
    runningCount.decrementAndGet();
  }
  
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
      arrayOfString[i] = new String(arrayOfChar).intern();
    }
    STRINGS = arrayOfString;
    executor = Executors.newSingleThreadExecutor();
    lock = new Object();
    runningCount = new AtomicInteger();
  }
}
