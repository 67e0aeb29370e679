// Host stand-in: the messenger's main activity, what Robolectric launches. It loads the world,
// opens the blocked-account screen when a blocked session is stored, asks the second factor while
// the user is signing in, and otherwise presents the chat list. It holds the fragment stack.
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.HostWorld;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.WangpaiBlockedState;
import org.telegram.messenger.WangpaiPrivacy;
import org.telegram.messenger.WangpaiSmart;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public class LaunchActivity extends Activity {
    private final ArrayList<BaseFragment> fragments = new ArrayList<>();
    private final ArrayList<View> layouts = new ArrayList<>();
    private FrameLayout container;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLoader.applicationContext = getApplicationContext();
        container = new FrameLayout(this);
        container.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        setContentView(container);
        HostWorld.load();
        showStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Back from the blocked-account screen: start again from the account's current state.
        while (!fragments.isEmpty()) removeFragment(fragments.get(fragments.size() - 1));
        showStart();
    }

    private void showStart() {
        if (WangpaiBlockedState.exists(this)) {
            startActivity(new Intent(this, WangpaiAccountBlockedActivity.class));
            return;
        }
        int account = UserConfig.selectedAccount;
        UserConfig config = UserConfig.getInstance(account);
        if (config.getClientUserId() != 0 && config.isClientActivated()) {
            presentFragment(new DialogsActivity());
            return;
        }
        BaseFragment signIn = new BaseFragment() {
            @Override
            public View createView(Context context) {
                TextView text = new TextView(context);
                text.setText(config.getClientUserId() == 0 ? "Signed out" : "Signing in");
                text.setTextSize(18);
                text.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), 0);
                return fragmentView = text;
            }
        };
        presentFragment(signIn);
        if (config.getClientUserId() == 0) return;
        WangpaiUserTotpDialogs.login(signIn, () -> {
            config.setClientActivated(true);
            removeFragment(signIn);
            presentFragment(new DialogsActivity());
            WangpaiSmart.refreshOnResume(account);
        });
    }

    /**
     * The new fragment replaces the visible layout at once with no transition, where the
     * messenger's navigation layout animates the push.
     */
    public boolean presentFragment(BaseFragment fragment) {
        ActionBar actionBar = new ActionBar(this);
        fragment.setParentActivity(this, actionBar);
        if (!fragment.onFragmentCreate()) return false;
        View view = fragment.createView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(actionBar);
        layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (!fragments.isEmpty() && resumed) fragments.get(fragments.size() - 1).onPause();
        fragments.add(fragment);
        layouts.add(layout);
        container.removeAllViews();
        container.addView(layout);
        if (resumed) fragment.onResume();
        return true;
    }

    public void removeFragment(BaseFragment fragment) {
        int index = fragments.indexOf(fragment);
        if (index < 0) return;
        boolean top = index == fragments.size() - 1;
        if (top && resumed) fragment.onPause();
        fragments.remove(index);
        layouts.remove(index);
        fragment.isFinished = true;
        fragment.onFragmentDestroy();
        if (top && !fragments.isEmpty()) {
            container.removeAllViews();
            container.addView(layouts.get(layouts.size() - 1));
            if (resumed) fragments.get(fragments.size() - 1).onResume();
        }
    }

    public BaseFragment getTopFragment() {
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    @Override
    public void onBackPressed() {
        // The top fragment is removed without being asked first, whereas in the messenger the
        // fragment's own back handling runs and can keep it open.
        if (fragments.size() > 1) removeFragment(getTopFragment());
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        ApplicationLoader.mainInterfacePaused = false;
        WangpaiSmart.refreshOnResume(UserConfig.selectedAccount);
        if (getTopFragment() != null) getTopFragment().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        ApplicationLoader.mainInterfacePaused = true;
        WangpaiPrivacy.lockOnBackground(UserConfig.selectedAccount);
        WangpaiPrivacyDialogs.dismissSensitiveDialogs(UserConfig.selectedAccount);
        if (getTopFragment() != null) getTopFragment().onPause();
    }
}
