package app.pdf2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.ui.activity.MyApplication;

import d.g.b.c0;
import d.g.b.f0;
import d.g.b.i;
import d.g.b.n;
import d.g.b.s0.a3;
import d.g.b.s0.i3;
import d.g.b.s0.s2;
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

public class PdfExporter {

    public AppPrefs settings;
    public PdfMaker pdfConverter;
    public Context context;
    public PdfResultListener listener;

    public PdfExporter(Context context, PdfResultListener listener) {
        this.context = context;
        this.settings = AppPrefs.getInstance(context);
        this.listener = listener;
        this.pdfConverter = new PdfMaker(listener,null);
    }


    public PdfExporter(Context context, PdfResultListener listener,FirebaseAnalytics mFirebaseAnalytics) {
        this.context = context;
        this.settings = AppPrefs.getInstance(context);
        this.listener = listener;
        this.pdfConverter = new PdfMaker(listener,mFirebaseAnalytics);
    }

    public interface PdfResultListener {
        void onPdfsReady(ArrayList<File> pdfFiles);
    }

    public void createMergedPdf(ArrayList<ImageOptions> imageOptions, int quality, int  margin, boolean isPasswordEnabled) {
        String password;
        // The password applies only when the caller asks for it and MyApplication.isgold is set;
        // otherwise the empty string makes the encryption step below skip.
        if (isPasswordEnabled && MyApplication.isgold) {
            password = this.settings.getPdfPassword();
        }
        else {
            password = "";
        }
        String pdfAntiTheft;
        // The same gate as the password: an empty pdfAntiTheft skips the watermark step.
        if(this.settings.isAntiTheft() && MyApplication.isgold)
            pdfAntiTheft=this.settings.getPdfAntiTheft();
        else pdfAntiTheft = "";
        int pageSize;
         pageSize = this.settings.getPdfPageSize();
         // A stored -1 is treated like 0, so the page size is picked per image from its name.
         if(pageSize == -1)
         {
             pageSize = 0;
         }
        String outputpath =  FileUtil.getExternalDir(context) + "/CamScan/temporary/";
        // Page size 0 keeps the default here and is chosen per image below
        f0 rectangle = c0.g;
        switch (pageSize) {
            case 1:
                rectangle = c0.f; break;
            case 3:
                rectangle = c0.h; break;
            case 4:
                rectangle = c0.i; break;
            case 5:
                rectangle = c0.j; break;
            case 6:
                rectangle = c0.a; break;
            case 7:
                rectangle = c0.c; break;
            case 8:
                rectangle = c0.b; break;
            case 9:
                rectangle = c0.d; break;
            case 10:
                rectangle = c0.e; break;
            case 11:
                rectangle = c0.m; break;
            case 12:
                rectangle = c0.n; break;
            case 13:
                rectangle = c0.l; break;
            case 14:
                rectangle = c0.k; break;
            case 15:
                // A fixed custom page of 241 by 156, used for setting 15 and for name code 6
                // below.
                rectangle = new f0(0, 0, 241, 156); break;
            default:
                break;
        }
        ArrayList<File> pdfs = null;
        if (imageOptions != null && imageOptions.size() > 0) {
            i document = new i(rectangle);

            String path;
            // The output folder comes from the first unflagged entry's file, so a flagged first
            // entry needs a second entry to exist.
            if(imageOptions.get(0).flagged)
                path = imageOptions.get(1).mimeType;
            else path = imageOptions.get(0).mimeType;

            File dir = new File(path).getParentFile();
            // Old PDFs in the folder are removed first so the listing at the end can only find the
            // file written here.
            FileUtil.deletePdfs(dir.getPath());
            // The PDF is named after its folder, e.g. folder /x/Scan1 gives /x/Scan1/Scan1.pdf.
            String pdfpath = dir.getPath() + "/"+dir.getName() +".pdf";
            try{
                i3.J(document, new FileOutputStream(pdfpath));
                document.b();
                if(imageOptions.size() == 0) {
                    if(pdfConverter.analytics != null){
                        Bundle bundle = new Bundle();
                        bundle.putString("error","image null");
                        pdfConverter.analytics.a("makepdferror", bundle);
                    }
                }
                else {
                    for (ImageOptions image : imageOptions) {
                        if (image.flagged)
                            continue;
                        // The page size code is the 21st character of the image name
                        if (pageSize == 0) {
                            // A non-digit at that position throws NumberFormatException, which
                            // ends the whole export through the catch below.
                            switch (Integer.parseInt(image.source.substring(20, 21))) {
                                case 1:
                                    rectangle = c0.a; break;
                                case 2:
                                    rectangle = c0.g; break;
                                case 3:
                                    rectangle = c0.b; break;
                                case 4:
                                    rectangle = c0.f; break;
                                case 5:
                                    rectangle = c0.h; break;
                                case 6:
                                    rectangle = new f0(0, 0, 241, 156); break;
                                default:
                                    rectangle = c0.g; break;
                            }
                            document.d(rectangle);
                        }

                        n image2;
                        // Quality 0 embeds the file as is; 1 and 2 re-encode it as JPEG at 50 and
                        // 10 percent.
                        if (quality == 0) {
                            image2 = n.A(image.mimeType);
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(new File(image.mimeType)));
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            if (quality == 1) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                image2 = n.B(stream.toByteArray());
                            }
                            else if (quality == 2) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);
                                image2 = n.B(stream.toByteArray());
                            }
                            else {
                                image2 = null;
                            }
                        }

                        if (margin == 0) {
                            // The page is rebuilt from rectangle's c() and f() whenever the
                            // image's f()/c() relation is the reverse of the rectangle's.
                            if ((image2.f() > image2.c() && rectangle.c() > rectangle.f()) || (image2.c() > image2.f() && rectangle.f() > rectangle.c()))
                                document.d(new f0(0, 0, rectangle.c(), rectangle.f()));
                            else document.d(rectangle);
                        }
                        else if (margin == 2) {
                            document.d(new f0(0, 0, rectangle.c(), rectangle.f()));
                        }
                        document.c();
                        // The image is passed to K with the page only when it reaches the page in
                        // either dimension.
                        if (image2.f() >= document.o.f() || image2.c() >= document.o.c())
                            image2.K(document.o);

                        // The image is centred by splitting the leftover space, e.g. 600 minus 400
                        // gives an offset of 100.
                        float x = (document.o.f() - image2.N) / 2.0f;
                        float y = (document.o.c() - image2.O) / 2.0f;
                        image2.J = x;
                        image2.K = y;
                        document.a(image2);
                    }
                    document.close();
                    // The watermark runs on the plain file before encryption, so it works on
                    // unencrypted content.
                    if(pdfAntiTheft != null && !pdfAntiTheft.equals("")){
                        WatermarkPdf watermarkPdf = new WatermarkPdf(null);
                        watermarkPdf.applyWatermark(pdfpath,outputpath,pdfAntiTheft);
                    }
                    if(password != null && !password.equals("")){
                        try {
                            File src = new File(pdfpath);
                            File dest = new File(pdfpath.replace(".pdf","setpassword.pdf"));
                            // The plain file is moved aside, e.g. Scan1.pdf to
                            // Scan1setpassword.pdf, so the encrypted output can take the original
                            // name.
                            src.renameTo(dest);

                            FileInputStream input = new  FileInputStream(new File(dest.getPath()));
                            FileOutputStream output = new FileOutputStream(new File(pdfpath));
                            a3 set = new a3(new s2(input, null),output);
                            set.b(password.getBytes(), password.getBytes(),2052,false);
                            set.a();
                            dest.delete();
                        }catch (Exception e){
                            // encryption failures are ignored
                        }
                    }
                    pdfs = new ArrayList<>();

                    // Only one PDF is reported, and listFiles gives no ordering guarantee.
                    File[] tmpFiles = dir.listFiles(new FileUtil.SuffixFilter(".pdf"));
                    if(tmpFiles != null){
                        for (File file : tmpFiles) {
                            pdfs.add(file);
                            break;
                        }
                    }
                }
            }catch (Exception e){
                if(pdfConverter.analytics != null){
                    Bundle bundle = new Bundle();
                    bundle.putString("error","image "+e.toString());
                    pdfConverter.analytics.a("makepdferror", bundle);
                }
                try{
                    document.close();
                } catch (Exception closeError){

                }
                // A null list tells the listener that the export failed.
                pdfs = null;
            }

        }
        // The listener is always called, also with null when no images were given.
        if (pdfConverter.listener != null) {
            pdfConverter.listener.onPdfsReady(pdfs);
        }
    }


    /**
     * Writes one PDF per entry, or one per child of a locked entry, and reports them only after
     * all are written.
     */
    public void createPdfPerFolder(ArrayList<ImageOptions> imageOptions,int quality, int margin, boolean isPasswordEnabled) {


        String password;

        // The same premium gates as in createMergedPdf; empty strings turn watermark and password
        // off.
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

        for (int i = 0; i < imageOptions.size(); i++){
            ImageOptions image = imageOptions.get(i);
            if(image.flagged)
                continue;
            // A locked entry is a folder whose children each get their own PDF, named after the
            // child.
            if(image.locked){
                File[] files = new File(image.mimeType).listFiles();
                if(files != null) {
                    for (File file : files) {
                        pdfConverter.makePdf(file.getPath(),outputpath,file.getName(),quality,pageSize,false,margin,pdfAntiTheft,password);
                    }
                }
            }
            else {
                pdfConverter.makePdf(image.mimeType,outputpath,image.source,quality,pageSize,false,margin,pdfAntiTheft,password);
            }
        }
        // A second pass collects the results, taking the first PDF found in each folder.
        ArrayList<File> pdfs = new ArrayList<>();
        FileUtil.SuffixFilter suffixFilter = new FileUtil.SuffixFilter(".pdf");
        for (int i = 0; i < imageOptions.size(); i++){
            if(imageOptions.get(i).flagged)
                continue;
            File file = new File(imageOptions.get(i).mimeType);

            // For a locked entry, each child folder is searched separately, matching how they were
            // written above.
            if(imageOptions.get(i).locked == true){
                File[] dirs = file.listFiles();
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

        if (pdfConverter.listener != null) {
            pdfConverter.listener.onPdfsReady(pdfs);
        }
    }

}
