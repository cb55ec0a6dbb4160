/*
 * Downloads an image into a named cache location on a dedicated worker thread and reports the
 * cached path to a listener on the main thread. loadImage posts the result through a Handler bound
 * to the main looper, and the worker keeps its own Looper running until the download finishes.
 */
package com.briribex.common.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.briribex.common.storage.StorageUtil;

/**
 * 异步图片加载类.
 * 
 */
public class AsyncImageLoader {

	private Context context;
	private String imageUrl;
	private String cacheName;

	/**
	 * 构造器.
	 * 
	 * @param context
	 *            上下文环境
	 * @param imageUrl
	 *            网络图片地址
	 * @param cacheName
	 *            缓存文件路径
	 */
	public AsyncImageLoader(Context context, String imageUrl, String cacheName) {
		this.context = context;
		this.imageUrl = imageUrl;
		this.cacheName = cacheName;
	}

	/**
	 * 加载图片.
	 * 
	 * @param listener
	 *            回调
	 */
	public void loadImage(final ImageView imageView,
			final OnImageLoadedListener listener) {
		// Only the success path sends a message, so the listener is never called when the download
		// fails.
		final Handler handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (listener != null) {
					String imagePath = (String) msg.obj;
					listener.onImageLoaded(imageView, imagePath);
				}
			}
		};

		new Thread() {
			public void run() {
				// The worker prepares and runs its own Looper so it stays alive until
				// onDownloadFinish quits it.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				FileDownloadTask loadTask = new FileDownloadTask(context);
				// cacheName supplies the save directory and, with name mode 0, the file name, so
				// the URL's last segment is not used as the name.
				loadTask.setUrl(cacheName);
				// 0: 直接使用原始名称
				loadTask.setNameMode(0);
				loadTask.setShowToast(false);
				loadTask
						.setListener(new FileDownloadTask.DownloadListener() {

							@Override
							public void onDownloadStart() {
							}

							@Override
							public boolean onDownloadFinish(boolean success,
									String imagePath, Object userData) {
								if (success) {
									// 已经缓存
									final String cachedPath = StorageUtil
											.getStoragePath(context, cacheName,
													StorageUtil.StorageType.TYPE_IMAGE);
									Message msg = handler.obtainMessage(0,
											cachedPath);
									handler.sendMessage(msg);
								}

								// Quitting here ends Looper.loop and the thread; returning false
								// keeps the task from opening the file.
								looper.quit();
								return false;
							}
						});
				loadTask.execute(imageUrl);
				Looper.loop();
			};
		}.start();
	}

	public interface OnImageLoadedListener {
		public void onImageLoaded(ImageView imageView, String imagePath);
	}
}
