/*
 * Full-screen activity that shows the operation reply stored in ArgChecks under "msg". A reply
 * that AppPrefs.containsErrorKeyword flags gets white text on red. A subset of those, matched by
 * fixed substrings, is wrapped in an explanatory prefix, drawn on orange and shown with its title
 * hidden. Tapping the button or the background closes the screen, and so does leaving it, since
 * onPause calls finish.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.ArgChecks;

/**
 * Shows the result message stored in ArgChecks under "msg". Error messages get a coloured
 * background, and any other message sets AppPrefs.balancesChanged.
 */
public class mydailog extends Activity {
    TextView response;
    LinearLayout back;
TextView title;
    TextView btnResponse;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydailog);
        response=(TextView)findViewById(R.id.response);
        back=(LinearLayout)findViewById(R.id.back);
        title=(TextView) findViewById(R.id.title);
        String msg  = (String) ArgChecks.get("msg");
        btnResponse=(TextView)findViewById(R.id.btn_response);
        if(AppPrefs.containsErrorKeyword(msg) ){
            response.setTextColor(Color.WHITE);
            back.setBackgroundColor(Color.rgb(255, 51, 0));
            // These substrings mark replies where the transfer result is unclear. The reply is
            // kept after the prefix so the user still sees it.
            if(msg.contains("غير مسجل") || msg.contains("MMI") ||
               msg.contains("يوجد مشكلة")  || msg.contains("النظام لا") ){
                msg="حدثت مشكلة اثناء التحويل والنتيجة غير واضحة " +
                        "\nيرجى التاكد من عملية التحويل\nرد الشركة هو " +
                        "\n" + msg;
                title.setVisibility(View.GONE);
                back.setBackgroundColor(Color.rgb(255, 153, 0));
            }

        }
        else{
            // Only non-error replies set this flag, so a failed operation leaves the balances as
            // they were.
            AppPrefs.balancesChanged= true;
            back.setBackgroundColor(Color.rgb(235, 255, 215));
        }

        response.setText(msg);


        btnResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });




    }

    @Override
    public void onPause(){
        super.onPause();
        // Closing on pause means the message never survives the app going to the background or
        // another screen opening on top.
        finish();
    }
}
