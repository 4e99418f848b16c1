package com.dorlaro.anticopy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs anticopyapp under Robolectric and does the host's part, no more. It reports a
 * 1280x720 surface to each new Preview that the app shows, and for each tap of
 * -Dtaps="x,y x,y ..." waits past the app's 200 ms debounce, touches the screen, draws it,
 * delivers one preview frame to the open camera and draws again. Each drawn screen is saved as
 * target/screen-N.png. The camera stand-in takes its pictures of -Dscene.image.
 */
@RunWith(RobolectricTestRunner.class)
public class AnticopyExample {

    static View reportedPreview;
    static int screens;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        anticopyapp app = Robolectric.buildActivity(anticopyapp.class).setup().get();
        draw(app);
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) continue;
            String[] xy = tap.split(",");
            tap(app, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        }
        WebView page = webView(app);
        System.out.println("WebView loads: " + (page == null ? null : shadowOf(page).getLastLoadedUrl()));
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("Started: " + (started == null ? null : started + " " + started.getData()));
        System.out.println("Finishing: " + app.isFinishing());
    }

    /** Waits past the debounce, touches the screen, draws, delivers a preview frame, draws. */
    static boolean tap(anticopyapp app, float x, float y) throws Exception {
        Thread.sleep(250);
        boolean consumed = touch(app, x, y);
        draw(app);
        if (app.camera != null) shadowOf(app.camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        draw(app);
        return consumed;
    }

    static boolean touch(anticopyapp app, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        return app.getWindow().getDecorView().dispatchTouchEvent(down);
    }

    /** Lays out the screen, reports the surface of a new Preview, then draws the screen. */
    static void draw(anticopyapp app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (app.myView != reportedPreview) {
            reportedPreview = app.myView;
            shadowOf((SurfaceView) app.myView).getFakeSurfaceHolder()
                    .emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
        }
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        app.getWindow().getDecorView().draw(new Canvas(screen));
        try (FileOutputStream png = new FileOutputStream("target/screen-" + ++screens + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    static WebView webView(anticopyapp app) {
        ViewGroup content = app.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        }
        return null;
    }
}
