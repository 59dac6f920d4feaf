package com.jaldetor.camscan.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.jaldetor.camscan.R;

import app.filemenu.FileUtil;
import app.glide.HomeKeyActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the recognised text of one page for editing. The text lives beside the page, in the
 * hidden sidecar CamScan/.Picture/.&lt;first 21 characters of the page name&gt;.txt; saving writes
 * it back there and answers RESULT_OK when it changed, so the gallery reloads the page's text.
 * Started for result (1) by ImagesGalleryActivity with "imagepath", the page file.
 */
public class OcrViewActivity extends HomeKeyActivity {
    public Toolbar toolbar;
    public EditText textEdit;
    public LinearLayout saveLayout;
    public String imagePath;
    public String textPath;
    public String originalText = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_ocrview;
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        textEdit = findViewById(R.id.ocr_et);
        saveLayout = findViewById(R.id.save_rl);
    }

    @Override
    public void initData() {
        saveLayout.setOnClickListener(this);
    }

    @Override
    public void initListeners() {
        // Without a page there is nothing to show or save against, so the screen closes at once.
        imagePath = getIntent().getStringExtra("imagepath");
        if (imagePath == null) {
            finish();
            return;
        }
        String pageName = new File(imagePath).getName();
        textPath = FileUtil.findTextPath(this, pageName);
        if (textPath == null) {
            // No text yet: it will be written where findTextPath looks for it.
            textPath = getExternalFilesDir("") + MyApplication.PICTUREPATH + "." + pageName.substring(0, 21) + ".txt";
        } else {
            // With no sidecar, originalText stays "", so leaving the field empty writes nothing
            // and sets no result.
            originalText = FileUtil.readText(new File(textPath));
        }
        textEdit.setText(originalText);
        // Puts the cursor after the last character, so typing goes on from the end.
        textEdit.setSelection(textEdit.getText().length());
    }

    /** Writes the edited text to the sidecar; answers RESULT_OK when it differs from what was read. */
    public final void saveText() {
        String text = textEdit.getText().toString();
        // Unchanged text writes no file and sets no result, so the caller gets RESULT_CANCELED and
        // reloads nothing.
        if (!text.equals(originalText)) {
            try {
                File file = new File(textPath);
                // The hidden folder may not exist before the first text of any page is saved.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                out.write(text.getBytes());
                out.close();
                // The page path tells the caller which page's text to reload.
                setResult(RESULT_OK, new Intent().putExtra("imagepath", imagePath));
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.makefilerrore), Toast.LENGTH_SHORT).show();
                // On failure the screen stays open with the edited text, and no result is set.
                return;
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_rl) {
            saveText();
        }
    }
}
