/*
 * Builds a PDF from the numbered JPEG images in one folder, one image per page, then watermarks
 * and password-protects it when asked. createPdf prepares the preview folder, calls buildPdf and
 * returns the output path. buildPdf picks a page size, adds each sorted image scaled down and
 * centred, and closes the document. Only then do the watermark and encryption passes rewrite that
 * file under the same name. Errors are logged to analytics when it is set.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PdfReader;
import app.filemenu.FileUtil;
import app.pdf2.PdfExporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

public class PdfMaker {

    public PdfExporter.PdfResultListener listener;
    public FirebaseAnalytics analytics;

    /**
     * Returns the path whether or not the build succeeded. A normal build writes <folder name>.pdf
     * inside the image folder, so /x/Doc1 gives /x/Doc1/Doc1.pdf. A preview writes <folder
     * name>preview.pdf into destPath.
     */
    public String createPdf(String filePath, String destPath,int compressLevel,int pageType,boolean isPreview, int fitType,String watermark,String password)
    {

        File file = new File(filePath);

        if(isPreview){

            File dest = new File(destPath);

            if(!dest.exists()) {
                dest.mkdirs();
            }else{
                //delete previous preview
                FileUtil.deletePdfs(destPath);
            }

        }

        // fileName is the image folder's own name, the last part of filePath.
        buildPdf(filePath,destPath,file.getName(),compressLevel,pageType,isPreview,fitType,watermark,password);

        if(isPreview) {
            return destPath + "/" + file.getName() + "preview.pdf";
        }else{
            return filePath + "/" + file.getName() + ".pdf";
        }
    }


    /**
     * The watermark and password passes run only for non-preview builds. pageType picks a fixed
     * size for the whole document, except 0, which picks a size per image.
     */
    public final void buildPdf(String filePath, String destPath, String fileName,int compressLevel, int pageType,boolean isPreview,int fitType,String watermark,String password) {

        if(isPreview)
        {
            fileName = fileName + "preview";
        }

        // Stays A4 for any pageType outside 0 to 15.
        Rectangle pageSize = PageSize.A4;

        // pageType 0 takes the page size from each image's file name
        switch(pageType){

            case 1:pageSize = PageSize.A3;break;
            case 2:pageSize = PageSize.A4;break;
            case 3:pageSize = PageSize.A5;break;
            case 0:pageSize = PageSize.A4;break;
            case 4:pageSize = PageSize.B4;break;
            case 5:pageSize = PageSize.B5;break;
            case 6:pageSize = PageSize.LETTER;break;
            case 7:pageSize = PageSize.TABLOID;break;
            case 8:pageSize = PageSize.LEGAL;break;
            case 9:pageSize = PageSize.EXECUTIVE;break;
            case 10:pageSize = PageSize.POSTCARD;break;
            case 11:pageSize = PageSize.HALFLETTER;break;
            case 12:pageSize = PageSize.LEDGER;break;
            case 13:pageSize = PageSize.FLSE;break;
            case 14:pageSize = PageSize.FLSA;break;
            case 15:pageSize = new Rectangle(0,0,241,156);break;

        }

        // Runs for previews too, and on the image folder rather than on destPath.
        FileUtil.deletePdfs(filePath);

        Document document = new Document(pageSize);

        String pdfPath = null;
        try {
            pdfPath = filePath + "/" + fileName + ".pdf";
            if(isPreview)
            {
               pdfPath = destPath + "/" + fileName + ".pdf";
            }

            // The writer creates the output file here, which is why the branch for an empty image
            // list deletes it.
            PdfWriter.getInstance(document, new FileOutputStream(pdfPath));

            document.open();


            File indexFolder = new File(filePath);
            // Sorting by the number in each name puts pages in numeric order rather than in the
            // file system's listing order.
            File[] list = indexFolder.listFiles(new FileUtil.JpgNameFilter());
            if (list != null) {
                Arrays.sort(list, FileUtil.fileNumberComparator);
            }

            if (list == null || list.length<=0) {


                if(analytics!=null) {
                    Bundle bundle = new Bundle();
                    if(isPreview) {
                        bundle.putString("error", "preview file null");
                    }
                    else {
                        bundle.putString("error", "file null");
                    }

                    analytics.logEvent("makepdferror",bundle);
                }

                File badFile = new File(pdfPath);
                if(badFile.exists()) {
                    badFile.delete();
                }

                return;
            }

            for (File file : list) {

                if(pageType==0) {

                    // Reads the single character at index 20 of each file name as the size code,
                    // so 3 gives LEGAL and any digit outside 1 to 6 gives A4. A shorter name or a
                    // non-digit there throws, which ends the whole build in the outer catch.
                    String fileType = file.getName().substring(20, 21);

                    int type = Integer.parseInt(fileType);

                    switch (type) {
                        case 1:
                            pageSize = PageSize.LETTER;
                            break;
                        case 2:
                            pageSize = PageSize.A4;
                            break;
                        case 3:
                            pageSize = PageSize.LEGAL;
                            break;
                        case 4:
                            pageSize = PageSize.A3;
                            break;
                        case 5:
                            pageSize = PageSize.A5;
                            break;
                        case 6:
                            pageSize = new Rectangle(0, 0, 241, 156);
                            break;
                        default:
                            pageSize = PageSize.A4;
                            break;
                    }
                    // Set before newPage so that the page created below takes this size.
                    document.setPageSize(pageSize);
                }


                Image image = null;
                // Level 0 embeds the file's bytes as they are. Levels 1 and 2 decode the image and
                // re-encode it as JPEG at quality 50 and 10.
                if(compressLevel==0)
                {
                    image = Image.getInstance(file.getPath());
                }else{

                    //compress the image
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    if(compressLevel==1) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                        image = Image.getInstance(baos.toByteArray());
                    }
                    else if(compressLevel==2) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);
                        image = Image.getInstance(baos.toByteArray());
                    }

                }

                if(fitType==0)
                {
                    // swap the page orientation when it does not match the image
                    if(((image.getWidth()>image.getHeight())&&(pageSize.getHeight()>pageSize.getWidth()))||((image.getHeight()>image.getWidth())&&(pageSize.getWidth()>pageSize.getHeight()))) {
                        // Example: a 1200x800 landscape image with A4 (595x842) gets an 842x595
                        // page.
                        document.setPageSize(new Rectangle(0, 0, pageSize.getHeight(), pageSize.getWidth()));
                    }else{
                        document.setPageSize(pageSize);
                    }

                }else if(fitType==2)
                {
                    // fitType 2 always uses the turned size, and any other value besides 0 leaves
                    // the current page size unchanged.
                    document.setPageSize(new Rectangle(0, 0, pageSize.getHeight(), pageSize.getWidth()));

                }

                // newPage applies the size set above; a size set after this call would only affect
                // the next page.
                document.newPage();


                //resize the image to fit the page
                if ((image.getWidth() >= document.getPageSize().getWidth() || image.getHeight() >= document.getPageSize().getHeight())) {
                    // Only shrinks images that reach a page edge, keeping their aspect ratio;
                    // smaller images keep their own size.
                    image.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight());
                }

                // center the image on the page
                float x = (document.getPageSize().getWidth() - image.getScaledWidth()) / 2;
                // Example: a 400x300 image on a 595x842 page is placed at x=97.5, y=271.
                float y = (document.getPageSize().getHeight() - image.getScaledHeight()) / 2;
                image.setAbsolutePosition(x, y);

                document.add(image);

            }
            // The file must be closed before the watermark and password passes reopen it.
            document.close();

            if(!isPreview&&(watermark!=null)&&!watermark.equals(""))
            {
               // The watermark PNGs go into destPath, while applyWatermark overwrites pdfPath in
               // place.
               WatermarkPdf watermarkPdf = new WatermarkPdf(null);
               watermarkPdf.applyWatermark(pdfPath,destPath,watermark);


            }

            if(!isPreview&&password!=null && !password.equals("")) {

                try {
                    File file = new File(pdfPath);
                    // The plain PDF is renamed aside and read from there, the encrypted result
                    // takes the original name, and the renamed copy is deleted after the stamper
                    // closes.
                    File f = new File(pdfPath.replace(".pdf", "setpassword.pdf"));

                    file.renameTo(f);

                    FileInputStream fileInputStream = new FileInputStream(new File(f.getPath()));

                    FileOutputStream fileOutputStream = new FileOutputStream(new File(pdfPath));

                    PdfReader reader = new PdfReader(fileInputStream, null);
                    PdfStamper stamper = new PdfStamper(reader, fileOutputStream);

                    int permissions = PdfWriter.ALLOW_PRINTING;

                    if(password!=null&&!password.equals(""))
                    {
                        // The same password is both the user and the owner password; the file is
                        // encrypted with 128-bit AES and printing is the only permission granted.
                        stamper.setEncryption(password.getBytes(), password.getBytes(), permissions, PdfWriter.ENCRYPTION_AES_128);
                    }
                    stamper.close();

                    // On any failure here both files are removed, so no unprotected PDF is left to
                    // report.
                    f.delete();
                }
                catch (Exception e)
                {
                    new File(pdfPath).delete();
                    new File(pdfPath.replace(".pdf", "setpassword.pdf")).delete();
                }


            }

        } catch (Exception e) {

            // Any exception, such as an unreadable image or a bad size digit, is logged with its
            // text and the document is closed, with a failing close ignored.
            if(analytics!=null) {

                Bundle bundle = new Bundle();
                bundle.putString("error", "file " + e.toString());
                analytics.logEvent("makepdferror",bundle);
            }

            try {
                document.close();
            } catch (Exception e2) {}
        }
    }


    public  PdfMaker(PdfExporter.PdfResultListener listener, FirebaseAnalytics analytics){
        this.listener = listener;
        this.analytics = analytics;
    }

    /**
     * Leaves analytics null, so build errors are not logged.
     */
    public PdfMaker(){

    }



}
