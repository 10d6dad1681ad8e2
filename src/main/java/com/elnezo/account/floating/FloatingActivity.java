/*
 * Hosts the floating account panel, a tabbed screen whose radio buttons swap fragments in one
 * content container. The launch intent's "type" extra picks the first tab. Checking a radio button
 * fires the group listener, which calls changeFragmentByTag; that method reuses a fragment found
 * by tag or creates one, hides the previous page and records the new tag in currentTag. Pages that
 * are BackHandledFragment instances are remembered so the back key can return sub-pages to the
 * personal center. Payment results arrive in onActivityResult and are rebroadcast on EventBus, for
 * which the activity registers in onCreate and unregisters in onDestroy.
 */
package com.elnezo.account.floating;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.floating.fragment.BackHandledFragment;
import com.elnezo.account.floating.fragment.BindTelFragment;
import com.elnezo.account.floating.fragment.ChangePasswordFragment;
import com.elnezo.account.floating.fragment.CustomerServiceFragment;
import com.elnezo.account.floating.fragment.EventFragment;
import com.elnezo.account.floating.fragment.GiftFragment;
import com.elnezo.account.floating.fragment.PayFragment;
import com.elnezo.account.floating.fragment.PrivateFragment;
import com.elnezo.account.floating.fragment.VoucherFragment;
import com.elnezo.account.floating.image.ImageLoader;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.ChargeSuccessEvent;
import com.elnezo.account.model.event.UnionPayFinishEvent;
import com.elnezo.util.Utils;
import com.ipaynow.plugin.api.IpaynowPlugin;

import de.greenrobot.event.EventBus;

public class FloatingActivity extends FragmentActivity implements BackHandledFragment.BackHandledInterface {

    /**
     * Each tag is both the FragmentManager tag a page is added under and the key
     * changeFragmentByTag dispatches on, so two pages must not share a value.
     */
    public static String giftFragmentTag = "giftFragmentTag";// 礼包
    public static String privateFragmentTag = "privateFragmentTag";// 个人中心
    public static String changePasswordFragmentTag = "changePasswordFragmentTag";// 修改密码
    public static String bindTelFragmentTag = "bindingTelFragmentTag";// 绑定手机
    public static String customerServiceFragmentTag = "customerServiceFragmentTag";// 客服中心
    public static String voucherFragmentTag = "voucherFragmentTag";// 代金券
    public static String payFragmentTag = "payFragmentTag";// 支付
    public static String eventFragmentTag = "eventFragmentTag";// 活动

    private RadioButton rb_gift, rb_private, rb_pay, rb_event;
    private LinearLayout ll_back, ll_top;
    private TextView username, tv_authen;
    /**
     * Tag of the page shown last; changeFragmentByTag reads it to find the fragment to hide and
     * then overwrites it.
     */
    private String currentTag;
    private ImageView avartar;
    /**
     * Last shown page that is a BackHandledFragment; onBackPressed decides by its type, and pages
     * of other types leave it unchanged.
     */
    private BackHandledFragment mBackHandedFragment;
    private Configuration configuration;
    /**
     * One-shot flag: the personal tab's listener consumes it to open the phone binding page
     * instead of the personal center, then clears it.
     */
    private boolean toBindPhone = false;// 是否直接跳转绑定手机

    /**
     * Outcome of the last payment result: 0 cancel, 1 success, 2 fail; an unrecognized pay_result
     * leaves the previous value in place.
     */
    public int unionPayResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is picked from the orientation at creation time.
        configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(Utils.getLayout(this, "activity_floating_landscape"));
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(Utils.getLayout(this, "activity_floating_portrait"));
        }
        // 初始化ipaynow
        IpaynowPlugin.getInstance().init(this);
        // initView must run before the type dispatch below, because setChecked only switches pages
        // once the group listener is installed, and initClickListener uses the views initView
        // finds.
        initView();
        initClickListener();
        String type = getIntent().getStringExtra("type");
        // Checking a radio button fires the group listener, which shows the matching page; for
        // bindPhone the flag is set first so that listener opens the binding page. An absent or
        // unknown type checks nothing, so no page is shown until the user picks a tab.
        if ("个人中心".equals(type)) {
            rb_private.setChecked(true);
        } else if ("礼包".equals(type)) {
            rb_gift.setChecked(true);
        } else if ("代金券".equals(type)) {
            rb_pay.setChecked(true);
        } else if ("活动".equals(type)) {
            rb_event.setChecked(true);
        } else if ("bindPhone".equals(type)) {
            // 直接跳转绑定手机
            toBindPhone = true;
            rb_private.setChecked(true);
        }
        // onDestroy undoes this registration.
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus calls this on the main thread for each posted ChargeSuccessEvent, following its
     * onEventMainThread naming convention; it re-reads the stored coin balance.
     */
    public void onEventMainThread(ChargeSuccessEvent event) {
        String balance = Account.getExistedInstance().getUserInfo(Account.INFOKEY_COINNUM, this);
        // A missing coin count is taken as "0"; a non-numeric value would still make
        // Integer.parseInt throw a NumberFormatException.
        if (TextUtils.isEmpty(balance)) {
            balance = "0";
        }
        if (Integer.parseInt(balance) > 100000) {
            double tenThousands = Integer.parseInt(balance) * 1.0 / 10000;
            String balanceText = tenThousands + "万";
        }
        getResources().getString(Utils.getString(this, "user_coin_num"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        ll_back = (LinearLayout) findViewById(Utils.getId(this, "ll_back"));
        ll_top = (LinearLayout) findViewById(Utils.getId(this, "ll_top"));

        username = (TextView) findViewById(Utils.getId(this, "username"));
        // The header shows the stored user name.
        username.setText(Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, this));

        tv_authen = (TextView) findViewById(Utils.getId(this, "authentication"));
        String balance = Account.getExistedInstance().getUserInfo(Account.INFOKEY_COINNUM, this);
        if (TextUtils.isEmpty(balance)) {
            balance = "0";
        }
        if (Integer.parseInt(balance) > 100000) {
            double tenThousands = Integer.parseInt(balance) * 1.0 / 10000;
            String balanceText = tenThousands + "万";
        }
        avartar = (ImageView) findViewById(Utils.getId(this, "avartar"));
        avartar.setBackgroundDrawable(getResources().getDrawable(
                Utils.getDrawable(this, "_2345icon")));
        // The same bundled icon serves as the placeholder bitmap passed to the loader; the cast
        // requires that resource to decode as a BitmapDrawable.
        BitmapDrawable defalutLoading = (BitmapDrawable) getResources()
                .getDrawable(Utils.getDrawable(this, "_2345icon"));
        // Hands the stored avatar URL and the placeholder bitmap to the shared ImageLoader, which
        // fills the avatar view.
        ImageLoader.getInstance(
                3,
                ImageLoader.Type.LIFO,
                getApplicationContext()).loadImage(
                Account.getExistedInstance()
                        .getUserInfo(Account.INFOKEY_AVARTARURL, this), avartar,
                true, defalutLoading.getBitmap());

        rb_gift = (RadioButton) findViewById(Utils.getId(this, "rb_gift"));
        rb_private = (RadioButton) findViewById(Utils.getId(this, "rb_private"));
        rb_pay = (RadioButton) findViewById(Utils.getId(this, "rb_pay"));
        rb_event = (RadioButton) findViewById(Utils.getId(this, "rb_event"));
        MyRadioGroup rgroup = (MyRadioGroup) findViewById(Utils.getId(this,
                "rgroup"));
        // Each callback compares checkedId with ids looked up by name, so the mapping from tab to
        // page lives only here; note that the pay tab opens the voucher page, not the pay page.
        rgroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {

                if (checkedId == Utils.getId(FloatingActivity.this, "rb_gift")) {
                    changeFragmentByTag(giftFragmentTag);
                } else if (checkedId == Utils.getId(FloatingActivity.this,
                        "rb_private")) {
                    // Example: gotoBindPhone on the gift tab sets the flag and checks the personal
                    // tab; this branch opens the binding page and clears the flag, so a later tap
                    // on the personal tab shows the personal center.
                    if (toBindPhone) {
                        changeFragmentByTag(bindTelFragmentTag);
                        toBindPhone = false;
                    } else {
                        changeFragmentByTag(privateFragmentTag);
                    }
                } else if (checkedId == Utils.getId(FloatingActivity.this,
                        "rb_pay")) {
                    changeFragmentByTag(voucherFragmentTag);
                } else if (checkedId == Utils.getId(FloatingActivity.this,
                        "rb_event")) {
                    changeFragmentByTag(eventFragmentTag);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 实名认证
        if (tv_authen != null) {
            tv_authen.setTextColor(getResources().getColor(
                    Utils.getColor(getApplicationContext(), "color_white")));
            tv_authen.setBackgroundResource(Utils.getDrawable(
                    getApplicationContext(), "selector_authentication"));

            if (Account.getExistedInstance().isRealName(
                    getApplicationContext())) {
                tv_authen.setText("已认证");
            } else {
                tv_authen.setText("实名认证");
            }
        }
    }

    private void initClickListener() {
        ll_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping the header area selects the personal tab, which switches pages through the group
        // listener.
        ll_top.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rb_private.setChecked(true);
            }
        });
        // 实名认证
        tv_authen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FloatingActivity.this,
                        AuthenticationActivity.class);
                // An already verified account opens the same screen with key_show_authen_info set
                // to true.
                if (Account.getExistedInstance()
                        .isRealName(getApplicationContext()))
                    intent.putExtra("key_show_authen_info", true);
                startActivity(intent);
            }
        });
    }

    /**
     * 去绑定手机
     */
    public void gotoBindPhone() {
        // The flag has to be set before setChecked, because the checked-change listener reads it
        // while handling the selection. An already checked tab fires no change, so the page is
        // opened here.
        if (rb_private.isChecked()) {
            // Opens the binding page directly and leaves toBindPhone false.
            changeFragmentByTag(bindTelFragmentTag);
            return;
        }
        toBindPhone = true;
        rb_private.setChecked(true);
    }

    /**
     * Switches the content area to the page for tag, creating it and adding it under that tag on
     * first use, then reusing that instance on later calls; a null or empty tag does nothing.
     */
    public void changeFragmentByTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = null, fragmentToHide = null;
        fragment = manager.findFragmentByTag(tag);
        fragmentToHide = manager.findFragmentByTag(currentTag);
        FragmentTransaction trans = manager.beginTransaction();
        if (fragment == null) {
            if (giftFragmentTag.equals(tag)) {
                fragment = new GiftFragment();
            } else if (privateFragmentTag.equals(tag)) {
                fragment = new PrivateFragment();
            } else if (changePasswordFragmentTag.equals(tag)) {
                fragment = new ChangePasswordFragment();
            } else if (bindTelFragmentTag.equals(tag)) {
                fragment = new BindTelFragment();
            } else if (customerServiceFragmentTag.equals(tag)) {
                fragment = new CustomerServiceFragment();
            } else if (voucherFragmentTag.equals(tag)) {
                fragment = new VoucherFragment();
            } else if (payFragmentTag.equals(tag)) {
                fragment = new PayFragment();
            } else if (eventFragmentTag.equals(tag)) {
                fragment = new EventFragment();
            }
            // Only newly created pages are added to the container; existing ones are only shown
            // again.
            trans.add(Utils.getId(this, "content"), fragment, tag);
        }
        if (fragmentToHide != null) {
            trans.hide(fragmentToHide);
            // 销毁paynow的fragment
            if (fragmentToHide instanceof PayFragment) {
                trans.remove(fragmentToHide);
            }
        }
        // When tag equals currentTag, the same fragment is hidden and then shown in one
        // transaction, so it stays visible.
        trans.show(fragment);
        trans.commit();
        // Only BackHandledFragment pages update the back target; any other page keeps the previous
        // one.
        if (fragment instanceof BackHandledFragment) {
            setSelectedFragment((BackHandledFragment) fragment);
        }
        // Recorded after the commit so the next call hides this page.
        currentTag = tag;
    }

    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // The binding, password, customer service and pay pages step back to the personal center
        // without finishing; the voucher page handles back itself; anything else falls through to
        // the default, which finishes the activity. Switching pages here does not change which
        // radio button is checked.
        if (mBackHandedFragment != null
                && mBackHandedFragment instanceof ChangePasswordFragment) {// 修改密码
            changeFragmentByTag(privateFragmentTag);
        } else if (mBackHandedFragment != null
                && mBackHandedFragment instanceof BindTelFragment) {// 绑定手机
            changeFragmentByTag(privateFragmentTag);
        } else if (mBackHandedFragment != null
                && mBackHandedFragment instanceof CustomerServiceFragment) {// 客服中心
            changeFragmentByTag(privateFragmentTag);
        } else if (mBackHandedFragment != null
                && mBackHandedFragment instanceof PayFragment) {// 支付
            changeFragmentByTag(privateFragmentTag);
        } else if (mBackHandedFragment != null
                && mBackHandedFragment instanceof VoucherFragment) {// 代金券
            ((VoucherFragment) mBackHandedFragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        // Example: pay_result "fail" sets unionPayResult to 2, which is then posted in a
        // UnionPayFinishEvent to EventBus subscribers.
        String msg = data.getStringExtra("pay_result");
        if ("cancel".equals(msg)) {
            unionPayResult = 0;
        } else if ("fail".equals(msg)) {
            unionPayResult = 2;
        } else if ("success".equals(msg)) {
            unionPayResult = 1;
        }
        UnionPayFinishEvent event = new UnionPayFinishEvent();
        event.result = unionPayResult;
        EventBus.getDefault().post(event);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
