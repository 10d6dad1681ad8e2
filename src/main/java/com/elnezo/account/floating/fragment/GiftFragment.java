/*
 * Shows the signed-in user's game gift packs in a list, lets the user claim a pack, and shows the
 * claimed code in a dialog. onCreateView sets up the views, the empty giftInfos list and the
 * PreferebceManager before getGiftData sends the encoded list request. The reply replaces
 * giftInfos and posts to handler, which attaches or refreshes the adapter. A row's button calls
 * getGift, whose reply changes that row's btnStatus, may open a dialog, then refreshes the list
 * through the same handler. The fragment registers on EventBus while its view is built and
 * unregisters in onDestroy, so a CloseEvent can close the phone-binding dialog.
 */
package com.elnezo.account.floating.fragment;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.floating.http.GiftController;
import com.elnezo.account.floating.http.GiftInfo;
import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.http.DataUtils;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state moves between four panes: a progress bar, a no-gift image, a retry panel, and the
 * list. When all three flags passed to showView are false, the list is what remains visible.
 */
public class GiftFragment extends BackHandledFragment {
    /**
     * Rows read this list by position on every adapter call, so it is reassigned only when a
     * non-empty list arrives. getGift changes entries in place.
     */
    private List<GiftInfo> giftInfos;

    private ListView lv_gift;
    private ImageView iv_nogift;
    private LinearLayout progressbar, ll_no_data;
    private GiftAdapter giftAdapter;
    private Button no_data_retry;
    private TextView tv_title, textView;
    private View devide;
    /**
     * The first message for each list view creates the adapter and attaches it to the list; later
     * messages only call notifyDataSetChanged. The adapter reads the giftInfos field on every call,
     * so replacing the list reference is enough for the refresh to see new data.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (lv_gift.getAdapter() == null) {
                giftAdapter = new GiftAdapter();
                lv_gift.setAdapter(giftAdapter);
            } else {
                giftAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * One holder is shared by the whole fragment. getView overwrites it on each call before using
     * it.
     */
    private ViewHolder holder;
    /**
     * Created in onCreateView before getGiftData runs, because both request builders read the game
     * id from it.
     */
    private PreferebceManager preferebceManager;
    /**
     * The dialogs are kept in fields so their own click listeners can dismiss them, and so
     * onEventMainThread can find the binding dialog.
     */
    private Dialog bindingTelDialog;
    private Dialog giftSuccessDialog;
    private Dialog download2345dialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getLayout(getActivity(), "fragment_floating"), container, false);
        // A view made again for the same fragment finds it registered already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView(view);
        initListener();
        // In portrait the title and its divider are hidden. Other orientations leave them as the
        // layout defines them.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            tv_title.setVisibility(View.GONE);
            devide.setVisibility(View.GONE);
        }
        // Starts empty so giftInfos is never null before the first reply. preferebceManager must
        // be assigned before the next line, since getGiftData reads the game id from it.
        giftInfos = new ArrayList<>();
        preferebceManager = new PreferebceManager(getActivity());
        getGiftData();
        return view;
    }

    private void initListener() {

        // Retry repeats the whole load, including showing the progress bar again.
        no_data_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGiftData();
            }
        });
    }

    private void initView(View view) {
        lv_gift = (ListView) view.findViewById(Utils.getId(getActivity(), "lv_gift"));
        iv_nogift = (ImageView) view.findViewById(Utils.getId(getActivity(), "iv_nogift"));
        progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "progressbar"));
        ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "no_data"));
        no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(), "no_data_retry"));
        tv_title = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_title"));
        devide = view.findViewById(Utils.getId(getActivity(), "devide"));

    }

    private void getGiftData() {
        // Progress is shown first. Each callback branch then replaces it with exactly one outcome.
        showView(true, false, false);
        JSONObject request = null;
        String json = null;
        try {
            request = new JSONObject();
            // Request shape is {"request":{"uid":...},"sdkInfo":...}, and the whole object is
            // passed through DataUtils.strCode before sending.
            request.put("uid",
                    Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, getActivity()));
            Log.i("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, getActivity()));
            JSONObject data = new JSONObject();
            data.put("request", request);

            data.put("sdkInfo",
                    DataUtils.getSDKInfo(preferebceManager.getGameId(), getActivity().getApplicationContext()));
            Log.i("data", data.toString());

            json = DataUtils.strCode(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If building the JSON threw, json stays null and no request is sent. The progress bar
        // then stays visible.
        if (!TextUtils.isEmpty(json)) {
            new GiftController().getGift(getActivity(), json, new GiftController.GiftCallback() {
                @Override
                public void giftResult(boolean success, String msg, List<GiftInfo> list) {
                    // Three outcomes: success with rows shows the list, success with no rows shows
                    // the no-gift image, and failure shows the retry panel.
                    if (success) {
                        if (list != null && !list.isEmpty()) {
                            giftInfos = list;
                            showView(false, false, false);
                            // The message value is ignored. Any message attaches or refreshes the
                            // adapter.
                            handler.sendEmptyMessage(0);
                        } else {
                            showView(false, true, false);
                        }
                    } else {
                        showView(false, false, true);
                    }
                }

                @Override
                public void refreshGiftResult(int code, String msg, String giftCode, int giftSend, int giftTotal) {

                }
            });
        }
    }

    /**
     * Each view is visible only when its own flag is true. For example, (false, true, false) hides
     * the progress bar and retry panel and shows the no-gift image.
     */
    private void showView(boolean progress, boolean noGift, boolean noData) {
        progressbar.setVisibility(progress ? View.VISIBLE : View.GONE);
        iv_nogift.setVisibility(noGift ? View.VISIBLE : View.GONE);
        ll_no_data.setVisibility(noData ? View.VISIBLE : View.GONE);
    }


    class GiftAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count follows whichever list giftInfos points to at the time of the call.
            return giftInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row inflates item_gift and caches its text views in the tag. A recycled row
            // takes its holder back from the tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), Utils.getLayout(getActivity(), "item_gift"), null);
                holder = new ViewHolder();
                holder.gift_title = (TextView) convertView.findViewById(Utils.getId(getActivity(), "gift_title"));
                holder.gift_content = (TextView) convertView.findViewById(Utils.getId(getActivity(), "gift_content"));
                holder.gift_over_time = (TextView) convertView.findViewById(Utils.getId(getActivity(), "gift_over_time"));
                holder.gift_get = (TextView) convertView.findViewById(Utils.getId(getActivity(), "gift_get"));
                holder.gift_use = (TextView) convertView.findViewById(Utils.getId(getActivity(), "gift_use"));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.gift_title.setText(giftInfos.get(position).name);
            // The Chinese labels are prefixes for details, expiry time and usage. The values come
            // straight from the row's GiftInfo.
            holder.gift_content.setText("礼包详情:" + giftInfos.get(position).content);
            holder.gift_over_time.setText("过期时间:" + giftInfos.get(position).endDate);
            holder.gift_use.setText("使用方法" + giftInfos.get(position).tip);
            // Status 4 shows a copy-code label, status 2 a sold-out label, and status 1 a grab
            // label, each with its own background selector.
            if (giftInfos.get(position).btnStatus == 4) {
                holder.gift_get.setText("复制礼包码");
                holder.gift_get.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_submitbutton"));
            } else if (giftInfos.get(position).btnStatus == 2) {
                holder.gift_get.setText("抢光了");
                holder.gift_get.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_canclebinding_button"));
            } else if (giftInfos.get(position).btnStatus == 1) {
                holder.gift_get.setText("抢礼包");
                holder.gift_get.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_getgift"));
            }
            // A new listener is set on every bind, so the captured position always matches the row
            // currently shown.
            holder.gift_get.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rapid repeat taps are dropped before any status check.
                    if (Utils.isFastDoubleClick()) {
                        return;
                    }
                    if (giftInfos.get(position).btnStatus == 2) {
                        return;
                    } else if (giftInfos.get(position).btnStatus == 4) {
                        // A row already holding a code shows it locally. Without a stored code the
                        // claim request is sent again, and the server reply supplies the code.
                        if (giftInfos.get(position).userGiftCode != null && !TextUtils.isEmpty(giftInfos.get(position).userGiftCode)) {
                            createSuccessDialog(giftInfos.get(position).userGiftCode);
                        } else {
                            getGift(position);
                        }

                    } else if (giftInfos.get(position).btnStatus == 1) {
                        // After a first successful claim, the next status-1 tap shows the download
                        // dialog once, if that package is not installed, and records the click.
                        // For example, with the first-success flag true, the click flag false and
                        // the package missing, the dialog appears and nothing is claimed. A later
                        // tap then claims.
                        if (preferebceManager.getFirstSuccessGet()) {
                            if (!preferebceManager.getGetGiftClick() && Utils.notInstalled(getActivity(), "com.market2345")) {
                                createDownLoad2345Dialog();
                                preferebceManager.setGetGiftClick(true);
                            } else {
                                getGift(position);
                            }
                        } else {
                            getGift(position);
                        }
                    }
                }
            });
            return convertView;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Sends a claim for one row. The request is the list request plus that row's giftId.
     */
    private void getGift(final int position) {
        JSONObject request = null;
        String json = null;
        try {
            request = new JSONObject();
            request.put("uid",
                    Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, getActivity()));
            request.put("giftId", giftInfos.get(position).giftId);
            JSONObject data = new JSONObject();
            data.put("request", request);

            data.put("sdkInfo",
                    DataUtils.getSDKInfo(preferebceManager.getGameId(), getActivity().getApplicationContext()));
            Log.i("dats", data.toString());
            json = DataUtils.strCode(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("json", json);
        // The claim goes through refreshGift. Only refreshGiftResult carries its outcome, so
        // giftResult is left empty.
        if (!TextUtils.isEmpty(json)) {
            new GiftController().refreshGift(getActivity(), json, new GiftController.GiftCallback() {
                @Override
                public void giftResult(boolean success, String msg, List<GiftInfo> list) {
                }

                @Override
                public void refreshGiftResult(int code, String msg, String giftCode, int giftSend, int giftTotal) {
                    // An answer that comes after the screen was left is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    // code 5 marks the row with status 2 and shows the server message. code 0 or 4
                    // marks it with status 4, but the success dialog and the first-success flag
                    // depend on a non-null giftCode. code 9 asks the user to bind a phone. Every
                    // other value only shows the message.
                    if (code == 5) {
                        giftInfos.get(position).btnStatus = 2;
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    } else if (code == 0 || code == 4) {
                        giftInfos.get(position).btnStatus = 4;
                        if (giftCode != null) {
                            preferebceManager.setFirstSuccessGet(true);
                            createSuccessDialog(giftCode);
                        }
                    } else if (code == 9) {
                        createBindingTelDialog();
                    } else {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                    // The list is refreshed after every code, so a changed btnStatus redraws that
                    // row's button.
                    handler.sendEmptyMessage(1);
                }
            });
        }
    }

    /**
     * Plain field holder attached to each row view as its tag, so findViewById runs only when a
     * row is first inflated.
     */
    public static class ViewHolder {
        public TextView gift_title;
        public TextView gift_rest;
        public TextView gift_content;
        public TextView gift_over_time;
        public TextView gift_get;
        public TextView gift_use;
    }

    /**
     * The cancel button only dismisses the dialog. The download button opens a fixed APK address
     * in the browser, then dismisses.
     */
    private void createDownLoad2345Dialog() {
        download2345dialog = new Dialog(getActivity(), Utils.getStyle(getActivity(), "dialog_belongto2345"));
        View view = LayoutInflater.from(getActivity()).inflate(Utils.getLayout(getActivity(), "dialog_downloading_2345"), null);

        view.findViewById(Utils.getId(getActivity(), "tv_cancle")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download2345dialog.dismiss();
            }
        });
        view.findViewById(Utils.getId(getActivity(), "tv_downloading")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openUrlWithBrowser("https://download.example/market/sdk_gift_ad.apk", getActivity());
                download2345dialog.dismiss();
            }
        });
        download2345dialog.setContentView(view);
        download2345dialog.show();
    }

    protected void createSuccessDialog(String userGiftCode) {

        // A new dialog is built on every call, and the field points to the most recent one.
        giftSuccessDialog = new Dialog(getActivity(), Utils.getStyle(getActivity(), "dialog_belongto2345"));
        View view = LayoutInflater.from(getActivity()).inflate(Utils.getLayout(getActivity(), "dialog_get_gift_success"), null);
        final TextView giftCodeView = (TextView) view.findViewById(Utils.getId(getActivity(), "gift_code"));
        giftCodeView.setText(userGiftCode);
        view.findViewById(Utils.getId(getActivity(), "button")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giftSuccessDialog.dismiss();
            }
        });

        view.findViewById(Utils.getId(getActivity(), "copy")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy button copies the text shown in the dialog, which is the code passed
                // in, and confirms with a short toast.
                Utils.copy(getActivity(), giftCodeView.getText());
                Toast.makeText(getActivity(), "复制成功", Toast.LENGTH_SHORT).show();
            }
        });
        giftSuccessDialog.setContentView(view);
        // Both orientations set the same window size of 280 by 225 dp, converted to pixels by
        // Utils.dip2px.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            giftSuccessDialog.getWindow().setLayout(Utils.dip2px(getActivity(), 280),
                    Utils.dip2px(getActivity(), 225));
        } else {

            giftSuccessDialog.getWindow().setLayout(Utils.dip2px(getActivity(), 280),
                    Utils.dip2px(getActivity(), 225));
        }
        giftSuccessDialog.show();
    }

    private void createBindingTelDialog() {
        bindingTelDialog = new Dialog(getActivity(), Utils.getStyle(getActivity(), "dialog_belongto2345"));
        View view = LayoutInflater.from(getActivity()).inflate(Utils.getLayout(getActivity(), "dialog_binding_tel"), null);

        view.findViewById(Utils.getId(getActivity(), "tv_cancle")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindingTelDialog.dismiss();
            }
        });
        view.findViewById(Utils.getId(getActivity(), "tv_binding")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Binding opens only when the host activity is a FloatingActivity. The dialog is
                // dismissed in either case.
                if (getActivity() instanceof FloatingActivity) {
                    ((FloatingActivity) getActivity()).gotoBindPhone();
                }
                bindingTelDialog.dismiss();
            }
        });
        bindingTelDialog.setContentView(view);
        bindingTelDialog.show();

    }

    /**
     * Called on the main thread for each posted CloseEvent. Only the binding dialog is closed, and
     * only if it exists and is showing.
     */
    public void onEventMainThread(CloseEvent closeEvent) {
        if (bindingTelDialog != null && bindingTelDialog.isShowing()) {
            bindingTelDialog.dismiss();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the guarded register in onCreateView. The registration lasts across view
        // rebuilds and ends here.
        EventBus.getDefault().unregister(this);
    }
}
