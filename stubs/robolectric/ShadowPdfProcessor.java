/*
 * Answers PdfRenderer's calls from a PDFBox document loaded in create and closed in
 * ensurePdfDestroyed; page sizes are crop boxes rounded to whole points.
 */
package app.calnotra.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.graphics.pdf.content.PdfPageTextContent;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the PDF engine that Robolectric's host lacks: a shadow of the hidden PdfProcessor behind
 * android.graphics.pdf.PdfRenderer, backed by Apache PDFBox. PdfRenderer and its Page stay real.
 */
@Implements(value = PdfProcessor.class, minSdk = 35, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private PDDocument document;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // Not closed: the descriptor belongs to PdfRenderer's caller.
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        document = params != null && params.getPassword() != null ? Loader.loadPDF(bytes, params.getPassword()) : Loader.loadPDF(bytes);
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    private PDRectangle box(int page) {
        return document.getPage(page).getCropBox();
    }

    @Implementation
    protected int getPageWidth(int page) {
        return Math.round(box(page).getWidth());
    }

    @Implementation
    protected int getPageHeight(int page) {
        return Math.round(box(page).getHeight());
    }

    /** Draws the page scaled by the transform (or to the bitmap's size without one). */
    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) throws IOException {
        // Only the transform's X scale is used; its translation and Y scale, the clip, the render
        // params and forPrinting are ignored, unlike the platform renderer, which applies the
        // whole matrix and clip.
        float scale = bitmap.getWidth() / box(page).getWidth();
        if (transform != null) {
            float[] values = new float[9];
            transform.getValues(values);
            scale = values[Matrix.MSCALE_X];
        }
        BufferedImage image = new PDFRenderer(document).renderImage(page, scale);
        int w = Math.min(image.getWidth(), bitmap.getWidth());
        int h = Math.min(image.getHeight(), bitmap.getHeight());
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** One text run per line, with its bounds in page points from the top left. */
    @Implementation
    protected List<PdfPageTextContent> getPageTextContents(int page) throws IOException {
        List<PdfPageTextContent> runs = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                RectF bounds = null;
                for (TextPosition p : positions) {
                    RectF r = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(), p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
                    if (bounds == null) bounds = r; else bounds.union(r);
                }
                if (bounds != null) runs.add(new PdfPageTextContent(text, List.of(bounds)));
            }
        };
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        stripper.getText(document);
        return runs;
    }

    @Implementation
    protected void retainPage(int page) {}

    @Implementation
    protected void releasePage(int page) {}

    @Implementation
    protected int getDocumentLinearizationType() {
        return 0;
    }

    @Implementation
    protected int getPdfFormType() {
        return 0;
    }

    @Implementation
    protected boolean scaleForPrinting() {
        return false;
    }

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        if (document != null) document.close();
        document = null;
    }
}
