package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists profiles (Statement) by label with a check box for those in the selected list; a tap adds
 * the profile to or removes it from that list. The list is the caller's own (pay_search's
 * selectedProfiles, eventmain's profileWhere through EventSearchFragment), so the filter reads the
 * choice from there. Title "search" means the host is pay_search, whose label is then refreshed.
 */
public class ProfileAdapter extends RecyclerView.Adapter {
    private List profiles;
    private List selected;
    private Activity activity;
    private Context context;
    private String title;

    public ProfileAdapter(List profiles, Activity activity, Context context, String title, List selected) {
        // A copy, so that a selected list which is the shown list itself does not lose rows.
        this.profiles = new ArrayList(profiles);
        this.activity = activity;
        this.context = context;
        this.title = title;
        this.selected = selected;
    }

    public void bindProfile(final ProfileViewHolder holder, int position) {
        final Statement profile = (Statement) profiles.get(position);
        holder.nameView.setText(profile.getLabel());
        // Statement equality is by serialNumber, so copies of the same profile count as selected.
        holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(selected.contains(profile)
                ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background, 0, 0, 0);
        holder.backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.contains(profile)) {
                    selected.remove(profile);
                } else {
                    selected.add(profile);
                }
                notifyDataSetChanged();
                if (title.equals("search")) {
                    ((pay_search) activity).updateProfileText();
                }
            }
        });
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.prfile_obj, parent, false);
        return new ProfileViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProfile((ProfileViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public LinearLayout backLayout;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.mprofileName);
            backLayout = (LinearLayout) itemView.findViewById(R.id.back);
        }
    }
}
