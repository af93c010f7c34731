/*
 * Lists registered contacts as forward targets, filtered by search text, and hands a tapped
 * contact to the base class's confirm flow. onCreate builds the UserFilterAdapter; onCreateView
 * reloads it, attaches it with a vertical layout, hides its checkboxes and wires clicks. Clicks
 * are acted on only for views tagged with a User. An invite button opens the invite flow, and its
 * stub is made visible when the adapter has no items right after reload.
 */
package com.cysavik.ui.fragment.forward;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.ui.adapter.chat.UserFilterAdapter;
import com.cysavik.util.AppUtils;

public class ForwardToUserFragment extends AbstractForwardFragment {
    private final static String TAG = "d";
    private UserFilterAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new UserFilterAdapter(getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.forward_message_to_user_fragment, container, false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        RecyclerView registeredContacts = (RecyclerView) v.findViewById(R.id.contacts);
        // Reload runs before the item count check below, so the stub decision uses the reloaded
        // count.
        adapter.reload();
        registeredContacts.setAdapter(adapter);
        registeredContacts.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        adapter.itemClickListener = v1 -> onItemClick(v1);
        adapter.checkboxVisibility = View.GONE;

        final ViewGroup stub = (ViewGroup) v.findViewById(R.id.stub);
        final TextView inviteTextView = (TextView) v.findViewById(R.id.stub_button);
        inviteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openInvite(getActivity(), v);
            }
        });

        // Checked once while the view is built; nothing here hides the stub again if items appear
        // later.
        if (adapter.getItemCount() == 0) {
            stub.setVisibility(View.VISIBLE);
        }

        return v;
    }

    private void onItemClick(View v) {
        // Rows whose tag is missing or not a User are ignored.
        if (v.getTag() == null) return;

        if (!(v.getTag() instanceof User)) return;

        final User user = (User) v.getTag();
        super.selectUser(user);
    }


    @Override
    public final void onQueryChanged(CharSequence text) {
        if (!isResumed()) {
            return;
        }

        // Filtering is handed to the adapter's own Filter; as on the chat screen, text arriving
        // before resume is dropped.
        if (adapter != null) adapter.getFilter().filter(text);
    }
}
