/*
 * Shows a full-screen diagnostics page suited to D-pad navigation. The page is laid out on a fixed
 * 960×540 dp canvas that is scaled to fit the window. While the dialog shows, the tick runnable
 * runs once a second and redraws from controller.diagnostics.snapshot(), and every fifth tick it
 * also asks the controller to refresh. The check button calls controller.checkNow and is enabled
 * only when the device is paired and no check is running. The return button or the Menu key
 * dismisses the dialog, and dismissing removes pending callbacks, which ends the tick loop.
 */
package ru.valdalia.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class DiagnosticsDialog extends Dialog {
    private static final int BG=0xFF121E2E, TILE=0xFF1F3044, INK=0xFFF7F7F2, MUTED=0xFFA9B7C9, GOLD=0xFFEFC374;
    private final Activity activity;
    private final DeviceController controller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The tick reposts itself every 1000 ms and stops once the dialog is no longer showing. The
     * refresh fires when ticks reaches 5, 10, 15 and so on, which is every five seconds.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (!isShowing()) return;
        if (++ticks % 5 == 0) controller.refreshDiagnostics();
        render(); handler.postDelayed(this, 1000);
    }};
    private FrameLayout canvas; private TextView mode,result,device,screen,server,applied,cache,storage,error;
    private Button check, back; private int ticks;

    private String string(int id, Object... args) { return getContext().getString(id, args); }

    DiagnosticsDialog(Activity activity, DeviceController controller) {
        super(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen); this.activity=activity; this.controller=controller;
    }
    /**
     * Converts dp to pixels; at density 2.0, dp(960) is 1920.
     */
    private int dp(int value){return Math.round(value*getContext().getResources().getDisplayMetrics().density);}

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        FrameLayout root=new FrameLayout(getContext()){
            @Override protected void onSizeChanged(int w,int h,int ow,int oh){
                // Scaling by the smaller of the two ratios keeps the whole canvas visible and
                // centered. For example, a 1920×1080 px root at density 1.5 gives a 1440×810 px
                // canvas and a scale of 1.333.
                super.onSizeChanged(w,h,ow,oh); float scale=Math.min(w/(float)dp(960),h/(float)dp(540));
                canvas.setScaleX(scale); canvas.setScaleY(scale);
            }}; root.setBackgroundColor(BG);
        canvas=new FrameLayout(getContext()); root.addView(canvas,new FrameLayout.LayoutParams(dp(960),dp(540),Gravity.CENTER));
        // The immersive flags hide the status and navigation bars, and keep-screen-on stops the
        // display sleeping while the page is open.
        setContentView(root); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Positions and sizes are in dp on the 960×540 canvas: text(value, sp, color, x, y, width,
        // height).
        text(string(R.string.diagnostics),32,INK,48,28,700,44); text("taps",27,GOLD,814,34,100,40);
        mode=text(string(R.string.connecting),23,GOLD,48,90,864,32);
        result=text("",15,MUTED,48,128,864,42);
        // row() adds a label and returns its value view, so only the value can be updated later.
        device=row(string(R.string.diag_device),48,180); screen=row(string(R.string.diag_screen),48,238); screen.setTextSize(16);
        // If the package lookup fails, the version_unavailable text is shown instead.
        String version; try{version=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName;}
        catch(Exception e){version=string(R.string.version_unavailable);}
        row(string(R.string.diag_app),48,296).setText(version);
        TextView engine=row(string(R.string.diag_engine),48,354);
        engine.setText("Android API "+Build.VERSION.SDK_INT+" · "+RendererFactory.description(activity));
        engine.setTextSize(15); engine.setMaxLines(2);
        server=row(string(R.string.diag_server),504,180); applied=row(string(R.string.diag_applied),504,238);
        cache=row(string(R.string.diag_cache),504,296); cache.setTextSize(16); cache.setMaxLines(2);
        storage=row(string(R.string.diag_storage),504,354); storage.setTextSize(16); storage.setMaxLines(2);
        error=text("",14,MUTED,48,420,864,42); error.setMaxLines(2);

        check=button(string(R.string.check_updates),true,48,478,452);
        back=button(string(R.string.return_menu),false,660,478,252);
        // Rendering right away shows any state changed by checkNow without waiting for the next
        // tick.
        check.setOnClickListener(v->{controller.checkNow(); render();});
        back.setOnClickListener(v->dismiss());
        // These links rely on the ids set in button(). Pointing a direction back at the same
        // button keeps D-pad focus between the two buttons.
        check.setNextFocusRightId(back.getId()); check.setNextFocusDownId(back.getId());
        check.setNextFocusLeftId(check.getId()); check.setNextFocusUpId(check.getId());
        back.setNextFocusLeftId(check.getId()); back.setNextFocusUpId(check.getId());
        back.setNextFocusRightId(back.getId()); back.setNextFocusDownId(back.getId());
        // Menu closes the dialog on key-up, and both down and up events are consumed.
        setOnKeyListener((dialog,keyCode,event)->{ if(keyCode==KeyEvent.KEYCODE_MENU){if(event.getAction()==KeyEvent.ACTION_UP)dismiss(); return true;} return false;});
        // Removes the tick and any other pending posts, which ends the refresh loop.
        setOnDismissListener(dialog->handler.removeCallbacksAndMessages(null));
    }

    @Override public void show(){
        // render() runs before focus is chosen, so check.isEnabled() already reflects the current
        // state. The first tick follows after one second.
        super.show(); controller.refreshDiagnostics(); render(); (check.isEnabled()?check:back).requestFocus();
        handler.postDelayed(tick,1000);
    }

    private void render(){
        JSONObject s=controller.diagnostics.snapshot(); boolean checking=s.optBoolean("checking"), paired=s.optBoolean("paired");
        mode.setText(s.optString("mode")); result.setText(s.optString("result"));
        device.setText(paired?"ID "+s.optLong("device"):string(R.string.not_paired));
        // A screen is shown only once its id is positive; a name alone counts as not yet known.
        screen.setText(s.optLong("screenId")>0?s.optString("screen")+" · ID "+s.optLong("screenId"):string(R.string.not_yet_known));
        server.setText(date(s.optLong("serverAt"))); applied.setText(date(s.optLong("appliedAt")));
        long age=s.optLong("age",-1), remaining=s.optLong("remaining",-1);
        // no cache gives no_saved_menu, age -1 gives the unknown text, and otherwise the age and
        // remaining time are shown, or expired when remaining is 0.
        cache.setText(!s.optBoolean("hasCache") ? string(R.string.no_saved_menu) : age<0 ? string(R.string.cache_age_unknown) :
                string(R.string.cache_age_remaining,duration(age), remaining==0 ? string(R.string.cache_expired) : string(R.string.remaining_time,duration(remaining))));
        storage.setText(string(R.string.storage_summary,bytes(s.optLong("cacheBytes",-1)),bytes(s.optLong("freeBytes",-1))));
        String current=s.optString("error"); error.setText(current.isEmpty()? string(R.string.no_errors) : string(R.string.last_error,date(s.optLong("errorAt")),current));
        check.setText(checking?string(R.string.checking_busy):string(R.string.check_updates));
        // Focus moves to back before check is disabled, so D-pad focus never rests on a button
        // that cannot act.
        if((checking||!paired)&&check.hasFocus())back.requestFocus();
        check.setEnabled(paired&&!checking);
    }

    private Locale locale(){return getContext().getResources().getConfiguration().getLocales().get(0);}
    private String date(long value){
        // A value of 0 or below means the event never happened; other values show a short date and
        // medium time in the first configured locale.
        if(value<=0)return string(R.string.not_yet);
        return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM,locale()).format(new Date(value));
    }
    private String duration(long value){
        // Durations are truncated to whole minutes: 59999 ms gives less_minute, and 3,720,000 ms
        // (62 minutes) is passed as 1 hour and 2 minutes.
        long minutes=value/60000;
        if(minutes<1)return string(R.string.less_minute);
        if(minutes<60)return string(R.string.duration_minutes,minutes);
        return string(R.string.duration_hours,minutes/60,minutes%60);
    }
    private String bytes(long value){
        // A negative value means the size is still being measured. Binary units are used, so 2048
        // gives "2 KiB" and 3,145,728 gives "3.0 MiB", with the locale choosing the decimal
        // separator.
        if(value<0)return string(R.string.calculating);
        if(value<1024*1024)return String.format(locale(),"%.0f KiB",value/1024.0);
        if(value<1024*1024*1024)return String.format(locale(),"%.1f MiB",value/(1024.0*1024));
        return String.format(locale(),"%.1f GiB",value/(1024.0*1024*1024));
    }
    /**
     * The 12 sp label sits at y and the 18 sp value 22 dp below it, both 408 dp wide; the value
     * starts as a dash placeholder.
     */
    private TextView row(String label,int x,int y){text(label,12,MUTED,x,y,408,18);return text("—",18,INK,x,y+22,408,34);}
    private TextView text(String value,int sizeSp,int color,int x,int y,int width,int height){
        TextView view=new TextView(getContext());view.setText(value);view.setTextSize(sizeSp);view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));view.setIncludeFontPadding(false);
        // Text is capped at two lines with an end ellipsis; font padding is off so the fixed
        // heights line up.
        view.setMaxLines(2);view.setEllipsize(TextUtils.TruncateAt.END);place(view,x,y,width,height);return view;
    }
    private void place(View view,int x,int y,int width,int height){
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(dp(width),dp(height));p.leftMargin=dp(x);p.topMargin=dp(y);canvas.addView(view,p);
    }
    private GradientDrawable shape(int fill,int stroke){
        GradientDrawable drawable=new GradientDrawable();drawable.setColor(fill);drawable.setCornerRadius(dp(9));
        if(stroke!=0)drawable.setStroke(dp(2),stroke);return drawable;
    }
    private Button button(String label,boolean primary,int x,int y,int width){
        Button button=new Button(getContext());button.setId(View.generateViewId());button.setText(label);button.setTextSize(16);button.setAllCaps(false);
        // Minimum heights are zeroed so the fixed 42 dp height set in place() holds.
        button.setPadding(dp(10),0,dp(10),0);button.setMinHeight(0);button.setMinimumHeight(0);button.setStateListAnimator(null);
        button.setElevation(0);button.setFocusable(true);
        StateListDrawable background=new StateListDrawable();
        // StateListDrawable uses the first matching entry, so disabled wins over focused, focused
        // over pressed, and the empty set is the default. The text colors below follow the same
        // order.
        background.addState(new int[]{-android.R.attr.state_enabled},shape(TILE,0));
        background.addState(new int[]{android.R.attr.state_focused},shape(INK,GOLD));
        background.addState(new int[]{android.R.attr.state_pressed},shape(GOLD,INK));
        background.addState(new int[]{},shape(primary?GOLD:TILE,0));
        button.setBackground(background);
        int[][] states={{android.R.attr.state_focused},{android.R.attr.state_pressed},{}};
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},states[0],states[1],states[2]},
                new int[]{MUTED,BG,BG,primary?BG:INK}));
        place(button,x,y,width,42);return button;
    }
}
