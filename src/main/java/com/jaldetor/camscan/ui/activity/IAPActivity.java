/*
 * Shows the in-app purchase screen with lifetime, yearly and monthly plans, struck-through base
 * prices, savings percentages, free-trial tips and a time-limited sale mode. initViews works out
 * the sale state from AppPrefs flags and counters, finds the views and creates the
 * PurchaseManager. initListeners and initData then wire the benefit grid, analytics, click
 * handlers and a one-pass layout adjustment. The handler renders whatever priceMap holds when it
 * receives message 11, and starts the sale countdown on message 1, which a worker thread sends
 * after fetching server time. Clicks change selectedPlan or start a purchase, using product
 * indices shifted by 3 in sale mode.
 */
package com.jaldetor.camscan.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;
import com.jaldetor.view.MyShadowContainerBlack;

import org.greenrobot.eventbus.EventBus;

import app.adapter.IapAdapter;
import app.billing.BillingManager;
import app.billing.PurchaseManager;
import app.filemenu.AppPrefs;
import app.filemenu.CountdownTimer;
import app.glide.HomeKeyActivity;
import app.listener.IapCountdown;
import app.listener.PrivacyLinkSpan;
import app.model.Review;
import app.util.ImageUtils;

import java.util.HashMap;

/**
 * Implements PurchaseListener so that PurchaseManager can report a completed purchase through
 * onPurchaseSuccess. The views are given this as their click listener and onClick is an override,
 * so the base activity supplies View.OnClickListener.
 */
public class IAPActivity extends HomeKeyActivity implements PurchaseManager.PurchaseListener {
    /**
     * Each plan has a clickable card whose selected state picks its background, a current price
     * view in the bold font, and an old price view that message 11 shows struck through.
     */
    public RelativeLayout lifetimeLayout;// 终身
    public TextView lifetimePrice;
    public TextView lifetimeOldPrice;

    public TextView titleTextView;
    public RelativeLayout yearLayout;  // 一年
    public TextView yearPrice;
    public TextView yearOldPrice;

    public RelativeLayout monthLayout;  // 一月
    public TextView monthPrice;
    public TextView monthOldPrice;

    /**
     * Filled from savePercentFormat once message 11 has computed the floored saving for that plan.
     */
    public TextView lifetimeSave;// 终身每年节省
    public TextView yearSave;   // 一年节省
    public TextView monthSave;    // 一月节省

    /**
     * Hold the free-trial text for the year and month plans. The lifetime plan never gets one.
     */
    public TextView yearTip;
    public TextView monthTip;

    public RelativeLayout onetimeLayout;
    public RecyclerView iapRecyclerView;   // 权益表
    public RelativeLayout topLayout;
    public RelativeLayout topBackLayout;
    public RelativeLayout upgradeLayout;
    public RelativeLayout backLayout;
    public TextView uptoOffTextView;
    public TextView upgradeTextView;
    /**
     * Titles of the benefit grid, handed to IapAdapter together with the purchased flag.
     */
    public String[] itemTitles;
    public RelativeLayout bottomLayout;   // 订阅条款所在区域
    public TextView termsTextView;   // 订阅条款
    public TextView iapTipTextView;
    public NestedScrollView scrollView;
    public MyShadowContainerBlack bottomShadow;
    public TextView tipTextView;
    public TextView priceTextView;
    public LinearLayout buyLayout;
    /**
     * Read at integer keys 0 to 10. Keys 0–2 hold base prices (lifetime, year, month), 3–5 regular
     * prices, 6–8 special-offer prices, and 9–10 labels for priceTextView. Each Review supplies a
     * label, a numeric score and an optional trial-period comment.
     */
    public HashMap<Integer, Review> priceMap = new HashMap<>();
    /**
     * Resource text that contains the literal "50", which is replaced with the computed percent.
     */
    public String savePercentFormat;
    /**
     * Resource text that contains "XX", which is replaced with the trial day count from
     * parseTrialDays.
     */
    public String daysFreeFormat;
    public PurchaseManager purchaseManager;

    /**
     * Starts at 1, so the yearly card is preselected. onClick adds 3 to this value when
     * specialOffer is set.
     */
    public int selectedPlan = 1;    // 0 一劳永逸  1 一年 2 一月
    public Typeface typeface;
    /**
     * Read from the "fromwhich" extra. It picks the analytics key in initListeners and is passed
     * to every startPurchase call.
     */
    public int fromWhich;
    public AppPrefs settings;
    /**
     * When true, the screen hides the buy row and tip, shows onetimeLayout and tipTextView,
     * enlarges the upgrade button, and changes the pre-draw layout and the priceTextView label. It
     * is also handed to IapAdapter and startPurchase.
     */
    public boolean purchased = false;   // 是否是已经有权限的
    /**
     * Switches prices to keys 6–8, trial lookups to keys 7–8, purchase indices to 3–5, and the
     * title styling.
     */
    public boolean specialOffer;   // 是否是特价
    /**
     * Set only when the visit-count threshold opens a sale in initViews. It makes the sale window
     * 48 hours instead of 24 and changes the dialog text.
     */
    public boolean sale48Hours = false;  // 是否是48小时的优惠促销
    public FirebaseAnalytics analytics;
    /**
     * Written by the worker thread in initViews just before it posts message 1, and read by the
     * handler when that message is processed.
     */
    public long currentTime;   // 当前时间
    public CountdownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both fields are assigned before super.onCreate, so they are already set if the base
        // class's creation path calls the overridden init methods, which read them.
        analytics = FirebaseAnalytics.getInstance(this);
        settings = AppPrefs.getInstance(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * 监听器
     */
    @Override
    public void initListeners() {
        Intent historyIntent = getIntent();
        // Defaults to 0 when the extra is absent, which logs the "UnlimitedScan" key below.
        fromWhich = historyIntent.getIntExtra("fromwhich", 0);

        savePercentFormat = getResources().getString(R.string.savepercent);
        daysFreeFormat = getResources().getString(R.string.daysfree);

        // 更新选中的订阅项
        updateSelection();

        // The grid has three columns. Calling updateSelection just above needs the plan cards
        // found in initViews, and it copes with an empty priceMap.
        itemTitles = getResources().getStringArray(R.array.iapitemtitles);
        IapAdapter itemAdapter = new IapAdapter(this, itemTitles, purchased);
        iapRecyclerView.setAdapter(itemAdapter);
        iapRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // With nested scrolling disabled, the enclosing NestedScrollView does all the scrolling
        // and the grid simply lays out at full height.
        iapRecyclerView.setNestedScrollingEnabled(false);

        iapRecyclerView.setHasFixedSize(true);
        // Keeps the grid from taking focus, which could otherwise make the scroll view jump to it.
        iapRecyclerView.setFocusable(false);

        // 区分来自哪里
        Bundle params = new Bundle();
        // Values outside 0–8 leave params empty, so the event is logged with no "key" parameter.
        switch (fromWhich) {
            case 0:
                params.putString("key", "UnlimitedScan");
                break;
            case 1:
                params.putString("key", "AllShare");
                break;
            case 2:
                params.putString("key", "CloudOCR");
                break;
            case 3:
                params.putString("key", "Signature");
                break;
            case 4:
                params.putString("key", "PDFPassword");
                break;
            case 5:
                params.putString("key", "PDFAntithift");
                break;
            case 6:
                params.putString("key", "Noads");
                break;
            case 7:
                params.putString("key", "mainads");
                break;
            case 8:
                params.putString("key", "specialoffer");
                break;
        }

        // The same key goes to one of two event names, depending on whether the document limit
        // flag is set.
        if (settings.isLimitDoc()) {
            analytics.logEvent("iapfromlimit", params);
        } else {
            analytics.logEvent("iapfrom", params);
        }

        // 如果是已经付钱的
        if (purchased) {
            // 修改升级按钮的状态
            LinearLayout.LayoutParams upgradeParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(this, 50));
            // For users in the purchased state the button is 50dp tall, with 50dp side margins and
            // a 26dp top margin. The text size is 20sp, because setTextSize defaults to sp.
            upgradeParam.setMargins(ImageUtils.dpToPx(this, 50), ImageUtils.dpToPx(this, 26), ImageUtils.dpToPx(this, 50), 0);

            upgradeLayout.setLayoutParams(upgradeParam);
            upgradeTextView.setTextSize(20);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is being built, so handleMessage
     * runs on that thread's looper. The worker threads post here instead of touching the UI
     * themselves.
     */
    public Handler handler = new Handler() {//handle为handler类对象
        @Override
        public void handleMessage(Message msg) {
            // Message 1 arrives after currentTime holds server time. It fixes the sale end time if
            // none is stored, then either ends the sale or starts the countdown.
            if (msg.what == 1) {
                boolean newTextAppear = false;
                // 看下当前时间有没有比对
                if (settings.getShowSaleTime() == 0) {
                    // 一天后结束
                    settings.prefs.edit().putLong("showsaletime", currentTime + 86400000L).commit();
                    // Marks a freshly stored end time so the countdown below starts one second
                    // short.
                    newTextAppear = true;
                }

                // 如果是48小时优惠
                if (sale48Hours) {
                    // Overwrites any stored end time with a 48-hour window whenever the 48-hour
                    // sale was triggered on this entry.
                    settings.prefs.edit().putLong("showsaletime", currentTime + 172800000L).commit();
                    newTextAppear = true;
                }

                // 判断时间是否到达
                if (currentTime > settings.getShowSaleTime()) {
                    // The sale has expired, so the flag is cleared and later entries will not be
                    // put into special-offer mode by isShowSale.
                    settings.setShowSale(false);
                } else {
                    // 启动倒计时
                    long countTime = settings.getShowSaleTime() - currentTime;

                    // 如果新出现了
                    if (newTextAppear) {
                        // For example, currentTime 1,000,000 with a fresh 24-hour end of
                        // 87,400,000 gives 86,400,000 minus 1000, which is 86,399,000 ms.
                        countTime = settings.getShowSaleTime() - currentTime - 1000L;
                    }

                    // The timer is kept in countDownTimer. Its constructor receives the activity,
                    // the remaining milliseconds, a 1000 ms step and 0.
                    IapCountdown countdown = new IapCountdown(IAPActivity.this, countTime, 1000L, 0L);
                    countDownTimer = countdown;

                    // 开始定时器
                    countdown.scheduleAtFixedRate(countdown.tickTask, countdown.totalMillis, countdown.startOffset);
                }
            } else if (msg.what == 11) {   // 更新各种金额区域
                // 在更新金额
                StrikethroughSpan span = new StrikethroughSpan();

                // Stays 0 when the base price is missing, so this plan then adds nothing to the
                // maximum below.
                double lifetimePercent = 0;
                // The block runs only when the base price at key 0 exists. It also reads key 3, or
                // key 6 in sale mode, without a null check.
                if (priceMap.get(0) != null) {
                    // 更新最里面的Label
                    String lifetimePriceStr = priceMap.get(0).label;
                    lifetimeOldPrice.setText(lifetimePriceStr);
                    lifetimePrice.setText(priceMap.get(3).label);
                    // The score is the number used in the saving formula, while the label is the
                    // text shown.
                    double lifetimePrice = priceMap.get(3).score;

                    if (specialOffer) {
                        lifetimePrice = priceMap.get(6).score;
                        IAPActivity.this.lifetimePrice.setText(priceMap.get(6).label);
                    }

                    // 计算节省百分比
                    lifetimePercent = 1 - lifetimePrice / priceMap.get(0).score;
                    // For example, base 10.00 and price 4.99 give 1 − 0.499 = 0.501, so 50.1
                    // floors to 50.
                    lifetimePercent = Math.floor(lifetimePercent * 100);

                    // The floored percentage is shown as a whole number ("5", "50", "100").
                    String fomatLen = "" + lifetimePercent;

                    // For example, a saving of 70 turns the "50" in the format into "70".
                    lifetimeSave.setText(savePercentFormat.replace("50", "" + (int) lifetimePercent));

                    // The base price label is set a second time, now struck through across its
                    // whole length.
                    SpannableString ss = new SpannableString(lifetimePriceStr);
                    ss.setSpan(span, 0, lifetimePriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    lifetimeOldPrice.setText(ss);
                }

                double yearPercent = 0;
                // The yearly block mirrors the lifetime one, with base key 1, regular key 4 and
                // special key 7.
                if (priceMap.get(1) != null) {
                    // 更新最里面的Label
                    String yearPriceStr = priceMap.get(1).label;
                    yearOldPrice.setText(yearPriceStr);

                    yearPrice.setText(priceMap.get(4).label);
                    double yearPrice = priceMap.get(4).score;

                    if (specialOffer) {
                        yearPrice = priceMap.get(7).score;
                        IAPActivity.this.yearPrice.setText(priceMap.get(7).label);
                    }

                    // 计算节省百分比
                    yearPercent = 1 - yearPrice / priceMap.get(1).score;
                    yearPercent = Math.floor(yearPercent * 100);
                    String percents = "" + yearPercent;
                    yearSave.setText(savePercentFormat.replace("50", "" + (int) yearPercent));

                    if (specialOffer) {
                        if (priceMap.get(7).comment != null) {
                            // The trial tip comes from the comment of the same product whose price
                            // is shown, key 7 in sale mode and key 4 otherwise.
                            String trialDays = parseTrialDays(priceMap.get(7).comment);
                            yearTip.setText(daysFreeFormat.replace("XX", trialDays));
                        }
                    } else {
                        if (priceMap.get(4).comment != null) {
                            String trialDays = parseTrialDays(priceMap.get(4).comment);
                            yearTip.setText(daysFreeFormat.replace("XX", trialDays));
                        }
                    }

                    SpannableString ss = new SpannableString(yearPriceStr);
                    ss.setSpan(span, 0, yearPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    yearOldPrice.setText(ss);
                }

                double monthPercent = 0;
                // The monthly block uses base key 2, regular key 5 and special key 8.
                if (priceMap.get(2) != null) {
                    // 更新最里面的Label
                    String monthPriceStr = priceMap.get(2).label;
                    monthOldPrice.setText(monthPriceStr);

                    monthPrice.setText(priceMap.get(5).label);
                    double monthPrice = priceMap.get(5).score;

                    if (specialOffer) {
                        monthPrice = priceMap.get(8).score;
                        IAPActivity.this.monthPrice.setText(priceMap.get(8).label);
                    }

                    // 计算节省百分比
                    monthPercent = 1 - monthPrice / priceMap.get(2).score;
                    monthPercent = Math.floor(monthPercent * 100);
                    String percents = "" + monthPercent;
                    monthSave.setText(savePercentFormat.replace("50", "" + (int) monthPercent));

                    if (specialOffer) {
                        if (priceMap.get(8).comment != null) {
                            String trialDays = parseTrialDays(priceMap.get(8).comment);
                            monthTip.setText(daysFreeFormat.replace("XX", trialDays));
                        }
                    } else {
                        if (priceMap.get(5).comment != null) {
                            String trialDays = parseTrialDays(priceMap.get(5).comment);
                            monthTip.setText(daysFreeFormat.replace("XX", trialDays));
                        }
                    }

                    SpannableString ss = new SpannableString(monthPriceStr);
                    ss.setSpan(span, 0, monthPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    monthOldPrice.setText(ss);
                }

                // 取得最大百分比
                double maxPercent = 0;
                // The headline uses the largest of the three savings. For example, 50, 33 and 0
                // give 50.
                maxPercent = lifetimePercent < yearPercent ? yearPercent : lifetimePercent;
                maxPercent = maxPercent < monthPercent ? monthPercent : maxPercent;

                if (!specialOffer) {
                    String format = getResources().getString(R.string.uptooff);
                    // The largest saving, as a whole number like the per-plan savings.
                    format = format.replace("XX", "" + (int) maxPercent);

                    uptoOffTextView.setText(format);
                }

                // 有试用期时刷新选中项的提示
                if (selectedPlan == 1 && priceMap.get(specialOffer ? 7 : 4).comment != null) {
                    // Reruns updateSelection so the tip line gains the trial days that may only
                    // just have arrived in priceMap.
                    updateSelection();
                } else if (selectedPlan == 2) {
                    // 判断有没有试用
                    if (priceMap.get(specialOffer ? 8 : 5).comment != null) {
                        updateSelection();
                    }
                }

                // 改为终身使用
                if (purchased) {
                    // In the purchased state the headline reads "access forever" instead of the
                    // saving, except in sale mode, where the special-offer text is kept.
                    if (!specialOffer) {
                        uptoOffTextView.setText(getResources().getString(R.string.accessforever));
                    }

                    // Label 10 is used only for sale type 2 combined with special count 2. Every
                    // other purchased case uses label 9.
                    if (settings.getSaleType() == 2 && settings.getSpecialTimes() == 2) {
                        priceTextView.setText(priceMap.get(10).label);
                    } else {
                        priceTextView.setText(priceMap.get(9).label);
                    }
                }
            }
        }
    };

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        // Each card and button routes to onClick, which switches on the view id.
        lifetimeLayout.setOnClickListener(this);
        yearLayout.setOnClickListener(this);
        monthLayout.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        onetimeLayout.setOnClickListener(this);
        // Exactly one of the two bottom action areas is visible: the buy row plus tip, or the
        // one-time button plus its tip text.
        if (purchased) {
            // 底部购买不显示
            buyLayout.setVisibility(View.GONE);
            iapTipTextView.setVisibility(View.GONE);

            // 显示普通按钮
            tipTextView.setVisibility(View.VISIBLE);
            onetimeLayout.setVisibility(View.VISIBLE);
        } else {
            buyLayout.setVisibility(View.VISIBLE);
            iapTipTextView.setVisibility(View.VISIBLE);

            tipTextView.setVisibility(View.GONE);
            onetimeLayout.setVisibility(View.GONE);
        }

        // The full display height, compared below with the measured top area to decide where the
        // terms block sits.
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // The callback runs just before the first draw, when topLayout has been measured.
        topLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        int offset = 0;
                        if (purchased) {
                            // The backdrop is the top area's height minus 25dp in the purchased
                            // state, or minus 90dp otherwise.
                            offset = topLayout.getMeasuredHeight() - ImageUtils.dpToPx(IAPActivity.this, 25);
                        } else {
                            offset = topLayout.getMeasuredHeight() - ImageUtils.dpToPx(IAPActivity.this, 90);
                        }

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, offset);
                        topBackLayout.setLayoutParams(params);

                        // If the height is still 0, the placement is skipped. Because the listener
                        // is removed below either way, it is not tried again.
                        if (topLayout.getMeasuredHeight() != 0) {
                            // When more than 180dp of screen remains below the top area and the
                            // user is not in the purchased state, the terms follow the content
                            // instead of being pinned.
                            if (screenHeight - topLayout.getMeasuredHeight() > ImageUtils.dpToPx(IAPActivity.this, 180) && !purchased) {
                                RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(-1, -2);
                                // The terms sit 10dp under the scroll view, and the scroll view is
                                // aligned only to the top.
                                bottomParams.addRule(RelativeLayout.BELOW, R.id.scrollView);
                                bottomParams.setMargins(0, ImageUtils.dpToPx(IAPActivity.this, 10), 0, 0);
                                bottomLayout.setLayoutParams(bottomParams);

                                RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(-1, -2);
                                newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                scrollView.setLayoutParams(newParams);

                                // 去掉底部阴影
                                MyShadowContainerBlack shadow = bottomShadow;
                                // Without a pinned bar there is nothing to separate, so the shadow
                                // is redrawn with zero radius, zero offset and a fully transparent
                                // paint.
                                shadow.shadowRadius = 0;
                                shadow.shadowOffset = 0;
                                shadow.shadowPaint = new Paint();
                                shadow.shadowPaint.setStyle(Paint.Style.FILL);
                                shadow.shadowPaint.setAntiAlias(true);
                                int transparent = Color.argb(0, 0, 0, 0);
                                shadow.shadowPaint.setColor(transparent);
                                shadow.shadowPaint.setShadowLayer(0, 0, 0, transparent);
                                shadow.postInvalidate();
                            } else {
                                // The terms are pinned to the bottom, and the scroll view fills
                                // the space between the top and the terms block.
                                RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(-1, -2);
                                bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                bottomLayout.setLayoutParams(bottomParams);

                                RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(-1, -2);
                                newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                newParams.addRule(RelativeLayout.ABOVE, R.id.bottom_rl);
                                scrollView.setLayoutParams(newParams);
                            }
                        }

                        // Removing the listener keeps this layout from running on every frame.
                        // Returning true lets the current draw go ahead.
                        topLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
    }

    /**
     * 初始化视图
     */
    @Override
    public void initViews() {
        // Decides the sale state before finding views. This needs settings to be assigned, which
        // onCreate does before super.onCreate.
        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // The "specialdeal" extra is set by the back-navigation path in onClick and
                // onKeyDown.
                specialOffer = bundle.getBoolean("specialdeal", false);

                // 只要跳这个页面，必须是已经为特价
                if (specialOffer) {
                    settings.setShowSale(true);
                    // sale48Hours is still false here, so the dialog shows the 24-hour text.
                    showLimitedTimeDialog();
                }
            }
        }

        // 看下是不是乱入的
        if (settings.isShowSale()) {
            // A sale still running from an earlier visit turns on special-offer mode even without
            // the extra.
            specialOffer = true;
        }

        // 先不要过期
        if (settings.getSaleType() == -1) {
            // Sale type -1 is turned into 0 and special-offer mode is switched off, so the branch
            // below then sets purchased.
            settings.setSaleType(0);
            specialOffer = false;
        }

        // 看下优惠时间
        if (settings.getSaleType() == 0) {  // 不需要进入优惠
            // Sale type 0 always runs in the purchased state with no countdown.
            purchased = true;
        } else if (settings.getSaleType() == 1) { // 用户不是购买的优惠
            // 累计一下进入次数
            if (!settings.isShowSale() && settings.getSpecialTimes() == 1) {
                // 累计一下常用次数
                if (settings.getBuyComeTimes48() >= settings.prefs.getInt("saletime48", 1)) {
                    // saletime48 defaults to 1, so with that default any stored count of 1 or more
                    // opens the 48-hour sale. sale48Hours is set before the dialog so its text
                    // reads 48.
                    settings.setSpecialTimes(2);
                    settings.setShowSale(true);
                    sale48Hours = true;

                    // 弹出及时优惠
                    showLimitedTimeDialog();
                }

                // The counter goes up on each entry while no sale is shown and the special count
                // is 1, whether or not the threshold was reached.
                settings.prefs.edit().putInt("buycometimes48", settings.getBuyComeTimes48() + 1).commit();
            }

            // 开启子线程获取时间并判断
            if (settings.isShowSale()) {
                // 等于2的时候就不要置灰了
                if (settings.getSpecialTimes() == 2) {
                    // Only special count 2 puts sale type 1 into the purchased state. Count 1
                    // during a sale keeps the buy row.
                    purchased = true;
                    specialOffer = true;
                }

                // Server time is fetched off the main thread, and message 1 carries control back
                // to the handler.
                new Thread(new Runnable() {
                    public void run() {//runnable
                        currentTime = ImageUtils.getServerTime();
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }).start();
            } else {
                // Sale type 1 with no active sale shows the normal buy flow.
                purchased = false;
            }
        } else if (settings.getSaleType() == 2) {
            // 累计一下进入次数
            if (!settings.isShowSale() && settings.getSpecialTimes() == 1) {
                // 累计一下常用次数
                if (settings.getBuyComeTimes48() >= settings.prefs.getInt("saletime48", 1)) {
                    // Sale type 2 runs the same threshold check as sale type 1.
                    settings.setSpecialTimes(2);
                    settings.setShowSale(true);
                    sale48Hours = true;

                    // 弹出及时优惠
                    showLimitedTimeDialog();
                }

                settings.prefs.edit().putInt("buycometimes48", settings.getBuyComeTimes48() + 1).commit();
            }

            // 如果在显示优惠区域内
            if (settings.isShowSale()) {
                // For sale type 2, an active sale always means both the purchased state and
                // special-offer mode.
                purchased = true;
                specialOffer = true;

                new Thread(new Runnable() {
                    public void run() {//runnable
                        currentTime = ImageUtils.getServerTime();
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        }

        // 计算一下进入次数
        settings.prefs.edit().putInt("buycometimes", settings.getBuyComeTimes() + 1).commit();

        // Views are looked up only now, after the sale logic above, which does not touch them
        // apart from the dialog.
        lifetimeLayout = (RelativeLayout) findViewById(R.id.lifetime_rl);
        TextView lifetimeTitleTextView = (TextView) findViewById(R.id.lifetime_title);
        lifetimePrice = (TextView) findViewById(R.id.lifetimeprice_tv);
        lifetimeOldPrice = (TextView) findViewById(R.id.lifetimeoldprice_tv);
        TextView lifetimeTipTextView = (TextView) findViewById(R.id.lifetime_tip);

        titleTextView = (TextView) findViewById(R.id.title_tv);
        yearLayout = (RelativeLayout) findViewById(R.id.year_rl);
        TextView yearTitleTextView = (TextView) findViewById(R.id.year_title);
        yearPrice = (TextView) findViewById(R.id.yearprice_tv);
        yearOldPrice = (TextView) findViewById(R.id.yearoldprice_tv);
        yearTip = (TextView) findViewById(R.id.year_tip);

        monthLayout = (RelativeLayout) findViewById(R.id.month_rl);
        TextView monthTitleTextView = (TextView) findViewById(R.id.month_title);
        monthPrice = (TextView) findViewById(R.id.monthprice_tv);
        monthOldPrice = (TextView) findViewById(R.id.montholdprice_tv);
        monthTip = (TextView) findViewById(R.id.month_tip);

        onetimeLayout = (RelativeLayout) findViewById(R.id.onetime_rl);

        iapRecyclerView = (RecyclerView) findViewById(R.id.iap_rv);
        topBackLayout = (RelativeLayout) findViewById(R.id.topback_rl);

        topLayout = (RelativeLayout) findViewById(R.id.top_rl);
        upgradeLayout = (RelativeLayout) findViewById(R.id.upgrade_rl);
        backLayout = (RelativeLayout) findViewById(R.id.back_rl);

        upgradeTextView = (TextView) findViewById(R.id.upgrade_tv);

        lifetimeSave = (TextView) findViewById(R.id.lifetimesave_tv);
        yearSave = (TextView) findViewById(R.id.yearsave_tv);
        monthSave = (TextView) findViewById(R.id.monthsave_tv);

        uptoOffTextView = (TextView) findViewById(R.id.uptooff);

        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_rl);

        termsTextView = (TextView) findViewById(R.id.terms_tv);

        iapTipTextView = (TextView) findViewById(R.id.iaptip_tv);

        scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        bottomShadow = (MyShadowContainerBlack) findViewById(R.id.bottomshadow_rl);

        tipTextView = (TextView) findViewById(R.id.tip_tv);
        priceTextView = (TextView) findViewById(R.id.price_tv);

        buyLayout = (LinearLayout) findViewById(R.id.buy_lin);

        // 创建终身按钮
        StateListDrawable lifetimeDrawable = createButtonBackground(0);

        // Each card gets its own drawable instance, because a Drawable keeps its own state and
        // bounds.
        StateListDrawable yearDrawable = createButtonBackground(0);

        StateListDrawable monthDrawable = createButtonBackground(0);

        // 对按钮设置状态背景样式
        lifetimeLayout.setBackgroundDrawable(lifetimeDrawable);
        yearLayout.setBackgroundDrawable(yearDrawable);
        monthLayout.setBackgroundDrawable(monthDrawable);

        // Loaded from the app's assets and applied to the three price views and the bottom price.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        lifetimePrice.setTypeface(typeface);
        yearPrice.setTypeface(typeface);
        monthPrice.setTypeface(typeface);

        // 修改按钮字体
        priceTextView.setTypeface(typeface);

        // 升级按钮那个设置背景
        int cornerRadius = ImageUtils.dpToPx(this, 20);

        // The upgrade button gets rounder corners in the purchased state, to match its 50dp height
        // set in initListeners.
        if (purchased) {
            cornerRadius = ImageUtils.dpToPx(this, 25);
        }

        int strokeWidth = ImageUtils.dpToPx(this, 1); // 1dp 边框宽度
        int strokeColor = getResources().getColor(R.color.iapbuyselectcolor);
        int fillColor = getResources().getColor(R.color.iapbuynormalcolor);

        // The idle button is filled with the "select" colour. Pressed and selected states use the
        // "normal" colour.
        GradientDrawable normalShape = new GradientDrawable();//创建drawable
        normalShape.setShape(GradientDrawable.RECTANGLE);
        normalShape.setStroke(strokeWidth, strokeColor);
        normalShape.setColor(strokeColor);
        normalShape.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius});

        GradientDrawable pressedShape = new GradientDrawable();//创建drawable
        pressedShape.setShape(GradientDrawable.RECTANGLE);
        pressedShape.setStroke(strokeWidth, fillColor);
        pressedShape.setColor(fillColor);
        pressedShape.setCornerRadii(new float[]{cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        // StateListDrawable uses the first entry whose states all match, so focused wins over
        // pressed. The empty entry at the end catches every other state.
        StateListDrawable stateDrawable = new StateListDrawable();

        // 添加获取焦点的状态
        stateDrawable.addState(new int[]{android.R.attr.state_focused}, normalShape);
        // 选中与按下状态
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, pressedShape);
        // Together these two entries cover pressed whether or not the button is selected.
        stateDrawable.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, pressedShape);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_selected}, pressedShape);
        stateDrawable.addState(new int[]{}, normalShape);

        // 对按钮设置状态背景样式
        upgradeLayout.setBackgroundDrawable(stateDrawable);

        // The activity registers as the listener and asks for every product before refreshing
        // purchases.
        purchaseManager = new PurchaseManager(this);
        purchaseManager.listener = this;
        purchaseManager.queryAllSkus = true;

        purchaseManager.refreshPurchases();

        // 初始化隐私政策
        String termswithlinkString = getResources().getString(R.string.iaptermsus);
        String privacyText = getResources().getString(R.string.setting_privacypolicy);

        // 初始化下购买条款
        SpannableString ss = new SpannableString(termswithlinkString);

        // If the terms text lacks the privacy label, start and end both stay 0 and the link span
        // is zero length.
        int start = 0;
        int end = 0;

        if (termswithlinkString.contains(privacyText)) {
            start = termswithlinkString.indexOf(privacyText);
            end = start + privacyText.length();
        }

        ss.setSpan(new PrivacyLinkSpan(IAPActivity.this), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsTextView.setText(ss);
        // LinkMovementMethod is what lets taps reach the PrivacyLinkSpan. Without it the span
        // would render but not respond.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // 特价显示区别处理
        if (specialOffer) {
            // In sale mode the title becomes the special-offer text, and the headline is enlarged
            // to 36sp.
            titleTextView.setTextColor(getResources().getColor(R.color.nativetextcolor));
            titleTextView.setText(getResources().getString(R.string.specialoffer));
            titleTextView.setTextSize(24);
            uptoOffTextView.setTextSize(36);
        }
    }

    /**
     * 创建按钮样式
     */
    public final StateListDrawable createButtonBackground(int type) {
        // 边框颜色
        int selectedColor = getResources().getColor(R.color.iapbuyselectcolor);
        // Cards are white when idle and take the select colour when pressed, focused or selected.
        // updateSelection drives the selected state.
        int normalColor = getResources().getColor(R.color.white);

        // A 0dp stroke means only the fill colour shows, so the stroke colours have no visible
        // effect.
        int strokeWidth = ImageUtils.dpToPx(this, 0); // 边框宽度
        int cornerRadius = ImageUtils.dpToPx(this, 8); // 8dp 圆角半径

        GradientDrawable normalShape = new GradientDrawable();//创建drawable
        normalShape.setShape(GradientDrawable.RECTANGLE);
        normalShape.setStroke(strokeWidth, normalColor);
        normalShape.setColor(normalColor);
        normalShape.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});

        GradientDrawable selectedShape = new GradientDrawable();//创建drawable
        selectedShape.setShape(GradientDrawable.RECTANGLE);
        selectedShape.setStroke(strokeWidth, selectedColor);
        selectedShape.setColor(selectedColor);
        selectedShape.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        StateListDrawable stateDrawable = new StateListDrawable();
        // 默认渲染
        stateDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, selectedShape);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, selectedShape);

        // 获取焦点
        stateDrawable.addState(new int[]{android.R.attr.state_focused}, selectedShape);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedShape);

        // 默认渲染为白色框加白色背景
        stateDrawable.addState(new int[]{}, normalShape);

        return stateDrawable;
    }

    /**
     * 解析试用日
     */
    public final String parseTrialDays(String comment) {
        // Reads a period such as "P3D" and returns its day count as text. Null input and any
        // format without "D", such as "P2W" or "P1M", fall back to "7".
        String trialDay = "7";

        if (comment != null) {
            // 一周试用
            if (comment.equals("P1W")) {
                trialDay = "7";
            } else if (comment.contains("D")) {
                // Takes the text between the first character and the first "D". For example,
                // "P14D" gives "14".
                trialDay = comment.substring(1, comment.indexOf("D"));
            } else {
                trialDay = "7";
            }
        }

        return trialDay;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_iapbuy;
    }

    @Override
    public void onDestroy() {
        // The connection is ended and the references cleared only when the client exists and
        // reports ready. Otherwise it is left as it is.
        super.onDestroy();
        if (purchaseManager != null) {
            // 断开支付服务连接
            BillingManager billingManager = purchaseManager.billing;
            if (billingManager != null) {
                BillingClient billingClient = billingManager.billingClient;
                if (billingClient != null && billingClient.isReady()) {
                    billingClient.endConnection();
                    billingManager.billingClient = null;
                    billingManager.listener = null;
                }
            }
        }
    }

    /**
     * 支付成功
     */
    @Override
    public void onPurchaseSuccess() {
        // 通知主界面有权限了
        EventBus.getDefault().post("purchaseok");

        // 直接finish掉
        finish();
    }

    @Override
    public void onClick(View view) {
        // Back navigation, plan selection and the two purchase buttons are handled here.
        switch (view.getId()) {
            case R.id.back_rl:
                // 看下是不是48小时优惠，如果是就弹出来
                if (settings.getSaleType() != 0) {
                    // saletime defaults to 1, so with that default the entry counter must be at
                    // least 2 before the special page can open.
                    if (settings.getBuyComeTimes() >= (settings.prefs.getInt("saletime", 1) + 1)) {
                        if (settings.getSpecialTimes() == -1) {
                            // Setting the special count to 1 stops the new instance from
                            // relaunching itself when it is closed, because the check above
                            // requires -1.
                            settings.setSpecialTimes(1);

                            // 跳转到特价页面不令再跳转，否则无限循坏，注意
                            Intent intent = new Intent(IAPActivity.this, IAPActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("specialdeal", true);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }

                // The current screen always closes, whether or not the special page was started.
                finish();
                break;
            case R.id.lifetime_rl:
                // Only selection changes here. Buying waits for the upgrade or one-time button.
                selectedPlan = 0;
                updateSelection();
                break;
            case R.id.year_rl:
                selectedPlan = 1;
                updateSelection();
                break;
            case R.id.month_rl:
                selectedPlan = 2;
                updateSelection();
                break;
            case R.id.upgrade_rl:
                int plan = selectedPlan;
                if (specialOffer) {
                    // A special offer shifts the plan index by 3 so the discounted products are
                    // bought: 0 becomes 3, 1 becomes 4, 2 becomes 5. The shift is kept local, so a
                    // second press buys the same product.
                    plan += 3;
                }
                // Indices 0–2 are the regular products and 3–5 the special ones. fromWhich and
                // purchased go along with each purchase.
                purchaseManager.startPurchase(plan, fromWhich, purchased);
                break;
            case R.id.onetime_rl:
                // Applies the same +3 shift as the upgrade button, so both buttons buy the same
                // product.
                int onetimePlan = selectedPlan;
                if (specialOffer) {
                    onetimePlan += 3;
                }
                purchaseManager.startPurchase(onetimePlan, fromWhich, purchased);
                break;
        }
    }

    /**
     * 更新购买计划
     */
    public final void updateSelection() {
        // All cards are cleared first so that exactly one is selected when selectedPlan is 0, 1 or
        // 2.
        lifetimeLayout.setSelected(false);
        yearLayout.setSelected(false);
        monthLayout.setSelected(false);

        switch (selectedPlan) {
            case 0:
                lifetimeLayout.setSelected(true);
                iapTipTextView.setText(getResources().getString(R.string.lifetimeuse));
                break;
            case 1:
                yearLayout.setSelected(true);
                // 年试用
                boolean hasTrial = false;

                // The null checks let this run before any prices are stored. The plan then shows
                // the plain tip.
                if (specialOffer) {
                    hasTrial = priceMap.get(7) != null && priceMap.get(7).comment != null;
                } else {
                    hasTrial = priceMap.get(4) != null && priceMap.get(4).comment != null;
                }

                if (hasTrial) {
                    if (specialOffer) {
                        // The trial text comes first, followed by the general tip. For example,
                        // comment "P7D" puts "7" in place of "XX".
                        String format = getResources().getString(R.string.daysfreetrail);
                        format = format.replace("XX", parseTrialDays(priceMap.get(7).comment));
                        iapTipTextView.setText(format + " " + getResources().getString(R.string.iaptiptext));
                    } else {
                        String format = getResources().getString(R.string.daysfreetrail);
                        format = format.replace("XX", parseTrialDays(priceMap.get(4).comment));
                        iapTipTextView.setText(format + " " + getResources().getString(R.string.iaptiptext));
                    }
                } else {
                    iapTipTextView.setText(getResources().getString(R.string.iaptiptext));
                }
                break;
            case 2:
                monthLayout.setSelected(true);

                // The monthly case repeats the yearly logic with keys 8 and 5.
                hasTrial = false;

                if (specialOffer) {
                    hasTrial = priceMap.get(8) != null && priceMap.get(8).comment != null;
                } else {
                    hasTrial = priceMap.get(5) != null && priceMap.get(5).comment != null;
                }

                if (hasTrial) {
                    if (specialOffer) {
                        String format = getResources().getString(R.string.daysfreetrail);
                        format = format.replace("XX", parseTrialDays(priceMap.get(8).comment));
                        iapTipTextView.setText(format + " " + getResources().getString(R.string.iaptiptext));
                    } else {
                        String format = getResources().getString(R.string.daysfreetrail);
                        format = format.replace("XX", parseTrialDays(priceMap.get(5).comment));
                        iapTipTextView.setText(format + " " + getResources().getString(R.string.iaptiptext));
                    }
                } else {
                    iapTipTextView.setText(getResources().getString(R.string.iaptiptext));
                }
                break;
        }
    }

    /**
     * 弹出限时优惠提示
     */
    public final void showLimitedTimeDialog() {
        // The resource text contains "24", which is replaced when the sale lasts 48 hours.
        String tipText = getResources().getString(R.string.limitedtimetip);

        if (sale48Hours) {
            tipText = tipText.replace("24", "48");
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.limitedtimeoffer))
                .setMessage(tipText)
                .setPositiveButton(getResources().getString(R.string.ok), null);

        AlertDialog alert = dialog.create();
        // The OK button has no listener, so pressing it just dismisses the dialog.
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key repeats the back button's special-page check, so both exits act
        // the same way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 看下是不是48小时优惠，如果是就弹出来
            if (settings.getSaleType() != 0) {
                if (settings.getBuyComeTimes() >= (settings.prefs.getInt("saletime", 1) + 1)) {
                    if (settings.getSpecialTimes() == -1) {
                        settings.setSpecialTimes(1);

                        // 跳转到特价页面不令再跳转，否则无限循坏，注意
                        Intent intent = new Intent(IAPActivity.this, IAPActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("specialdeal", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }

            finish();
            // Returning true consumes the key, so the default back handling does not run a second
            // time.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
