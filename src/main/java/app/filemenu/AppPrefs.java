/*
 * Stores the app's settings and counters in one private SharedPreferences file, reached through a
 * lazily created singleton. Each getter reads one key with a fixed default that stands in until
 * something is stored. Each setter writes that key through an AppUtils helper, so a getter and
 * setter pair must use exactly the same key string. Several int keys default to -1 rather than 0,
 * so callers can tell a stored zero from a key that was never written.
 */
package app.filemenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.util.AppUtils;

public class AppPrefs {
    /**
     * Filled by the first getInstance call and returned to every later one; the constructor stays
     * public, so a second object over the same file can still be made directly.
     */
    public static AppPrefs instance;
    public SharedPreferences prefs;

    public AppPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; the file name is the package name plus "_sp", so a
        // package named a.b keeps its settings in a.b_sp.
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_sp", 0);
    }

    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the cached object holds
            // no Activity alive; the context given on any later call is ignored.
            instance = new AppPrefs(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isBackupOriginal() {
        return this.prefs.getBoolean("backuporiginal", false);
    }

    public void setBackupOriginal(boolean backupOriginal) {
        AppUtils.putBoolean(this.prefs, "backuporiginal", backupOriginal);
    }

    public void setHasUploadPurchase(boolean hasUploadPurchase) {
        AppUtils.putBoolean(this.prefs, "hasuploadpurchase", hasUploadPurchase);
    }

    public void setPremiumPlan(boolean premiumPlan) {
        AppUtils.putBoolean(this.prefs, "premiumplan", premiumPlan);
    }

    public boolean isLifetime() {
        return this.prefs.getBoolean("lifetime", false);
    }

    public void setPeriodTime(String periodTime) {
        AppUtils.putString(this.prefs, "periodtime", periodTime);
    }

    public String getPeriodTime() {
        return this.prefs.getString("periodtime", "");
    }

    public String getPdfPassword() {
        return this.prefs.getString("pdfpassword", "");
    }

    public int getPdfPageSize() {
        // -1 when no size has been stored, unlike getDefaultPdfSize, which falls back to 2.
        return this.prefs.getInt("pdfpagesize", -1);
    }

    public void setPdfPageSize(int pdfPageSize) {
        AppUtils.putInt(this.prefs, "pdfpagesize", pdfPageSize);
    }

    /** "pdforientation": 0 follows each image, 1 keeps the page size as it is, 2 turns it. */
    public void setPdfOrientation(int orientation) {
        AppUtils.putInt(this.prefs, "pdforientation", orientation);
    }

    public int getPdfOrientation() {
        // With no stored value this returns 1, the choice that keeps the page size unchanged.
        return this.prefs.getInt("pdforientation", 1);
    }

    public int getDefaultPdfSize() {
        return this.prefs.getInt("defaultpdfsize", 2);
    }

    public boolean isAntiTheft() {
        // Unlike the other flags this one reads true until a false is stored, and the key is
        // looked up exactly as spelled here.
        return this.prefs.getBoolean("setantitherf", true);
    }

    public boolean isPassword() {
        return this.prefs.getBoolean("setpassword", false);
    }

    public String getPdfAntiTheft() {
        return this.prefs.getString("pdfantitheft", "");
    }

    public boolean isLimitDoc() {
        return this.prefs.getBoolean("islimitdoc", false);
    }

    public boolean isShowPageDetails() {
        return this.prefs.getBoolean("showpagedetails", true);
    }

    /**
     * -1 means never set, while getOcrTimes starts at 0, so the two counters begin from different
     * values before anything is written.
     */
    public int getAllocrTimes() {
        return this.prefs.getInt("allocrtimes", -1);
    }

    public boolean isShowPdfPassword() {
        return this.prefs.getBoolean("showpdfpassword", false);
    }

    public int getOcrTimes() {
        return this.prefs.getInt("ocrtimes", 0);
    }

    public int getFreeTryOcrTimes() {
        return this.prefs.getInt("freetryocrtimes", 0);
    }

    public int getSpecialTimes() {
        return this.prefs.getInt("specialtimes", -1);
    }

    public int getRateTimes() {
        return this.prefs.getInt("ratetimes", 0);
    }

    public long getShowSaleTime() {
        // 0 until a sale time is stored.
        return this.prefs.getLong("showsaletime", 0);
    }

    public String getDefaultEmail() {
        return this.prefs.getString("defaultemail", "");
    }

    public void setSaleType(int saleType) {
        AppUtils.putInt(this.prefs, "saletype", saleType);
    }

    /**
     * -1 marks that no sale type has been stored.
     */
    public int getSaleType() {
        return this.prefs.getInt("saletype", -1);
    }

    public void setShowSale(boolean showSale) {
        AppUtils.putBoolean(this.prefs, "showsale", showSale);
    }

    public boolean isShowSale() {
        return this.prefs.getBoolean("showsale", false);
    }

    public String getSubscribeAt() {
        return this.prefs.getString("subscribeAt", "");
    }

    public String getSubscriptionId() {
        return this.prefs.getString("subscriptionID", "");
    }

    public String getPurchaseToken() {
        return this.prefs.getString("purchaseToken", "");
    }

    public boolean isNewUser() {
        // Only this exact key string is looked up; a different key would read back false for every
        // existing install.
        return this.prefs.getBoolean("isnewuser2.2.2", false);
    }

    public void setSpecialTimes(int specialTimes) {
        AppUtils.putInt(this.prefs, "specialtimes", specialTimes);
    }

    public long getExpirationTime() {
        return this.prefs.getLong("expirationtime", 0);
    }

    public long getComeTimes() {
        return this.prefs.getLong("cometimes", 0);
    }

    public int getBuyComeTimes() {
        return this.prefs.getInt("buycometimes", 0);
    }

    public int getBuyComeTimes48() {
        return this.prefs.getInt("buycometimes48", 0);
    }

    public void setAllocrTimes(int ocrTimes) {
        AppUtils.putInt(this.prefs, "allocrtimes", ocrTimes);
    }

    public void setPassword(boolean haspassword) {
        AppUtils.putBoolean(this.prefs, "setpassword", haspassword);
    }

    public void setLightMode(int lightMode) {
        AppUtils.putInt(this.prefs, "lightmode", lightMode);
    }

    public int getLastProgress() {
        // Both this and getDefaultProgress start at 3 until a value is written.
        return this.prefs.getInt("lastprogress", 3);
    }

    public void setLastProgress(int lastProgress) {
        AppUtils.putInt(this.prefs, "lastprogress", lastProgress);
    }

    public int getDefaultProgress() {
        return this.prefs.getInt("defaultprogress", 3);
    }

    public void setDefaultProgress(int defaultProgress) {
        AppUtils.putInt(this.prefs, "defaultprogress", defaultProgress);
    }

    public void setShowFaxTimes(int showFaxTimes) {
        AppUtils.putInt(this.prefs, "showfaxtimes", showFaxTimes);
    }

    public void setLastExportSize(int lastExportSize) {
        AppUtils.putInt(this.prefs, "lastexportsize", lastExportSize);
    }

    public void setMaxThread(int maxThread) {
        AppUtils.putInt(this.prefs, "maxthread", maxThread);
    }

    public int getMaxThread() {
        // Starts at 1 when never set.
        return this.prefs.getInt("maxthread", 1);
    }

    public void setOcrTimes(int ocrTimes) {
        AppUtils.putInt(this.prefs, "ocrtimes", ocrTimes);
    }

    public void setHaveTrial(boolean haveTrial) {
        AppUtils.putBoolean(this.prefs, "havetrial", haveTrial);
    }

    public int getSortType() {
        return this.prefs.getInt("sorttype", 0);
    }

    public void setBackupMethod(int backupMethod) {
        AppUtils.putInt(this.prefs, "backupmethod", backupMethod);
    }

    public int getBackupMethod() {
        return this.prefs.getInt("backupmethod", 0);
    }


    public void setShowDefaultFilter(boolean showDefaultFilter) {
        AppUtils.putBoolean(this.prefs, "showdefaultfilter", showDefaultFilter);
    }

    /**
     * 0 means no backup time has been stored; this and getLastBackupTime2 use separate keys and
     * are read independently.
     */
    public long getLastBackupTime() {
        return this.prefs.getLong("lastbackuptime", 0);
    }


    public long getLastBackupTime2() {
        return this.prefs.getLong("lastbackuptime2", 0);
    }

    public void setLastSyncOcrTime(String syncOcr) {
        AppUtils.putString(this.prefs, "lastsyncocrtime", syncOcr);
    }

    public int getLightMode() {
        // 0 is the camera's automatic flash, its starting mode.
        return this.prefs.getInt("lightmode", 0);
    }

    public void setLoginState(int loginState) {
        // 1 once a Google account has signed in for backups.
        AppUtils.putInt(this.prefs, "loginstate", loginState);
    }

    /**
     * Whole days since the app was first installed on this device (0 when the package can't be
     * read).
     */
    public int getInstallDays(Context context) {
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // 86400000 ms is one day and integer division drops the remainder, so 36 hours after
            // install gives 129600000 / 86400000 = 1; a device clock set before the install time
            // gives zero or a negative count.
            return (int) ((System.currentTimeMillis() - firstInstallTime) / 86400000L);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
