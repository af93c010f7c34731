package com.telrorix.presentation.main.tabs;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The editor's mode tabs: one title each; a tap on a tab is reported to the listener. */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.TabHolder> {
    public interface Listener {
        void onTabClicked(String title);
    }

    public Listener listener;
    private final List<String> titles;
    private BannerLayout banner;

    public BannerAdapter(List<String> titles) {
        this.titles = new ArrayList<>(titles);
    }

    static final class TabHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TabHolder(TextView view) {
            super(view);
            title = view;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        banner = recyclerView instanceof BannerLayout ? (BannerLayout) recyclerView : null;
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(0xFFFFFFFF);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                parent.getResources().getDisplayMetrics());
        view.setPadding(padding, 0, padding, 0);
        return new TabHolder(view);
    }

    @Override
    public void onBindViewHolder(TabHolder holder, int position) {
        final String title = titles.get(position);
        holder.title.setText(title);
        holder.title.setSelected(banner != null && position == banner.getCurrentPosition());
        holder.title.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTabClicked(title);
            }
        });
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    public String getTitle(int position) {
        return titles.get(position);
    }
}
