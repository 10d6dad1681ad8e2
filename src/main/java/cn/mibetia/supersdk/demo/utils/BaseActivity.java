/*
 * Base screen for the demo game, offering three helpers: a toast that any thread may request, a
 * dialog with a single positive button, and an exit that finishes this activity.
 */
package cn.mibetia.supersdk.demo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * The demo game's screens: toasts (from any thread), a one-button dialog and the game's exit.
 */
public class BaseActivity extends Activity {

    /**
     * The toast is queued through runOnUiThread because Toast.makeText needs the UI thread; a call
     * already on that thread runs at once.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showOneBtnDialog(String title, String message, String buttonText,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(buttonText, listener).create().show();
    }

    public void exitGame() {
        finish();
    }
}
