// Stand-in for the MIUI framework's miui.widget.SimpleDialogFragment (outside code, not available
// here): a DialogFragment showing an AlertDialog with the title, message and positive button it
// was given, and passing its dismissal on to the listener.
package miui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class SimpleDialogFragment extends DialogFragment {
    private CharSequence mTitle;
    private CharSequence mMessage;
    private int mPositiveTextId;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public static class AlertDialogFragmentBuilder {
        private final SimpleDialogFragment mFragment = new SimpleDialogFragment();

        /**
         * This stub ignores the type argument, so every fragment it builds shows an AlertDialog,
         * whereas MIUI's builder uses the type to pick the kind of dialog it shows.
         */
        public AlertDialogFragmentBuilder(int type) {
        }

        public AlertDialogFragmentBuilder setTitle(String title) {
            mFragment.mTitle = title;
            return this;
        }

        public AlertDialogFragmentBuilder setMessage(String message) {
            mFragment.mMessage = message;
            return this;
        }

        public AlertDialogFragmentBuilder setCancelable(boolean cancelable) {
            mFragment.setCancelable(cancelable);
            return this;
        }

        public SimpleDialogFragment create() {
            return mFragment;
        }
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mPositiveTextId = textId;
        mPositiveListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(mTitle).setMessage(mMessage);
        if (mPositiveTextId != 0) {
            builder.setPositiveButton(mPositiveTextId, mPositiveListener);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
