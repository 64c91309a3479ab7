/*
 * Feeds a RecyclerView from a caller-supplied list whose elements are cast to TransactionRecord.
 * onCreateViewHolder inflates statment_row and caches its child views in a StatementViewHolder,
 * and onBindViewHolder hands each holder and position to bindRow. bindRow copies the record's
 * fields into those views and picks the type label, colours and visibility from prefix, note and
 * transactionId. It also attaches click listeners that open a response dialog, an image share
 * dialog, or a purchase, payment or edit dialog chosen by the row's kind. Every dialog is shown
 * through the FragmentManager given to the constructor.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.ResponseDialog;
import share.ImageShareDialog;

import java.util.List;

/**
 * Binds StatementRow items to statement_row views. Each instance reads the list passed to its own
 * constructor.
 */
public class StatementAdapter extends RecyclerView.Adapter{
    Context context;
    /**
     * The list passed to the constructor is kept as given, and getItemCount and bindRow read it at
     * call time.
     */
    private List items;
    FragmentManager  fragmentManager ;
    public  String statementType;
    /**
     * Static, so it is shared by every adapter instance; each onCreateViewHolder call overwrites
     * it with the view it has just inflated.
     */
    static View rowView ;
    /**
     * Looks up each child view once per inflated row, so binding a recycled row reuses the lookups
     * instead of searching the layout again.
     */
    public class StatementViewHolder extends RecyclerView.ViewHolder {
        public  TextView typeText;
        public  TextView profileText;
        public TextView priceText ;
        public TextView qtyText;
        public LinearLayout backLayout;
        public TextView dateText;
        public ImageView shareButton ;
        public TextView timeText ;
        public TextView phoneText;
        public TextView nameText ;
        public TextView responseText ;
        TextView notesText ;
        TextView notesLineText ;
        public LinearLayout objectLayout ;




        public StatementViewHolder(final View view) {
            super(view);
            typeText =  view.findViewById(R.id.type);
            profileText =  view.findViewById(R.id.profile);

            this.priceText = view.findViewById(R.id.price);
            this.qtyText = view.findViewById(R.id.qty);
            backLayout = view.findViewById(R.id.back);
            dateText = view.findViewById(R.id.date);
            shareButton = view.findViewById(R.id.btnShare);
            timeText = view.findViewById(R.id.time);
            phoneText =  view.findViewById(R.id.phone);
            nameText =  view.findViewById(R.id.name);
            responseText =  view.findViewById(R.id.response);
            notesText = view.findViewById(R.id.notes);
            notesLineText = view.findViewById(R.id.notes_line);
            objectLayout = view.findViewById(R.id.obj_L);


        }
    }

    /**
     * Any exception while binding is caught and printed, so a malformed record leaves the holder
     * partly filled instead of crashing the list. A null record returns early, and fields that are
     * null are skipped, so those views keep whatever a recycled holder showed before. An amount of
     * 0 is shown as "-".
     */
    public void bindRow(final StatementViewHolder holder , int position)
    {
        try
        {
            // An element that is not a TransactionRecord throws ClassCastException here, and the
            // catch below handles it.
            final TransactionRecord row = (TransactionRecord) items.get(position);

            if (row == null)
                return;

            if(row.count!=null)
                holder.priceText.setText(AppPrefs.formatNumber(row.count));
            if(row.title!=null)
                holder.responseText.setText(row.title);
            if(row.code!=null)
                holder.dateText.setText(row.code);
            if(row.date!=null)
                holder.timeText.setText(row.date);
            // Builds the phone-view text from note and name: note "c" with name "abc" gives "c -
            // abc", and when only one of them is non-empty that one is shown alone; if either is
            // null, the text is left as it was.
            if(row.note!=null && row.name!=null && ( !row.note.isEmpty() || !row.name.isEmpty() ) )// for showing the note code with the user name  note-user_name
            {
                if(!row.note.isEmpty() && !row.name.isEmpty() )
                    holder.phoneText.setText(row.note+" - "+row.name);
                else if (  row.note.isEmpty()  && !row.name.isEmpty() )
                    holder.phoneText.setText(row.name);
                else if (  !row.note.isEmpty()  && row.name.isEmpty() )
                    holder.phoneText.setText(row.note);


            }
            if(row.phone!=null) // user phone
                holder.nameText.setText(row.phone);

            // the note
            if (!row.suffix.isEmpty())
            {
                holder.notesText.setVisibility(View.VISIBLE);
                holder.notesLineText.setVisibility(View.VISIBLE);
                holder.notesText.setText(row.suffix);

            }
            else
            {
                holder.notesText.setVisibility(View.GONE);
                holder.notesLineText.setVisibility(View.GONE);
                holder.notesText.setText("");
            }

            //---- set the amount field
                holder.qtyText.setText(row.amount == 0 ? "-" :  AppPrefs.formatNumber(row.amount));

            //--type field (deposit , credit, pay ...etc.)
            if(row.prefix.equals("p") && row.transactionId==1)
            {
                // prefix "p" with transactionId 1 is labelled a payment and with -1 a previous
                // debt, "y" is cash and "n" is on credit (shown in red). Any other prefix leaves
                // the label and colour a recycled holder already had.
                holder.typeText.setText("دفعة");
                holder.typeText.setTextColor(Color.BLUE) ;
            }

            else if (row.prefix.equals("p") && row.transactionId==-1)
            {
                holder.typeText.setText("دين سابق");
                holder.typeText.setTextColor(Color.BLUE);
            }

            else if (row.prefix.equals("y"))
            {
                holder.typeText.setText("نقدي");
                holder.typeText.setTextColor(Color.BLUE);
            }
            else if (row.prefix.equals("n")) {
                holder.typeText.setText(" بالدين");
                holder.typeText.setTextColor(Color.RED);
            }
            // For collection rows, the row click below overwrites reference with the purchase type
            // letter, so after that this view shows the letter on the next bind.
            holder.profileText.setText(row.reference);

            // show or hide the object layout (hidden for payments)
            holder.objectLayout.setVisibility(row.prefix.equals("p") ? View.GONE : View.VISIBLE);

            // A recycled holder may still have the views a collection row hid below.
            holder.phoneText.setVisibility(View.VISIBLE);
            holder.typeText.setVisibility(View.VISIBLE);
            // Collection rows (note "c", "p" or "o") hide the phone view. transactionId -1
            // relabels the row as a previous debt and hides the object layout, and "o" hides the
            // type label too. A null note throws here and ends the binding.
            if(row.note.equals("c") || row.note.equals("p") || row.note.equals("o") ) // the collection field
            {
                holder.phoneText.setVisibility(View.GONE);
                if(row.transactionId==-1) {
                    holder.typeText.setText("دين سابق");
                    holder.objectLayout.setVisibility(View.GONE);
                }
                if(row.note.equals("o"))
                    holder.typeText.setVisibility(View.GONE);
            }


            // title must be non-null; an empty title hides the response view.
            holder.responseText.setVisibility(row.title.isEmpty()?View.GONE :View.VISIBLE );
            // response field color and handle response field data
            if (!row.title.isEmpty())
            {
                // Uses one background when AppPrefs.containsErrorKeyword finds an error keyword in
                // the title and another otherwise; an empty title gets the non-error colour too.
                if(AppPrefs.containsErrorKeyword(row.title) == true)
                    holder.responseText.setBackgroundColor(Color.rgb(254,203,194));
                else
                    holder.responseText.setBackgroundColor(Color.rgb(	154,205, 50));
            }
            else
                holder.responseText.setBackgroundColor(Color.rgb(	154,205, 50));

            // Opens the full title in a ResponseDialog, headed "notes" for payment rows (prefix
            // "p") and "company reply" for all others.
            holder.responseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResponseDialog.newInstance(row.title,row.prefix.equals("p") ? "ملاحظات" : "رد الشركة", "تم", "").show(fragmentManager,null);
                }
            });

            // Share button action
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the phone view's current combined text as the name, reference as the
                    // type, code as the date and date as the time. An amount of 0 or a null count
                    // becomes "-", otherwise the value is followed by a currency suffix. The count
                    // is appended as is, not passed through formatNumber.
                    showShareDialog(holder.phoneText.getText().toString(), row.reference, row.code, row.date,
                            row.amount== 0 ? "-" :  AppPrefs.doubleToString(row.amount) +" ل.س",
                            row.count== null ? "-" :  row.count +" ل.س",
                            row.title,
                            AppPrefs.containsErrorKeyword(row.title));
                }
            });

            // row layout action (purchase, edit transfer or payment, depending on the row type)
            holder.backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collection rows open a PurchaseDialog typed by note, except that note "c"
                    // becomes "u" when prefix is "p" and "h" when prefix is "n". For example, note
                    // "c" with prefix "n" opens type "h", and note "o" stays "o".
                    if (row.note.equals("c") || row.note.equals("p") || row.note.equals("o") ) // the collection field
                    {
                        String purchaseType = row.note;
                        if(purchaseType.equals("c") && row.prefix.equals("p"))
                           purchaseType = "u";
                        else if (row.note.equals("c") && row.prefix.equals("n"))
                           purchaseType= "h";

                        // This changes the record held in the adapter's list, not a copy, so the
                        // new reference persists for later binds and clicks.
                        row.reference = purchaseType;

                      PurchaseDialog.newInstance(row.status,purchaseType, row , row.phone,"purch").show(fragmentManager,null)
                      ;
                    }
                    else if (row.prefix.equals("p") && row.transactionId==1)
                    {

                        // Payment rows open AddPaymentDialog. Its selectedAccount name and groupId
                        // are filled from phone and status after newInstance returns and before
                        // show, so the dialog has them when it is shown.
                        AddPaymentDialog paymentDialog=  AddPaymentDialog.newInstance(row.status, row.transactionId, row , "دفعة من الزبون", "pay");

                        paymentDialog.selectedAccount.name = row.phone;
                        paymentDialog.selectedAccount.groupId = row.status;

                        paymentDialog.show(fragmentManager,null);
                    }
                    else if (row.prefix.equals("p") && row.transactionId==-1)
                    {

                        AddPaymentDialog paymentDialog=   AddPaymentDialog.newInstance(row.status, row.transactionId, row , "دين لنا على الزبون", "pay");

                        paymentDialog.selectedAccount.name = row.phone;
                        paymentDialog.selectedAccount.groupId = row.status;
                        paymentDialog.show(fragmentManager,null);
                    }

                    else {

                        // Every row that is neither a collection nor a payment opens
                        // EditTransferDialog with this adapter's statementType.
                        EditTransferDialog.newInstance("", row , 0 , statementType).show(fragmentManager,null);
                    }

                }
            });

        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    public StatementAdapter(List items, Activity activity,  Context context, FragmentManager fragmentManager, String type) {
        this.items = items;
        this.context = context;
        this.fragmentManager = fragmentManager;
        statementType = type ;
        // Keeps the soft keyboard hidden for the given activity's window; activity must be
        // non-null.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    }

    @Override
    public StatementViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.statment_row, viewGroup, false);

        return new StatementViewHolder(rowView);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindRow((StatementViewHolder) viewHolder, i);

    }

    @Override
    public int getItemCount() {
        // Reads the list's size on every call, so the count follows whatever the caller's list
        // holds at that moment.
        return items.size();
    }


    /***************************************************** perform click action*/
    public void showShareDialog(String name, String type, String date, String time , String amountText , String priceText ,String response, boolean isError ) {
        // Create an instance of the dialog fragment and show it
        ImageShareDialog.newInstance(name , type , date, time,amountText,priceText,response ,isError ).show(fragmentManager, "ImageShareDialog");
    }
}
