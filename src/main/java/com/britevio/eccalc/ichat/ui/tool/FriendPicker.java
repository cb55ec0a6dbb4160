package com.britevio.eccalc.ichat.ui.tool;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.britevio.eccalc.ichat.http.ApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Picks what a shared web page offers to go with it: reads the page at a URL and hands on the
 * addresses of its pictures (absolute, without repeats, in page order), from which the sharer
 * chooses the card's image. The answer comes on the main thread; a page that cannot be read gives
 * an empty list.
 */
public class FriendPicker {

    /** Told of the picked items: all of them, or the single one chosen. */
    public interface FriendPickCallback<T> {
        void onFriendsPicked(List<T> users);

        void onFriendPicked(T oUserId);
    }

    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);
    private static final int MAX_PICTURES = 30;
    private static final FriendPicker INSTANCE = new FriendPicker();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FriendPicker getInstance() {
        return INSTANCE;
    }

    public void pickFriends(final String url, final FriendPickCallback<String> callback) {
        final HttpUrl base = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
        if (base == null) {
            deliver(callback, new ArrayList<String>());
            return;
        }
        Request request = new Request.Builder().url(base).get().build();
        ApiClient.getInstance().getCode().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, new ArrayList<String>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<String> pictures = new ArrayList<>();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        pictures = findPictures(base, response.body().string());
                    }
                } catch (IOException e) {
                    pictures = new ArrayList<>();
                } finally {
                    response.close();
                }
                deliver(callback, pictures);
            }
        });
    }

    static List<String> findPictures(HttpUrl base, String html) {
        Set<String> found = new LinkedHashSet<>();
        Matcher m = IMG_SRC.matcher(html == null ? "" : html);
        while (m.find() && found.size() < MAX_PICTURES) {
            String src = m.group(1).trim();
            if (src.startsWith("data:")) {
                continue;
            }
            HttpUrl resolved = base.resolve(src);
            if (resolved != null) {
                found.add(resolved.toString());
            }
        }
        return new ArrayList<>(found);
    }

    private void deliver(final FriendPickCallback<String> callback, final List<String> pictures) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFriendsPicked(pictures);
            }
        });
    }
}
