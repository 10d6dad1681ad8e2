/*
 * Hosts a MainDialogFragment shown as a dialog and finishes itself when EventBus delivers a close
 * event. onCreate passes the launching intent's extras to the fragment, or a bundle with the
 * default game id game2345 when there are none, and records the game id in PreferebceManager.
 * Every finish first notifies one thread waiting on UserClient.sLock.
 */
package com.elnezo.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.account.model.event.MainDialogCloseEvent;
import com.elnezo.util.Utils;
import com.drareria.user.UserClient;

import de.greenrobot.event.EventBus;

public class SigninActivity extends FragmentActivity {
	
	/**
	 * Static, so the one-second close debounce spans activity instances; zero means no close has
	 * been accepted yet.
	 */
	static long lastTime;

	private MainDialogFragment fragment;
	
	private String gameID;	
	private boolean isBindShow = false;
	
	private Bundle bundle;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("devlog", "oncreate");
		setContentView(Utils.getLayout(getApplicationContext(), "activity_main_landscape"));
		
		Intent i =getIntent();

		fragment=new MainDialogFragment();
		bundle=i.getExtras();

		if (bundle==null)
		{
			bundle=new Bundle();
			bundle.putString("gameid", "game2345");
			fragment.setArguments(bundle);
			gameID="game2345";
		} else {
			// Cloned, so the fragment's arguments are a separate Bundle object from the intent's
			// extras.
			fragment.setArguments((Bundle) bundle.clone());
			gameID=bundle.getString("gameid");
		}
		
		new PreferebceManager(this).setGameId(gameID);
	
		fragment.show(getSupportFragmentManager(), "dialog");
		
		// Registered after the dialog is shown, and paired with the unregister call in onDestroy.
		EventBus.getDefault().register(this);
	
	}
	
	@Override	
	protected void onDestroy()
	{
		super.onDestroy();
		Log.e("fuc", "signInonDestroy");
		EventBus.getDefault().unregister(this);
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(CloseEvent closeEvent)
	{
		Log.i("devlog",""+lastTime);
		// The first close is accepted at once. A later one is dropped if it comes under 1000 ms
		// after the last accepted one; for example, after a close accepted at 5000 a close at 5600
		// is ignored and one at 6200 is accepted, because lastTime moves only on acceptance.
		if (lastTime<=0)
		{
			lastTime=System.currentTimeMillis();
		}
		else
		{
			Log.i("devlog",""+(System.currentTimeMillis()-lastTime));
			// 距离上次关闭不足1秒时忽略
			if (System.currentTimeMillis()-lastTime<1000)
			{
				return;
			}
			lastTime=System.currentTimeMillis();
		}
		
		finish();
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(MainDialogCloseEvent closeEvent)
	{
		// Finishes only while isBindShow is false.
		if(!isBindShow){
			finish();	
		}
	}

	Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public void finish() {

		// The waiting caller is released before the activity actually finishes.
		notifyCaller();

		super.finish();
	}

	// 唤醒等待UserClient.sLock的调用方
	private void notifyCaller()
	{
		Object lock = UserClient.sLock;
		// notify requires holding the lock's monitor, and it wakes at most one waiting thread.
		synchronized(lock)
		{
			try
			{
				lock.notify();
		}
		catch(Exception ee)
		{

		}
		}
	}

}
