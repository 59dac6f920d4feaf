package app.filemenu;

import android.app.Dialog;
import android.content.Context;

import app.model.AppItem;
import app.model.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Joins the text of the selected, non-ad items into one .txt in the share folder, named after
 * the first item's parent folder.
 */
public class TxtExportTask implements Runnable{
    public final ExportLauncher launcher;
    public final Dialog dialog;
    public final AppItem appItem;

    public TxtExportTask(ExportLauncher launcher,Dialog dialog, AppItem appItem) {
        this.launcher=launcher;
        this.dialog=dialog;
        this.appItem=appItem;
    }

    @Override
    public void run() {
        final Context context=launcher.fileDialogs.activity;
        final ArrayList<ImageOptions> items=launcher.items;
        String path=context.getExternalFilesDir("").toString();
        File sharedir=new File(path + "/CamScan/Share/");
        File[] files=sharedir.listFiles();
        if(files!=null) {
            for (int i = 0; i < files.length; i++) {
                // plain delete: page-named copies must not take the pages' sidecars with them
                files[i].delete();
            }
        }
        if(!sharedir.exists()) {
            sharedir.mkdirs();
        }
        String name=null;
        final ArrayList<String>txts=new ArrayList<String>();
        for(int i=0;i<items.size();i++){
            // Here label holds the path of the text file to read, and filePath is the item's path.
            if(!items.get(i).isAd&&items.get(i).selected){
                txts.add(items.get(i).label);
                if(name==null){
                    File f=new File(items.get(i).filePath);
                    name= f.getParentFile().getName();
                }
            }
        }
        // If no item qualifies, name stays null and the file becomes "null.txt".
        File resultfile= new File(sharedir+"/"+name+".txt");
        if(resultfile.exists())
            resultfile.delete();
        boolean written = false;
        try {
            File dir = new File(resultfile.getParent());
            dir.mkdirs();
            resultfile.createNewFile();
            FileOutputStream fwriter = new FileOutputStream(resultfile);
            try {
                for(int i=0;i<txts.size();i++){
                    File f=new File(txts.get(i));
                    String txt=FileUtil.readText(f);
                    // Empty or unreadable texts are skipped; each kept text is followed by a newline.
                    if(txt!=null&&!txt.equals("")){
                        fwriter.write(txt.getBytes());
                        fwriter.write("\n".getBytes());
                    }

                }
            } finally {
                fwriter.close();
            }
            written = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The file is passed on only when it was written whole; otherwise the empty list reports
        // the failure.
        ArrayList<File> resultFiles=new ArrayList<File>();
        String fn=resultfile.getPath();
        if (written)
            resultFiles.add(new File(fn));
        launcher.fileDialogs.activity.runOnUiThread(new TxtShareIntentTask(this,resultFiles));
    }

}
