/*
 * Screen operations that the chat, collection and search View interfaces inherit: dialogs, toasts,
 * error logging, Context and target friend.
 */
package com.britevio.eccalc.ichat.contract;

import android.content.Context;

import com.britevio.eccalc.ichat.bean.Friend;

public interface BaseView {
    interface View{
        void showProgressDialogWithCancel();
        void dismissDialog();
        void showToast(String text);
        void logErrorInfo(String e);

        Context getCurrentContext();

        Friend getTargetFriend();
    }
}
