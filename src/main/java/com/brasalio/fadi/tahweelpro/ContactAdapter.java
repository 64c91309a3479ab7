/*
 * Lists Subscriber entries in a RecyclerView. Each row shows the name, phone and alternate phone.
 * A tap on the row or on its send icon is passed to a ContactActionListener with the Subscriber at
 * that position. The list field is static, so every adapter instance reads the list given to the
 * most recent constructor call.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter {

    /**
     * Static: each new ContactAdapter replaces the list that all holders look up on click.
     */
    private static List items;
    private final Context context;
    private final ContactActionListener listener;
    static   View rowView;
    List faceImages=new ArrayList();
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row view also goes into a static field, so it always refers to the last row
        // inflated.
        rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row, parent, false);

        ContactViewHolder holder = new ContactViewHolder(rowView);
        faceImages.add(R.mipmap.face1);
        faceImages.add(R.mipmap.face2);
        faceImages.add(R.mipmap.face3);
        faceImages.add(R.mipmap.face4);


        return holder;
    }

    public void bindItem(ContactViewHolder holder, int position) {
        // The list holds Subscriber objects; any other element type fails this cast.
        Subscriber contact = (Subscriber) items.get(position);

        holder.nameView.setText(contact.getName());
        // The main phone goes into the view named codeView and the alternate phone into phoneView.
        holder.codeView.setText(contact.getPhone());
        holder.phoneView.setText(contact.getAltPhone());

    }

    public ContactAdapter(Context context, List items, ContactActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public int getItemCount() {
        return items.size();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ContactViewHolder) holder, position);
    }

public interface ContactActionListener{
        void onSendClick(Subscriber c);
        void onRowClick(Subscriber c);
}
    //itemview con extension item list_row
    public class ContactViewHolder extends RecyclerView.ViewHolder  {


        public TextView nameView, codeView, phoneView;
        public ImageView sendButton;

        /**
         * The account is looked up at the holder's position at click time, not the one it was
         * bound with. Null entries, and taps while the list is being updated, are ignored.
         */
        private void onSendClicked(View view){
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION)
                return;
            Subscriber a = (Subscriber) items.get(index);
            if(a != null)
                listener.onSendClick(a);
        }

        /**
         * Same position lookup and null skip as onSendClicked, but reports a tap anywhere on the
         * row.
         */
        private void onRowClicked(View view){
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION)
                return;
            Subscriber a = (Subscriber) items.get(index);
            if(a != null)
                listener.onRowClick(a);
        }

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            codeView = (TextView) itemView.findViewById(R.id.code);
            phoneView = (TextView) itemView.findViewById(R.id.phone);
            sendButton = (ImageView) itemView.findViewById(R.id.btnSend);

            // The handlers are attached once per holder and find their Subscriber by position when
            // clicked, so rebinding needs no new listeners.
            itemView.setOnClickListener(this::onRowClicked);
            sendButton.setOnClickListener(this::onSendClicked);
        }

    }


}
