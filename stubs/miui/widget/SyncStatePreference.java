// Stand-in for the MIUI framework's miui.widget.SyncStatePreference (outside code, not available
// here): a check-box preference for one account and authority that keeps its sync-state flags.
package miui.widget;

import android.accounts.Account;
import android.content.Context;
import android.preference.CheckBoxPreference;

public class SyncStatePreference extends CheckBoxPreference {
    private final Account mAccount;
    private final String mAuthority;
    private boolean mActive;
    private boolean mPending;
    private boolean mFailed;
    private boolean mActivating;

    public SyncStatePreference(Context context, Account account, String authority) {
        super(context);
        mAccount = account;
        mAuthority = authority;
    }

    public Account getAccount() {
        return mAccount;
    }

    public String getAuthority() {
        return mAuthority;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public void setPending(boolean pending) {
        mPending = pending;
    }

    public void setFailed(boolean failed) {
        mFailed = failed;
    }

    public void setActivating(boolean activating) {
        mActivating = activating;
    }
}
