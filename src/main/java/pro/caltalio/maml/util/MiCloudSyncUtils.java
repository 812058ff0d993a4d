/*
 * Supports a sync settings screen: it checks that a SIM is ready before syncing, starts or cancels
 * a sync for an account and authority pair, and refreshes a SyncStatePreference from
 * ContentResolver's sync state. The caller passes updateSyncStatus its current list of running
 * syncs, which isSyncing scans. needActivate decides whether the preference's activating state
 * applies. The only shared state is the fixed authority set built in the static block.
 */
package pro.caltalio.maml.util;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncInfo;
import android.content.SyncStatusInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miui.widget.SimpleDialogFragment;
import miui.widget.SyncStatePreference;

public class MiCloudSyncUtils {
    /**
     * Authorities whose preference can show an activating state; filled once in the static
     * initializer and only read afterwards, by needActivate.
     */
    private static final Set<String> AUTHORITIES_NEED_ACTIVATE;
    static {
        AUTHORITIES_NEED_ACTIVATE = new HashSet();
        AUTHORITIES_NEED_ACTIVATE.add("sms");
        AUTHORITIES_NEED_ACTIVATE.add("call_log");
    }

    /**
     * Returns true only for SIM_STATE_READY. Any other state shows a cancellable dialog and returns
     * false at once. The callback, which may be null, runs later when the dialog is dismissed, not
     * before this method returns.
     */
    public static boolean checkSimAvailability(Activity activity, final Runnable simNotReadyCallback) {
        int messageId;
        // Absent and network-locked SIMs get their own messages; every other non-ready state falls
        // to the default branch, whose message depends on airplane mode.
        switch (((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                messageId = 101450122;
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                messageId = 101450302;
                break;
            case TelephonyManager.SIM_STATE_READY:
                return true;
            default:
                boolean isAirplaneMode;
                // Airplane mode counts as on for any stored value above zero; when the setting is
                // missing, the default 0 reads as off.
                if (Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) > 0) {
                    isAirplaneMode = true;
                } else {
                    isAirplaneMode = false;
                }
                if (isAirplaneMode) {
                    messageId = 101450304;
                } else {
                    messageId = 101450303;
                }
                break;
        }
        SimpleDialogFragment.AlertDialogFragmentBuilder builder = new SimpleDialogFragment.AlertDialogFragmentBuilder(1);
        String title = activity.getString(101450301);
        SimpleDialogFragment dialogFragment = builder.setTitle(title).setMessage(activity.getString(messageId)).setCancelable(true).create();
        dialogFragment.setPositiveButton(android.R.string.ok, null);
        dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (simNotReadyCallback != null) {
                    simNotReadyCallback.run();
                }
            }
        });
        dialogFragment.show(activity.getFragmentManager(), "SimNotReady");
        return false;
    }

    /**
     * Returns true at the first entry whose account and authority both match; an empty list gives
     * false. Each entry's account and authority must be non-null, since equals is called on them.
     */
    private static boolean isSyncing(List<SyncInfo> list, Account account, String authority) {
        boolean found = false;
        for (SyncInfo item : list) {
            if (item.account.equals(account) && item.authority.equals(authority)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean needActivate(String authority) {
        return AUTHORITIES_NEED_ACTIVATE.contains(authority);
    }

    /**
     * With request true, asks for a sync with the "force" extra and returns before reaching the
     * cancel; with false, cancels the sync for that pair.
     */
    public static void requestOrCancelSync(Account account, String authority, boolean request) {
        if (request) {
            Bundle extras = new Bundle();
            extras.putBoolean("force", true);
            ContentResolver.requestSync(account, authority, extras);
            return;
        }
        ContentResolver.cancelSync(account, authority);
    }

    /**
     * The lastSyncTime flag only decides whether the summary is rewritten; the active, pending,
     * failed, checked and enabled states are set on every call.
     */
    public static void updateSyncStatus(Context context, List<SyncInfo> syncs, SyncStatePreference syncStatePreference, boolean lastSyncTime, boolean activating, String label) {
        boolean lastFailed;
        long lastSuccessTime;
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Date d = new Date();
        String authority = syncStatePreference.getAuthority();
        Account account = syncStatePreference.getAccount();
        SyncStatusInfo status = ContentResolver.getSyncStatus(account, authority);
        boolean syncAutomatically = ContentResolver.getSyncAutomatically(account, authority);
        boolean pending = status == null ? false : status.pending;
        boolean initialize = status == null ? false : status.initialize;
        boolean isSyncing = isSyncing(syncs, account, authority);
        // No status, or a zero failure time, means no failure; otherwise any failure message other
        // than 1 (read with default 0) counts as failed, so a stored 1 gives false.
        if (status == null || status.lastFailureTime == 0) {
            lastFailed = false;
        } else if (status.getLastFailureMesgAsInt(0) != 1) {
            lastFailed = true;
        } else {
            lastFailed = false;
        }
        // A failure is shown only while automatic sync is on for this pair.
        boolean failed = syncAutomatically && lastFailed;
        if (lastSyncTime) {
            if (status == null) {
                lastSuccessTime = 0;
            } else {
                lastSuccessTime = status.lastSuccessTime;
            }
            // For example, with a nonzero success time and label "Last synced", the summary
            // becomes "Last synced" plus the date and time; an empty label gives only the date and
            // time, and a zero time leaves the label alone as summary.
            if (lastSuccessTime != 0) {
                d.setTime(lastSuccessTime);
                String lastSuccessTimeString = dateFormat.format(d) + " " + timeFormat.format(d);
                syncStatePreference.setSummary((!TextUtils.isEmpty(label) ? label + " " : "") + lastSuccessTimeString);
            } else {
                syncStatePreference.setSummary(label);
            }
        }
        int syncable = ContentResolver.getIsSyncable(account, authority);
        // Active and pending are shown only when the syncable value is zero or more and the pair
        // is not initializing.
        syncStatePreference.setActive(isSyncing && syncable >= 0 && !initialize);
        syncStatePreference.setPending(pending && syncable >= 0 && !initialize);
        syncStatePreference.setFailed(failed);
        syncStatePreference.setChecked(syncAutomatically);
        boolean masterSyncAutomatically = ContentResolver.getMasterSyncAutomatically();
        syncStatePreference.setEnabled(masterSyncAutomatically);
        // For authorities in the set, when master sync is on, this overrides the enabled state set
        // just above and disables the preference while activating. When master sync is off,
        // setActivating is not called at all.
        if (masterSyncAutomatically && needActivate(authority)) {
            syncStatePreference.setActivating(activating);
            syncStatePreference.setEnabled(!activating);
        }
    }
}
