/*
 * Shows a list of Statement records as RecyclerView rows and reorders or highlights them through
 * the SwipeCallback.SwipeListener callbacks. The list and FragmentManager are static, so the
 * static nested ProfileViewHolder can reach them and look up its record by getAdapterPosition when
 * it is clicked. Every row is created read-only with its extra fields hidden, and bindProfile
 * fills in its text and one SIM image. Deleting asks for confirmation, removes the record through
 * TahweelDatabase, sets AppPrefs.profilesChanged and asks ProfileListActivity to reload. Saving
 * and the edit fragment go through the same position-based lookup.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import toast.ToastHelper;

import java.util.Collections;
import java.util.List;

public class ProfileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeCallback.SwipeListener
{
    /**
     * Static so the static holder can show the edit fragment; each constructor call replaces it
     * for every row.
     */
    static FragmentManager fragmentManager;
    /**
     * Shared by all instances; holder actions index it by adapter position, so its order must
     * match the displayed rows, which is why onItemMoved reorders it in place.
     */
    private static List profiles;
    /**
     * Holds only the most recently inflated row; each onCreateViewHolder call overwrites it.
     */
    public View currentView;

    /**
     * Only the reference is stored, so later changes the caller makes to the list are what rows
     * read after a notify.
     */
    public ProfileListAdapter(List list, FragmentManager manager)
    {
        profiles = list;
        fragmentManager = manager;
    }

    @Override
    public int getItemCount()
    {
        return profiles.size();
    }

    public void bindProfile(ProfileViewHolder holder, int position)
    {
        // Every element must be a Statement, or the cast throws.
        Statement profile = (Statement)profiles.get(position);
        holder.nameEdit.setText(profile.getLabel());
        holder.valueEdit.setText(profile.getDate());
        holder.balanceEdit.setText(profile.getTime());
        // Rows show one SIM image and never the radio group.
        holder.simGroup.setVisibility(View.GONE);
        // balanceEdit receives getTime() above but stays hidden, as the constructor also sets.
        holder.balanceEdit.setVisibility(View.GONE);
        holder.balanceAlterEdit.setText(profile.response);
        holder.simImage.setVisibility(View.VISIBLE);
        Picasso picasso;
        int imageRes;
        // Only a name equal to "0" selects the first SIM image; every other value selects the
        // second.
        if(profile.getName().equals("0"))
        {
            picasso = Picasso.get();
            imageRes = R.mipmap.sim1;
        } else
        {
            picasso = Picasso.get();
            imageRes = R.mipmap.sim2;
        }
        // fit() scales to the ImageView's size, and RGB_565 stores no alpha, using two bytes per
        // pixel instead of four.
        picasso.load(imageRes).fit().config(Bitmap.Config.RGB_565).into(holder.simImage);
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself.
        currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_list, parent, false);
        return new ProfileViewHolder(currentView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindProfile((ProfileViewHolder)holder, position);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition)
    {
        // Adjacent swaps shift the items in between by one: moving 1 to 3 in [A,B,C,D] swaps (1,2)
        // then (2,3), giving [A,C,D,B]; moving 3 to 1 gives [A,D,B,C].
        int k = fromPosition;
        if(fromPosition < toPosition)
        {
            for(; k < toPosition; k++)
            {
                Collections.swap(profiles, k, k + 1);
            }

        } else
        {
            while(k > toPosition) 
            {
                Collections.swap(profiles, k, k - 1);
                k--;
            }
        }
        // Called after the list is reordered, so rebinding reads the new order.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemReleased(ProfileViewHolder holder)
    {
        // White clears the highlight set in onItemSelected.
        holder.container.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onItemSelected(ProfileViewHolder holder)
    {
        // Gray marks the dragged row until onItemReleased resets it.
        holder.container.setBackgroundColor(Color.GRAY);
    }


    /**
     * Listeners are attached once here, and each resolves its record at click time, so a recycled
     * holder acts on whichever row it currently shows.
     */
    public static class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        public RadioGroup simGroup;
        public EditText balanceAlterEdit;
        public EditText balanceEdit;
        public EditText nameEdit;
        public EditText valueEdit;
        public LinearLayout balanceLayout;
        public Context context;
        public LinearLayout container;
        public ImageView sim1Image;
        public ImageView sim2Image;
        public ImageView simImage;
        public TextView deleteButton;
        public TextView editButton;
        public TextView label1;
        public TextView label2;
        public TextView saveButton;
        public RadioButton sim1Radio;
        public RadioButton sim2Radio;

        private void showDeleteDialog()
        {
            // Only the primary action deletes; the secondary action leaves everything as it is.
            ConfirmDialog confirmDialog = new ConfirmDialog(context, "\u062D\u0630\u0641 \u0627\u0644\u0646\u0645\u0648\u0630\u062C \u0645\u0639 \u0628\u064A\u0627\u0646\u0627\u062A\u0647", "\u0647\u0630\u0647 \u0627\u0644\u0639\u0645\u0644\u064A\u0629 \u0633\u062A\u0624\u062F\u064A \u0644\u062D\u0630\u0641 \u0643\u0627\u0641\u0629 \u0627\u0644\u0628\u064A\u0627\u0646\u0627\u062A \u0627\u0644\u0645\u0631\u062A\u0628\u0637\u0629  \u0647\u0644 \u0645\u062A\u0627\u0643\u062F \u0645\u0646 \u0627\u0644\u062D\u0630\u0641", "\u0646\u0639\u0645", "\u0644\u0627");
            confirmDialog.setListener(new ConfirmDialog.ResponseListener() {

                @Override
                public void onPrimaryAction()
                {
                    deleteProfile();
                }

                @Override
                public void onSecondaryAction()
                {
                }
            });
            confirmDialog.show();
        }

        private void deleteProfile()
        {
            int position = getAdapterPosition();
            Statement profile = (Statement)ProfileListAdapter.profiles.get(position);
            TahweelDatabase.getInstance(context).deleteProfile(profile);
            // Tells other screens that the stored profiles have changed.
            AppPrefs.profilesChanged = true;
            // The list is only reloaded when the row's context is ProfileListActivity.
            if(context instanceof ProfileListActivity)
                ((ProfileListActivity)context).loadProfiles();
        }

        private void setupEditListener()
        {
            // The constructor hides the save button, but this listener is still attached.
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    int position = getAdapterPosition();
                    Statement profile = (Statement)ProfileListAdapter.profiles.get(position);
                    profile.setLabel(nameEdit.getText().toString());
                    // Date and time text are lowercased before saving; the label keeps its case.
                    profile.setDate(valueEdit.getText().toString().toLowerCase());
                    profile.setTime(balanceEdit.getText().toString().toLowerCase());
                    long updatedRows = TahweelDatabase.getInstance(view.getContext()).updateProfile(profile);
                    Context viewContext = view.getContext();
                    // Success means exactly one updated row. Any other count shows the error toast
                    // and leaves AppPrefs.profilesChanged unchanged.
                    if(updatedRows == 1L)
                    {
                        ToastHelper.makeText(viewContext, "\u062A\u0645 \u0627\u0644\u062A\u0639\u062F\u064A\u0644 \u0628\u0646\u062C\u0627\u062D", Toast.LENGTH_SHORT).show();
                        AppPrefs.profilesChanged = true;
                        return;
                    } else
                    {
                        ToastHelper.makeText(viewContext, "\u062E\u0637\u0623 \u0641\u064A \u0627\u0644\u0627\u062A\u0635\u0627\u0644", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            });
        }

        private void showEditDialog()
        {
            int position = getAdapterPosition();
            Statement profile = (Statement)ProfileListAdapter.profiles.get(position);
            // The flag is true only when the date text contains "$$$$$".
            ProfileEditFragment.newInstance(1, profile, profile.getDate().contains("$$$$$")).show(ProfileListAdapter.fragmentManager, null);
        }

        @Override
        public void onClick(View view)
        {
            // Only the row container (R.id.back) or the SIM image opens the edit dialog; any other
            // id has no effect.
            if(view.getId() != R.id.back && view.getId() != R.id.Image_sim)
            {
                view.getId();
            } else
            {
                showEditDialog();
            }
        }

        public ProfileViewHolder(View view)
        {
            super(view);
            nameEdit = (EditText)view.findViewById(R.id.profilename);
            valueEdit = (EditText)view.findViewById(R.id.profilevalue);
            balanceEdit = (EditText)view.findViewById(R.id.profilebalance);
            editButton = (TextView)view.findViewById(R.id.profileedit);
            balanceAlterEdit = (EditText)view.findViewById(R.id.balancealter);
            container = (LinearLayout)view.findViewById(R.id.back);
            balanceLayout = (LinearLayout)view.findViewById(R.id.l_balance);
            label1 = (TextView)view.findViewById(R.id.t1);
            label2 = (TextView)view.findViewById(R.id.t2);
            saveButton = (TextView)view.findViewById(R.id.btnsaveprofile);
            deleteButton = (TextView)view.findViewById(R.id.btndelete);
            sim1Image = (ImageView)view.findViewById(R.id.Image_sim1);
            sim2Image = (ImageView)view.findViewById(R.id.Image_sim2);
            simImage = (ImageView)view.findViewById(R.id.Image_sim);
            simGroup = (RadioGroup)view.findViewById(R.id.simgroup);
            sim1Radio = (RadioButton)view.findViewById(R.id.sim1);
            sim2Radio = (RadioButton)view.findViewById(R.id.sim2);
            // Rows start read-only: name and value are disabled, and the balance, save and label
            // views are hidden.
            nameEdit.setEnabled(false);
            valueEdit.setEnabled(false);
            balanceEdit.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            label1.setVisibility(View.GONE);
            label2.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.GONE);
            simGroup.setEnabled(false);
            sim1Radio.setEnabled(false);
            sim2Radio.setEnabled(false);
            view.setOnClickListener(this);
            valueEdit.setOnClickListener(this);
            balanceEdit.setOnClickListener(this);
            container.setOnClickListener(this);
            nameEdit.setOnClickListener(this);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view1)
                {
                    showDeleteDialog();
                }
            });
            setupEditListener();
            // Set last, but it is only read when a click happens, after construction has finished.
            context = view.getContext();
        }
    }

}
