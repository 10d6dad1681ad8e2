/*
 * Downloads an update package from a server-given URL and installs it once its MD5 hash matches
 * the one the server sent. onCreate reads the UpdateInfo and target directory from the launching
 * Intent and starts the download at once. Progress callbacks update the bar and labels, a failure
 * re-shows the close button, and success hands off to downloadFinished and install. Network events
 * arriving through EventBus cancel the running transfer and restart it, or stop it and show an
 * error, so the HttpHandler field is shared state between the callbacks, the event handler and
 * onDestroy.
 */
package com.elnezo.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.util.Game2345SDK;
import com.elnezo.util.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import de.greenrobot.event.EventBus;

import java.io.File;

public class DownloadDialogActivity extends Activity {
	private UpdateInfo info;
	private ImageButton ib_closebutton;
	private TextView tv_download_title;
	private TextView tv_download_size;
	private TextView tv_download_percent;
	private ProgressBar pb_download_progress;
	private TextView tv_download_error;

	private HttpUtils httpUtils = new HttpUtils();
	/**
	 * Kept so the transfer can be cancelled when network state changes and when the activity is
	 * destroyed.
	 */
	private HttpHandler<File> httphandler;
	/**
	 * Set from the "update_path" extra in initData, then used by both download and install to
	 * build the same file path.
	 */
	public static String UPDATE_PATH;
	public static final String SDCard = Environment
			.getExternalStorageDirectory() + "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayout(this, "dialog_update_download"));
		// Registration lets onEventMainThread receive NetworkConnEvent; onDestroy undoes it.
		EventBus.getDefault().register(this);
		// Views are bound before initData because initData starts the download, whose callbacks
		// write to these views.
		initView();
		initData();
		initListener();

	}

	private void initView() {
		this.ib_closebutton = (ImageButton) findViewById(Utils.getId(this,
				"ib_closebutton"));
		this.tv_download_title = (TextView) findViewById(Utils.getId(this,
				"tv_download_title"));
		this.tv_download_size = (TextView) findViewById(Utils.getId(this,
				"tv_download_size"));
		this.tv_download_percent = (TextView) findViewById(Utils.getId(this,
				"tv_download_percent"));
		this.pb_download_progress = (ProgressBar) findViewById(Utils.getId(
				this, "pb_download_progress"));
		this.tv_download_error = (TextView) findViewById(Utils.getId(this,
				"tv_download_error"));
		
	}

	private void initListener() {
		ib_closebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// Closing the dialog also calls quitGame, so leaving without updating ends the
				// game.
				Game2345SDK.quitGame();
			}
		});

	}

	private void initData() {
		Intent intent = getIntent();
		this.info = ((UpdateInfo) intent.getSerializableExtra("update_info"));
		UPDATE_PATH = intent.getStringExtra("update_path");
		// Without update info there is nothing to fetch, so the activity closes before any
		// download starts.
		if (this.info == null) {
			finish();
			return;
		}
		download();
	}

	private void download() {
		// Target is UPDATE_PATH/filename.apk, for example filename "game_v2" gives
		// ".../game_v2.apk"; with xUtils the two flags turn resume on and auto-rename off, so a
		// partial file at that path can be continued.
		httphandler = this.httpUtils.download(this.info.url, UPDATE_PATH
				+ File.separator + this.info.filename + ".apk", true, false,
				new RequestCallBack<File>() {

					@Override
					public void onStart() {
						super.onStart();
						// The close button stays hidden while the transfer runs; onFailure or a
						// failed hash check shows it again.
						ib_closebutton.setVisibility(View.GONE);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						// The same callback fires for uploads, so only download progress is shown.
						if (!isUploading) {
							// Worked example: current 512000 of total 2048000 gives 0.25 * 100 =
							// 25, shown as "25%" and bar progress 25.
							int percent = (int) (current / (double) total * 100);
							// Downloaded bytes are formatted, while the total is the server's
							// fileLength text shown as is.
							tv_download_size.setText(Utils
									.formatFileSizeToString(current)
									+ "/"
									+ DownloadDialogActivity.this.info.fileLength);
							tv_download_percent.setText(percent + "%");
							pb_download_progress.setProgress(percent);
							// Clears an earlier error message once bytes arrive again.
							tv_download_error.setText("");
						}
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						downloadFinished(DownloadDialogActivity.this.info);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failure re-enables the close button so the user can leave the dialog.
						ib_closebutton.setVisibility(View.VISIBLE);
						// With no network the partial file is kept, so a later resumed download
						// can continue it.
						if (!Utils
								.isNetworkAvailable(getApplicationContext())) {
							tv_download_error.setText("网络连接异常");
						} else {
							// Drop a partial or corrupt package so the next attempt starts clean
							File file = new File(UPDATE_PATH,
									DownloadDialogActivity.this.info.filename
											+ ".apk");
							if (file.exists()) {
								String localMd5 = Utils
										.getLocalFileMd5(file.getAbsolutePath());
								// A file whose hash already matches is kept; only a mismatching
								// one is removed.
								if (!localMd5
										.equals(DownloadDialogActivity.this.info.fileMd5)) {
									file.delete();
								}
							}
						}
					}
				});
	}

	/**
	 * Saves the package name in preferences before installing.
	 */
	protected void downloadFinished(UpdateInfo info) {
		PreferebceManager preferebceManager = new PreferebceManager(
				getApplicationContext());
		preferebceManager.setGamePackageName(info.packageName);
		install(info);
	}

	public void install(UpdateInfo info) {
		if ((info == null) || (TextUtils.isEmpty(info.filename))) {
			return;
		}
		// Same path the download wrote to.
		File file = new File(UPDATE_PATH, info.filename + ".apk");
		if (file.exists()) {
            // Logs local and server hashes plus the update fields for diagnosing failed checks.
            Log.e("md5", "本地md5:" + Utils.getLocalFileMd5(file.getAbsolutePath()));
			Log.e("md5", "服务器md5:" + info.fileMd5);
			Log.e("md5", "url:"+info.url);
			Log.e("md5", "filename:"+info.filename);
			Log.e("md5", "fileLength:"+info.fileLength);
			// Only an exact hash match installs; on mismatch the file is deleted so the next
			// attempt downloads afresh, and the error shows in both the label and a toast.
			if (Utils.getLocalFileMd5(file.getAbsolutePath()).equals(
					info.fileMd5)) {
				Utils.installApk(this, file, null);
			} else {
				file.delete();
				ib_closebutton.setVisibility(View.VISIBLE);
				tv_download_error.setText("安装包校验失败，请从2345手机助手更新游戏");
				Toast.makeText(this, "安装包校验失败，请从2345手机助手更新游戏",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * EventBus calls this on the main thread, so views can be touched directly; on reconnect the
	 * old transfer is cancelled before a new download resumes the same file.
	 */
	public void onEventMainThread(NetworkConnEvent event) {

		if (event.isConnected) {
			httphandler.cancel();
			download();
		} else {
			httphandler.cancel();
			tv_download_error.setText("网络连接异常");
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Game2345SDK.quitGame();
	}

	@Override
	protected void onDestroy() {
		// Unregistering and cancelling stop events and download callbacks from reaching a
		// destroyed activity.
		EventBus.getDefault().unregister(this);
		if (httphandler != null) {
			httphandler.cancel();
		}
		super.onDestroy();
	}
}
