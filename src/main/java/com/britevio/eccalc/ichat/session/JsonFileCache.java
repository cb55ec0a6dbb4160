/*
 * Caches server responses as JSON text in the app's internal files and reads them back as
 * ListResponse objects. saveResponseToFile serializes a response on a new thread, and
 * loadingStatus marks each file name while it is being written, so a second save of the same name
 * is dropped, not queued. loadResponseFromFile reads and parses on a new thread. It then hands the
 * result, or null on any failure, to the callback on the main thread through deliverResponse. The
 * prefix variants only build the file name.
 */
package com.britevio.eccalc.ichat.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.net.ApiRequest;
import com.britevio.eccalc.ichat.net.BaseResponse;
import com.britevio.eccalc.ichat.net.ListResponse;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JsonFileCache {
    /**
     * Maps a file name to true while a save of that file is in progress. The check and the set
     * happen together under this map's lock, so two callers cannot both start writing the same
     * file; for example, two quick saves of "friends" write it once.
     */
    public static Map<String, Boolean> loadingStatus = Collections.synchronizedMap(new HashMap<String, Boolean>());

    public static void saveResponseToFile(Context context, String fileName, BaseResponse response) {
        if (response == null) {
            return;
        }
        // Only responses with a resultCode of 1 or more are cached, so this method never
        // overwrites a cached copy with an error response.
        if (response.getResultCode() < 1) {
            return;
        }
        synchronized (loadingStatus) {
            Boolean beingSaved = loadingStatus.get(fileName);
            if (beingSaved != null && beingSaved.booleanValue()) {
                return;
            }
            loadingStatus.put(fileName, true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the worker thread starts and reset to false on every exit path,
                // including a failed open and a thrown error.
                FileOutputStream out = null;
                try {
                    out = context.openFileOutput(fileName, 0);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // When the file cannot be opened, the flag is cleared and nothing is written.
                if (out == null) {
                    JsonFileCache.loadingStatus.put(fileName, false);
                    return;
                }
                // getBytes uses the platform default charset, which the reader's InputStreamReader
                // also uses.
                byte[] data = JSON.toJSONString(response).getBytes();
                try {
                    out.write(data);
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        out.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                } catch (Throwable th) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    JsonFileCache.loadingStatus.put(fileName, false);
                    // The throwable is rethrown after cleanup, so it still ends the worker thread.
                    throw th;
                }
                JsonFileCache.loadingStatus.put(fileName, false);
            }
        }).start();
    }

    public static void saveResponseWithPrefix(Context context, String prefix, String fileName, BaseResponse response) {
        // The prefix is appended after the file name; for example, fileName "list" and prefix "_2"
        // give "list_2". loadResponseWithPrefix builds the name the same way, so both must get the
        // same arguments.
        saveResponseToFile(context, fileName + prefix, response);
    }

    public static <T> void loadResponseWithPrefix(Context context, String prefix, String fileName, ApiRequest.ResponseCallback<T> callback, Class<T> clazz) {
        loadResponseFromFile(context, fileName + prefix, callback, clazz);
    }

    public static <T> void loadResponseFromFile(Context context, String fileName, ApiRequest.ResponseCallback<T> callback, Class<T> clazz) {
        // With no callback there is no one to deliver to, so nothing is read.
        if (callback == null) {
            return;
        }
        // Created on the calling thread but bound to the main looper, so the callback always runs
        // on the main thread, whichever thread calls this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // A missing file delivers null, so callers must treat a null response as having no
                // cached data.
                if (reader == null) {
                    JsonFileCache.deliverResponse(handler, callback, null);
                    return;
                }
                String text = "";
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Lines are joined without separators, which keeps the JSON intact because
                        // line breaks are only whitespace there.
                        text = text + line;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (TextUtils.isEmpty(text)) {
                    JsonFileCache.deliverResponse(handler, callback, null);
                } else {
                    try {
                        if (TextUtils.isEmpty(text)) {
                            JsonFileCache.deliverResponse(handler, callback, null);
                            return;
                        }
                        ListResponse<T> response = new ListResponse<>();
                        // Rebuilds the response from the keys resultCode, resultMsg, success and
                        // data. success feeds both setSuccess and setResultSuccess, and data is
                        // parsed as a JSON array of clazz.
                        JSONObject json = JSON.parseObject(text);
                        response.setResultCode(json.getIntValue("resultCode"));
                        response.setResultMsg(json.getString("resultMsg"));
                        response.setSuccess(json.getString("success"));
                        response.setResultSuccess(json.getString("success"));
                        String data = json.getString("data");
                        if (!TextUtils.isEmpty(text)) {
                            response.setItems(JSON.parseArray(data, clazz));
                        }
                        JsonFileCache.deliverResponse(handler, callback, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        JsonFileCache.deliverResponse(handler, callback, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Posts the call to the handler's looper; the response passed on may be null.
     */
    private static <T> void deliverResponse(Handler handler, final ApiRequest.ResponseCallback<T> callback, final ListResponse<T> response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
    }

    public static int[] getBitmapSize(String fileName) {
        // Decodes the whole image just to read its size, then recycles it at once; the result is
        // {width, height}.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        int[] wh = {bitmap.getWidth(), bitmap.getHeight()};
        bitmap.recycle();
        return wh;
    }
}
