// Host stand-in: the messenger's screen base class. LaunchActivity holds the fragments on a stack,
// gives each its action bar, creates its view and shows it.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.LaunchActivity;

public abstract class BaseFragment {
    protected ActionBar actionBar;
    protected View fragmentView;
    protected int currentAccount = UserConfig.selectedAccount;
    protected Bundle arguments;
    public boolean isFinished;
    private LaunchActivity parentActivity;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
    }

    public View createView(Context context) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Called by LaunchActivity when the fragment joins its stack. */
    public void setParentActivity(LaunchActivity activity, ActionBar bar) {
        parentActivity = activity;
        actionBar = bar;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public Context getContext() {
        return parentActivity;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentActivity != null && !isFinished && parentActivity.presentFragment(fragment);
    }

    public void finishFragment() {
        if (parentActivity != null) parentActivity.removeFragment(this);
    }

    public Dialog showDialog(Dialog dialog) {
        return showDialog(dialog, null);
    }

    /** Shows the dialog while the fragment is attached, and returns it; null otherwise. */
    public Dialog showDialog(Dialog dialog, DialogInterface.OnDismissListener onDismiss) {
        if (parentActivity == null || isFinished || parentActivity.isFinishing()) return null;
        if (onDismiss != null) dialog.setOnDismissListener(onDismiss);
        dialog.show();
        return dialog;
    }
}
