package com.cysavik.ui.adapter.chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.ui.view.chat.listitems.AddContactViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of a chat. The admin (selectedUserId) carries the admin mark. In selectable mode every
 * row shows a check box and a tap picks that member as selectedUser (one at a time); otherwise a
 * tap goes to itemClickListener with the row, whose tag is the member.
 */
public final class AddContactToChatAdapter extends RecyclerView.Adapter<AddContactViewHolder> {
    public List<User> users;
    public Long selectedUserId;
    public User selectedUser;
    public boolean selectable;
    public View.OnClickListener itemClickListener;

    public AddContactToChatAdapter(ArrayList<User> users) {
        this.users = users;
    }

    public void setUsers(List<User> users) {
        this.users = new ArrayList<>(users);
    }

    @Override
    public AddContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_add_contact_to_chat, parent, false);
        return new AddContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AddContactViewHolder holder, int position) {
        final User user = users.get(position);
        boolean isAdmin = selectedUserId != null && selectedUserId.equals(user.getId());
        boolean checked = selectedUser != null && selectedUser.getId().equals(user.getId());
        holder.bind(user, isAdmin, selectable, checked);
        holder.itemView.setOnClickListener(v -> {
            if (selectable) {
                selectedUser = user;
                notifyDataSetChanged();
            } else if (itemClickListener != null) {
                itemClickListener.onClick(v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
