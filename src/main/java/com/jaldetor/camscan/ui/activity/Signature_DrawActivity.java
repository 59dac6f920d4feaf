/*
 * Builds the pad inside sign_fl and wires the four bottom-bar buttons to onClick. The pen colour
 * and width live both in the activity's fields and in the pad's Paint, so any change must reach
 * the pad through setPenColor or setPaintWidth. The pad bakes each finished stroke into its
 * bitmap. saveSignature crops that bitmap, writes it and ends the activity, either returning
 * RESULT_OK or opening the merge screen on the page. The toolbar arrow and the back key both go
 * through leave, so neither way out drops an unsaved drawing without the keep-or-discard popup.
 */
package com.jaldetor.camscan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

import app.adapter.ColorAdapter;
import app.filemenu.AppPrefs;
import app.filemenu.FileDialogs;
import app.filemenu.FileUtil;
import app.filemenu.PenWidthSeekBarListener;
import app.filemenu.PopupCallbackBinding;
import app.filemenu.SignatureFalseClickListener;
import app.filemenu.SignatureTrueClickListener;
import app.glide.HomeKeyActivity;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

/**
 * Draws a new signature with the finger and saves it as a transparent PNG in CamScan/Sign_Pic
 * (FileUtil.createSignatureFile). Started for result (11) by the merge screen, which reloads its
 * list; or from the gallery ("fromgallery", "path" = the page) when no signature exists yet, and
 * then the merge screen is opened on that page once the signature is saved.
 * The pen colour is picked in a popup of swatches (ColorAdapter, answered through
 * PopupCallbackBinding), the pen width in a popup seek bar (PenWidthSeekBarListener, kept in the
 * "penwidth" preference, at least 5); leaving with an unsaved drawing asks whether to keep it
 * (SignatureTrue/FalseClickListener, answered through onPopupChoice).
 */
public class Signature_DrawActivity extends HomeKeyActivity implements FileDialogs.SignatureDrawListener {
    public Toolbar toolbar;
    public FrameLayout padLayout;
    /**
     * Created in code in initViews rather than taken from the layout, so it is null until then.
     */
    public SignaturePadView signatureView;
    public LinearLayout colorLayout, penWidthLayout, clearLayout, saveLayout;
    /**
     * Swatches offered in the colour popup, in this order; selectedColorIndex is an index into
     * this array.
     */
    public int[] penColors = {Color.BLACK, Color.rgb(21, 61, 160), Color.rgb(200, 30, 30), Color.rgb(30, 130, 60)};
    /**
     * Starts at 0, so a new pad draws in black; it must stay within the bounds of penColors, as
     * initListeners indexes the array with it.
     */
    public int selectedColorIndex;
    /** The pen width in pixels. */
    public int penWidth;
    public AppPrefs settings;
    public FileDialogs fileDialogs;
    /**
     * Page to open in the merge screen after saving; it is only read when fromGallery is set, and
     * it is null when the intent has no extras.
     */
    public String pagePath;
    /**
     * False unless the intent sets it; saveSignature uses it to choose between returning a result
     * and opening the merge screen.
     */
    public boolean fromGallery;

    @Override
    public int getLayoutId() {
        return R.layout.activity_drawsignature;
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.signature));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leave();
            }
        });
        padLayout = findViewById(R.id.sign_fl);
        colorLayout = findViewById(R.id.pencolor_rl);
        penWidthLayout = findViewById(R.id.penwidth_rl);
        clearLayout = findViewById(R.id.clear_rl);
        saveLayout = findViewById(R.id.save_rl);
        // Until initListeners runs, the pad's Paint keeps its default width and colour.
        signatureView = new SignaturePadView(this);
        padLayout.addView(signatureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initData() {
        // Each button reports to onClick below, which tells the buttons apart by view id.
        colorLayout.setOnClickListener(this);
        penWidthLayout.setOnClickListener(this);
        clearLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
    }

    @Override
    public void initListeners() {
        // Must run after initViews, because it configures signatureView.
        settings = AppPrefs.getInstance(this);
        fileDialogs = new FileDialogs(this);
        // A stored width below 5 is raised to 5, and a missing one gives 10: a stored 3 becomes 5,
        // and no stored value gives 10.
        penWidth = Math.max(5, settings.prefs.getInt("penwidth", 10));
        signatureView.setPaintWidth(penWidth);
        signatureView.setPenColor(penColors[selectedColorIndex]);
        // Without extras both fields keep their defaults, so saving returns RESULT_OK to the
        // caller.
        if (getIntent().getExtras() != null) {
            pagePath = getIntent().getExtras().getString("path");
            fromGallery = getIntent().getExtras().getBoolean("fromgallery", false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pencolor_rl) {
            showColorPopup(v);
        } else if (id == R.id.penwidth_rl) {
            showPenWidthPopup(v);
        } else if (id == R.id.clear_rl) {
            // Erases the ink and marks the pad empty again, so a later save or leave treats the
            // pad as never drawn on.
            signatureView.clear();
        } else if (id == R.id.save_rl) {
            saveSignature();
        }
    }

    public final void showColorPopup(View anchor) {
        View content = LayoutInflater.from(this).inflate(R.layout.popup_pencolor, null);
        // The fourth argument makes the popup focusable, so it takes key input while it is open.
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        RecyclerView colorList = content.findViewById(R.id.recyclerview);
        colorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets the current index so it can mark that swatch; a tap on a swatch comes
        // back through PopupCallbackBinding, which is given the popup.
        ColorAdapter adapter = new ColorAdapter(this, penColors, selectedColorIndex);
        adapter.listener = new PopupCallbackBinding(fileDialogs, this, popup);
        colorList.setAdapter(adapter);
        // just above the bottom bar that holds the anchor
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, anchor.getHeight());
    }

    public final void showPenWidthPopup(View anchor) {
        View content = LayoutInflater.from(this).inflate(R.layout.popup_penwidth, null);
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        SeekBar seekBar = content.findViewById(R.id.seekbar);
        // Progress is used directly as the pen width in pixels, so a width of 10 puts the thumb at
        // 10.
        seekBar.setProgress(penWidth);
        seekBar.setOnSeekBarChangeListener(new PenWidthSeekBarListener(fileDialogs, this));
        // just above the bottom bar that holds the anchor
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, anchor.getHeight());
    }

    /** Leaving with a drawing not yet saved asks first whether to keep it. */
    public final void leave() {
        // With nothing drawn the activity finishes at once without setting a result, so a caller
        // waiting on request 11 gets RESULT_CANCELED.
        if (signatureView.isEmpty()) {
            finish();
            return;
        }
        View content = LayoutInflater.from(this).inflate(R.layout.popup_savesignature, null);
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        RelativeLayout keepLayout = content.findViewById(R.id.ok_rl);
        RelativeLayout discardLayout = content.findViewById(R.id.cancel_rl);
        // Both choices reach onPopupChoice through these listeners, and each listener is given the
        // popup.
        keepLayout.setOnClickListener(new SignatureTrueClickListener(fileDialogs, this, popup));
        discardLayout.setOnClickListener(new SignatureFalseClickListener(fileDialogs, this, popup));
        // Centred on the pad rather than placed at the bottom bar like the other popups.
        popup.showAtLocation(padLayout, Gravity.CENTER, 0, 0);
    }

    /** true: save the drawing, then leave; false: leave without it. */
    public void onPopupChoice(boolean keep) {
        // Keeping runs the full save, so a failed write leaves the activity open with the drawing
        // still on the pad.
        if (keep) {
            saveSignature();
        } else {
            finish();
        }
    }

    public final void saveSignature() {
        // Guards both the save button and the keep choice.
        if (signatureView.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.drawsignaturefirst), Toast.LENGTH_SHORT).show();
            return;
        }
        // The ink cropped to its bounds; see getSignatureBitmap.
        Bitmap signature = signatureView.getSignatureBitmap();
        try {
            // FileUtil.createSignatureFile picks the target file; any failure while creating or
            // writing it shows makefilerrore and returns, leaving the drawing on the pad.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(FileUtil.createSignatureFile(this)));
            // PNG keeps the transparent background; the quality value of 100 is ignored for this
            // lossless format.
            signature.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.makefilerrore), Toast.LENGTH_SHORT).show();
            return;
        }
        signature.recycle();
        // Coming from the gallery with a page, the flow hands on to the merge screen with that
        // page, and no result is set.
        if (fromGallery && pagePath != null) {
            Intent intent = new Intent(this, Signature_MergeActivity.class);
            intent.putExtra("path", pagePath);
            startActivity(intent);
        } else {
            // Only this branch sets a result.
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it cannot finish the activity and skip the keep-or-discard
        // popup.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            leave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The drawing pad: each finger stroke is drawn into an offscreen transparent bitmap with the
     * current pen colour and width; the bounds of the ink are kept so the saved signature is cut to
     * them.
     */
    public static class SignaturePadView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Holds only the stroke under the finger; finished strokes live in ink, not in this path.
         */
        private final Path stroke = new Path();
        /**
         * Union of the bounds of every finished stroke, in pad pixels; it is emptied by clear.
         */
        private final RectF inkBounds = new RectF();
        /**
         * Scratch rectangle for one stroke's bounds, reused on each lift.
         */
        private final RectF strokeBounds = new RectF();
        /**
         * Null until the view first gets a non-zero size in onSizeChanged.
         */
        private Bitmap ink;
        private Canvas inkCanvas;
        /**
         * Turns false only when a stroke is baked into ink, so a stroke drawn before layout leaves
         * the pad empty.
         */
        private boolean empty = true;
        /**
         * Previous touch point, used as the control point of the next curve segment.
         */
        private float lastX, lastY;

        public SignaturePadView(Context context) {
            super(context);
            // Round caps and joins make a lone tap show as a dot and keep corners smooth.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        public void setPenColor(int color) {
            paint.setColor(color);
        }

        public void setPaintWidth(int width) {
            paint.setStrokeWidth(width);
        }

        public boolean isEmpty() {
            return empty;
        }

        public void clear() {
            // Before the first layout there is no ink to erase.
            if (ink != null) {
                ink.eraseColor(Color.TRANSPARENT);
            }
            stroke.reset();
            inkBounds.setEmpty();
            empty = true;
            invalidate();
        }

        /** The ink cut to its bounds (plus half a pen width), on a transparent background. */
        public Bitmap getSignatureBitmap() {
            // The margin is the full stroke width: with width 10 and inkBounds.left at 40, the
            // crop starts at 30, and near an edge it is clamped to 0 or to the bitmap size.
            float margin = paint.getStrokeWidth();
            int left = (int) Math.max(0, inkBounds.left - margin);
            int top = (int) Math.max(0, inkBounds.top - margin);
            int right = (int) Math.min(ink.getWidth(), inkBounds.right + margin);
            int bottom = (int) Math.min(ink.getHeight(), inkBounds.bottom + margin);
            // The size is kept at 1 or more, so Bitmap.createBitmap never gets a zero width or
            // height.
            return Bitmap.createBitmap(ink, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A zero size cannot back a bitmap, so the old ink is kept until a real size arrives.
            if (w <= 0 || h <= 0) {
                return;
            }
            Bitmap resized = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resized);
            // Old ink is copied at the top-left; on a shrink the part past the new edges is lost
            // while inkBounds keeps its old extent, which getSignatureBitmap clamps.
            if (ink != null) {
                canvas.drawBitmap(ink, 0, 0, null);
                ink.recycle();
            }
            ink = resized;
            inkCanvas = canvas;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (ink != null) {
                canvas.drawBitmap(ink, 0, 0, null);
            }
            // The stroke in progress is drawn over the baked ink, so it shows before the finger
            // lifts.
            canvas.drawPath(stroke, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    stroke.reset();
                    stroke.moveTo(x, y);
                    // a dot for a tap without movement
                    stroke.lineTo(x + 0.1f, y + 0.1f);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move curves through the previous point to the midpoint: last (10,10)
                    // and now (20,30) give control (10,10) and end (15,20).
                    stroke.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ends the curve at the lift point, since each move only reaches a midpoint.
                    stroke.lineTo(x, y);
                    // Before the first size there is nowhere to keep the stroke, so it is dropped
                    // and the pad stays empty.
                    if (inkCanvas != null) {
                        inkCanvas.drawPath(stroke, paint);
                        // Path bounds leave out the stroke width; getSignatureBitmap adds a margin
                        // to cover it.
                        stroke.computeBounds(strokeBounds, true);
                        inkBounds.union(strokeBounds);
                        empty = false;
                    }
                    stroke.reset();
                    break;
                default:
                    // Other actions, such as a second finger going down, are not handled.
                    return false;
            }
            invalidate();
            return true;
        }
    }
}
