/*
 * Binds a list of TransactionRecord objects into event_obj rows of a RecyclerView, and the integer
 * mode passed to the constructor decides which controls each row shows. onCreateViewHolder
 * inflates a row, and EventViewHolder looks up its views once; bindEvent then sets text,
 * visibility, colours and click handlers for the record at each position. Clicks read the
 * adapter's list, mode, tag and FragmentManager, and open an edit dialog, a transfer dialog that
 * repeats the record, or a dialog showing the record's title. The constructor keeps the caller's
 * list itself rather than a copy, so the rows follow changes to that list once the adapter is
 * notified.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.FragmentManager;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.model.ArgChecks;
import app.model.ResponseDialog;

import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter{
    /**
     * Each adapter, and its view holders, read the list it was constructed with.
     */
    private List events;
    /**
     * Static, so every adapter instance shares this one field, and it holds whichever row was
     * inflated last; each holder keeps its own view reference.
     */
    static View inflatedView;
    /**
     * Display mode: 1 hides the repeat and response controls and shows the title text; 0 and 2
     * show the repeat controls and phone text; 2 also keeps rows black and hides the result
     * layout.
     */
    int viewType;
    /**
     * Each adapter's rows open their dialogs in the manager it was constructed with.
     */
    FragmentManager fragmentManager;
    /**
     * Passed unchanged to EditTransferDialog.newInstance when a row is clicked.
     */
    String tag;

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
          // Inflated with attachToRoot false because RecyclerView attaches the row itself.
          inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_obj, parent, false);

        return new EventViewHolder(inflatedView);
    }
    public EventListAdapter(List events,int vt,FragmentManager manager,String tag){
        this.events = events;
        viewType = vt;
        fragmentManager=manager;
        this.tag=tag;
    }

    @Override
    public int getItemCount() {
        // The list must not be null, because its size is read on every layout pass.
        return events.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates EventViewHolder.
        bindEvent((EventViewHolder) holder, position);

    }

    public void bindEvent(EventViewHolder holder, int i) {
        // Code, date and phone go into dateText, timeText and titleText in that order, and the
        // title goes into responseText; title must be non-null, since isEmpty is called on it
        // below.
        final TransactionRecord e = (TransactionRecord) events.get(i);
        holder.dateText.setText(e.getCode());
        holder.timeText.setText(e.getDate());
        holder.titleText.setText(e.getPhone());
        holder.responseText.setText(e.title);
        holder.qtyText.setText(AppPrefs.doubleToString(e.getAmount()));

        // The response layout, its button and its text each get their own listener for this
        // record; setting them on every bind replaces the listeners left from the holder's
        // previous record.
        holder.showResponseLayout.setOnClickListener(createResponseListener(e));
        holder.showResponseButton.setOnClickListener(createResponseListener(e));
        holder.showResponseText.setOnClickListener(createResponseListener(e));
        // The response link is hidden in mode 1 or when the title is empty, and shown in every
        // other case.
        if (viewType == 1||e.title.isEmpty())
            holder.showResponseLayout.setVisibility(View.GONE);
        else holder.showResponseLayout.setVisibility(View.VISIBLE);
        // The result layout appears only outside modes 1 and 2 and only when there is a title, so
        // mode 0 with a title shows both this layout and the response link.
        if (viewType != 1&&viewType != 2&&!e.title.isEmpty())
            holder.resultLayout.setVisibility(View.VISIBLE);

else
            holder.resultLayout.setVisibility(View.GONE);
        holder.repeatText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the record into a Subscriber with the fields crossed over (flag to
                // groupId, name to phone, note to altPhone, phone to name), stores the record
                // under "mainObj" through ArgChecks, and opens TransferFragment at the record's
                // level with callerName "event".
                Subscriber a = new Subscriber();
                a.groupId = e.flag;
                a.phone = e.name;
                a.altPhone = e.note;
                a.name = e.phone;
                ArgChecks.putValue(e,"mainObj");
                TransferFragment edit = TransferFragment.newInstance(e.level,a,null);
                edit.callerName = "event";
                edit.show(fragmentManager,null);
            }
        });

        // Visibility is set again on every bind because recycled holders keep what the previous
        // record set; a mode other than 0, 1 or 2 leaves these views as they were.
        if (viewType == 1){
            holder.phoneText.setVisibility(View.GONE);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.nameText.setVisibility(View.GONE);
            holder.repeatText1.setVisibility(View.GONE);
            holder.repeatButton2.setVisibility(View.GONE);}
        else if (viewType==0||viewType==2){
            holder.repeatText1.setVisibility(View.VISIBLE);
            holder.repeatButton2.setVisibility(View.VISIBLE);
            holder.phoneText.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.GONE);
            holder.nameText.setText(e.phone);
            // nameText shows phone, while phoneText shows the name unless the note is non-empty
            // and the name empty, in which case it shows the note; in this branch a null note also
            // selects the name. Example: an empty name with note "A" shows "A", and name "B" shows
            // "B" whatever the note.
            if (e.phone == null || e.phone.equals("زبون عام")) {
                holder.phoneText.setVisibility(View.VISIBLE);
                if (e.getNote() == null || e.getNote().isEmpty()||(e.getNote().isEmpty()&&!e.getName().isEmpty()) ||(!e.getNote().isEmpty()&&!e.getName().isEmpty()) )
                holder.phoneText.setText(String.valueOf(e.getName()));
else
                    holder.phoneText.setText(String.valueOf(e.getNote()));
            } else {
                // In this branch the note is read without a null check, so it must be non-null;
                // the name is shown when non-empty, otherwise the note.
                if ((e.getNote().isEmpty()&&!e.getName().isEmpty())||(!e.getNote().isEmpty()&&!e.getName().isEmpty()))
                holder.phoneText.setText(String.valueOf(e.getName()));
else
                    holder.phoneText.setText(String.valueOf(e.getNote()));
            }
        }
        // A null prefix counts as any prefix other than "n", so the row is black.
        {
            // Prefix "n" turns the row red except in mode 2; every other case sets black again,
            // which recycled rows need.
            if ("n".equals(e.prefix)&&viewType !=2) {
                holder.titleText.setTextColor(Color.RED);
                holder.dateText.setTextColor(Color.RED);
                holder.timeText.setTextColor(Color.RED);
                holder.qtyText.setTextColor(Color.RED);
                holder.phoneText.setTextColor(Color.RED);
            }
            else {
                holder.titleText.setTextColor(Color.BLACK);
                holder.dateText.setTextColor(Color.BLACK);
                holder.timeText.setTextColor(Color.BLACK);
                holder.qtyText.setTextColor(Color.BLACK);
                holder.phoneText.setTextColor(Color.BLACK);
            }


        }
        // The response link gets a light red background when AppPrefs.containsErrorKeyword matches
        // the title, and yellow-green otherwise, including for an empty title.
        if (!e.title.isEmpty() && AppPrefs.containsErrorKeyword(e.title))
            holder.showResponseLayout.setBackgroundColor(Color.rgb(254, 203, 194));
        else
            holder.showResponseLayout.setBackgroundColor(Color.rgb(154, 205, 50));
    }

/**
 * Each listener captures one record and opens ResponseDialog with that record's title in the
 * adapter's FragmentManager.
 */
private View.OnClickListener createResponseListener(final TransactionRecord e) {
    return new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ResponseDialog dlg = ResponseDialog.newInstance(e.title,"رد الشركة","تم", "");
            dlg.show(fragmentManager, null);


        }
    };
}

    /**
     * Inner rather than static, so its click handler can read the adapter's list, mode, tag and
     * manager; child views are looked up once for each inflated row.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        public TextView qtyText;
        public TableLayout backTable;
        public TextView dateText;
        public TextView timeText;
        public TextView phoneText;
        public  TextView repeatText1;
        public TextView nameText;
        public ImageButton repeatButton2;
        public TextView responseText;
        public TextView showResponseText;
        public ImageButton showResponseButton;
        public LinearLayout objectLayout;
        public LinearLayout showResponseLayout;
        public LinearLayout resultLayout;
        public TextView titleText;
        public EventViewHolder(View itemView) {
            super(itemView);
            qtyText = (TextView) itemView.findViewById(R.id.tqty);
            backTable = (TableLayout) itemView.findViewById(R.id.back);
            dateText =(TextView)itemView.findViewById(R.id.tdate);
            timeText =(TextView)itemView.findViewById(R.id.ttime);
            phoneText =(TextView)itemView.findViewById(R.id.tphone);
            repeatText1 =(TextView)itemView.findViewById(R.id.repeate1);
            nameText =(TextView)itemView.findViewById(R.id.t_name);
            repeatButton2 =(ImageButton)itemView.findViewById(R.id.repeate2);
            responseText =(TextView)itemView.findViewById(R.id.response);
            showResponseText =(TextView)itemView.findViewById(R.id.btn_showResponse1);
            showResponseButton =(ImageButton)itemView.findViewById(R.id.btn_showResponse);
            objectLayout=(LinearLayout)itemView.findViewById(R.id.obj_L);
            showResponseLayout=(LinearLayout)itemView.findViewById(R.id.show_response);
            resultLayout=(LinearLayout) itemView.findViewById(R.id.result);
            titleText =(TextView) itemView.findViewById(R.id.tname);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the record comes from the list as the
                    // adapter sees it now, not as it was when the holder was bound.
                    int position = getAdapterPosition();
                    TransactionRecord e = (TransactionRecord) events.get(position);
                   // e.phone may be null. In mode 1, rows with the fixed label open no edit
                   // dialog.
                   if  (!("زبون عام".equals(e.phone)&&viewType==1)) {
                       EditTransferDialog edit = EditTransferDialog.newInstance(tag, e, viewType,"event");
                       edit.show(fragmentManager, null);
                   }
                }
            });
        }





    }
}
