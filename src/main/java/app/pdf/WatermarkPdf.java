/*
 * Stamps a repeated diagonal text watermark over every page of an existing PDF. applyWatermark
 * picks a text size from the first page's size and has drawWatermark render the text onto a
 * transparent PNG of that size. That PNG is laid over the first page and every page of the same
 * height. Pages of another height share one second PNG, drawn at the size of the first such page.
 * The source is renamed aside, the stamped result is written back under the original name, and
 * listener hears that path on success.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lowagie.text.Rectangle;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfContentByte;
import app.pdf2.AntiCounterfeitPdf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WatermarkPdf {

    /**
     * Told the finished file's path; PdfMaker passes null here.
     */
    public AntiCounterfeitPdf.WatermarkCallback listener;


    public WatermarkPdf(AntiCounterfeitPdf.WatermarkCallback listener){
        this.listener = listener;
    }


    /**
     * width and height come from the page size in points and are used one-to-one as pixel sizes;
     * the PNG is scaled to the page later anyway.
     */
    public final void drawWatermark(int width, int height, String watermarkPath, String watermarkString, float textSize, float textPadding,int rowCount)
    {

        //generate watermark
        Bitmap srcBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        // 生成画布Create a new picture to draw
        Canvas canvas = new Canvas(srcBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        // Filled fully transparent so only the text covers the page.
        canvas.drawColor(Color.parseColor("#00ffffff"));

        // Grey with alpha 0x40, about a quarter opacity, so the page content stays readable
        // underneath.
        paint.setColor(Color.parseColor("#40808080"));
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        float textWidth = paint.measureText(watermarkString);
        int xOffset = (int) (height / Math.sqrt(2));
        // Each side divided by √2 gives its reach along the rotated axes; a 595x842 page gives
        // xOffset 595 and yOffset 420.
        int yOffset = (int) (width / Math.sqrt(2));

        // tile the text along diagonal rows, odd rows shifted by one text width
        float x, y;
        // rowCount sets how many rows fit; with a 595x842 page and 12, rows are (595+420)/12 =
        // 84 apart. A rowCount of 0 throws.
        int yCount = (xOffset + yOffset)/rowCount;
        int lineCount = 0;

        // A negative angle turns the canvas counter-clockwise, so each text row runs from lower
        // left to upper right.
        canvas.rotate(-45);

        // Rows start one step in and end at xOffset+yOffset; with steps of 84 and a limit of 1015,
        // that gives 12 rows.
        for (y = yCount; y <= xOffset + yOffset; y += yCount, lineCount++) {
            // Rows start at -xOffset so the text also reaches the corners after rotation. Example:
            // with textWidth 100 and padding 20, even rows start at -595 and odd rows at -475.
            for (x = -xOffset + (lineCount % 2) * (textWidth + textPadding); x < yOffset; x += (textWidth + textPadding)) {
                canvas.drawText(watermarkString, x, y, paint);
            }

        }

        // 存储新合成的图片
        canvas.save();
        canvas.restore();
        File f = new File("" + watermarkPath);

        // Any earlier file at the path is removed, then rewritten below.
        if (f.exists())

        {
            f.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(f);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    out);

            // 把位图的压缩信息写入到一个指定的输出流中
            srcBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                    bufferedOutputStream);

            // 刷新此缓冲的输出流。这迫使所有缓冲的输出字节被写出到底层输出流中。
            bufferedOutputStream.flush();
            bufferedOutputStream.close();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The rename target is made by replacing ".pdf" in the whole path, so filePath must contain
     * it. Any exception is swallowed and the listener is then not called.
     */
    public void applyWatermark(String filePath,String destPath,String watermark)
    {
        try {


            File file = new File(filePath);
            File f = new File(filePath.replace(".pdf", "setantithert.pdf"));

            // The original is renamed aside and read from there while the stamped result takes the
            // original name; the plain copy is removed once the stamped file is written.
            file.renameTo(f);

            FileInputStream fileInputStream = new FileInputStream(new File(f.getPath()));

            FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath));

            PdfReader reader = new PdfReader(fileInputStream, "PDF".getBytes());

            PdfStamper stamper = new PdfStamper(reader, fileOutputStream);


            int pageCount = reader.getNumberOfPages();

            // The text size and the first PNG come from page 1 only.
            Rectangle pageSize = reader.getPageSize(1);

            float width = pageSize.getWidth();
            float height = pageSize.getHeight();

            String picPath;
            float textSize;
            float paddingSize;
            // destPath is used as a prefix for the PNG names, so it needs a trailing separator for
            // them to land inside this folder.
            File tempFile = new File(destPath);

            if(!tempFile.exists())
            {
                tempFile.mkdirs();
            }

            int rowCount = 10;

            // Text size follows the page height in portrait and the width otherwise: under 250
            // gives 10, under 500 gives 15, over 1000 gives 30, else 20. An A4 page of 842 points
            // gets 20.
            if(height>width)
            {
                // Portrait and landscape use separate PNG names, so the second PNG drawn in the
                // loop only overwrites a file of its own orientation.
                picPath = destPath + "camerascanner_anticounterfeit.png";

                if(height<250) {
                    textSize = 10;
                    paddingSize = 10;
                    rowCount = 12;

                }else if(height<500) {
                    textSize = 15;
                    paddingSize = 15;
                    rowCount = 12;

                }else if(height>1000) {
                    textSize = 30;
                    paddingSize = 30;
                    rowCount = 12;

                }else{
                    textSize = 20;
                    paddingSize = 20;
                    rowCount = 12;

                }
            }else{
                picPath = destPath + "camerascanner_anticounterfeit_land.png";

                if(width<250) {
                    textSize = 10;
                    paddingSize = 10;
                    rowCount = 12;

                }else if(width<500) {
                    textSize = 15;
                    paddingSize = 15;
                    rowCount = 12;

                }else  if(width>1000) {
                    textSize = 30;
                    paddingSize = 30;
                    rowCount = 12;

                }else{
                    textSize = 20;
                    paddingSize = 20;
                    rowCount = 12;

                }
            }

            drawWatermark((int) width, (int) height, picPath, watermark, textSize, paddingSize,rowCount);

            Image image = Image.getInstance(picPath);
            Image image2 = null;
            image.setAbsolutePosition(0, 0);
            // Scaled to the exact page size from the lower-left corner so the PNG covers the whole
            // page.
            image.scaleAbsolute(width, height);

            PdfGState gState = new PdfGState();

            for (int i = 1; i < pageCount + 1; i++) {
                // get the current pdf page
                PdfContentByte pdfContentByte = stamper.getOverContent(i);

                pdfContentByte.setGState(gState);

                pdfContentByte.saveState();
                pdfContentByte.beginText();
                pdfContentByte.endText();

                if (i == 1) {
                    // first page,add image
                    pdfContentByte.addImage(image);
                } else {

                    Rectangle currentPageSize = reader.getPageSize(i);

                    float canvasWidth = currentPageSize.getWidth();
                    float canvasHeight = currentPageSize.getHeight();

                    // Pages are matched only by height, so a page of the same height but a
                    // different width reuses the first image. The first page of another height
                    // fixes image2 for every later page that differs.
                    if (height != canvasHeight) {
                        if (image2 == null) {


                            if (canvasWidth > canvasHeight) {
                                picPath = destPath + "camerascanner_anticounterfeit_land.png";

                            } else {
                                picPath = destPath + "camerascanner_anticounterfeit.png";
                            }

                            // Writes over the PNG file of that orientation; the first image is
                            // already loaded in memory, so its stamp is unaffected.
                            drawWatermark((int) canvasWidth, (int) canvasHeight, picPath, watermark, textSize, paddingSize,rowCount);
                            image2 = Image.getInstance(picPath);
                            image2.setAbsolutePosition(0, 0);//this is the start pos

                            image2.scaleAbsolute(canvasWidth, canvasHeight);

                        }

                        pdfContentByte.addImage(image2);

                    } else {
                        //just add the previous image
                        pdfContentByte.addImage(image);
                    }
                }

            }

            // Closing the stamper writes the stamped PDF, and only after that is the renamed
            // source deleted.
            stamper.close();
            f.delete();

            if(listener!=null)
            {
                // Reached only after every page is stamped, with filePath now holding the
                // watermarked file.
                listener.onComplete(filePath);
            }

        } catch (Exception e) {

        }

    }



}
