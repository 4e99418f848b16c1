/*
 * Drives anticopyapp through Robolectric with the AnticopyExample helpers. Each test starts a
 * fresh activity and lets draw report a 1280x720 surface. It then taps points on the bottom row
 * and checks the camera, torch, saved files, loaded page, started intent and finishing state.
 * System properties pass settings to the camera: scene.image names the picture that takePicture
 * scales and returns, and camera.focus.modes narrows the focus modes it lists. Every tap goes
 * through tap, which sleeps 250 ms before touching.
 */
package com.dorlaro.anticopy;

import static com.dorlaro.anticopy.AnticopyExample.draw;
import static com.dorlaro.anticopy.AnticopyExample.tap;
import static com.dorlaro.anticopy.AnticopyExample.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** The jobs of anticopyapp, run as the host does them (AnticopyExample) on a 1280x720 screen. */
@RunWith(RobolectricTestRunner.class)
public class AnticopyAppTest {

    /**
     * The tests compare decodedText, the saved page and the view intent against this text, which a
     * take-picture tap on scene-qr.png is expected to yield.
     */
    static final String URL = "http://example.com/dorlaro";

    /**
     * scene.image must be set before any picture, because the camera's takePicture reads the
     * property each time. The first draw reports the preview surface before any camera checks.
     */
    static anticopyapp startWithCamera() throws Exception {
        System.setProperty("scene.image", "src/test/resources/scene-qr.png");
        anticopyapp app = Robolectric.buildActivity(anticopyapp.class).setup().get();
        draw(app);
        return app;
    }

    static String flashMode(Camera camera) {
        return camera.getParameters().getFlashMode();
    }

    @Test
    public void startAsksPermissionsAndOpensCameraWithTorch() throws Exception {
        // With only auto listed, setParameters throws for any other focus mode, so this block
        // checks that the app ends up in auto and still decodes. The finally block clears the
        // property so later starts list continuous-picture again.
        System.setProperty("camera.focus.modes", "auto");
        try {
            anticopyapp autoFocusOnly = startWithCamera();
            assertEquals("auto", autoFocusOnly.camera.getParameters().getFocusMode());
            tap(autoFocusOnly, 480, 650);
            assertEquals(URL, autoFocusOnly.decodedText);
        } finally {
            System.clearProperty("camera.focus.modes");
        }

        anticopyapp app = startWithCamera();
        assertEquals("com.dorlaro.anticopy", app.getPackageName());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        // Masking both flags keeps other window flags from failing the comparison.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flags, app.getWindow().getAttributes().flags & flags);
        assertTrue(app.myView instanceof SurfaceView);

        Camera.Parameters parameters = app.camera.getParameters();
        assertTrue(shadowOf(app.camera).isPreviewing());
        assertEquals("torch", parameters.getFlashMode());
        assertEquals(anticopyapp.LEDstates.ON, app.LEDstate);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertEquals(1280, parameters.getPreviewSize().width);
        assertEquals(720, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        // On the default model this is 0.17; the SM-T700 test expects 0.2 instead.
        assertEquals(0.17f, app.squareSize, 0);
    }

    @Test
    public void ledZoneTogglesTorch() throws Exception {
        anticopyapp app = startWithCamera();
        // x=160 is the middle of the first quarter of the 1280-pixel width, and y=650 is near the
        // bottom edge. Two taps here must return the torch to its starting state.
        tap(app, 160, 650);
        assertEquals("off", flashMode(app.camera));
        assertEquals(anticopyapp.LEDstates.OFF, app.LEDstate);
        tap(app, 160, 650);
        assertEquals("torch", flashMode(app.camera));
        assertEquals(anticopyapp.LEDstates.ON, app.LEDstate);
    }

    @Test
    public void takePictureDecodesTheCentreSquare() throws Exception {
        anticopyapp app = startWithCamera();
        Camera camera = app.camera;
        // tap delivers its preview frame after the picture, and by then the camera must be
        // released. The JPEG and the HTML page land in the external files directory, and the page
        // loads by file URL.
        tap(app, 480, 650);
        File files = app.getExternalFilesDir(null);
        assertTrue(new File(files, "SnapPicture.jpg").length() > 0);
        assertEquals("file://" + files.getAbsolutePath() + "/Decoded.html",
                shadowOf(AnticopyExample.webView(app)).getLastLoadedUrl());
        assertTrue(new String(Files.readAllBytes(new File(files, "Decoded.html").toPath())).contains(URL));
        assertEquals(URL, app.decodedText);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void scanAgainReopensCameraKeepingLedChoice() throws Exception {
        anticopyapp app = startWithCamera();
        // The order matters: LED off, then capture, then the same left spot reopens the camera.
        // The test checks that the off choice is kept rather than the torch coming back.
        tap(app, 160, 650);
        tap(app, 480, 650);
        tap(app, 160, 650);
        assertTrue(shadowOf(app.camera).isPreviewing());
        assertFalse("torch".equals(flashMode(app.camera)));
        assertEquals(anticopyapp.LEDstates.OFF, app.LEDstate);
    }

    @Test
    public void decodedLinkOpensOnlyWhenItIsOne() throws Exception {
        anticopyapp app = startWithCamera();
        tap(app, 480, 650);
        // A second tap at the same spot on the result page must start ACTION_VIEW with the decoded
        // URL and finish the activity.
        tap(app, 480, 650);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        assertTrue(app.isFinishing());

        app = startWithCamera();
        // The property is switched after start but before the tap, since it is only read when a
        // picture is taken. A plain scene must give an empty decodedText, and then the same tap
        // must start nothing.
        System.setProperty("scene.image", "src/test/resources/scene-plain.png");
        tap(app, 480, 650);
        assertEquals("", app.decodedText);
        // Clearing earlier intents means the null check sees only what the second tap starts.
        shadowOf(app).clearNextStartedActivities();
        tap(app, 480, 650);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.isFinishing());
    }

    @Test
    public void exitReleasesCameraAndFinishesFromEitherPage() throws Exception {
        anticopyapp app = startWithCamera();
        Camera camera = app.camera;
        // x=1120 is the middle of the last quarter. The released camera is expected to have its
        // torch off.
        tap(app, 1120, 650);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("off", flashMode(camera));
        assertTrue(app.isFinishing());

        app = startWithCamera();
        tap(app, 480, 650);
        tap(app, 1120, 650);
        assertTrue(app.isFinishing());
    }

    @Test
    public void leavingReleasesCameraAndComingBackLateFinishes() throws Exception {
        System.setProperty("scene.image", "src/test/resources/scene-qr.png");
        ActivityController<anticopyapp> controller = Robolectric.buildActivity(anticopyapp.class).setup();
        anticopyapp app = controller.get();
        draw(app);
        Camera camera = app.camera;
        View preview = app.myView;
        // Pause must release the camera, and resume must create a new preview view. That is why
        // draw runs again to report its surface before the camera is checked.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertNotSame(preview, app.myView);
        draw(app);
        assertNotNull(app.camera);

        controller.pause();
        // Backdating the last activity one second past programTimeout means the next resume sees
        // the timeout exceeded and finishes.
        app.timeOfLastActivity = System.currentTimeMillis() - app.programTimeout - 1000;
        controller.resume();
        assertTrue(app.isFinishing());
    }

    @Test
    public void touchRules() throws Exception {
        anticopyapp app = startWithCamera();
        // A mid-height touch is not consumed and starts no picture.
        assertFalse(touch(app, 480, 300));
        assertEquals(0, app.takePicture);

        assertTrue(touch(app, 160, 650));
        // Both touches are consumed, yet the LED ends OFF from ON, so only one of the two
        // back-to-back touches toggles. The stamp being zeroed here and positive afterwards shows
        // that a consumed touch records the current time.
        app.timeOfLastActivity = 0;
        assertTrue(touch(app, 160, 650));
        assertEquals(anticopyapp.LEDstates.OFF, app.LEDstate);
        assertTrue(app.timeOfLastActivity > 0);

        // x=800, in the third quarter, must change nothing: no picture, no LED change, the preview
        // still running and the activity not finishing.
        tap(app, 800, 650);
        assertEquals(0, app.takePicture);
        assertEquals(anticopyapp.LEDstates.OFF, app.LEDstate);
        assertTrue(shadowOf(app.camera).isPreviewing());
        assertFalse(app.isFinishing());
    }

    @Test
    public void otherSurfaceGetsLargestListedPreviewAndModelSquare() throws Exception {
        // The model is set before setup. The preview size is read before draw, since draw reports
        // its own 1280x720 surface for any preview view it has not reported yet.
        ShadowBuild.setModel("SM-T700");
        anticopyapp app = Robolectric.buildActivity(anticopyapp.class).setup().get();
        shadowOf((SurfaceView) app.myView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1920, 1080);
        Camera.Size size = app.camera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        draw(app);
        assertEquals(0.2f, app.squareSize, 0);
    }
}
