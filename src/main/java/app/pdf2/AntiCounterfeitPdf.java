/*
 * Stamps a tiled watermark image over every page of a PDF and writes the result as a new PDF
 * beside the source. addWatermark opens the source with PdfReader, works out a tile spacing from
 * the first page's size, and has the WatermarkPdf helper render the text into a PNG of that size.
 * It then lays that image over each page through a PdfStamper. Pages whose height differs from the
 * first page get a second image, rendered once. After the stamper closes, the watermarker's
 * listener, if set, receives the output path; on any exception the output file is deleted.
 */
package app.pdf2;

import android.content.Context;

import com.lowagie.text.Rectangle;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfContentByte;
import app.filemenu.FileUtil;
import app.pdf.WatermarkPdf;

import java.io.File;
import java.io.FileOutputStream;

public class AntiCounterfeitPdf {
    public WatermarkPdf watermarker;
    public Context context;

    public AntiCounterfeitPdf(Context context, WatermarkCallback listener) {
        this.context = context;
        watermarker = new WatermarkPdf(listener);
    }

    /**
     * Receives the path of the stamped PDF once it has been fully written.
     */
    public interface WatermarkCallback {
        void onComplete(String path);
    }

    /**
     * Does nothing when watermark is null or empty; only then are any files touched.
     */
    public void addWatermark(String pdfPath, String watermark) {
        if (watermark != null && !watermark.equals("")) {
            String outputPath = "";
            PdfReader reader = null;
            FileOutputStream fos = null;
            String saveDir = FileUtil.getExternalDir(context) + "/CamScan/temporary/";
            try {
                reader = new PdfReader(pdfPath, "PDF".getBytes());
                // The output goes into the source's directory under a fixed name, so each run
                // overwrites the previous output.
                outputPath = pdfPath.substring(0, pdfPath.lastIndexOf("/") + 1) + "antithert.pdf";
                fos = new FileOutputStream(new File(outputPath));


                PdfStamper stamper = new PdfStamper(reader, fos);
                int numOfPages = reader.getNumberOfPages();
                Rectangle pageRect = reader.getPageSize(1);
                float pageWidth = pageRect.getWidth();
                float pageHeight = pageRect.getHeight();
                File dir = new File(saveDir);
                if (!dir.exists()) dir.mkdirs();
                String watermarkPngPath = "";
                int hSep = 20;
                int vSep = 20;
                // Portrait pages use one PNG name and landscape or square pages the other, and
                // spacing follows the longer side: below 250 gives 10, below 500 gives 15, above
                // 1000 gives 30, otherwise 20. For example, a 595 x 842 portrait page has height
                // 842, which falls through to 20.
                if (pageHeight > pageWidth) {
                    watermarkPngPath = saveDir + "camerascanner_anticounterfeit.png";
                    if (pageHeight < 250) {
                        hSep = 10;
                        vSep = 10;
                    } else if (pageHeight < 500) {
                        hSep = 15;
                        vSep = 15;
                    } else if (pageHeight > 1000) {
                        hSep = 30;
                        vSep = 30;
                    } else {
                        hSep = 20;
                        vSep = 20;
                    }
                }
                else {
                    watermarkPngPath = saveDir + "camerascanner_anticounterfeit_land.png";
                    if (pageWidth < 250) {
                        hSep = 10;
                        vSep = 10;
                    } else if (pageWidth < 500) {
                        hSep = 15;
                        vSep = 15;
                    } else if (pageWidth > 1000) {
                        hSep = 30;
                        vSep = 30;
                    } else {
                        hSep = 20;
                        vSep = 20;
                    }
                }
                // The page size is truncated to whole pixels for rendering, and the PNG is written
                // to disk and then read back as an iText Image.
                watermarker.drawWatermark((int) pageWidth, (int) pageHeight, watermarkPngPath, watermark, hSep, vSep, 12);
                Image watermarkImg = Image.getInstance(watermarkPngPath);
                // Anchoring at the origin and stretching to the exact float page size makes the
                // image cover the whole page despite the truncation above.
                watermarkImg.setAbsolutePosition(0, 0);
                watermarkImg.scaleAbsolute(pageWidth, pageHeight);
                Image watermarkImgZoom = null;

                PdfGState gState = new PdfGState();
                // PdfReader pages are numbered from 1, so the loop runs 1 through numOfPages
                // inclusive.
                for (int j = 1; j < numOfPages + 1; j++) {
                    PdfContentByte stamp = stamper.getOverContent(j);
                    stamp.setGState(gState);
                    stamp.saveState();
                    stamp.beginText();
                    stamp.endText();
                    if (j != 1) {
                        Rectangle currentRect = reader.getPageSize(j);
                        float currentWidth = currentRect.getWidth();
                        float currentHeight = currentRect.getHeight();
                        // Only height is compared, so a page with the first page's height but a
                        // different width still gets the first image.
                        if (pageHeight != currentHeight) {
                            // The second image is built from the first page that differs and is
                            // reused for every later differing page, whatever its own size.
                            if (watermarkImgZoom == null) {
                                String path = "";
                                if (currentWidth > currentHeight)
                                    path = saveDir + "camerascanner_anticounterfeit_land.png";
                                else
                                    path = saveDir + "camerascanner_anticounterfeit.png";
                                // The spacing computed for the first page is reused here rather
                                // than recomputed for this page.
                                watermarker.drawWatermark((int) currentWidth, (int) currentHeight, path, watermark, hSep, vSep, 12);
                                watermarkImgZoom = Image.getInstance(path);
                                watermarkImgZoom.setAbsolutePosition(0, 0);
                                watermarkImgZoom.scaleAbsolute(currentWidth, currentHeight);
                            }
                            stamp.addImage(watermarkImgZoom);
                        }
                        else stamp.addImage(watermarkImg);
                    }else stamp.addImage(watermarkImg);
                }
                // Closing the stamper finishes writing the output, so the listener is told only
                // after the file is complete.
                stamper.close();
                if (watermarker.listener != null) watermarker.listener.onComplete(outputPath);

            } catch (Exception e) {
                if (reader != null) reader.close();
                try { if (fos != null) fos.close(); } catch (Exception closeError) { }
                // no partial output is left behind
                new File(outputPath).delete();
            }
        }
    }
}
