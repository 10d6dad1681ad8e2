/*
 * Shows the new-version prompt and, on confirm, picks a download directory with enough free space,
 * preferring external storage. If a matching package is already there it installs directly;
 * otherwise it starts DownloadDialogActivity with the info and path. Cancel and back both end the
 * game.
 */
package com.elnezo.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.util.Game2345SDK;
import com.elnezo.util.Utils;

import java.io.File;

public class UpdateDialogActivity extends Activity {
	private TextView tvMessage;

	private boolean isUpdate;
	private UpdateInfo info;

	public static final String SDCard = Environment
			.getExternalStorageDirectory() + "";
	/**
	 * Chosen when the user confirms, then saved to preferences and passed to the download screen.
	 */
	public static String UPDATE_PATH = null;
	private TextView tvCancel;
	private TextView tvSure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayout(this, "dialog_update_install"));
		initView();
		initData();
		initListener();
	}

	private void initView() {
		tvMessage = (TextView) findViewById(Utils.getId(this,
				"tv_dialog_message"));
		tvCancel = (TextView) findViewById(Utils.getId(this, "tv_cancle"));
		tvSure = (TextView) findViewById(Utils.getId(this, "tv_update"));
	}

	private void initListener() {

		tvMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining the update calls quitGame, so the game does not continue on the old
				// version.
				finish();
				Game2345SDK.quitGame();
			}
		});

		tvSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Prefer external storage, fall back to internal storage when there is not enough room
				if (Utils.isSDCardExist()) {
					// Uses <=, so free space exactly equal to the package size counts as too
					// little.
					if (Utils.getAvailableExternalMemorySize() <= Utils
							.parseFileLength(info.fileLength)) {
						if (Utils.getAvailableInternalMemorySize() <= Utils
								.parseFileLength(info.fileLength)) {
							Toast.makeText(getApplicationContext(),
									"存储空间不足，至少需要" + info.fileLength,
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							// Internal fallback directory, the same one UpdateUtils clears when no
							// update is found.
							UPDATE_PATH = getFilesDir().getAbsolutePath()
									+ File.separator + "apk";
						}
					} else {
						UPDATE_PATH = SDCard + "/2345gameSDk";
					}
				} else {
					// Without external storage only internal space is checked.
					if (Utils.getAvailableInternalMemorySize() <= Utils
							.parseFileLength(info.fileLength)) {
						Toast.makeText(getApplicationContext(),
								"存储空间不足，至少需要" + info.fileLength,
								Toast.LENGTH_SHORT).show();
						return;
					}
					UPDATE_PATH = getFilesDir().getAbsolutePath()
							+ File.separator + "apk";
				}

				PreferebceManager preferebceManager = new PreferebceManager(
						getApplicationContext());
				preferebceManager.setUpdatePath(UPDATE_PATH);
				File file = new File(UPDATE_PATH, UpdateDialogActivity.this.info.filename + ".apk");
				// A previously downloaded file with a matching hash skips the download; this
				// branch leaves the dialog open.
				if ((file.exists())
						&& (Utils.getLocalFileMd5(file.getAbsolutePath()).equals(info.fileMd5))) {
					Utils.installApk(UpdateDialogActivity.this, file, null);
				} else {
					Intent intent = new Intent(UpdateDialogActivity.this,
							DownloadDialogActivity.class);
					intent.putExtra("update_info",
							UpdateDialogActivity.this.info);
					intent.putExtra("update_path", UPDATE_PATH);
					// NEW_TASK lets the download screen start in its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					// This dialog closes so the download screen replaces it.
					UpdateDialogActivity.this.finish();
				}
			}
		});

	}

	private void initData() {
		Intent intent = getIntent();
		info = (UpdateInfo) intent.getSerializableExtra("update_info");
		// Without update info the dialog closes before anything is shown.
		if (info == null) {
			finish();
			return;
		}

		tvMessage.setText("检测到新版本" + info.version);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Game2345SDK.quitGame();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
