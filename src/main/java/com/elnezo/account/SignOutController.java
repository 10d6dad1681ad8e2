/*
 * Signs out by way of an inner Account subclass whose signOutProxy calls Account's signOut with
 * the given context.
 */
package com.elnezo.account;

import android.content.Context;

import com.elnezo.account.model.Account;

public class SignOutController {
    public void signOut(Context context){
        new AccountAignOutProxy().signOutProxy(context);
    }

    class AccountAignOutProxy extends Account {

        public void signOutProxy(Context context){
            signOut(context);
        }
    }
}
