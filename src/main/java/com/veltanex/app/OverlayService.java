package com.veltanex.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Floats the script over other apps in one window, scrolling at wpm, as a foreground service. */
public class OverlayService extends Service {

    /** True while the overlay window shows. */
    static volatile boolean running = false;

    LinearLayout window;
    private Runnable scrolling;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.veltanex.app.OVERLAY_STOP".equals(intent.getAction())) {
            hide();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        String title = intent.getStringExtra("title");
        NotificationManagerCompat.from(this).createNotificationChannel(
            new NotificationChannelCompat.Builder("overlay", NotificationManagerCompat.IMPORTANCE_LOW).setName("Floating script").build());
        startForeground(1, new NotificationCompat.Builder(this, "overlay")
            .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).build());
        show(title, intent.getStringExtra("text"), intent.getIntExtra("wpm", 150), intent.getIntExtra("size", 22),
            intent.getIntExtra("opacity", 1));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        hide();
        super.onDestroy();
    }

    /** Shows the title and the script in one window, in place of what it showed before. */
    private void show(String title, String text, int wpm, int size, int opacity) {
        hide();
        window = panel(this, title, text, size);
        ColorDrawable background = new ColorDrawable(Color.BLACK);
        background.setAlpha(Math.min(255, 255 * opacity));
        window.setBackground(background);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
            getResources().getDisplayMetrics().heightPixels / 3,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, lp);
        running = true;
        scrolling = scroll((ScrollView) window.getChildAt(1), text, wpm);
    }

    private void hide() {
        if (window != null) {
            window.getChildAt(1).removeCallbacks(scrolling);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(window);
            window = null;
        }
        running = false;
    }

    /** The title over the script in size sp, white, in a scroller: as the overlay and the recorder show it. */
    static LinearLayout panel(Context context, String title, String text, int size) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(label(context, title, 14));
        ScrollView scroller = new ScrollView(context);
        scroller.addView(label(context, text, size));
        panel.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return panel;
    }

    private static TextView label(Context context, String text, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sp);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    /** Scrolls the script up so that all of it passes in (its words ÷ wpm) minutes; returns the step to remove. */
    static Runnable scroll(ScrollView view, String text, int wpm) {
        long duration = Math.max(1, text.trim().split("\\s+").length) * 60000L / Math.max(1, wpm);
        long start = SystemClock.uptimeMillis();
        Runnable step = new Runnable() {
            @Override public void run() {
                float done = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) duration);
                view.scrollTo(0, Math.round(done * Math.max(0, view.getChildAt(0).getHeight() - view.getHeight())));
                if (done < 1f) view.postDelayed(this, 50);
            }
        };
        view.post(step);
        return step;
    }
}
