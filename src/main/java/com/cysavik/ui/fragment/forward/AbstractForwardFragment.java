/*
 * Shared base for the forward-target screens: a subclass hands over a picked chat or user, and the
 * base asks the user to confirm before returning that pick to the hosting ForwardMessageActivity
 * as a result intent and closing it. selectChat and selectUser each build an intent with the
 * picked id, a boolean telling a chat (true) from a user (false) and the activity's targetId, then
 * pass it to showConfirmDialog. One builder, made in onCreate, is reused for every dialog, and the
 * dialog field holds the open dialog until its dismiss listener clears it. Subclasses supply
 * onQueryChanged to react to search text.
 */
package com.cysavik.ui.fragment.forward;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.ui.activity.ForwardMessageActivity;
import com.cysavik.ui.view.GuardedAlertDialog;

public abstract class AbstractForwardFragment extends Fragment {

    protected AlertDialog.Builder dialogBuilder;
    protected AlertDialog dialog;
    public View progressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here, so selectChat and selectUser must not be called before onCreate; every
        // later dialog changes this same builder's title and buttons.
        this.dialogBuilder = new AlertDialog.Builder(getActivity());
    }

    public abstract void onQueryChanged(CharSequence text);

    public final void selectChat(Chat chat) {
        // Both select methods stop here without building a dialog when the guard returns true,
        // given the host activity and the currently held dialog, which is null once the last one
        // was dismissed.
        if (GuardedAlertDialog.canShowDialog((ForwardMessageActivity) getActivity(), dialog)) return;

        dialogBuilder
                .setTitle(getActivity().getResources().getString(R.string
                        .is_select_chat, chat.getName()));

        final Intent intent = new Intent();
        // selectUser uses the same three keys; only the id source and the boolean differ, true
        // here for a chat.
        intent.putExtra("sdew;orijwo;er", chat.getId());
        intent.putExtra("yrsfsfjkdlfnf,zkf,dzhj", true);
        intent.putExtra("jqoievnzmnka", ((ForwardMessageActivity) getActivity()).targetId);

        showConfirmDialog(intent);
    }

    public final void selectUser(User user) {
        if (GuardedAlertDialog.canShowDialog((ForwardMessageActivity) getActivity(), dialog)) return;

        dialogBuilder
                .setTitle(getActivity().getResources().getString(R.string.is_select_user, user.getName()));

        final Intent intent = new Intent();
        intent.putExtra("sdew;orijwo;er", user.getId());
        intent.putExtra("yrsfsfjkdlfnf,zkf,dzhj", false);
        intent.putExtra("jqoievnzmnka", ((ForwardMessageActivity) getActivity()).targetId);

        showConfirmDialog(intent);
    }

    private void showConfirmDialog(final Intent intent) {
        dialogBuilder
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> finishWithResult(intent, dialog, which))
                .setNegativeButton(R.string.cancel_remove, (dialog, which) -> onCancelClick(dialog, which));

        // A new dialog is created for each selection and kept in the field so the guard in the
        // select methods is passed the open one.
        dialog = dialogBuilder.create();
        dialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
        dialog.show();
    }

    private void finishWithResult(Intent intent, DialogInterface dialog, int which) {
        // The ok button sets result code 1002 with the intent built by the select method, then
        // finishes the host activity.
        getActivity().setResult(1002, intent);
        getActivity().finish();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // Clearing the field on any dismissal, by cancel, back or finish, means the guard is next
        // called with null.
        this.dialog = null;
    }

    private static void onCancelClick(DialogInterface dialog, int which) {

    }
}
