// Stand-in for the Ipaynow plugin SDK (com.ipaynow.plugin.api.IpaynowPlugin): a billing service that pays
// nothing. pay() shows the loading dialog, then answers the receiver on the main thread with respCode "02"
// (the user cancelled); respCode, errorCode and respMsg hold that unpaid answer.
package com.ipaynow.plugin.api;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;

/**
 * One shared instance keeps the context from init, used by getDefaultLoading, and the dialog and
 * receiver from the chained setters; pay's posted answer reads these only when it runs, so
 * onActivityDestroy before then drops it.
 */
public class IpaynowPlugin {
    static String respCode = "02", errorCode = "", respMsg = "用户取消支付";
    private static final IpaynowPlugin instance = new IpaynowPlugin();
    private Context context;
    private Dialog loading;
    private ReceivePayResult receiver;

    public static IpaynowPlugin getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Dialog getDefaultLoading() {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        return dialog;
    }

    public IpaynowPlugin setCustomLoading(Dialog loading) {
        this.loading = loading;
        return this;
    }

    public IpaynowPlugin setCallResultReceiver(ReceivePayResult receiver) {
        this.receiver = receiver;
        return this;
    }

    public void pay(String data) {
        if (loading != null) {
            loading.show();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loading != null && loading.isShowing()) {
                    loading.dismiss();
                }
                ResponseParams response = new ResponseParams();
                response.respCode = respCode;
                response.errorCode = errorCode;
                response.respMsg = respMsg;
                if (receiver != null) {
                    receiver.onIpaynowTransResult(response);
                }
            }
        });
    }

    public void onActivityDestroy() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        loading = null;
        receiver = null;
    }
}
