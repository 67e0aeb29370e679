/*
 * Shows the dialogs that gate and manage privacy locks for chats, folders and a private space,
 * keeping all lock state in WangpaiPrivacy. The openChat and unlockFolder entry points first
 * refuse while the account is pending, then call authorize, which asks for the app passcode or a
 * strong biometric and only then runs the unlock and the caller's action. showCenter lists the
 * enabled scopes; once the user is authorized it opens a member list, from which candidates can be
 * added or a member opened or deleted, and each change is authorized again. Sensitive dialogs are
 * tracked per account so dismissSensitiveDialogs can close the latest one. Most click handlers
 * recheck the client user id they captured and do nothing if the account's user has changed.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.WangpaiPrivacy;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public final class WangpaiPrivacyDialogs {
    /**
     * Holds at most one dialog per account, the most recently tracked sensitive one; each new put
     * replaces the previous entry for that account. The weak reference lets a closed dialog be
     * collected without explicit removal.
     */
    private static final ConcurrentHashMap<Integer, WeakReference<AlertDialog>> sensitiveDialogs = new ConcurrentHashMap<>();

    private WangpaiPrivacyDialogs() {
    }

    /**
     * Removing the entry first means a later call for the same account finds nothing. A reference
     * whose dialog was collected or already closed is simply dropped.
     */
    public static void dismissSensitiveDialogs(int account) {
        WeakReference<AlertDialog> reference = sensitiveDialogs.remove(account);
        AlertDialog dialog = reference == null ? null : reference.get();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private static void showSensitive(BaseFragment fragment, int account, AlertDialog dialog) {
        // A null result means the fragment did not show the dialog, so it is not tracked and
        // cannot replace the entry of a dialog that is actually on screen.
        if (fragment.showDialog(dialog) != null) sensitiveDialogs.put(account, new WeakReference<>(dialog));
    }

    /**
     * After authorization the method calls itself rather than running the action directly, so
     * chatBarrier is asked again. If another barrier still applies, a second prompt appears, and
     * the action runs only once chatBarrier returns null.
     */
    public static void openChat(BaseFragment fragment, int account, long dialogId, Runnable action) {
        if (WangpaiPrivacy.pending(account)) {
            unavailable(fragment);
            return;
        }
        WangpaiPrivacy.Scope scope = WangpaiPrivacy.chatBarrier(account, dialogId);
        if (scope == null) {
            action.run();
            return;
        }
        authorize(fragment, account, title(scope), () -> {
            WangpaiPrivacy.unlock(account, scope, dialogId);
            openChat(fragment, account, dialogId, action);
        });
    }

    /**
     * Unlike openChat, this always asks for authorization without checking a barrier first. The
     * action runs only if canOpenFolder allows the folder after the unlock.
     */
    public static void unlockFolder(BaseFragment fragment, int account, int filterId, Runnable action) {
        if (WangpaiPrivacy.pending(account)) {
            unavailable(fragment);
            return;
        }
        authorize(fragment, account, title(WangpaiPrivacy.Scope.FOLDER), () -> {
            WangpaiPrivacy.unlock(account, WangpaiPrivacy.Scope.FOLDER, filterId);
            if (WangpaiPrivacy.canOpenFolder(account, filterId)) action.run();
        });
    }

    /**
     * Returns true as soon as any scope is enabled, and false only when every scope is disabled.
     */
    public static boolean hasControls(int account) {
        for (WangpaiPrivacy.Scope scope : WangpaiPrivacy.Scope.values()) {
            if (WangpaiPrivacy.enabled(account, scope)) return true;
        }
        return false;
    }

    /**
     * The scopes and labels lists are filled in step so that the tapped index also indexes the
     * matching scope. Nothing is shown without an activity or when no scope is enabled.
     */
    static void showCenter(DialogsActivity fragment) {
        Activity activity = fragment.getParentActivity();
        if (activity == null) return;
        int account = fragment.getCurrentAccount();
        List<WangpaiPrivacy.Scope> scopes = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        for (WangpaiPrivacy.Scope scope : WangpaiPrivacy.Scope.values()) {
            if (!WangpaiPrivacy.enabled(account, scope)) continue;
            scopes.add(scope);
            labels.add(LocaleController.getString(title(scope)));
        }
        if (scopes.isEmpty()) return;
        fragment.showDialog(new AlertDialog.Builder(activity)
                .setTitle(LocaleController.getString(R.string.WangpaiPrivacyControls))
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                    WangpaiPrivacy.Scope scope = scopes.get(which);
                    authorize(fragment, account, title(scope), () -> {
                        // Only SPACE is unlocked here, with id 0. Chat and folder scopes are not
                        // unlocked by this menu; it only opens their member list.
                        if (scope == WangpaiPrivacy.Scope.SPACE) WangpaiPrivacy.unlock(account, scope, 0L);
                        showMembers(fragment, account, scope);
                    });
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /**
     * Item 0 disables and item 1 enables, so which == 1 is passed as the new state.
     */
    static void showNotificationPrivacy(BaseFragment fragment) {
        Activity activity = fragment.getParentActivity();
        int account = fragment.getCurrentAccount();
        if (activity == null || !WangpaiPrivacy.notificationPrivacyAvailable(account)) return;
        CharSequence[] items = new CharSequence[]{
                LocaleController.getString(R.string.Disable),
                LocaleController.getString(R.string.WangpaiProtectedNewMessage)
        };
        fragment.showDialog(new AlertDialog.Builder(activity)
                .setTitle(LocaleController.getString(R.string.WangpaiProtectedNotifications))
                .setItems(items, (dialog, which) -> {
                    // Failure is reported on two paths: a false return means the update could not
                    // start, and the callback's false means it failed later. Each path shows the
                    // same toast.
                    if (!WangpaiPrivacy.updateNotificationPrivacy(account, which == 1,
                            success -> {
                                if (!success) toast(activity, R.string.WangpaiPrivacyUnavailable);
                            })) {
                        toast(activity, R.string.WangpaiPrivacyUnavailable);
                    }
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    static void toggleTypingPrivacy(BaseFragment fragment) {
        Activity activity = fragment.getParentActivity();
        int account = fragment.getCurrentAccount();
        if (activity == null || !WangpaiPrivacy.typingAvailable(account)) return;
        // Passes the opposite of the current state, so a hidden typing status is turned visible
        // and a visible one hidden.
        boolean privacy = !WangpaiPrivacy.typingHidden(account);
        if (!WangpaiPrivacy.updateTypingPrivacy(account, privacy,
                success -> {
                    if (!success) toast(activity, R.string.WangpaiPrivacyUnavailable);
                })) {
            toast(activity, R.string.WangpaiPrivacyUnavailable);
        }
    }

    /**
     * Item 0 toggles the feature. Request chats are listed after it only while the feature is
     * enabled, so chat entries sit one index above their position in ids.
     */
    static void showRequests(BaseFragment fragment) {
        Activity activity = fragment.getParentActivity();
        int account = fragment.getCurrentAccount();
        if (activity == null || !WangpaiPrivacy.requestsAvailable(account)) return;
        long userId = UserConfig.getInstance(account).getClientUserId();
        boolean enabled = WangpaiPrivacy.requestsEnabled(account);
        List<Long> ids = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        labels.add(LocaleController.getString(enabled
                ? R.string.WangpaiRequestsDisable
                : R.string.WangpaiRequestsEnable));
        if (enabled) {
            for (TLRPC.Dialog dialog : MessagesController.getInstance(account).getAllDialogs()) {
                if (!WangpaiPrivacy.isMessageRequest(account, dialog.id)) continue;
                if (!WangpaiPrivacy.canShowChatContent(account, dialog.id)) continue;
                ids.add(dialog.id);
                labels.add(memberTitle(account, WangpaiPrivacy.Scope.CHAT, dialog.id));
            }
        }
        fragment.showDialog(new AlertDialog.Builder(activity)
                .setTitle(LocaleController.getString(R.string.WangpaiMessageRequests))
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                    // The user id captured when the list was built guards against clicks arriving
                    // after the account has switched to another user.
                    if (UserConfig.getInstance(account).getClientUserId() != userId) return;
                    if (which == 0) {
                        saveRequests(fragment, account, !enabled, 0L);
                        return;
                    }
                    // Subtracting one undoes the offset of the toggle item: tapping index 1 picks
                    // ids.get(0).
                    long dialogId = ids.get(which - 1);
                    // The request state is checked again because it may have changed between
                    // building the list and the tap.
                    if (!WangpaiPrivacy.isMessageRequest(account, dialogId)) return;
                    if (!WangpaiPrivacy.canShowChatContent(account, dialogId)) return;
                    fragment.showDialog(new AlertDialog.Builder(activity)
                            .setTitle(memberTitle(account, WangpaiPrivacy.Scope.CHAT, dialogId))
                            .setPositiveButton(LocaleController.getString(R.string.Open), (d, w) -> {
                                Bundle args = new Bundle();
                                // The dialog id is passed unchanged as user_id, so this path only
                                // opens dialogs used as user ids.
                                args.putLong("user_id", dialogId);
                                if (MessagesController.getInstance(account).checkCanOpenChat(args, fragment)) {
                                    fragment.presentFragment(new ChatActivity(args));
                                }
                            })
                            .setNeutralButton(LocaleController.getString(R.string.WangpaiAcceptRequest), (d, w) ->
                                    saveRequests(fragment, account, true, dialogId))
                            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                            .create());
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /**
     * Shared by the toggle, which passes dialog id 0, and by accepting a single request, which
     * passes enabled true with that dialog's id.
     */
    private static void saveRequests(BaseFragment fragment, int account,
            boolean enabled, long dialogId) {
        Activity activity = fragment.getParentActivity();
        if (activity == null) return;
        if (!WangpaiPrivacy.updateRequests(account, enabled, dialogId,
                success -> {
                    if (!success) toast(activity, R.string.WangpaiPrivacyUnavailable);
                })) {
            toast(activity, R.string.WangpaiPrivacyUnavailable);
        }
    }

    /**
     * The member ids are sorted ascending so the order is stable. Item 0 is Add and members follow
     * at one past their index; for members {42, 7} the items are Add, name(7), name(42), and
     * tapping index 2 opens 42.
     */
    private static void showMembers(DialogsActivity fragment, int account, WangpaiPrivacy.Scope scope) {
        Activity activity = fragment.getParentActivity();
        if (activity == null || !WangpaiPrivacy.enabled(account, scope)) return;
        List<Long> ids = new ArrayList<>(WangpaiPrivacy.members(account, scope));
        ids.sort(Long::compareTo);
        CharSequence[] items = new CharSequence[ids.size() + 1];
        items[0] = LocaleController.getString(R.string.Add);
        for (int i = 0; i < ids.size(); i++) items[i + 1] = memberTitle(account, scope, ids.get(i));
        long userId = UserConfig.getInstance(account).getClientUserId();
        showSensitive(fragment, account, new AlertDialog.Builder(activity)
                .setTitle(LocaleController.getString(title(scope)))
                .setItems(items, (dialog, which) -> {
                    if (UserConfig.getInstance(account).getClientUserId() != userId) return;
                    if (which == 0) showCandidates(fragment, account, userId, scope);
                    else showMember(fragment, account, userId, scope, ids.get(which - 1));
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /**
     * Seeding existing with the current members makes add return false for them, so members and
     * duplicates are never offered. The same set also keeps repeated filter ids out.
     */
    private static void showCandidates(DialogsActivity fragment, int account,
            long userId, WangpaiPrivacy.Scope scope) {
        Activity activity = fragment.getParentActivity();
        if (activity == null || !WangpaiPrivacy.enabled(account, scope)) return;
        List<Long> ids = new ArrayList<>();
        Set<Long> existing = new HashSet<>(WangpaiPrivacy.members(account, scope));
        MessagesController messages = MessagesController.getInstance(account);
        if (scope != WangpaiPrivacy.Scope.FOLDER) {
            for (TLRPC.Dialog dialog : messages.getAllDialogs()) {
                // Skips the account's own user id and the id 777000, as well as dialogs that are
                // neither user nor chat dialogs.
                if (dialog.id == userId || dialog.id == 777000L) continue;
                if (!DialogObject.isUserDialog(dialog.id) && !DialogObject.isChatDialog(dialog.id)) {
                    continue;
                }
                if (!WangpaiPrivacy.canShowChatContent(account, dialog.id)) continue;
                if (existing.add(dialog.id)) ids.add(dialog.id);
                // Chat candidates are capped at 100; the folder branch has no cap.
                if (ids.size() >= 100) break;
            }
        } else {
            for (MessagesController.DialogFilter filter : messages.getDialogFilters()) {
                // Folders are offered only when they have a positive id and are not locked.
                if (filter.id <= 0 || filter.locked) continue;
                if (existing.add((long) filter.id)) ids.add((long) filter.id);
            }
        }
        if (ids.isEmpty()) {
            toast(activity, R.string.WangpaiSmartViewEmpty);
            return;
        }
        CharSequence[] items = new CharSequence[ids.size()];
        for (int i = 0; i < items.length; i++) items[i] = memberTitle(account, scope, ids.get(i));
        showSensitive(fragment, account, new AlertDialog.Builder(activity)
                .setTitle(LocaleController.getString(R.string.Add))
                .setItems(items, (dialog, which) -> {
                    if (UserConfig.getInstance(account).getClientUserId() != userId) return;
                    // Adding a member asks for authorization again, even though the member list
                    // was itself reached through authorization.
                    authorize(fragment, account, title(scope),
                            () -> update(activity, account, scope, ids.get(which), true));
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /**
     * For folders the id is matched against the current filters. If none matches, for example for
     * a removed filter 5, the title falls back to the digits "5".
     */
    private static String memberTitle(int account, WangpaiPrivacy.Scope scope, long id) {
        if (scope != WangpaiPrivacy.Scope.FOLDER) return DialogObject.getName(account, id);
        for (MessagesController.DialogFilter filter : MessagesController.getInstance(account).getDialogFilters()) {
            if (filter.id == id) return filter.name;
        }
        return Long.toString(id);
    }

    private static void showMember(DialogsActivity fragment, int account,
            long userId, WangpaiPrivacy.Scope scope, long id) {
        Activity activity = fragment.getParentActivity();
        if (activity == null) return;
        showSensitive(fragment, account, new AlertDialog.Builder(activity)
                .setTitle(memberTitle(account, scope, id))
                .setPositiveButton(LocaleController.getString(R.string.Open), (dialog, which) -> {
                    if (UserConfig.getInstance(account).getClientUserId() != userId) return;
                    if (scope == WangpaiPrivacy.Scope.FOLDER) {
                        // Folder members are opened through unlockFolder, which asks for
                        // authorization again before scrolling to the folder.
                        unlockFolder(fragment, account, (int) id, () -> fragment.scrollToFolder((int) id));
                        return;
                    }
                    Bundle args = new Bundle();
                    // The key is user_id or chat_id depending on the dialog type, and Math.abs
                    // drops the sign, so a dialog id of -123 is stored as 123.
                    args.putLong(DialogObject.isUserDialog(id) ? "user_id" : "chat_id", Math.abs(id));
                    // The chat still passes through openChat, so its barriers are checked even
                    // when it is opened from this list.
                    openChat(fragment, account, id, () -> {
                        if (MessagesController.getInstance(account).checkCanOpenChat(args, fragment)) {
                            fragment.presentFragment(new ChatActivity(args));
                        }
                    });
                })
                .setNeutralButton(LocaleController.getString(R.string.Delete), (dialog, which) -> {
                    if (UserConfig.getInstance(account).getClientUserId() != userId) return;
                    // Deleting needs a fresh authorization, then calls update with add set to
                    // false.
                    authorize(fragment, account, title(scope),
                            () -> update(activity, account, scope, id, false));
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /**
     * Uses the same two-path failure reporting as the other updates: a false return gives an
     * immediate toast, and a failed callback gives a later one.
     */
    private static void update(Activity activity, int account, WangpaiPrivacy.Scope scope, long id, boolean add) {
        if (!WangpaiPrivacy.setMembership(account, scope, id, add,
                success -> {
                    if (!success) toast(activity, R.string.WangpaiPrivacyUnavailable);
                })) {
            toast(activity, R.string.WangpaiPrivacyUnavailable);
        }
    }

    /**
     * Any scope other than CHAT and FOLDER gets the private space title.
     */
    public static int title(WangpaiPrivacy.Scope scope) {
        if (scope == WangpaiPrivacy.Scope.CHAT) return R.string.WangpaiChatLock;
        if (scope == WangpaiPrivacy.Scope.FOLDER) return R.string.WangpaiFolderLock;
        return R.string.WangpaiPrivateSpace;
    }

    /**
     * Runs the action only after a passcode or biometric success. Without an app passcode it shows
     * an explanatory dialog and never runs the action. The activity check also covers a null
     * fragment.
     */
    public static void authorize(BaseFragment fragment, int account, int title, Runnable action) {
        Activity activity = fragment == null ? null : fragment.getParentActivity();
        if (activity == null || activity.isFinishing()) return;
        long userId = UserConfig.getInstance(account).getClientUserId();
        if (SharedConfig.passcodeHash.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle(LocaleController.getString(title))
                    .setMessage(LocaleController.getString(R.string.WangpaiPrivacyPasscodeRequired))
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .show();
            return;
        }
        // Failure counts and lockout times are kept per client user, under keys such as
        // user_<id>_tries and user_<id>_until, so one user's lockout does not affect another.
        SharedPreferences attempts = activity.getSharedPreferences("wangpai_privacy_attempts", Context.MODE_PRIVATE);
        String prefix = "user_" + userId;
        // While a lockout is active, no prompt is built at all.
        if (attempts.getLong(prefix + "_until", 0L) > System.currentTimeMillis()) {
            toast(activity, R.string.WangpaiPrivacyWait);
            return;
        }
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        input.setHint(R.string.EnterYourPasscode);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setPadding(AndroidUtilities.dp(20), 0, AndroidUtilities.dp(20), 0);
        // Saved state is disabled and, from O on, autofill is excluded, so the typed passcode is
        // neither restored nor offered for autofill.
        input.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // The biometric option is offered only from P on and only when the app's fingerprint lock
        // setting is on.
        boolean strongBiometric = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && SharedConfig.useFingerprintLock;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(LocaleController.getString(title))
                .setView(input)
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .setPositiveButton(LocaleController.getString(R.string.WangpaiPrivacyUnlock), null);
        if (strongBiometric) {
            builder.setNeutralButton(LocaleController.getString(R.string.WangpaiPrivacyBiometric), null);
        }
        AlertDialog dialog = builder.create();
        // If the fragment does not show the dialog, no button handlers are attached and the action
        // cannot run.
        if (fragment.showDialog(dialog) == null) return;
        AtomicBoolean completed = new AtomicBoolean();
        // Shared by the passcode and biometric paths. It runs nothing if the activity is
        // finishing, the dialog is closed, or the selected account or its user changed.
        // compareAndSet lets the action run at most once even if both paths succeed.
        Runnable onSuccess = () -> {
            if (activity.isFinishing() || !dialog.isShowing() || UserConfig.selectedAccount != account
                    || UserConfig.getInstance(account).getClientUserId() != userId) {
                return;
            }
            if (!completed.compareAndSet(false, true)) return;
            // A success clears both the failure count and any lockout for this user.
            attempts.edit().remove(prefix + "_tries").remove(prefix + "_until").apply();
            input.setText("");
            dialog.dismiss();
            // The action is posted to the UI thread, since a biometric callback may also call
            // onSuccess.
            AndroidUtilities.runOnUIThread(action);
        };
        // Handlers are set directly on the created dialog's buttons; the builder was given null
        // listeners. On success, onSuccess closes the dialog itself.
        View unlock = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (unlock != null) {
            unlock.setOnClickListener(v -> {
                long now = System.currentTimeMillis();
                // The lockout is checked again on every tap, because it can start while the prompt
                // is open.
                if (attempts.getLong(prefix + "_until", 0L) > now) {
                    toast(activity, R.string.WangpaiPrivacyWait);
                    return;
                }
                boolean matches = SharedConfig.checkPasscode(input.getText().toString());
                // The field is cleared after each attempt, whether or not it matched.
                input.setText("");
                if (matches) {
                    onSuccess.run();
                } else {
                    // On the fifth failure a 30-second lockout is stored and the count resets to
                    // 0. For example, with 4 stored tries a wrong entry gives 5, so
                    // user_<id>_until becomes now + 30000 and the wait message is shown.
                    int failures = attempts.getInt(prefix + "_tries", 0) + 1;
                    SharedPreferences.Editor editor = attempts.edit().putInt(prefix + "_tries", failures);
                    if (failures >= 5) {
                        editor.putLong(prefix + "_until", now + 30_000L).putInt(prefix + "_tries", 0);
                    }
                    editor.apply();
                    input.setError(LocaleController.getString(failures >= 5
                            ? R.string.WangpaiPrivacyWait
                            : R.string.PasscodesDoNotMatchTryAgain));
                }
            });
        }
        View biometric = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The SDK level is checked again here because the BiometricPrompt API used by
        // showBiometric needs P.
        if (strongBiometric && biometric != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            biometric.setOnClickListener(v -> showBiometric(activity, title, onSuccess));
        }
    }

    /**
     * The prompt's own negative button does nothing extra; cancelling just closes the prompt.
     * Success hands over to onSuccess, which makes its own account and dialog checks.
     */
    private static void showBiometric(Activity activity, int title, Runnable onSuccess) {
        try {
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                    .setTitle(LocaleController.getString(title))
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), activity.getMainExecutor(),
                            (dialog, which) -> {
                            });
            // From R on, only strong biometrics are accepted. Before R the prompt uses the
            // platform default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            }
            builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            onSuccess.run();
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errorString) {
                            // Cancellations by the user or the system end quietly; every other
                            // error shows the unavailable toast.
                            if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                    && errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                                toast(activity, R.string.WangpaiPrivacyBiometricUnavailable);
                            }
                        }
                    });
        } catch (RuntimeException e) {
            toast(activity, R.string.WangpaiPrivacyBiometricUnavailable);
        }
    }

    /**
     * Shows nothing when the fragment or its activity is null.
     */
    public static void unavailable(BaseFragment fragment) {
        if (fragment != null && fragment.getParentActivity() != null) {
            toast(fragment.getParentActivity(), R.string.WangpaiPrivacyUnavailable);
        }
    }

    /**
     * Every message in this class goes through this short toast, using a localized string
     * resource.
     */
    private static void toast(Activity activity, int text) {
        Toast.makeText(activity, LocaleController.getString(text), Toast.LENGTH_SHORT).show();
    }
}
