/*
 * Shows a prompt that leads the user to bind a phone number, with wording that depends on whether
 * the account is a QQ user. Tapping the go-to-bind button first posts a CloseEvent on the default
 * EventBus to close the current dialog, and then starts FloatingActivity with the extra "type" set
 * to "bindPhone" to begin the binding flow.
 */
package com.elnezo.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

/**
 * Description:
 * 绑定手机号引导绑定页面
 */

public class BingTelFragment extends BaseFragment {
    private TextView tvTip1;
    private TextView tvTip2;
    private TextView tv_goto_bind;

    public BingTelFragment() {
        // Required empty public constructor
    }

    public static BingTelFragment newInstance() {
        // The arguments bundle is attached but empty; nothing reads a value from it.
        BingTelFragment fragment = new BingTelFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The same layout, resolved by name, is used for QQ users and for everyone else; only the
        // tip text and the second tip's visibility differ.
        View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_qqlogin_bindphone"), container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        tv_goto_bind = (TextView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_goto_bind"));
        tvTip1 = (TextView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "bindphone_tip1"));
        tvTip2 = (TextView) view.findViewById(Utils.getId(getActivity().getApplicationContext(), "bindphone_tip2"));
        tv_goto_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭当前对话框
                EventBus.getDefault().post(new CloseEvent());

                // 打开悬浮窗页面，开启绑定手机流程
                Intent intent = new Intent(BingTelFragment.this.getActivity(), FloatingActivity.class);
                // The "type" extra tells FloatingActivity which flow to open.
                intent.putExtra("type", "bindPhone");
                startActivity(intent);
            }
        });

        // QQ users get the tip string parsed as HTML and the second tip shown. Other users get the
        // plain bind prompt, and the second tip is set to GONE so it takes up no space.
        if (Account.getExistedInstance().isQQUser(getActivity().getApplicationContext())) {
            tvTip1.setText(Html.fromHtml(getString(Utils.getString(getActivity().getApplicationContext(), "qqlogin_bindphone_tip"))));
            tvTip2.setVisibility(View.VISIBLE);
        } else {
            tvTip1.setText(Utils.getString(getActivity().getApplicationContext(), "please_goto_bind_tel"));
            tvTip2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
