/*
 * Builds PDFs from scanned page images with the com.lowagie PDF API in three ways: exportPdf
 * merges the given entries into one file at a chosen path, createMergedPdf merges them into one
 * PDF named after their folder, and createPdfPerFolder has PdfMaker.buildPdf write one PDF per
 * entry. exportPdf reports to requestListener, while the other two report through
 * pdfConverter.listener's onPdfsReady. The constructor chosen decides which of these is set: the
 * RequestListener constructor sets only requestListener, the others only listener. Each merge
 * centres each image on its own page, may swap the page's width and height by the margin code, and
 * then adds a text watermark and an AES-128 password to the finished file.
 */
package app.pdf2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.ui.activity.MyApplication;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PdfReader;
import app.filemenu.FileUtil;
import app.filemenu.AppPrefs;
import app.model.ImageOptions;
import app.pdf.PdfMaker;
import app.pdf.WatermarkPdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class PdfExporter {

    /**
     * Supplies the saved PDF password, anti-theft text and page-size code read by the export
     * methods.
     */
    public AppPrefs settings;
    /**
     * Its listener and analytics are what createMergedPdf and createPdfPerFolder report through,
     * and its buildPdf writes the per-entry PDFs.
     */
    public PdfMaker pdfConverter;
    public Context context;
    public PdfResultListener listener;

    public PdfExporter(Context context, PdfResultListener listener) {
        this.context = context;
        this.settings = AppPrefs.getInstance(context);
        this.listener = listener;
        // Passes no analytics, so createMergedPdf's makepdferror logging, which checks
        // pdfConverter.analytics for null, has nothing to log to.
        this.pdfConverter = new PdfMaker(listener,null);
    }


    public PdfExporter(Context context, PdfResultListener listener,FirebaseAnalytics analytics) {
        this.context = context;
        this.settings = AppPrefs.getInstance(context);
        this.listener = listener;
        // The analytics object goes to the PdfMaker, where createMergedPdf reads it back as
        // pdfConverter.analytics to log makepdferror events.
        this.pdfConverter = new PdfMaker(listener,analytics);
    }

    /**
     * createMergedPdf passes null when the input is null or empty or writing fails, and otherwise
     * a list of at most one file; createPdfPerFolder always passes a list, possibly empty.
     */
    public interface PdfResultListener {
        void onPdfsReady(ArrayList<File> pdfFiles);
    }

    /**
     * Only exportPdf calls it, and only after a successful export.
     */
    public RequestListener requestListener;

    public PdfExporter(Context context, RequestListener requestListener) {
        this.context = context;
        this.settings = AppPrefs.getInstance(context);
        this.requestListener = requestListener;
        // Uses PdfMaker's no-argument constructor and leaves listener unset, so this instance is
        // meant for exportPdf.
        this.pdfConverter = new PdfMaker();
    }

    /** Told the path of the PDF that exportPdf wrote; not called when the export fails. */
    public interface RequestListener {
        void createFile(String path);
    }

    /**
     * Writes the pages of the entries in files (documents, folders of documents or single pages,
     * as FileUtil.collectImageFiles reads them) into the one PDF destPath, each document's pages in
     * page order, and reports it through requestListener.createFile. pageSize is the page code of
     * the image names (1 to 6, 0 = each image's own code); margin and the anti-theft text watermark
     * work as in createMergedPdf; quality 0 embeds the JPEGs as they are, other values re-encode
     * them at jpegQuality; the saved PDF password is applied when isPasswordEnabled. Watermark and
     * password need a gold user, as in createMergedPdf.
     */
    public void exportPdf(ArrayList files, String watermark, int quality, int margin, String destPath,
                          int pageSize, int jpegQuality, boolean isPasswordEnabled) {
        // Each entry is wrapped in its own one-element list so collectImageFiles and the sort run
        // per entry: entries stay in the order given and only the pages within one entry are
        // reordered.
        ArrayList<File> images = new ArrayList<>();
        for (Object item : files) {
            ArrayList<ImageOptions> one = new ArrayList<>();
            one.add((ImageOptions) item);
            ArrayList<File> pages = FileUtil.collectImageFiles(one);
            Collections.sort(pages, FileUtil.fileNumberComparator);
            images.addAll(pages);
        }
        File pdf = new File(destPath);
        // Creates any missing folders above destPath before the output stream is opened.
        pdf.getParentFile().mkdirs();
        // The starting page size only matters until the loop sets each page's size before newPage.
        Document document = new Document(pageForCode(pageSize));
        try {
            PdfWriter.getInstance(document, new FileOutputStream(pdf));
            document.open();
            for (File file : images) {
                // With pageSize 0 the code is the character at index 20 of each image name, e.g.
                // '5' gives A5; a name shorter than 21 characters or a non-digit there throws and
                // ends the export with no callback.
                Rectangle rectangle = pageForCode(pageSize == 0 ? Integer.parseInt(file.getName().substring(20, 21)) : pageSize);
                Image image;
                // Quality 0 embeds the file's own bytes; any other value decodes to a Bitmap and
                // re-encodes it as JPEG at jpegQuality, which Bitmap.compress takes as 0 to 100.
                if (quality == 0) {
                    image = Image.getInstance(file.getPath());
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
                    image = Image.getInstance(stream.toByteArray());
                }
                // Margin 2 always swaps width and height; margin 0 swaps them only when image and
                // page orientations differ, e.g. a 3000 x 2000 image on A4 (595 x 842) gets an 842
                // x 595 page; other margins keep the page.
                if (margin == 2 || (margin == 0 && ((image.getWidth() > image.getHeight() && rectangle.getHeight() > rectangle.getWidth())
                        || (image.getHeight() > image.getWidth() && rectangle.getWidth() > rectangle.getHeight())))) {
                    rectangle = new Rectangle(0, 0, rectangle.getHeight(), rectangle.getWidth());
                }
                document.setPageSize(rectangle);
                document.newPage();
                // Images smaller than the page in both dimensions keep their natural size;
                // scaleToFit keeps the aspect ratio.
                if (image.getWidth() >= rectangle.getWidth() || image.getHeight() >= rectangle.getHeight()) {
                    image.scaleToFit(rectangle.getWidth(), rectangle.getHeight());
                }
                // Centres the image: a 400 x 300 image on A4 lands at (97.5, 271).
                image.setAbsolutePosition((rectangle.getWidth() - image.getScaledWidth()) / 2.0f,
                        (rectangle.getHeight() - image.getScaledHeight()) / 2.0f);
                document.add(image);
            }
            // Close finishes the file on disk; the watermark and password steps both rework that
            // finished file, so they must come after it.
            document.close();
            if (watermark != null && !watermark.equals("") && MyApplication.isgold) {
                new WatermarkPdf(null).applyWatermark(destPath, FileUtil.getExternalDir(context) + "/CamScan/temporary/", watermark);
            }
            if (isPasswordEnabled && MyApplication.isgold) {
                String password = this.settings.getPdfPassword();
                // The plain PDF is moved aside (e.g. /x/doc.pdf to /x/docsetpassword.pdf; replace
                // changes every ".pdf" in the path), then restamped into the original path with
                // the same user and owner password and only printing allowed, and the moved copy
                // is deleted.
                File plain = new File(destPath.replace(".pdf", "setpassword.pdf"));
                pdf.renameTo(plain);
                PdfStamper stamper = new PdfStamper(new PdfReader(new FileInputStream(plain), null), new FileOutputStream(pdf));
                stamper.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
                stamper.close();
                plain.delete();
            }
        } catch (Exception e) {
            // Any failure closes the document quietly and returns without reaching
            // requestListener, so the caller gets no callback at all.
            try {
                document.close();
            } catch (Exception closeError) {
            }
            return;
        }
        if (requestListener != null) {
            requestListener.createFile(destPath);
        }
    }

    /** Page of a page code of the image names, as in createMergedPdf: 1 Letter, 2 A4, 3 Legal, 4 A3,
     * 5 A5, 6 a 241 x 156 card; other codes A4. */
    public static Rectangle pageForCode(int code) {
        switch (code) {
            case 1:
                return PageSize.LETTER;
            case 3:
                return PageSize.LEGAL;
            case 4:
                return PageSize.A3;
            case 5:
                return PageSize.A5;
            case 6:
                // This card size is landscape, so margin 0 rotates it to 156 x 241 for portrait
                // images.
                return new Rectangle(0, 0, 241, 156);
            default:
                return PageSize.A4;
        }
    }

    /**
     * Writes all non-ad entries into one PDF inside the folder of the first entry's file (the
     * second's when the first is an ad), named after that folder, e.g. entries in /s/Doc1/ give
     * /s/Doc1/Doc1.pdf. The password and anti-theft text come from settings and apply only for
     * gold users, and the result goes to pdfConverter.listener.
     */
    public void createMergedPdf(ArrayList<ImageOptions> imageOptions, int quality, int  margin, boolean isPasswordEnabled) {
        String password;
        if (isPasswordEnabled && MyApplication.isgold) {
            password = this.settings.getPdfPassword();
        }
        else {
            // An empty password later skips the encryption step.
            password = "";
        }
        String pdfAntiTheft;
        if(this.settings.isAntiTheft() && MyApplication.isgold)
            pdfAntiTheft=this.settings.getPdfAntiTheft();
        else pdfAntiTheft = "";
        int pageSize;
         pageSize = this.settings.getPdfPageSize();
         if(pageSize == -1)
         {
             // A stored -1 is treated like 0, the mode where each image picks its own page.
             pageSize = 0;
         }
        // Scratch folder handed to WatermarkPdf.applyWatermark.
        String outputpath =  FileUtil.getExternalDir(context) + "/CamScan/temporary/";
        // Page size 0 keeps the default here and is chosen per image below
        Rectangle rectangle = PageSize.A4;
        // This table differs from the per-image one and from pageForCode: here 1 is A3, 6 Letter,
        // 15 the 241 x 156 card, and 2 or any unlisted code leaves A4.
        switch (pageSize) {
            case 1:
                rectangle = PageSize.A3; break;
            case 3:
                rectangle = PageSize.A5; break;
            case 4:
                rectangle = PageSize.B4; break;
            case 5:
                rectangle = PageSize.B5; break;
            case 6:
                rectangle = PageSize.LETTER; break;
            case 7:
                rectangle = PageSize.TABLOID; break;
            case 8:
                rectangle = PageSize.LEGAL; break;
            case 9:
                rectangle = PageSize.EXECUTIVE; break;
            case 10:
                rectangle = PageSize.POSTCARD; break;
            case 11:
                rectangle = PageSize.HALFLETTER; break;
            case 12:
                rectangle = PageSize.LEDGER; break;
            case 13:
                rectangle = PageSize.FLSE; break;
            case 14:
                rectangle = PageSize.FLSA; break;
            case 15:
                rectangle = new Rectangle(0, 0, 241, 156); break;
            default:
                break;
        }
        ArrayList<File> pdfs = null;
        // A null or empty list writes nothing and reports null to the listener.
        if (imageOptions != null && imageOptions.size() > 0) {
            Document document = new Document(rectangle);

            String path;
            // The output folder comes from the first non-ad entry's file, so an isAd first
            // entry needs a second entry to exist.
            if(imageOptions.get(0).isAd)
                path = imageOptions.get(1).filePath;
            else path = imageOptions.get(0).filePath;

            File dir = new File(path).getParentFile();
            // PDFs already in the folder are removed first; the listing at the end reports the
            // first .pdf it finds there.
            FileUtil.deletePdfs(dir.getPath());
            String pdfpath = dir.getPath() + "/"+dir.getName() +".pdf";
            try{
                PdfWriter.getInstance(document, new FileOutputStream(pdfpath));
                document.open();
                if(imageOptions.size() == 0) {
                    if(pdfConverter.analytics != null){
                        Bundle bundle = new Bundle();
                        bundle.putString("error","image null");
                        pdfConverter.analytics.logEvent("makepdferror", bundle);
                    }
                }
                else {
                    for (ImageOptions option : imageOptions) {
                        if (option.isAd)
                            continue;
                        // The page size code is the 21st character of the image name
                        if (pageSize == 0) {
                            switch (Integer.parseInt(option.fileName.substring(20, 21))) {
                                case 1:
                                    rectangle = PageSize.LETTER; break;
                                case 2:
                                    rectangle = PageSize.A4; break;
                                case 3:
                                    rectangle = PageSize.LEGAL; break;
                                case 4:
                                    rectangle = PageSize.A3; break;
                                case 5:
                                    rectangle = PageSize.A5; break;
                                case 6:
                                    rectangle = new Rectangle(0, 0, 241, 156); break;
                                default:
                                    rectangle = PageSize.A4; break;
                            }
                            // In this mode the page follows each image's code, so one PDF can mix
                            // page sizes.
                            document.setPageSize(rectangle);
                        }

                        Image image;
                        // Quality 0 embeds the original file; 1 re-encodes as JPEG at 50 and 2 at
                        // 10.
                        if (quality == 0) {
                            image = Image.getInstance(option.filePath);
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(option.filePath);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            if (quality == 1) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                image = Image.getInstance(stream.toByteArray());
                            }
                            else if (quality == 2) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);
                                image = Image.getInstance(stream.toByteArray());
                            }
                            else {
                                image = null;
                            }
                        }

                        // With margin 0 each page is set from rectangle, either as is or rotated;
                        // any margin other than 0 or 2 keeps the page size last set.
                        if (margin == 0) {
                            // The page is rebuilt from rectangle's height and width whenever the
                            // image's width/height relation is the reverse of the rectangle's.
                            if ((image.getWidth() > image.getHeight() && rectangle.getHeight() > rectangle.getWidth()) || (image.getHeight() > image.getWidth() && rectangle.getWidth() > rectangle.getHeight()))
                                document.setPageSize(new Rectangle(0, 0, rectangle.getHeight(), rectangle.getWidth()));
                            else document.setPageSize(rectangle);
                        }
                        else if (margin == 2) {
                            // Swapping from rectangle rather than the current page keeps every
                            // page rotated the same way instead of flipping back and forth.
                            document.setPageSize(new Rectangle(0, 0, rectangle.getHeight(), rectangle.getWidth()));
                        }
                        document.newPage();
                        // The image is scaled to fit the page only when it reaches the page in
                        // either dimension.
                        if (image.getWidth() >= document.getPageSize().getWidth() || image.getHeight() >= document.getPageSize().getHeight())
                            image.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight());

                        // Centres the image on the final page, e.g. a page of 595 x 842 and an
                        // image scaled to 595 x 400 give x 0 and y 221.
                        float x = (document.getPageSize().getWidth() - image.getScaledWidth()) / 2.0f;
                        float y = (document.getPageSize().getHeight() - image.getScaledHeight()) / 2.0f;
                        image.setAbsolutePosition(x, y);
                        document.add(image);
                    }
                    // Closing finishes the file so the watermark and password steps can rework it
                    // on disk.
                    document.close();
                    if(pdfAntiTheft != null && !pdfAntiTheft.equals("")){
                        WatermarkPdf watermarkPdf = new WatermarkPdf(null);
                        watermarkPdf.applyWatermark(pdfpath,outputpath,pdfAntiTheft);
                    }
                    if(password != null && !password.equals("")){
                        try {
                            File src = new File(pdfpath);
                            File dest = new File(pdfpath.replace(".pdf","setpassword.pdf"));
                            // Same move-aside and restamp scheme as exportPdf: the AES-128 copy
                            // replaces the original path and the moved copy is deleted.
                            src.renameTo(dest);

                            FileInputStream input = new  FileInputStream(new File(dest.getPath()));
                            FileOutputStream output = new FileOutputStream(new File(pdfpath));
                            PdfStamper stamper = new PdfStamper(new PdfReader(input, null),output);
                            stamper.setEncryption(password.getBytes(), password.getBytes(),PdfWriter.ALLOW_PRINTING,PdfWriter.ENCRYPTION_AES_128);
                            stamper.close();
                            dest.delete();
                        }catch (Exception e){
                            // an encryption failure fails the whole export
                            throw e;
                        }
                    }
                    pdfs = new ArrayList<>();

                    // Only the first .pdf that listFiles returns is reported; listFiles guarantees
                    // no order.
                    File[] tmpFiles = dir.listFiles(new FileUtil.SuffixFilter(".pdf"));
                    if(tmpFiles != null){
                        for (File file : tmpFiles) {
                            pdfs.add(file);
                            break;
                        }
                    }
                }
            }catch (Exception e){
                // Logs the exception text when analytics is set, closes the document quietly and
                // reports null.
                if(pdfConverter.analytics != null){
                    Bundle bundle = new Bundle();
                    bundle.putString("error","image "+e.toString());
                    pdfConverter.analytics.logEvent("makepdferror", bundle);
                }
                try{
                    document.close();
                } catch (Exception closeError){

                }
                pdfs = null;
            }

        }
        // Reached in every case, so the listener hears about empty input and failures too.
        if (pdfConverter.listener != null) {
            pdfConverter.listener.onPdfsReady(pdfs);
        }
    }


    /**
     * Writes one PDF per entry, or one per child of an isFolder entry, and reports them only after
     * all are written.
     */
    public void createPdfPerFolder(ArrayList<ImageOptions> imageOptions,int quality, int margin, boolean isPasswordEnabled) {


        String password;

        // Same gold and settings checks as createMergedPdf; an empty password or text means none
        // is applied.
        if(isPasswordEnabled && MyApplication.isgold)
            password= this.settings.getPdfPassword()   ;
        else password = "";

        String pdfAntiTheft;

        if(this.settings.isAntiTheft()&& MyApplication.isgold)
            pdfAntiTheft=this.settings.getPdfAntiTheft();
        else pdfAntiTheft = "";



        int pageSize = this.settings.getPdfPageSize();
        if(pageSize == -1)
        {
            pageSize = 0;
        }


        String outputpath = FileUtil.getExternalDir(context) + "/CamScan/temporary/";

        // First pass writes the PDFs, skipping ad entries; the second pass below finds them on
        // disk again instead of using buildPdf's results.
        for (int i = 0; i < imageOptions.size(); i++){
            ImageOptions image = imageOptions.get(i);
            if(image.isAd)
                continue;
            // An isFolder entry is a folder whose children each get their own PDF, named after the
            // child.
            if(image.isFolder){
                // listFiles returns null when the path is not a readable directory, and such an
                // entry then produces nothing.
                File[] files = new File(image.filePath).listFiles();
                if(files != null) {
                    for (File file : files) {
                        pdfConverter.buildPdf(file.getPath(),outputpath,file.getName(),quality,pageSize,false,margin,pdfAntiTheft,password);
                    }
                }
            }
            else {
                pdfConverter.buildPdf(image.filePath,outputpath,image.fileName,quality,pageSize,false,margin,pdfAntiTheft,password);
            }
        }
        // Collects the first .pdf file found in each entry's path, or in each child of an isFolder
        // entry; paths with none add nothing, so the list can be shorter than the number of
        // entries.
        ArrayList<File> pdfs = new ArrayList<>();
        FileUtil.SuffixFilter suffixFilter = new FileUtil.SuffixFilter(".pdf");
        for (int i = 0; i < imageOptions.size(); i++){
            if(imageOptions.get(i).isAd)
                continue;
            // filePath is listed as a directory here, so an entry whose path is a plain file
            // yields no PDF.
            File file = new File(imageOptions.get(i).filePath);

            // For an isFolder entry, each child folder is searched separately, matching how they were
            // written above.
            if(imageOptions.get(i).isFolder == true){
                File[] dirs = file.listFiles();
                if (dirs == null)
                    continue;
                for (File dir : dirs) {
                    File[] files = dir.listFiles(suffixFilter);
                    if (files != null && files.length > 0)
                        pdfs.add(files[0]);
                }
            }
            else {
                File[] files = file.listFiles(suffixFilter);
                if (files != null && files.length > 0)
                    pdfs.add(files[0]);
            }
        }

        // Always gets a list, never null, even when no PDF was found.
        if (pdfConverter.listener != null) {
            pdfConverter.listener.onPdfsReady(pdfs);
        }
    }

}
