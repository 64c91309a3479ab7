package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Renders a list snapshot under a header into a one-page PDF in the given directory.
 */
public class PdfExporter {
    private final File directory;
    private final Context context;
    private File pdfFile;

    public PdfExporter(File externalCacheDir, Context context) {
        this.context = context;
        directory = externalCacheDir;
        // Created here so savePdf can write into it. The result of mkdirs is not checked.
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Needs a laid-out RecyclerView with at least one item. Every row uses view type 0 and one
     * reused holder.
     */
    public static Bitmap captureRecyclerView(RecyclerView recyclerView) {
        int totalItemCount = recyclerView.getAdapter().getItemCount();
        RecyclerView.ViewHolder holder = recyclerView.getAdapter().createViewHolder(recyclerView, 0);
        // Only row 0 is measured, and every row is assumed to be that tall. Example: 20 items at
        // 80 px give a 1600 px bitmap.
        recyclerView.getAdapter().onBindViewHolder(holder, 0);
        // measure the view as needed
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // layout the view as needed
        holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());

        // create our bitmap and associated canvas
        Bitmap bitmap =
                Bitmap.createBitmap(recyclerView.getMeasuredWidth(), holder.itemView.getMeasuredHeight() * totalItemCount, Bitmap.Config.ARGB_8888);
        // fill the background white so the rows are not drawn on a transparent background
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        int iHeight = 0;

        // Deal with the first item differently from the rest
        holder.itemView.setDrawingCacheEnabled(true);
        holder.itemView.buildDrawingCache();
        canvas.drawBitmap(holder.itemView.getDrawingCache(), 0f, iHeight, paint);
        iHeight += holder.itemView.getMeasuredHeight();
        holder.itemView.setDrawingCacheEnabled(false);
        // The cache is destroyed after each row so that the next bind draws fresh content instead
        // of the previous row.
        holder.itemView.destroyDrawingCache();

        for (int i = 1; i < totalItemCount; i++) {
            recyclerView.getAdapter().onBindViewHolder(holder, i);
            holder.itemView.setDrawingCacheEnabled(true);
            holder.itemView.buildDrawingCache();
            canvas.drawBitmap(holder.itemView.getDrawingCache(), 0f, iHeight, paint);
            iHeight += holder.itemView.getMeasuredHeight();

            holder.itemView.setDrawingCacheEnabled(false);
            holder.itemView.destroyDrawingCache();
        }

        // return the bitmap!
        return bitmap;
    }

    public static String reverse2(String input) {
        StringBuilder input1 = new StringBuilder();
        // append a string into StringBuilder input1
        input1.append(input);
        // reverse StringBuilder input1 and store it to
        // StringBuilder input2
        StringBuilder input2 = input1.reverse();
        return input2.toString();
    }

    /**
     * The header must already be laid out, since its current height sets the space above the
     * bitmap.
     */
    public void savePdf(View header, Bitmap bm, String pdfName) {

        // A file with the same name is replaced, because FileOutputStream truncates it.
        pdfFile = new File(directory, pdfName + ".pdf");
        int totalHeight = header.getHeight() + bm.getHeight();
        int totalWidth = bm.getWidth();
        PdfDocument document = new PdfDocument();

        // create a page description
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(totalWidth, totalHeight, 1).create();

        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();

        header.draw(canvas);
        // The bitmap is scaled into the area below the header. Example: a 200 px header over a
        // 1600 px bitmap gives an 1800 px page as wide as the bitmap.
        Rect rect = new Rect(0, header.getHeight(), bm.getWidth(), totalHeight);
        canvas.drawBitmap(bm, null, rect, null);
        // finish the page
        document.finishPage(page);

        //Initialise output stream
        OutputStream outputStream;
        try {
            // create a new file in which to write the pdf
            pdfFile.createNewFile();

            //Initialise output stream
            outputStream = new FileOutputStream(pdfFile);

            // Write content of pdf document in file.
            document.writeTo(outputStream);
            document.close();
            outputStream.close();

        } catch (IOException e) {
            // Write errors are only printed, and the caller gets no signal.
            e.printStackTrace();
        }
    }
}
