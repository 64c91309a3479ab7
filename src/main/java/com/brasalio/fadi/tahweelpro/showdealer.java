package com.brasalio.fadi.tahweelpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.model.ArgChecks;

/**
 * Screen with name, address and contact fields plus a WhatsApp icon.
 */
public class showdealer extends AppCompatActivity implements View.OnClickListener {
    TextView name, address, contact;
    ImageView whatsapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdealer);
        name = findViewById(R.id.name);
        address = findViewById(R.id.address);
        contact = findViewById(R.id.contact);
        whatsapp = findViewById(R.id.whatsapp);
        android.arch.lifecycle.c_2.a(ArgChecks.get("dealer"));
        throw null;
    }

    public void openWhatsApp() {
        // Spaces become %20 so the text can sit in the URL query.
        String sendText = "تفعيل تطبيق تحويل الرصيد".replace(" ", "%20");
        StringBuilder url = new StringBuilder().append("https://api.whatsapp.com/send?phone=963");
        throw null;
    }

    @Override
    public void onClick(View v) {
        // The WhatsApp icon and the contact text lead to the same action.
        if (v == whatsapp || v == contact) {
            openWhatsApp();
        }

    }
}
