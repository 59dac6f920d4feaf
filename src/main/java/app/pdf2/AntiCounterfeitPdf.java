package app.pdf2;

import android.content.Context;

import d.g.b.f0;
import d.g.b.n;
import d.g.b.s0.a3;
import d.g.b.s0.k1;
import d.g.b.s0.s2;
import d.g.b.s0.v0;
import app.filemenu.FileUtil;
import app.pdf.WatermarkPdf;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stamps a tiled text watermark image over every page of a PDF.
 */
public class AntiCounterfeitPdf {
    public WatermarkPdf watermarker;
    public Context context;

    public AntiCounterfeitPdf(Context context, WatermarkCallback listener) {
        this.context = context;
        watermarker = new WatermarkPdf(listener);
    }

    public interface WatermarkCallback {
        void onComplete(String path);
    }

    /**
     * A null or empty watermark does nothing. Any failure is swallowed and the listener is not
     * called.
     */
    public void addWatermark(String pdfPath, String watermark) {
        if (watermark != null && !watermark.equals("")) {
            String outputPath = "";
            s2 reader = null;
            FileOutputStream fos = null;
            String saveDir = FileUtil.getExternalDir(context) + "/CamScan/temporary/";
            try {
                // The reader is opened with the owner password bytes "PDF".
                reader = new s2(pdfPath, "PDF".getBytes());
                // The output file goes next to the input file under a fixed name, so repeated runs
                // overwrite the previous result.
                outputPath = pdfPath.substring(0, pdfPath.lastIndexOf("/") + 1) + "antithert.pdf";
                fos = new FileOutputStream(new File(outputPath));


                a3 stamper = new a3(reader, fos);
                int numOfPages = reader.h();
                f0 pageRect = reader.m(1);
                float pageWidth = pageRect.f();
                float pageHeight = pageRect.c();
                File dir = new File(saveDir);
                if (!dir.exists()) dir.mkdirs();
                String watermarkPngPath = "";
                // The tile spacing grows with the longer page side: 10 below 250, 15 below 500, 30
                // above 1000, and 20 otherwise.
                int hSep = 20;
                int vSep = 20;
                // Portrait and landscape pages use separate PNG files. The first page's size
                // decides which one is drawn first.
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
                watermarker.drawWatermark((int) pageWidth, (int) pageHeight, watermarkPngPath, watermark, hSep, vSep, 12);
                n watermarkImg = n.A(watermarkPngPath);
                watermarkImg.J = 0;
                watermarkImg.K = 0;
                watermarkImg.I(pageWidth, pageHeight);
                n watermarkImgZoom = null;

                k1 content = new k1();
                // Pages are numbered from 1 through numOfPages, inclusive.
                for (int j = 1; j < numOfPages + 1; j++) {
                    v0 stamp = stamper.a.Y(j);
                    stamp.o0(content);
                    stamp.f0();
                    stamp.m(false);
                    stamp.y();
                    if (j != 1) {
                        f0 currentRect = reader.m(j);
                        float currentWidth = currentRect.f();
                        float currentHeight = currentRect.c();
                        // Only the height is compared with the first page. A page whose width
                        // differs but whose height matches reuses the first image.
                        if (pageHeight != currentHeight) {
                            // The second image is drawn once, from the first page whose height
                            // differs. Every later page with a different height reuses it,
                            // whatever its own size.
                            if (watermarkImgZoom == null) {
                                String path = "";
                                if (currentWidth > currentHeight)
                                    path = saveDir + "camerascanner_anticounterfeit_land.png";
                                else
                                    path = saveDir + "camerascanner_anticounterfeit.png";
                                watermarker.drawWatermark((int) currentWidth, (int) currentHeight, path, watermark, hSep, vSep, 12);
                                watermarkImgZoom = n.A(path);
                                watermarkImgZoom.J = 0;
                                watermarkImgZoom.K = 0;
                                watermarkImgZoom.I(currentWidth, currentHeight);
                            }
                            stamp.f(watermarkImgZoom);
                        }
                        else stamp.f(watermarkImg);
                    }else stamp.f(watermarkImg);
                }
                // Closing the stamper writes the output. The listener is called only after that
                // succeeds.
                stamper.a();
                if (watermarker.listener != null) watermarker.listener.onComplete(outputPath);

            } catch (Exception e) {
            }
        }
    }
}
