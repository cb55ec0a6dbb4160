/*
 * Downloads one URL over HTTP GET into a directory under external storage and reports the outcome
 * through toasts and a DownloadListener, optionally opening the saved file with a VIEW intent.
 * setUrl must be called before execute, because the save directory and the mode-0 name come from
 * it. doInBackground works out the file name, refuses names that would land outside the save
 * directory, returns an existing file without downloading, and otherwise streams the body through
 * saveStream. showResult then turns the returned relative name into a full path for the listener.
 */
package com.briribex.common.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.briribex.common.log.LogHelper;
import com.briribex.common.storage.StorageUtil;
import com.briribex.common.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 文件下载类.
 * 
 */
public class FileDownloadTask extends AsyncTask<String, Object, String> {

	private Context context;
	private String saveDir;
	private String fileName;
	private DownloadListener listener;
	private Object userData;
	/**
	 * 1 names the file after the decoded last URL segment; 0 uses the name given to setUrl.
	 */
	private int nameMode = 1;
	private boolean showToast = true;
	/**
	 * Set by saveStream and read by doInBackground to turn a failed write into a null result.
	 */
	private boolean saveFailed = false;

	/**
	 * 构造器.
	 * 
	 * @param context
	 *            上下文环境
	 */
	public FileDownloadTask(Context context) {
		this.context = context;
	}

	/**
	 * 设置是否显示toast，默认为true.
	 * 
	 * @param showToast
	 *            是否显示
	 */
	public void setShowToast(boolean showToast) {
		this.showToast = showToast;
	}

	/**
	 * 设置名称获取模式，默认为名称优先.
	 * 
	 * @param nameMode
	 *            名称获取模式：0-原始名称，1-尝试获取文件名
	 */
	public void setNameMode(int nameMode) {
		this.nameMode = nameMode;
	}

	/**
	 * 设置监听器.
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置文件下载地址，包括文件地址和文件名.
	 * 
	 * @param url
	 *            文件下载地址
	 */
	public void setUrl(String url) {
		// 获取文件地址和文件名
		if (!url.startsWith("/")) {
			url = "/" + url;
		}
		// A leading slash is forced before splitting at the last one, e.g. "img/a.png" gives
		// saveDir "/img" and fileName "a.png", while "a.png" gives an empty saveDir, i.e. the
		// storage root.
		int lastIndex = url.lastIndexOf("/");
		saveDir = url.substring(0, lastIndex);
		fileName = url.substring(lastIndex + 1);
	}

	@Override
	protected String doInBackground(String... params) {
		String url = params[0];
		int lastIndex = url.lastIndexOf("/");
		// The last URL segment is URL-decoded, e.g. "my%20file.pdf" becomes "my file.pdf".
		String fileName = URLDecoder.decode(url.substring(lastIndex + 1));

		// 文件名获取模式
		if (nameMode == 0) {
			fileName = this.fileName;
		}

		// 文件必须位于保存目录内
		try {
			// The canonical containment check rejects names such as "../x" before anything is
			// written.
			File saveDirFile = getSaveDir();
			if (!isInsideDir(saveDirFile, new File(saveDirFile, fileName))) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// 如果文件存在，直接返回
		File f = new File(getSaveDir(),
				fileName);
		// An existing file is reused as it is, with no request sent.
		if (f.exists()) {
			return fileName;
		}

		// 下载文件
		String result = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				HttpEntity entity = response.getEntity();
				InputStream input = entity.getContent();
				saveFailed = false;
				saveStream(fileName, input);
				input.close();
				// The result is the name relative to the save directory, not a full path.
				result = saveFailed ? null : fileName;
			} else {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onDownloadStart();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	/**
	 * 在UI中显示结果.
	 * 
	 * @param path
	 *            保存的文件
	 */
	protected void showResult(String path) {
		super.onPostExecute(path);
		File dir = getSaveDir();
		// Storage availability is checked again here; if it is gone, the listener is told the
		// download failed even when a file name came back.
		if (StorageUtil.isStorageAvailable()) {
			if (path == null) {
				if (showToast) {
					ToastUtil.showLongToast(context, "连接错误！请稍后再试！");
				}
				if (listener != null) {
					listener.onDownloadFinish(false, "", userData);
				}
			} else {
				String parentPath = dir.getAbsolutePath() + "/" + path;
				if (showToast) {
					ToastUtil.showLongToast(context, "已保存到SD卡。目录为: "
							+ parentPath);
				}
				// The listener's return value decides whether the file is opened; without a
				// listener nothing is opened.
				boolean openFile = false;
				if (listener != null) {
					openFile = listener.onDownloadFinish(true, parentPath,
							userData);
				}
				// 监听器返回true时，自动打开文件
				if (openFile) {
					// If opening fails, the toast points the user to the save directory instead.
					try {
						File f = new File(dir, path);
						openFile(context, f);
					} catch (Exception e) {
						e.printStackTrace();
						LogHelper.info("downloadfile",
								"downloadfile fail path is " + parentPath);
						if (showToast) {
							ToastUtil.showShortToast(context, "下载成功,请前往"
									+ dir.getAbsolutePath() + "查看");
						}
					}
				}
			}
		} else {
			if (showToast) {
				ToastUtil.showLongToast(context, "请插入SD卡");
			}
			if (listener != null) {
				listener.onDownloadFinish(false, "", null);
			}
		}

	}

	/**
	 * Prefixes the external storage root unless saveDir already starts with it, e.g. root
	 * "/storage/emulated/0" and saveDir "/img" give "/storage/emulated/0/img".
	 */
	private File getSaveDir() {
		String sdcard = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String saveDirFull = sdcard;
		if (!saveDir.startsWith(sdcard)) {
			saveDirFull = sdcard + saveDir;
		} else {
			saveDirFull = saveDir;
		}
		return new File(saveDirFull);
	}

	/**
	 * 保存流到路劲.
	 * 
	 * @param savePath
	 *            保存路径
	 * @param input
	 *            输入流
	 * 
	 */
	public void saveStream(String savePath, InputStream input) {
		// Streams the input into the save directory in 2048-byte chunks; on a write error the
		// partial file is deleted and saveFailed is set. The caller closes the input stream.
		if (StorageUtil.isStorageAvailable()) {
			File dir = getSaveDir();
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File f = new File(dir, savePath);
			try {
				if (!isInsideDir(dir, f)) {
					saveFailed = true;
					return;
				}
				FileOutputStream fos = new FileOutputStream(f);
				try {
					byte[] buffer = new byte[2048];
					int size = 0;
					while ((size = input.read(buffer)) != -1) {
						fos.write(buffer, 0, size);
					}
					fos.flush();
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				saveFailed = true;
				f.delete();
			} catch (IOException e) {
				e.printStackTrace();
				saveFailed = true;
				f.delete();
			}
		} else {
			if (showToast) {
				ToastUtil.showLongToast(context, "请安装SD卡。");
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved. The trailing separator
	 * keeps a sibling such as "/a/img2" from passing for "/a/img", and the directory itself does
	 * not count as inside.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * 弹窗方式打开文件.
	 */
	public static void openFile(Context context, File f) {
		if (context == null)
			return;

		// 先用文件类型方式打开
		try {
			context.startActivity(createOpenIntent(f, true));
		} catch (Exception e) {
			e.printStackTrace();
			// 不行再用通配符方式打开
			context.startActivity(createOpenIntent(f, false));
		}
	}

	/**
	 * 建立打开文件的意图.
	 * 
	 * @param f
	 *            要打开的文件
	 * @param byFileType
	 *            按文件类型打开，否则通配符方式打开
	 * @return 意图
	 */
	public static Intent createOpenIntent(File f, boolean byFileType) {
		Uri uri = Uri.fromFile(f);
		String type = "*/*";
		if (byFileType) {
			type = getMimeType(f);
		}

		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, type);
		return intent;
	}

	private static String getMimeType(File file) {
		String type = "*/*";
		String fName = file.getName();
		/*
		 * 取得扩展名
		 */
		String end = fName
				.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		/*
		 * 按扩展名的类型决定MimeType
		 */
		if (end.equals("pdf")) {
			type = "application/pdf";
		} else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio/*";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video/*";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image/*";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else if (end.equals("docx") || end.equals("doc")) {
			type = "application/msword";
		} else if (end.equals("xlsx") || end.equals("xls")) {
			type = "application/vnd.ms-excel";
		} else if (end.equals("pptx") || end.equals("ppt")) {
			type = "application/vnd.ms-powerpoint";
		}
		return type;
	}

	/**
	 * 下载监听器.
	 * 
	 */
	public interface DownloadListener {
		/**
		 * 下载开始回调.
		 */
		public void onDownloadStart();

		/**
		 * 下载结束回调.
		 * 
		 * @param success
		 *            是否成功
		 * @param filePath
		 *            文件路径
		 * @param userData
		 *            用户数据
		 * @return 是否打开文件
		 */
		public boolean onDownloadFinish(boolean success, String filePath,
				Object userData);
	}

}
