/*
 * Shows a payment page built wholly from string extras of the launching Intent: price, payment
 * method, payment info, QR data, notes, a serial shown as thesn, and a WhatsApp number. bindViews
 * must run before populateViews, which reveals only the views whose extra is non-empty and renders
 * the QR text through QrCodeUtils. The method name, serial and WhatsApp number are kept in fields
 * so that sendWhatsappMessage can build a prefilled wa.me chat when the WhatsApp button is tapped.
 * The dealers button opens Dealersactivity.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialogs.QrCodeUtils;

public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout whatsappLayout, dealersLayout;
    private LinearLayout priceLayout, paymentLayout, thesnLayout;

    private TextView priceText, paymentMethodText, paymentInfoText, notesText, thesnText;

    private ImageView qrImage;

    /**
     * Filled by populateViews and read later by sendWhatsappMessage; each is null when the Intent
     * lacks that extra.
     */
    private String whatsappNumber, thesnNumber, paymentMethodName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        bindViews();
        populateViews();
    }

    private void bindViews() {
        priceLayout = findViewById(R.id.layoutPrice);
        priceText = findViewById(R.id.txtPrice);

        paymentLayout = findViewById(R.id.layoutPaymentMethod);
        paymentMethodText = findViewById(R.id.txtPaymentMethodName);
        paymentInfoText = findViewById(R.id.txtPaymentInfo);

        qrImage = findViewById(R.id.imgQrPayment);
        notesText = findViewById(R.id.txtNotes);

        whatsappLayout = findViewById(R.id.btnWhatsapp);
        dealersLayout = findViewById(R.id.btnContactDealers);
        thesnLayout = findViewById(R.id.layoutThesn);
        thesnText = findViewById(R.id.txtThesn);

        whatsappLayout.setOnClickListener(this);
        dealersLayout.setOnClickListener(this);
    }

    private void populateViews() {
        String price = getIntent().getStringExtra("price");
        paymentMethodName = getIntent().getStringExtra("payment_method_name");
        String paymentInfo = getIntent().getStringExtra("payment_info");
        String qrData = getIntent().getStringExtra("qr_data");
        String notes = getIntent().getStringExtra("notes");

        whatsappNumber = getIntent().getStringExtra("whatsapp");
        thesnNumber = getIntent().getStringExtra("thesn");

        // Becomes true for any non-empty payment method, payment info, QR, note or serial, and
        // paymentLayout is then shown. Price has its own layout and does not set it, so a price
        // alone leaves paymentLayout as the layout file defines it.
        boolean hasPriceOrPayment = false;

        if (price != null && !price.isEmpty()) {
            priceLayout.setVisibility(View.VISIBLE);
            priceText.setText(price);
        }

        if (paymentMethodName != null && !paymentMethodName.isEmpty()) {
            paymentMethodText.setVisibility(View.VISIBLE);
            paymentMethodText.setText(paymentMethodName);
            hasPriceOrPayment = true;
        }

        if (paymentInfo != null && !paymentInfo.isEmpty()) {
            paymentInfoText.setVisibility(View.VISIBLE);
            paymentInfoText.setText(paymentInfo);
            hasPriceOrPayment = true;
        }

        if (qrData != null && !qrData.isEmpty()) {
            // A failed or null QR bitmap leaves the image hidden and does not count toward showing
            // paymentLayout.
            try {
                Bitmap bitmap = QrCodeUtils.createQrBitmap(qrData);
                if (bitmap != null) {
                    qrImage.setVisibility(View.VISIBLE);
                    qrImage.setImageBitmap(bitmap);
                    hasPriceOrPayment = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (notes != null && !notes.isEmpty()) {
            notesText.setVisibility(View.VISIBLE);
            notesText.setText(notes);
            hasPriceOrPayment = true;
        }

        if (thesnNumber != null && !thesnNumber.isEmpty()) {
            thesnLayout.setVisibility(View.VISIBLE);
            thesnText.setText(thesnNumber);
            hasPriceOrPayment = true;
        }

        if (hasPriceOrPayment) {
            paymentLayout.setVisibility(View.VISIBLE);
        }

        // The WhatsApp button is shown only when there is a number; the dealers button's
        // visibility is not touched here.
        if (whatsappNumber != null && !whatsappNumber.isEmpty()) {
            whatsappLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == whatsappLayout) {
            sendWhatsappMessage();
        } else if (v == dealersLayout) {
            startActivity(new Intent(this, Dealersactivity.class));
        }
    }

    private void sendWhatsappMessage() {
        // The listener is attached whatever the button's visibility, so the missing-number case is
        // checked again here.
        if (whatsappNumber == null || whatsappNumber.isEmpty()) {
            return;
        }

        try {
            // Keeps digits and plus signs, and the URL line then drops the plus, so "+12 345-678"
            // becomes "12345678" in the wa.me path.
            String number = whatsappNumber.replaceAll("[^0-9+]", "");

            String method = "";
            if (paymentMethodName != null && !paymentMethodName.isEmpty()) {
                method = paymentMethodName;
            }

            String serial = "";
            if (thesnNumber != null && !thesnNumber.isEmpty()) {
                serial = thesnNumber;
            }

            // An empty method or serial still keeps its line break, so the message keeps the same
            // shape with blank lines.
            String message =
                "قمت بالدفع لشراء تطبيق تحويل برو\n" +
                "عن طريق " + method + "\n" + serial + "\n" +
                "وهذا ايصال الدفع:";

            // Uri.encode percent-encodes the Arabic text and the newlines for the query string.
            String url = "https://wa.me/" + number.replace("+", "") +
                "?text=" + Uri.encode(message);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);

        } catch (Exception e) {
            // A failure, such as no app to open the link, is only logged.
            e.printStackTrace();
        }
    }
}
