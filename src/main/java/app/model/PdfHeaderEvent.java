package app.model;

import android.app.Activity;

import com.brasalio.fadi.tahweelpro.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Page event of the printed reports: at the end of each page it writes a header line, the app
 * name and the page number, centred in the top margin. The host sets activity before printing.
 */
public class PdfHeaderEvent extends PdfPageEventHelper {

    public Activity activity;

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // The same font file the reports use, so the Arabic app name has its glyphs.
        Font font = FontFactory.getFont("assets/fonts/arial.ttf", BaseFont.IDENTITY_H, 10);
        Phrase header = new Phrase(activity.getString(R.string.app_name) + " - " + writer.getPageNumber(), font);
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, header,
                (document.left() + document.right()) / 2, document.top() + 20, 0,
                PdfWriter.RUN_DIRECTION_RTL, 0);
    }
}
