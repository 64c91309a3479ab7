/*
 * Builds a dialog from eight values handed to newInstance and fills the card's text views with
 * them in onCreateView. The share button renders that card view to a bitmap, writes it as a PNG
 * file and passes the file path to AppPrefs.shareFile. The close button only dismisses. The values
 * are kept in instance fields, and the Bundle given to setArguments is empty.
 */
package share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.WidthRatioDialogFragment;

import com.brasalio.fadi.tahweelpro.AppPrefs;
import com.brasalio.fadi.tahweelpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import toast.ToastHelper;

/**
 * Shows one transfer's details as a card; the share button draws the card into a PNG under
 * tahweelpro/export and sends it through ACTION_SEND.
 */
public class ImageShareDialog extends WidthRatioDialogFragment implements View.OnClickListener {

    /**
     * Copied into the card's views unchanged; response must not be null, because onCreateView
     * calls isEmpty on it.
     */
    String name, type, date, time, amountText, priceText, response;
    /**
     * Selects which of the two tints the response line gets in onCreateView.
     */
    boolean isError;
    /**
     * card is the share_card view found inside rootView, and only that view is drawn into the
     * shared image.
     */
    View rootView, card;

    /**
     * All eight values go straight into fields, so the dialog must be created here rather than
     * through the empty constructor.
     */
    public static ImageShareDialog newInstance(String name, String type, String date, String time,
                                               String amountText, String priceText, String response,
                                               boolean isError) {
        ImageShareDialog instance = new ImageShareDialog();
        instance.setArguments(new Bundle());
        instance.name = name;
        instance.type = type;
        instance.date = date;
        instance.time = time;
        instance.amountText = amountText;
        instance.priceText = priceText;
        instance.response = response;
        instance.isError = isError;
        return instance;
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        if (v.getId() == R.id.btn_share_image) {
            shareCard();
        } else if (v.getId() == R.id.btn_close_share) {
            dismiss();
        }
    }

    /**
     * Draws the card on a white bitmap of its own size and shares the written file.
     */
    private void shareCard() {
        // The bitmap takes the card's laid-out size, so sharing only works once the card has been
        // measured; createBitmap throws when the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill comes before the card is drawn, so transparent areas of the card come out
        // white in the PNG.
        canvas.drawColor(Color.WHITE);
        card.draw(canvas);
        // The folder sits under the external storage root, and mkdirs also creates missing
        // parents. Its result is not checked, so a folder that could not be made shows up as an
        // IOException from the stream below.
        File dir = new File(Environment.getExternalStorageDirectory() + "/tahweelpro/export");
        if (!dir.exists()) dir.mkdirs();
        // The file name is fixed, so each share overwrites the previous image.
        File file = new File(dir, "transfer.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Reached only after the file has been fully written and closed.
            AppPrefs.shareFile(file.getPath(), getActivity());
        } catch (IOException e) {
            // A failed write shows a toast and shares nothing.
            e.printStackTrace();
            ToastHelper.error(getActivity(), "فشل حفظ الصورة", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_image_share, container, false);
        // requestFeature must run before the dialog's content view is set, which is why it is
        // called while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        card = rootView.findViewById(R.id.share_card);
        ((TextView) rootView.findViewById(R.id.share_name)).setText(name);
        ((TextView) rootView.findViewById(R.id.share_type)).setText(type);
        ((TextView) rootView.findViewById(R.id.share_date)).setText(date);
        ((TextView) rootView.findViewById(R.id.share_time)).setText(time);
        ((TextView) rootView.findViewById(R.id.share_amount)).setText(amountText);
        ((TextView) rootView.findViewById(R.id.share_price)).setText(priceText);
        TextView responseText = rootView.findViewById(R.id.share_response);
        responseText.setText(response);
        // The same red and green tints as the statement rows.
        responseText.setBackgroundColor(isError ? Color.rgb(254, 203, 194) : Color.rgb(154, 205, 50));
        // An empty response hides the whole line, tint included.
        responseText.setVisibility(response.isEmpty() ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btn_share_image).setOnClickListener(this);
        rootView.findViewById(R.id.btn_close_share).setOnClickListener(this);
        return rootView;
    }
}
