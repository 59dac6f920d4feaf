/*
 * Application object that carries state between screens through plain getters and setters: the
 * current bitmap, edge data, rotation, folder and document names, and the page list. It also holds
 * app-wide static flags, storage paths and ad unit identifiers. onCreate loads preferences and
 * creates the app-open ad manager. It then decrypts stored values to get the class name and to
 * initialise the ZalmeRex SDK, recording success in the "initsdkok" preference, and widens
 * lockappstring when the limit-doc setting is on.
 */
package com.jaldetor.camscan.ui.activity;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zalmerex.core.ZalmeRex;
import com.zalmerex.core.LicenseException;

import app.billing.AppOpenAdManager;
import app.filemenu.AppPrefs;
import app.model.ImageOptions;
import app.util.ImageUtils;

import java.util.ArrayList;

public class MyApplication extends Application {

  private Bitmap bitmap;
  private int[] edgedata;
  public int degree;
  private String foldername;
  private String documentname;
  private String documentpath;
  /**
   * Shared page list; MultiCropActivity reads and edits this same list object through getFiles.
   */
  private ArrayList<ImageOptions> files;

  private AppPrefs spUtils;

  private AppOpenAdManager appOpenManager;

  /**
   * Encrypted value, decrypted in onCreate and passed to ZalmeRex.init.
   */
  private String sdkkey="XkomtwxFR77ZkXewT/xalXT0Lzv1jJ36G8eyvPIgJA8tHKj+bRrEBoBfp6hika+tdnB0sdNKLYo81mn7bzcRsLnQIgMoRsZJlKsMAF21v7DbZqGvby1LLo0KK7mpeaAfMPp66nabWjPoHIyrXEhYywcqNLjv3IzrN60I3c8BBpk=";
  private String localname="sxp+vN3nXNlZJkQyMQt9XK+DZlJXQalLUSu0GCw9JHOTYBtoUZWXN71xSvZEpXqE";
  /**
   * Set only in onCreate from the decrypted localname, and null before that runs.
   */
  private String classname;
  public boolean dealall;

  public static final String MAKEPDFERROR="makepdferror";

  public String LocalClassName(){
    return classname;
  }

  /**
   * Storage subpaths, each under the /CamScan/ root that rootpath names.
   */
  public static final String DOCUMENTPATH = "/CamScan/Documents/";
  public static final String TAKEPICTUREPATH = "/CamScan/PIC/";
  public static final String SIGNATUREPATH = "/CamScan/Sign_Pic";
  public static final String PICTUREPATH = "/CamScan/.Picture/";
  public static final String NOMEDIAPATH = "/CamScan/.nomedia";
  public static final String SHAREPATH = "/CamScan/Share/";
  public static final String TEMPORARYPATH = "/CamScan/temporary/";
  public static final String FOLDERSPATH = "/CamScan/Folders/";
  public static final String rootpath = "/CamScan/";

  public static boolean isgold=false;
  public static  boolean isinback=false;
  public boolean isDealall() {
    return dealall;
  }

  public void setDealall(boolean dealall) {
    this.dealall = dealall;
  }


  /**
   * Returns the bitmap's byte count; a null bitmap throws NullPointerException.
   */
  public static int getBitmapSize(Bitmap bitmap) {
    return bitmap.getByteCount();
  }

  public static final boolean issamsung=false;
  public static boolean haspurchase=false;
  /**
   * Comma-separated package names, three by default; onCreate may replace the list with one of the
   * two longer lists below.
   */
  public static  String lockappstring="com.google.android.apps.docs,com.dropbox.android,com.microsoft.skydrive";
  public static String lockappstringmore="com.google.android.apps.docs,com.dropbox.android,com.microsoft.skydrive,com.google.android.gm";
  /**
   * Holds the four packages of lockappstringmore plus three more, seven in all.
   */
  public static String lockappstringmore222="com.samsung.android.email.provider,com.microsoft.office.outlook,com.whatsapp"+
          ",com.google.android.apps.docs,com.dropbox.android,com.microsoft.skydrive,com.google.android.gm";

  /**
   * Ad unit identifiers, one per ad placement; ADOPEN is the one for the app-open ad.
   */
  public static final String ADGALLERYBOTTOM = "YOUR_AD_UNIT_ID_GALLERY_BOTTOM";
  public static final String ADLISTBOTTOM = "YOUR_AD_UNIT_ID_LIST_BOTTOM";
  public static final String ADLISTNATIVE = "YOUR_AD_UNIT_ID_LIST_NATIVE";
  public static final String ADSHAREBACKINTER = "YOUR_AD_UNIT_ID_SHARE_BACK_INTER";
  public static final String ADSHARENATIVE = "YOUR_AD_UNIT_ID_SHARE_NATIVE";
  public static final String ADMAINBOTTOM = "YOUR_AD_UNIT_ID_MAIN_BOTTOM";
  public static final String ADMAINCOMTIMESINTER = "YOUR_AD_UNIT_ID_MAIN_COMTIMES_INTER";
  public static final String ADMAINNAIVE = "YOUR_AD_UNIT_ID_MAIN_NATIVE";
  public static final String ADFOLDERNATIVE = "YOUR_AD_UNIT_ID_FOLDER_NATIVE";
  public static final String ADFOLDERBOTTOM = "YOUR_AD_UNIT_ID_FOLDER_BOTTOM";
  public static final String ADPDFVIEWINTER = "YOUR_AD_UNIT_ID_PDF_VIEW_INTER";
  public static final String ADPDFPREVIEWBOTTOM = "YOUR_AD_UNIT_ID_PDF_PREVIEW_BOTTOM";
  public static final String ADCREATEDOCINTER = "YOUR_AD_UNIT_ID_CREATE_DOC_INTER";
  public static final String ADOCRTRY = "YOUR_AD_UNIT_ID_OCR_TRY";
  public static boolean istestocr=false;

  public static final String ADOPEN = "YOUR_AD_UNIT_ID_OPEN";

  /**
   * Casts the application context, so it throws ClassCastException if that context is of another
   * class.
   */
  public static MyApplication getApplication(Context context) {
    return (MyApplication) context.getApplicationContext();
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public int getDegree() {
    return degree;
  }

  public void setDegree(int degree) {
    this.degree = degree;
  }

  public int[] getEdgedata() {
    return edgedata;
  }

  public void setEdgedata(int[] edgedata) {
    this.edgedata = edgedata;
  }

  public String getFoldername() {
    return foldername;
  }

  public void setFoldername(String foldername) {
    this.foldername = foldername;
  }

  public ArrayList<ImageOptions> getFiles() {
    return files;
  }

  public void setFiles(ArrayList<ImageOptions> files) {
    this.files = files;
  }

  public String getDocumentname() {
    return documentname;
  }

  public void setDocumentname(String documentname) {
    this.documentname = documentname;
  }

  public String getDocumentpath() {
    return documentpath;
  }

  public void setDocumentpath(String documentpath) {
    this.documentpath = documentpath;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // spUtils must exist before the try block writes the SDK flag through its prefs.
    spUtils=AppPrefs.getInstance(this);


    appOpenManager = new AppOpenAdManager(this);
    // the signing certificate's SHA1 is the key for the stored encrypted values
    String localcode= ImageUtils.getSignature(this, getPackageName(), "SHA1");
    // classname is derived only from localname, so LocalClassName returns null until this line
    // runs.
    classname= ImageUtils.decrypt(localname, localcode);
    try {
      ZalmeRex.init(this, ImageUtils.decrypt(sdkkey, localcode));
      // commit writes the flag synchronously, so it is stored before onCreate returns.
      spUtils.prefs.edit().putBoolean("initsdkok",true).commit();;
    } catch (LicenseException e) {
      Log.v("mtest", "aaaaaattt" + e);
      // On a LicenseException the flag is stored as false and start-up continues.
      spUtils.prefs.edit().putBoolean("initsdkok",false).commit();;
    }

    // With the limit-doc setting on, new users get the seven-package list and other users the
    // four-package list. With it off, the three-package default stays.
    if (spUtils.isLimitDoc()){
      if (spUtils.isNewUser()){
        lockappstring=lockappstringmore222;
      }else {
        lockappstring=lockappstringmore;
      }
    }

  }

}
