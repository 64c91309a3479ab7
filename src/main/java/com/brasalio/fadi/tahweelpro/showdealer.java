/*
 * Shows a dealer's name, full address and mobile number, and opens a WhatsApp chat with that
 * number when the icon or the number is tapped. The dealer comes from the Agent stored under
 * "dealer" in ArgChecks. It must be put there before this activity starts, because onCreate reads
 * its fields at once.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.model.ArgChecks;
import com.brasalio.fadi.tahweelpro.dodo.Agent;

public class showdealer extends AppCompatActivity implements View.OnClickListener {
    TextView name, address, contact;
    ImageView whatsapp;
    Agent dealer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdealer);
        name = findViewById(R.id.name);
        address = findViewById(R.id.address);
        contact = findViewById(R.id.contact);
        whatsapp = findViewById(R.id.whatsapp);
        dealer = (Agent) ArgChecks.get("dealer");
        name.setText(dealer.name);
        address.setText(dealer.getFullAddress());
        contact.setText(dealer.mobile);
        whatsapp.setOnClickListener(this);
        contact.setOnClickListener(this);
    }

    public void openWhatsApp() {
        // Only spaces are percent-encoded, by hand. Any other character goes into the URL as is.
        String sendText = "تفعيل تطبيق تحويل الرصيد".replace(" ", "%20");
        // Prefixes country code 963 to the local number. Example: mobile "0944" becomes
        // phone=963944.
        StringBuilder url = new StringBuilder().append("https://api.whatsapp.com/send?phone=963");
        // A single leading zero is dropped, as in DealerAdapter.
        url.append(dealer.mobile.startsWith("0") ? dealer.mobile.substring(1) : dealer.mobile);
        url.append("&text=").append(sendText);
        // ACTION_VIEW on an https URL lets the system pick the app that handles it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
    }

    @Override
    public void onClick(View v) {
        if (v == whatsapp || v == contact) {
            openWhatsApp();
        }

    }
}
