/*
 * Backs a RecyclerView of Agent rows. The constructor stores the same list as the static
 * allAgents, the source for filtering, and as agents, which getItemCount and bindRow read.
 * getFilter narrows allAgents by company name off the UI thread, and publishResults swaps agents
 * before notifying. bindRow fills the text views and shifts the row container down when a city is
 * set. It wires the container to the dealer screen and the button, through whatsappClickListener,
 * to openWhatsApp.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.AppPrefs;
import com.brasalio.fadi.tahweelpro.R;
import com.brasalio.fadi.tahweelpro.showdealer;
import com.brasalio.fadi.tahweelpro.dodo.Agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists dealers filtered by company name. Tapping a row opens the dealer's screen, its button a
 * WhatsApp chat.
 */
public class DealerAdapter extends RecyclerView.Adapter implements Filterable {

    static View rowView;
    /**
     * Static, so the most recently constructed adapter's list is what every instance filters.
     */
    private static List allAgents;
    Context context;
    private List agents;


    public DealerAdapter(List agents, Activity activity) {
        allAgents = agents;
        this.agents = agents;
        this.context = activity;
        // Keeps the keyboard hidden when the list is shown.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Builds one listener per row so that each button captures its own agent's mobile number.
     */
    private View.OnClickListener whatsappClickListener(final Agent agent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWhatsApp(agent.mobile);
            }
        };
    }

    /**
     * Builds a WhatsApp send link from the mobile number and a fixed message, then opens it with
     * ACTION_VIEW. context is the Activity given to the constructor, so startActivity needs no
     * new-task flag.
     */
    private void openWhatsApp(String mobile) {
        String message = "اريد شراء تطبيق تحويل الرصيد Pro";
        try {
            message = "اريد شراء تطبيق تحويل الرصيد Pro" + " الاصدار78";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Spaces are percent-encoded by hand because the text is appended to the query string as
        // is; no other character is encoded.
        message = message.replace(" ", "%20");
        // A single leading 0 is dropped before the fixed digits in the link are prepended. For
        // example, "0123" becomes "123", while a number without a leading zero is used unchanged.
        String nationalNumber = (mobile.startsWith("0")) ? mobile.substring(1) : mobile;
        String url = "https://api.whatsapp.com/send?phone=963" + nationalNumber + "&text=" + message;

        Uri uri = Uri.parse(url);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    // use this method to set margins programmatically
    private void setMargins(View view, int left, int top, int right, int bottom) {
        // Does nothing unless the view's layout params support margins. requestLayout makes the
        // new margins apply on the next layout pass.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // A local list: this runs on a worker thread, and the field changes only in
                // publishResults, on the UI thread, just before the notice.
                List agents;
                String charString = AppPrefs.toEnglishDigits(charSequence.toString());
                // An empty query shows the full list again, the same list object, not a copy.
                if (charString.isEmpty()) {
                    agents = allAgents;
                } else {
                    List filteredList = new ArrayList<>();
                    for (Agent row : (List<Agent>) allAgents) {

                        // match on company name

                        if (row.company_name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    agents = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = agents;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults
                    filterResults) {
                agents = (ArrayList<Agent>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so bound positions stay inside it after a query.
        return agents.size();
    }

    public void bindRow(final DealerViewHolder holder, int i) {
        final Agent agent = (Agent) agents.get(i);
        holder.nameView.setText(agent.company_name);
        holder.cityView.setText(agent.city);
        holder.addressView.setText(agent.getAddress());
        holder.townView.setText(agent.getTown());
        holder.phoneView.setText(agent.mobile);

        // Rows with a city get a 42 px top margin on the container and others get none. Both
        // branches set it because holders are recycled, and a margin from an earlier row would
        // otherwise remain.
        if (!agent.city.isEmpty())
            setMargins(holder.containerLayout, 0, 42, 0, 0);
        else
            setMargins(holder.containerLayout, 0, 0, 0, 0);
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ArgChecks.put is called with this row's agent before showdealer starts.
                ArgChecks.put(agent, "dealer");
                context.startActivity(new Intent(context, showdealer.class));
            }
        });
        holder.whatsappButton.setOnClickListener(whatsappClickListener(agent));
    }

    @Override
    public DealerViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_dealer, parent, false);
        return new DealerViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((DealerViewHolder) holder, position);
    }


    /**
     * Looks up the row's views once per inflated row. containerLayout (id back) takes the row
     * click, and the image takes the WhatsApp click.
     */
    public class DealerViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView cityView;
        public TextView townView;
        public TextView addressView;
        public TextView phoneView;
        public ImageView whatsappButton;
        public LinearLayout containerLayout;

        public DealerViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            cityView = (TextView) v.findViewById(R.id.city);
            townView = (TextView) v.findViewById(R.id.town);
            addressView = (TextView) v.findViewById(R.id.address1);
            whatsappButton = (ImageView) v.findViewById(R.id.btnWhatsapp);
            phoneView = (TextView) v.findViewById(R.id.phone1);
            containerLayout = (LinearLayout) v.findViewById(R.id.back);
        }
    }

}
