/*
 * Hosts the account sign-in flow as a frameless dialog that swaps child fragments (message-code,
 * password and QQ sign-in, sign-up, phone binding, password recovery, auto sign-in, progress)
 * inside one container. On start it picks the first screen from the local Account state, then from
 * credentials read through a chain of content providers, then from the preference flag
 * "hassignedout". After that, control moves by EventBus events: other screens post events, and the
 * onEventMainThread handlers here switch the visible child through changeFragmentByTag and reset
 * the header through showTitleText. The currentTag and lastPosition fields carry the shown screen
 * and the selected tab between calls. The token and passid fields carry provider or Account
 * credentials to the token-based auto sign-in screen.
 */
package com.elnezo.account;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.AutoSigninEvent;
import com.elnezo.account.model.event.ChangeDialogEvent;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.account.model.event.ConfigurationEvent;
import com.elnezo.account.model.event.MainDialogCloseEvent;
import com.elnezo.account.model.event.MainDialogEvent;
import com.elnezo.account.model.event.ProgressDialogEvent;
import com.elnezo.account.model.event.RegisterResultEvent;
import com.elnezo.account.model.event.SignInResultEvent;
import com.elnezo.account.model.event.SignUpBackToSignInEvent;
import com.elnezo.account.model.event.ToBindPhoneEvent;
import com.elnezo.account.model.event.ToForgetPasswordEvent;
import com.elnezo.account.model.event.ToShowAutoLoginEvent;
import com.elnezo.account.model.event.ToSignInByPhoneEvent;
import com.elnezo.account.model.event.ToSigninEvent;
import com.elnezo.account.model.event.ToSignupEvent;
import com.elnezo.util.ChannelUtil;
import com.elnezo.util.NetActionController;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

public class MainDialogFragment extends DialogFragment {
    private static final String progressTag = "progressTag";
    private static final String signInTag = "signin";
    private static final String signUpTag = "signup";
    private static final String changeBindPhoneTag = "changebindphone";
    private static final String autoSignInTag = "autosignin";
    private static final String autoSigninWithTokenTag = "autosigninwithtoken";
    private static final String forgetPasswordTag = "forgetpassword";
    private static final String SIGN_IN_BY_PHONE = "signInByPhone";
    private static final String SIGN_IN_BY_QQ = "signInByQQ";
    /**
     * Layout ratios used by initHeightAndWidth; they are instance fields because that method
     * overwrites them with smaller-screen values when the display height is under 1080 pixels.
     */
    private float defaultDialogWdithAndHeightRatio_land = 1.28f;
    private float defaultDialogWdithRatio_land = 0.5925926f;
    private float defaultDialogHeightRatio_land = 0.75f;
    private float defaultDialogWdithAndHeightRatio_port = 1.28f;
    private float defaultDialogWdithRatio_port = 0.9597222f;
    private float defaultDialogHeightRatio_port = 0.46296296f;
    /**
     * Tag of the child fragment now shown; changeFragmentByTag hides the fragment under this tag
     * and AutoSigninEvent handling only reacts while it names one of the two auto sign-in screens.
     */
    private String currentTag;
    private ImageView titleCloseButton;
    private ImageButton titleTextCloseButton;
    private RelativeLayout ll_title, ll_title_text;
    private TextView tv_title, tv_title_content, backButton;
    /**
     * Set from ToSignupEvent.from and read when sign-up is left, so the user goes back to the
     * password screen only if sign-up was entered from it.
     */
    public int enterSignUpFrom;
    private LinearLayout titleGroup;
    /**
     * Index 0 is the message-code tab, 1 the password tab, 2 the QQ tab; mIndicator uses the same
     * order and updateTitleSelected relies on it.
     */
    private TextView[] mTitles = new TextView[3];
    private View[] mIndicator = new View[3];
    /**
     * Index of the tab drawn as selected, or -1 before any tab has been selected.
     */
    private int lastPosition = -1;

    /**
     * Filled either from the provider cursor or from Account before changeFragmentByTag creates
     * the token auto sign-in fragment, which copies both values into its arguments only when it is
     * first created.
     */
    private String token;
    private String passid;


    /**
     * Static, so it is shared by every instance; when true, a successful sign-in, registration or
     * auto sign-in only hides the main frame instead of binding a phone or closing.
     */
    public static boolean sIsAuthenticationDialogShown = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is resolved by name through Utils.getLayout and inflated with no parent, so
        // the dialog size comes from initHeightAndWidth rather than from the root's layout params.
        return inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_main_landscape"), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Leaves before super and before registering on the bus when the fragment is detached, so
        // no handler can run against views that were never set up.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        super.onActivityCreated(savedInstanceState);

        // Views must be looked up before anything can post events here, because the handlers and
        // showTitleText use these fields directly.
        initView();
        initHeightAndWidth();
        EventBus.getDefault().register(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean hasSignedOut = preferences.getBoolean("hassignedout", false);
        ContentResolver resolver;
        Cursor cursor = null;
        // Tries each provider authority in turn and keeps the first query that returns a non-null
        // cursor; a provider that is not installed gives null and the next one is tried.
        if (getActivity() != null && isAdded() && getActivity().getContentResolver() != null) {
            resolver = getActivity().getContentResolver();
            cursor = resolver.query(Uri.parse("content://market2345_new_account/accountnew"), null, null, null, null);
            if (cursor == null) {
                cursor = resolver.query(Uri.parse("content://com.market2345_market2345_new_account/accountnew"), null, null, null, null);
            }
            if (cursor == null) {
                cursor = resolver.query(Uri.parse("content://com.market.chenxiang_market2345_new_account/accountnew"), null, null, null, null);
            }
            if (cursor == null) {
                cursor = resolver.query(Uri.parse("content://com.androidmarket.dingzhi_market2345_new_account/accountnew"), null, null, null, null);
            }
            if (cursor == null) {
                cursor = resolver.query(Uri.parse("content://com.market2345.dingzhi_market2345_new_account/accountnew"), null, null, null, null);
            }
        }

        String cookie = "";
        String regType = "";
        if (cursor != null)
            try {
                // The values are read from the cursor's extras Bundle on each row, so after the
                // loop the fields hold what the last pass read.
                while (cursor.moveToNext()) {
                    Bundle bundle = cursor.getExtras();
                    token = bundle.getString("useraccesstoken2345");
                    passid = bundle.getString("userpassid2345");
                    regType = bundle.getString("userregtype2345");
                    cookie = bundle.getString("signincookie");

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        // Arguments must be set before the dialog is shown, since they are read here without a
        // null check. "change" forces the message-code screen. Otherwise the order is: local
        // account, then local token, then provider cookie, then provider token, the last two only
        // if the user has not signed out.
        if (getArguments().getBoolean("change", false)) {
            Log.e("lhy", "aaaaaaaaaaaa");
            changeFragmentByTag(SIGN_IN_BY_PHONE);
            showTitleText(null, null, "2345用户登录");
        } else {
            if (Account.getExistedInstance().isLocalExisted(getActivity().getApplicationContext())) {
                Log.e("lhy", "bbbbbbbbbbbb");
                changeFragmentByTag(autoSignInTag);
            } else if (Account.getExistedInstance().isLocalExistedToken(getActivity().getApplicationContext())) {
                // Overrides any provider values so the token screen gets the locally stored
                // credentials.
                token = Account.getExistedInstance().getUserInfo(Account.INFOKEY_ACCESSTOKEN, getActivity());
                passid = Account.getExistedInstance().getUserInfo(Account.INFOKEY_PASSID, getActivity());
                changeFragmentByTag(autoSigninWithTokenTag);
            } else if (!TextUtils.isEmpty(cookie) && !hasSignedOut) {
                // The provider cookie is saved into Account first so the auto sign-in screen can
                // read it when it starts.
                Account.getExistedInstance().setUserInfo(Account.INFOKEY_SIGNINCOOKIE, cookie, getActivity());
                changeFragmentByTag(autoSignInTag);
            } else if (!TextUtils.isEmpty(token) && !hasSignedOut) {
                Log.e("lhy", "cccccccccccc");
                Account.getExistedInstance().setUserInfo(Account.INFOKEY_REGTYPE, regType, getActivity());
                changeFragmentByTag(autoSigninWithTokenTag);
            } else {
                Log.e("lhy", "ddddddddddd");
                changeFragmentByTag(SIGN_IN_BY_PHONE);
                showTitleText(null, null, "2345用户登录");
            }
        }
        // Runs once per install: the flag is written right after the first commitAction, with
        // "game2345" as the id when no "gameid" argument is given.
        if (!preferences.getBoolean("firstOver", false)) {
            NetActionController.commitAction(0, null, getArguments().getString("gameid", "game2345"), getActivity().getApplicationContext());

            preferences.edit().putBoolean("firstOver", true).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists; the dialog style is also resolved by name through Utils.
        setStyle(DialogFragment.STYLE_NO_FRAME, Utils.getStyle(getActivity().getApplicationContext(), "dialog"));
    }


    /**
     * On success the dialog closes only if the account already has a phone; otherwise it moves to
     * phone binding. Failures are ignored here.
     */
    public void onEventMainThread(SignInResultEvent event) {
        if (event.success) {
            if (sIsAuthenticationDialogShown) {
                getView().findViewById(Utils.getId(getActivity(), "fl_main")).setVisibility(View.GONE);
                return;
            }

            if (!Account.getExistedInstance().hasPhone(getActivity().getApplicationContext())) {
                changeFragmentByTag(changeBindPhoneTag);
                showTitleText("绑定手机", null, "2345用户登录");
            } else {
                EventBus.getDefault().post(new CloseEvent());
            }
        }
    }

    public void onEventMainThread(AutoSigninEvent event) {
        // Ignored unless an auto sign-in screen is current, so results that arrive after the user
        // has left that screen cannot change the flow.
        if (autoSignInTag.equals(currentTag) || autoSigninWithTokenTag.equals(currentTag)) {
            if (event.success) {
                // Shows a custom toast with the signed-in user name, placed near the top of the
                // screen.
                View view = getActivity().getLayoutInflater().inflate(Utils.getLayout(getActivity(), "toast_sign_success"), null);
                TextView toastName = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_toast_name"));
                toastName.setText(Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, getActivity()));
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(view);
                toast.show();

                if (sIsAuthenticationDialogShown) {
                    getView().findViewById(Utils.getId(getActivity(), "fl_main")).setVisibility(View.GONE);
                    return;
                }
                // Phone binding is offered only off VIP channels to QQ users without a phone.
                // MainDialogEvent is posted first so the main frame is visible again before the
                // binding screen appears.
                if (!ChannelUtil.isVipChannel(getActivity().getApplicationContext()) && !Account.getExistedInstance().hasPhone(getActivity().getApplicationContext()) && Account.getExistedInstance().isQQUser(getActivity().getApplicationContext())) {
                    MainDialogEvent mainDialogEvent = new MainDialogEvent();
                    mainDialogEvent.success = true;
                    EventBus.getDefault().post(mainDialogEvent);
                    changeFragmentByTag(changeBindPhoneTag);
                    showTitleText("绑定手机", null, "");
                } else {
                    EventBus.getDefault().post(new CloseEvent());
                }
            } else {
                // Called directly rather than posted, so the main frame is restored and the
                // password screen is shown at once on a failed auto sign-in.
                onEventMainThread(new MainDialogEvent());
                onEventMainThread(new ToSigninEvent());
            }
        }

    }

    /**
     * Same outcome as a successful sign-in: bind a phone if none is known, otherwise post
     * CloseEvent.
     */
    public void onEventMainThread(RegisterResultEvent event) {
        if (event.success) {
            if (sIsAuthenticationDialogShown) {
                getView().findViewById(Utils.getId(getActivity(), "fl_main")).setVisibility(View.GONE);
                return;
            }
            if (!Account.getExistedInstance().hasPhone(getActivity().getApplicationContext())) {
                changeFragmentByTag(changeBindPhoneTag);
                showTitleText("绑定手机", null, "2345用户登录");
            } else {
                EventBus.getDefault().post(new CloseEvent());
            }
        }
    }

    public void onEventMainThread(ToBindPhoneEvent event) {
        // Only relays the request as a ChangeDialogEvent for other subscribers; this dialog's own
        // screen does not change.
        EventBus.getDefault().post(new ChangeDialogEvent());
    }

    public void onEventMainThread(ToShowAutoLoginEvent event) {
        changeFragmentByTag(progressTag);
    }

    public void onEventMainThread(ToSignupEvent event) {
        changeFragmentByTag(signUpTag);
        // Recorded after the switch, so the value set here is what SignUpBackToSignInEvent reads
        // later.
        enterSignUpFrom = event.from;
        showTitleText(null, null, "2345用户注册");
    }

    public void onEventMainThread(ToSigninEvent event) {
        changeFragmentByTag(signInTag);
        showTitleText(null, null, "2345用户登录");
    }

    public void onEventMainThread(SignUpBackToSignInEvent event) {
        // Any origin other than the password screen goes back to message-code sign-in.
        if (enterSignUpFrom == SignUpFragment.FROM_PASSWORD) {
            changeFragmentByTag(signInTag);
        } else {
            changeFragmentByTag(SIGN_IN_BY_PHONE);
        }
        showTitleText(null, null, "2345用户登录");
    }

    public void onEventMainThread(ToForgetPasswordEvent event) {
        changeFragmentByTag(forgetPasswordTag);
        // Passing forgetPasswordTag as the tag makes showTitleText show the back button, which
        // posts ToSigninEvent.
        showTitleText("找回密码", forgetPasswordTag, "2345用户登录");
    }

    public void onEventMainThread(ToSignInByPhoneEvent event) {
        changeFragmentByTag(SIGN_IN_BY_PHONE);
        showTitleText(null, null, "2345用户登录");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only rebroadcasts the new orientation for the child screens; the dialog size is not
        // recomputed here.
        ConfigurationEvent configurationEvent = new ConfigurationEvent();
        configurationEvent.orientation = newConfig.orientation;
        EventBus.getDefault().post(configurationEvent);
    }

    protected void showToast(String toastString) {
        // Empty or null text shows nothing.
        if (!TextUtils.isEmpty(toastString)) {
            Toast.makeText(getActivity().getApplicationContext(), toastString, Toast.LENGTH_LONG).show();
        }
    }

    public void initHeightAndWidth() {
        Configuration configuration = getActivity().getResources().getConfiguration();
        int dialog_width = 0;
        int dialog_height = 0;
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Displays shorter than 1080 pixels switch to a second set of ratios before the
        // orientation branch reads them.
        if (dm.heightPixels < 1080) {
            defaultDialogWdithAndHeightRatio_land = 1.1428572f;
            defaultDialogWdithRatio_land = 0.5925926f;
            defaultDialogHeightRatio_land = 0.7777778f;

            defaultDialogWdithAndHeightRatio_port = 1.1428572f;
            defaultDialogWdithRatio_port = 0.8888889f;
            defaultDialogHeightRatio_port = 0.5185185f;
        }

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 当前dialog处于横屏
            // A wide screen fixes the height and derives the width. For example, landscape
            // 1920x1080 has 1.78 >= 1.28, so height = 1080*0.75 = 810 and width = (int)(810*1.28)
            // = 1036. On 1280x720 the smaller set gives height = 560 and width = 640.
            if (((float) dm.widthPixels) / dm.heightPixels >= defaultDialogWdithAndHeightRatio_land) {
                dialog_height = (int) (dm.heightPixels * defaultDialogHeightRatio_land);
                dialog_width = (int) (dialog_height * defaultDialogWdithAndHeightRatio_land);
            } else {
                // A narrower screen fixes the width and derives the height from the same ratio, so
                // the dialog keeps one aspect ratio either way.
                dialog_width = (int) (dm.widthPixels * defaultDialogWdithRatio_land);
                dialog_height = (int) (dialog_width / defaultDialogWdithAndHeightRatio_land);
            }

        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) { // 当前dialog处于竖屏
            if (((float) dm.widthPixels) / dm.heightPixels >= defaultDialogWdithAndHeightRatio_port) {// 屏幕长宽比大于默认的长宽比
                dialog_height = (int) (dm.heightPixels * defaultDialogHeightRatio_port);
                dialog_width = (int) (dialog_height * defaultDialogWdithAndHeightRatio_port);
            } else { // 屏幕长宽比小于默认的长宽比
                // For example, portrait 1080x1920 keeps the default set since its height is not
                // under 1080. Its ratio 0.56 < 1.28, so width = (int)(1080*0.9597222) = 1036 and
                // height = (int)(1036/1.28) = 809.
                dialog_width = (int) (dm.widthPixels * defaultDialogWdithRatio_port);
                dialog_height = (int) (dialog_width / defaultDialogWdithAndHeightRatio_port);
            }
        }
        // Needs the dialog to exist, so this must run after onCreateView. If the orientation is
        // neither landscape nor portrait, both sizes stay 0.
        getDialog().getWindow().setLayout(dialog_width, dialog_height);
    }

    private void initView() {
        if (getView() == null) {
            return;
        }
        ll_title = (RelativeLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_title"));
        tv_title = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_title"));
        tv_title_content = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_title_content"));
        ll_title_text = (RelativeLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_title_text"));
        backButton = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_back"));
        titleCloseButton = (ImageView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_closebutton1"));
        titleTextCloseButton = (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_closebutton2"));
        titleGroup = (LinearLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_title_group"));
        mTitles[0] = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_code_msg_title"));
        mTitles[1] = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_password_title"));
        mTitles[2] = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_qq_title"));

        // One listener serves all three tabs and matches the clicked view by id; exceptions from
        // the switch are printed and swallowed.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (v.getId() == mTitles[0].getId()) {
                        changeFragmentByTag(SIGN_IN_BY_PHONE);
                    } else if (v.getId() == mTitles[1].getId()) {
                        changeFragmentByTag(signInTag);
                    } else if (v.getId() == mTitles[2].getId()) {
                        changeFragmentByTag(SIGN_IN_BY_QQ);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // Assumes every tab view was found in the layout, since each one is given a listener
        // without a null check.
        for (int i = 0; i < mTitles.length; i++) {
            mTitles[i].setOnClickListener(listener);
        }

        mIndicator[0] = getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "indicator_code_msg"));
        mIndicator[1] = getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "indicator_password"));
        mIndicator[2] = getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "indicator_qq"));

        View.OnClickListener closelistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        titleCloseButton.setOnClickListener(closelistener);
        titleTextCloseButton.setOnClickListener(closelistener);
        // Posts ToSigninEvent instead of switching directly, so this dialog's own handler sets
        // both the fragment and the header.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ToSigninEvent());
            }
        });

        // Contact details from PreferebceManager replace the layout's text only when non-empty.
        PreferebceManager manager = new PreferebceManager(getActivity());
        String tel = manager.getContactTel();
        String qq = manager.getContactQQ();
        if (!TextUtils.isEmpty(qq)) {
            TextView tv_contact_qq = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_contact_qq"));
            tv_contact_qq.setText(qq);
        }
        if (!TextUtils.isEmpty(tel)) {
            TextView tv_contact_tel = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_contact_tel"));
            tv_contact_tel.setText(tel);
        }

        // Hiding the QQ tab does not stop a QQ screen from being reached through
        // changeFragmentByTag.
        if (!manager.getShowQQLogin()) {
            mTitles[2].setVisibility(View.GONE);
        }


    }

    private void updateTitleSelected(String tag) {
        // Maps a tag to a tab index; any tag outside the three sign-in screens stays -1 and leaves
        // the tab row unchanged.
        int position = -1;
        if (SIGN_IN_BY_PHONE.equals(tag)) {
            position = 0;
        } else if (signInTag.equals(tag)) {
            position = 1;
        } else if (SIGN_IN_BY_QQ.equals(tag)) {
            position = 2;
        }

        if (mTitles != null && position < mTitles.length && position >= 0) {
            // Re-selecting the current tab returns early, so its style is not reset.
            if (position == lastPosition) {
                return;
            }

            mTitles[position].setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mIndicator[position].setVisibility(View.VISIBLE);

            // The old tab is restyled only after the new one is set, and only when a tab was
            // selected before.
            if (lastPosition >= 0 && lastPosition < mTitles.length) {
                mTitles[lastPosition].setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                mIndicator[lastPosition].setVisibility(View.GONE);
            }
            lastPosition = position;
        }
    }

    private void showTitleText(String title, String tag, String bottom_title) {
        // An empty title means the tab header. The sign-up bottom title shows a single text line
        // in place of the tab group, and any other bottom title shows the tabs.
        if (TextUtils.isEmpty(title)) {
            ll_title.setVisibility(View.VISIBLE);
            ll_title_text.setVisibility(View.GONE);

            if ("2345用户注册".equals(bottom_title)) {
                tv_title_content.setVisibility(View.VISIBLE);
                titleGroup.setVisibility(View.GONE);
            } else {
                tv_title_content.setVisibility(View.GONE);
                titleGroup.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-empty title switches to the plain text header. bottom_title is not read on
            // this branch, and only the forgot-password tag shows the back button.
            ll_title.setVisibility(View.GONE);
            ll_title_text.setVisibility(View.VISIBLE);

            tv_title.setText(title);

            if (forgetPasswordTag.equals(tag)) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
    }

    private void changeFragmentByTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        // Reuses a fragment already added under the tag, so each screen keeps its state between
        // switches and is created at most once per tag.
        Fragment currentFragment = fm.findFragmentByTag(tag);
        Fragment previousFragment = fm.findFragmentByTag(currentTag);
        FragmentTransaction transaction = fm.beginTransaction();

        if (null == currentFragment) {
            if (signInTag.equals(tag)) {
                currentFragment = new SignInFragment();
            } else if (signUpTag.equals(tag)) {
                currentFragment = new SignUpFragment();
            } else if (changeBindPhoneTag.equals(tag)) {
                currentFragment = new BingTelFragment();
            } else if (autoSignInTag.equals(tag)) {
                currentFragment = new AutoLoginFragment();
            } else if (forgetPasswordTag.equals(tag)) {
                currentFragment = new ForgotPwdFragment();
            } else if (progressTag.equals(tag)) {
                currentFragment = new ProgressFragment();
            } else if (autoSigninWithTokenTag.equals(tag)) {
                currentFragment = new AutoLoginFragment();
                Bundle args = currentFragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                    currentFragment.setArguments(args);
                }
                args.putBoolean("isCookieLogin", false);
                args.putString("token", token);
                args.putString("passid", passid);
            } else if (SIGN_IN_BY_PHONE.equals(tag)) {
                currentFragment = new SignInByMsgCodeFragment();
            } else if (SIGN_IN_BY_QQ.equals(tag)) {
                currentFragment = new QQSignInFragment();
            }
            // New fragments go into the "content" container under their tag, which later lookups
            // rely on.
            transaction.add(Utils.getId(getActivity().getApplicationContext(), "content"), currentFragment, tag);
        }

        updateTitleSelected(tag);

        // When the requested tag is already current, previous and current are the same fragment,
        // so it is hidden and then shown again in the same transaction.
        if (previousFragment != null) {
            transaction.hide(previousFragment);
        }
        transaction.show(currentFragment);
        // commit is asynchronous, but currentTag updates at once so the next call hides this
        // fragment.
        transaction.commit();
        currentTag = tag;
    }

    int paddingFrameLeft = 0;
    int paddingFrameTop = 0;
    int paddingFrameRight = 0;
    int paddingFrameBottom = 0;


    @Override
    public void onDismiss(DialogInterface dialog) {
        // isClosed makes sure MainDialogCloseEvent is posted once, whether onDismiss or onDestroy
        // runs first.
        if (!isClosed) {
            EventBus.getDefault().post(new MainDialogCloseEvent());
            isClosed = true;
        }

        // Unregistering here and in onDestroy stops bus events from reaching a dialog that is
        // going away.
        EventBus.getDefault().unregister(this);
        super.onDismiss(dialog);
    }

    boolean isClosed = false;

    @Override
    public void onDestroy() {
        if (!isClosed) {
            EventBus.getDefault().post(new MainDialogCloseEvent());
            isClosed = true;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(CloseEvent event) {
        // Allows closing even after the activity has saved its state, because CloseEvent can
        // arrive from background work at any time.
        dismissAllowingStateLoss();
    }

    public void onEventMainThread(ProgressDialogEvent event) {
        // Swaps the main frame for the progress frame. MainDialogEvent swaps them back.
        getView().findViewById(Utils.getId(getActivity(), "fl_main")).setVisibility(View.GONE);
        getView().findViewById(Utils.getId(getActivity(), "fl_progress")).setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(MainDialogEvent event) {
        // Also called directly by the failed auto sign-in path, not only through the bus.
        getView().findViewById(Utils.getId(getActivity(), "fl_main")).setVisibility(View.VISIBLE);
        getView().findViewById(Utils.getId(getActivity(), "fl_progress")).setVisibility(View.GONE);
    }
}
