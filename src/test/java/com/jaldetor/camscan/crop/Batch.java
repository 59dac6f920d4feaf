/*
 * Feeds a set of drawn pictures through the batch import path. It fills the application's page
 * list, clears the target document, listens for the service's local broadcasts, starts
 * FilterImagesService and blocks until the whole batch is done. Callers get every broadcast seen,
 * in arrival order, so they can check counts and order.
 */
package com.jaldetor.camscan.crop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaldetor.camscan.services.FilterImagesService;
import com.jaldetor.camscan.ui.activity.MyApplication;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.ImageOptions;

/** Imports pictures the way the import screens do: the page list in MyApplication, then FilterImagesService. */
final class Batch {
    /**
     * pictures is the number of real files drawn. missingOne adds one more entry whose tag names a
     * file that is never created, so run(app, 2, true, ...) yields three entries with the last one
     * unreadable.
     */
    static List<Intent> run(MyApplication app, int pictures, boolean missingOne, boolean autoCrop) throws Exception {
        ArrayList<ImageOptions> files = new ArrayList<>();
        for (int i = 0; i < pictures + (missingOne ? 1 : 0); i++) {
            ImageOptions page = new ImageOptions();
            File picture = new File(app.getExternalFilesDir("") + "/CamScan/PIC/" + i + ".jpg");
            page.tag = i < pictures ? Pictures.page(picture).getPath() : picture.getPath() + ".missing";
            page.displayName = String.valueOf(i);
            files.add(page);
        }
        // Clearing the document path and folder name makes the service start a new document;
        // BatchTest sees this as a createdocument broadcast.
        app.setFiles(files);
        app.setDocumentpath(null);
        app.setFoldername(null);
        // The list is wrapped as synchronized because the test thread reads it while broadcasts
        // may still be arriving.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter("createdocument");
        filter.addAction("startexecute");
        filter.addAction("filterimageok");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // autocrop chooses whether the service crops by itself. MultiCropActivityTest passes
        // false, so its pages reach the crop screen with sizes still null.
        Intent start = new Intent(app, FilterImagesService.class)
                .putExtra("autocrop", autoCrop).putExtra("defaultfilter", 2)
                .putExtra("showwidth", 300).putExtra("showheight", 400);
        // startCommand(0, 1) delivers the intent with start id 1. The service's work goes on after
        // this returns, which is why the waits below are needed.
        Robolectric.buildService(FilterImagesService.class, start).create().startCommand(0, 1);
        // Both waits matter: the application flag marks the pages done, and waiting for the
        // broadcast carrying dealall keeps callers from reading the list before that broadcast has
        // arrived.
        Pictures.await(() -> app.isDealall());
        Pictures.await(() -> received.stream().anyMatch(i -> i.getBooleanExtra("dealall", false)));
        return received;
    }
}
