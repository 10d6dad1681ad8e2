/*
 * Shows a screen prompting a QQ user to bind a phone number. Its one link posts a CloseEvent on
 * EventBus and then opens FloatingActivity with the "type" extra set to "bindPhone".
 */
package com.elnezo.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

public class QQLoginBingTelFragment extends BaseFragment {

    private TextView tv_goto_bind;

    /**
     * The factory attaches an empty argument Bundle, so getArguments() is non-null but holds no
     * keys.
     */
    public static QQLoginBingTelFragment newInstance() {
        QQLoginBingTelFragment fragment = new QQLoginBingTelFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public QQLoginBingTelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(Utils.getLayout(getActivity()
                .getApplicationContext(), "fragment_qqlogin_bindphone"), container, false);
        initView(view);

        return view;
    }

    private void initView(View view) {
        // The view id is looked up by name through Utils, like the layout, so both resources are
        // resolved at run time.
        tv_goto_bind = (TextView) view.findViewById(Utils.getId(getActivity().getApplicationContext(),"tv_goto_bind"));
        tv_goto_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CloseEvent is posted before startActivity, so subscribers are signalled
                // before FloatingActivity is launched.
                EventBus.getDefault().post(new CloseEvent());
                Intent intent = new Intent(getActivity(), FloatingActivity.class);
                intent.putExtra("type", "bindPhone");
                startActivity(intent);

            }
        });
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
