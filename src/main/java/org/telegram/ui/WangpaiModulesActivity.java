/*
 * A screen that lists the feature modules switched on for the current account, where tapping a row
 * opens that module's own screen. createView builds a scroll view around a vertical container, and
 * rebuild clears that container and refills it from the WangpaiModules flags. Rebuild runs when
 * the view is created, on each resume, and whenever a wangpaiModulesChanged notification arrives,
 * so the list follows configuration changes. The observer is added in onFragmentCreate and removed
 * in onFragmentDestroy. When no module is enabled, a footer reports loading, an empty
 * configuration or no configuration, and adds a spinner or a retry row.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiModules;
import org.telegram.messenger.WangpaiSmart;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Components.LayoutHelper;

/** Lists the enabled Wangpai modules, each opening its own screen. */
public class WangpaiModulesActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Container that rebuild refills. It is null until createView runs, which is why the
     * notification and resume handlers check it before rebuilding.
     */
    private LinearLayout rows;

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.wangpaiModulesChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.wangpaiModulesChanged);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // The notification can arrive before the view exists or after the fragment has lost its
        // activity, and rebuild would fail on a null rows.
        if (id == NotificationCenter.wangpaiModulesChanged && rows != null && getParentActivity() != null) {
            rebuild(getParentActivity());
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.WangpaiModulesTitle));
        // Item id 1 opens the help dialog, and id -1 is the back button, as handled below.
        actionBar.createMenu().addItem(1, R.drawable.ic_ab_other);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    WangpaiModuleUi.info(WangpaiModulesActivity.this,
                            LocaleController.getString(R.string.WangpaiAlphaHow),
                            LocaleController.getString(R.string.WangpaiAlphaHubHelp));
                }
            }
        });

        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rows, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, 0));

        fragmentView = scrollView;
        rebuild(context);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh is requested before rebuild, so the rows reflect whatever module state is
        // known at this moment.
        WangpaiSmart.refreshOnResume(currentAccount);
        if (rows != null && getParentActivity() != null) {
            rebuild(getParentActivity());
        }
    }

    private void rebuild(Context context) {
        // Without clearing, each rebuild after the first would append duplicate rows.
        rows.removeAllViews();

        TextInfoPrivacyCell header = new TextInfoPrivacyCell(context);
        header.setText(LocaleController.getString(R.string.WangpaiAlphaHeader));
        rows.addView(header);

        final int account = getCurrentAccount();
        boolean any = false;
        // The compound |= always evaluates add, unlike ||, so every enabled module gets a row. Any
        // ends true if at least one row was added, and the call order sets the row order.
        any |= add(context, account, "meetings",
                R.string.WangpaiMeetingsTitle, R.string.WangpaiAlphaMeetings, R.drawable.msg_calendar2,
                () -> WangpaiMeetingsUi.show(WangpaiModulesActivity.this));
        any |= add(context, account, "ai_assist",
                R.string.WangpaiAiTitle, R.string.WangpaiAlphaAi, R.drawable.msg_bot,
                () -> WangpaiAiUi.show(WangpaiModulesActivity.this));
        any |= add(context, account, "file_center",
                R.string.WangpaiFilesTitle, R.string.WangpaiAlphaFiles, R.drawable.msg_folders,
                () -> WangpaiFilesUi.show(WangpaiModulesActivity.this));
        any |= add(context, account, "market_v3",
                R.string.WangpaiMarketTitle, R.string.WangpaiAlphaMarket, R.drawable.msg_fave,
                () -> WangpaiMarketUi.show(WangpaiModulesActivity.this));
        any |= add(context, account, "membership_v2",
                R.string.WangpaiMembershipTitle, R.string.WangpaiAlphaMembership, R.drawable.msg_premium_badge,
                () -> WangpaiMembershipUi.show(WangpaiModulesActivity.this));
        any |= add(context, account, "crm",
                R.string.WangpaiCrmTitle, R.string.WangpaiAlphaCrm, R.drawable.msg_bots,
                () -> WangpaiCrmUi.show(WangpaiModulesActivity.this));
        any |= add(context, account, "ads_v2",
                R.string.WangpaiAdsTitle, R.string.WangpaiAlphaAds, R.drawable.msg_premium_ads,
                () -> WangpaiAdsUi.show(WangpaiModulesActivity.this));

        // Footer choice: loading shows the loading text and a spinner; not loading with a
        // configuration means modules exist but none is enabled; not loading without a
        // configuration shows the failed text. Both non-loading cases get a retry row.
        if (!any) {
            boolean loading = WangpaiModules.isLoading(account);
            TextInfoPrivacyCell footer = new TextInfoPrivacyCell(context);
            footer.setText(LocaleController.getString(loading ? R.string.WangpaiAlphaLoading
                    : (WangpaiModules.hasConfiguration(account) ? R.string.WangpaiModulesNone : R.string.WangpaiAlphaFailed)));
            rows.addView(footer);
            if (loading) {
                rows.addView(new ProgressBar(context));
            } else {
                TextCell retry = new TextCell(context);
                retry.setText(LocaleController.getString(R.string.Retry), false);
                // Retry only asks for a refresh and does not rebuild here. The list changes on the
                // next notification or resume.
                retry.setOnClickListener(v -> WangpaiSmart.forceRefresh(account));
                rows.addView(retry);
            }
        }
    }

    /**
     * Adds one tappable row when the module flag is enabled for the account and returns whether it
     * did. A disabled flag adds nothing and returns false, which leaves the caller's any flag
     * unchanged.
     */
    private boolean add(Context context, int account, String flag, int title, int desc, int icon, Runnable open) {
        if (!WangpaiModules.enabled(account, flag)) {
            return false;
        }
        TextDetailSettingsCell cell = new TextDetailSettingsCell(context);
        cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        cell.setTextAndValueAndIcon(
                LocaleController.getString(title),
                LocaleController.getString(desc),
                icon,
                true
        );
        // The open runnable is stored in the listener and runs only when the row is tapped.
        cell.setOnClickListener(v -> open.run());
        rows.addView(cell);
        return true;
    }
}
