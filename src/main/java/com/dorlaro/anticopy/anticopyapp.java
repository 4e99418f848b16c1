/*
 * Runs a full-screen landscape camera screen that photographs a centred square, passes its pixels
 * to the native DecodeDorlaRo routine and then shows a local HTML page in a WebView. onResume
 * builds a Preview surface, whose surfaceChanged records the canvas size and calls StartPreview to
 * open the camera, and lays a ButtonView over it that draws the guide square and a button strip
 * along the bottom sixth of the screen. A picture is taken through the takePicture field: a button
 * sets it to 1, onDraw moves it to 2, and the next preview frame resets it to 0 and calls
 * Camera.takePicture, whose callback crops, decodes and displays the result. The camera field also
 * acts as the screen mode: while it is non-null the buttons act on the live preview, and once
 * StopCamera sets it to null they offer scanning again, opening a link or exiting. squareSize is
 * written by onDraw and read when cropping, so the on-screen square and the crop use the same
 * fraction of the width.
 */
package com.dorlaro.anticopy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class anticopyapp extends Activity implements View.OnClickListener {

    /**
     * Text appended to the exit button label in onDraw.
     */
    final String    VERSION_LABEL = "V2.1";

    static {
        // Loads libdorlaro.so when the class is initialised. DecodeDorlaRo throws
        // UnsatisfiedLinkError if the library is not found.
        System.loadLibrary("dorlaro");
    }
	/**
	 * Native entry point from libdorlaro; it is called with a cropped RGB_565 buffer after a
	 * picture, and with a null picture and zero sizes before the app exits.
	 */
	public native int DecodeDorlaRo(byte[] picture,int sizeX,int sizeY,String path);

    public enum LEDstates { UNKNOWN, NOT_AVAILABLE, OFF, ON }
    /**
     * Starts as UNKNOWN so the first StartPreview probes for a torch; after that it is ON, OFF or
     * NOT_AVAILABLE, and it persists across camera reopenings because StartPreview reapplies the
     * torch when it is ON.
     */
    LEDstates LEDstate = LEDstates.UNKNOWN;

    Camera    camera      = null;

    /**
     * takePicture drives the capture sequence: 0 idle, 1 set by the take-picture button, 2 set by
     * onDraw after it has drawn the wait screen, then back to 0 when the preview callback fires
     * the shutter.
     */
    int takePicture  = 0,attempts       = 0;

    /**
     * Filled in by Preview.surfaceChanged; all overlay geometry and button hit-testing scale from
     * these values.
     */
    int canvasSizeX  = 0, canvasSizeY   = 0;
    int previewSizeX = 0, previewSizeY  = 0;
    int pictureSizeX = 0, pictureSizeY  = 0;
    /**
     * Idle limit in milliseconds (2*60*1000 = 120000, two minutes) checked by onResume against
     * timeOfLastActivity.
     */
    int programTimeout  = 2*60*1000;

    int bgRetCode  = 0; 

    /**
     * timeOfLastActivity is refreshed on creation, on resume and on touches; timeOfLastButton is
     * used only for the 200 ms press debounce.
     */
    long timeOfLastActivity = 0;
    long timeOfLastButton   = 0;
    int  imageCounter       = 0;

    /**
     * Side of the guide square as a fraction of the canvas width; set on every onDraw and read by
     * the picture callback, so it stays 0 until the overlay has been drawn once.
     */
    float squareSize  = 0;

    /**
     * Button 22 opens this as a URL only when it starts with "http".
     */
    String decodedText = "";

    byte[]  bgData = null;

    String  fileToDisplay = null;
    String  fileToBrowse  = null;

    File    pathToAppFiles    = null;

    Bitmap  overlayPicture    = null;
    Bitmap  scaledPicture     = null;

    View        myView        = null;
    ButtonView  buttonView    = null;
    /**
     * Set in StartPreview so the picture callback, where this refers to the callback object, can
     * construct the WebView with the activity as context.
     */
    Activity    thisActivity  = null;

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // Both permissions are requested together, with request code 1, when either one is
            // missing.
            if (PermissionChecker.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED ||
                PermissionChecker.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]
                {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Requesting no title must happen before any content view is set; content is first set
            // later, in onResume.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            timeOfLastActivity = System.currentTimeMillis();
            // Directory used for the snapshot file, as the argument to the native decoder and as
            // the base of the result page URL.
            pathToAppFiles = getExternalFilesDir(null);
        }
        catch(Exception e) {
            Log.e("DorlaRo", "DorlaRo onCreate: "+e.getMessage());
        }
    }

    protected void onResume() {
        super.onResume();
        // After more than two minutes without activity, resuming closes the activity instead of
        // reopening the camera.
        if (System.currentTimeMillis() > timeOfLastActivity
                + programTimeout) finish();
        else {
            // Views are rebuilt on every resume because onPause released the camera; the new
            // Preview surface triggers StartPreview through surfaceChanged.
            CreatePreviewWindow();
            timeOfLastActivity = System.currentTimeMillis();
        }
    }

    protected void onPause() {
        super.onPause();
        // Releasing the camera here lets other apps use it while this activity is in the
        // background.
        StopCamera();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    void CreatePreviewWindow() {
        try {
            myView = new Preview(this);
            setContentView(myView);
            buttonView = new ButtonView(this);
            // The ButtonView is added on top of the preview and fills the whole window, so it
            // receives every touch; it passes through only those above the bottom strip.
            addContentView(buttonView,new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        }
        catch(Exception e) {
            Log.e("DorlaRo", "DorlaRo CreatePreviewWindow: "+e.getMessage());
        }
    }

    /**
     * Fetches a fresh copy of the parameters, changes one raw key and writes it back; any failure,
     * such as a device rejecting a flash mode, is swallowed so button handling and shutdown
     * continue.
     */
    void SetParameterButIgnoreError(Camera c, String name, String value) {
        try {
            Camera.Parameters cameraParameters = c.getParameters();
            cameraParameters.set(name, value);
            c.setParameters(cameraParameters);
        }
        catch(Exception e) {
            // Just ignore this error ...
        }
    }

    /**
     * Opens the default camera, picks a preview size, applies torch, format and focus settings and
     * starts the preview with a callback that watches for a pending capture; any failure is only
     * logged, leaving camera possibly null or half set up.
     */
    void StartPreview(SurfaceHolder holder) {
        try {
            thisActivity = this;
            camera = Camera.open();
            Camera.Parameters cameraParameters = camera.getParameters();

            // Two canvas sizes map to fixed preview sizes; every other canvas falls through to
            // choosing the largest supported size.
            if (canvasSizeY == 552) {
                previewSizeX = 1024; previewSizeY = 560;
            }
            else if (canvasSizeX == 1280 && canvasSizeY == 720) {
                previewSizeX = 1280; previewSizeY = 720;
            }
            else {
                // Pick the largest preview size the camera accepts
                previewSizeX = 0; previewSizeY = 0;
                // Keeps whichever size has the largest area, for example 1280x720 (921600 pixels)
                // beats 640x480 (307200); sizes are compared as read back from the parameters.
                List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
                for (int i = 0; i < previewSizes.size(); i++) {
                    Camera.Size trySizeObject = previewSizes.get(i);
                    Log.i("DorlaRo","DorlaRo supported preview size "+
                            trySizeObject.width+"x"+trySizeObject.height);
                    try {
                        cameraParameters.setPreviewSize(trySizeObject.width,trySizeObject.height);
                        Log.i("DorlaRo","DorlaRo supported preview size "
                                +trySizeObject.width+"x"+trySizeObject.height+" -> "+
                                cameraParameters.getPreviewSize().width+"x"+
                                cameraParameters.getPreviewSize().height);
                        if (cameraParameters.getPreviewSize().width *
                                cameraParameters.getPreviewSize().height > previewSizeX * previewSizeY) {
                            previewSizeX = cameraParameters.getPreviewSize().width;
                            previewSizeY = cameraParameters.getPreviewSize().height;
                        }
                    }
                    catch(Exception e) {
                        Log.e("DorlaRo","DorlaRo setPreviewSize: "+e.getMessage());
                    }
                }
            }

            // Turn on LED if user wants it on, or if this is the first time running the app
            switch (LEDstate) {
                case UNKNOWN:
                    LEDstate = LEDstates.NOT_AVAILABLE;
                    // Re-fetching the parameters drops the trial preview sizes set in the loop
                    // above, which is harmless because the chosen size is applied again below.
                    cameraParameters = camera.getParameters();
                    List<String> flashModes = cameraParameters.getSupportedFlashModes();
                    if (flashModes != null) {
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            LEDstate = LEDstates.ON;
                        }
                    }
                    break;
                // The torch has to be set again on every open because releasing the camera turns
                // it off; OFF and NOT_AVAILABLE leave the flash mode untouched.
                case ON:
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
            }
            cameraParameters.setPreviewSize(previewSizeX,previewSizeY);
            // NV21 is the preview frame format; the preview callback never reads frame data and
            // uses each frame only as a trigger.
            cameraParameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(cameraParameters);

            camera.setPreviewDisplay(holder);
            camera.startPreview();
            Log.i("DorlaRo","DorlaRo using preview size "+previewSizeX+"x"+previewSizeY);
            // The picture size is never set, so these are the camera's default picture dimensions,
            // which the crop in MyPictureCallback is based on.
            pictureSizeX = cameraParameters.getPictureSize().width;
            pictureSizeY = cameraParameters.getPictureSize().height;
            Log.i("DorlaRo","DorlaRo using picture size "+pictureSizeX+"x"+pictureSizeY);

            // Keep trying for continuous auto-focus, where the camera offers it
            if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            // The focus mode is applied in a second setParameters call, after the preview has
            // started.
            camera.setParameters(cameraParameters);
            camera.setPreviewCallback(new PreviewCallback());
        }
        catch(Exception e) {
            Log.e("DorlaRo","DorlaRo StartPreview: "+e.getMessage());
        }
    }

    /**
     * Turns the torch off, detaches the preview callback so no further frames arrive, stops the
     * preview and releases the camera; the null check makes repeated calls harmless.
     */
    void StopCamera() {
        Log.i("DorlaRo","DorlaRo StopCamera() called");
        try {
            if (camera != null) {
                SetParameterButIgnoreError(camera,"flash-mode",
                		Camera.Parameters.FLASH_MODE_OFF);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                // A null camera is what switches ButtonView to its post-capture buttons and the
                // "Scan again" label.
                camera = null;
                Log.i("DorlaRo","DorlaRo camera is now null");
            }
        }
        catch(Exception e) {
            Log.e("DorlaRo","DorlaRo StopCamera: "+e.getMessage());
        }
    }

    /**
     * Runs after the shutter fires: releases the camera, saves the JPEG, crops the centre square,
     * hands it to the native decoder and replaces the screen with the result page above the button
     * strip.
     */
    private class MyPictureCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] data,Camera camera) {
            Log.i("DorlaRo","DorlaRo: MyPictureCallback");
            StopCamera();
            try {
                File snapPictureFile = new File(pathToAppFiles,
                        "SnapPicture.jpg");
                // The raw JPEG bytes go to SnapPicture.jpg in the app files directory; a write
                // failure is logged and the decode still goes ahead.
                FileOutputStream fos = new FileOutputStream(snapPictureFile);
                try { fos.write(data); } finally { fos.close(); }
            }
            catch(Exception e) {
                Log.e("DorlaRo","DorlaRo MyPictureCallback: "+e.getMessage());
            }
            // The crop is a square whose side is pictureSizeX*squareSize, centred on the picture;
            // for example 4000x3000 with squareSize 0.2 gives X from 1600 to 2400 and Y from 1100
            // to 1900, an inclusive 801x801 region.
            int picStartX = (int)(pictureSizeX/2 - pictureSizeX*squareSize/2);
            int picStartY = (int)(pictureSizeY/2 - pictureSizeX*squareSize/2);
            int picEndX = (int)(pictureSizeX/2 + pictureSizeX*squareSize/2);
            int picEndY = (int)(pictureSizeY/2 + pictureSizeX*squareSize/2);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel, which is why bytesPerLine is twice the crop width
            // and the buffer is exactly bytesPerLine times the crop height.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap myBitmap = BitmapFactory.decodeByteArray(data,0,data.length,options);
            Bitmap cropBitmap = Bitmap.createBitmap(myBitmap,picStartX,picStartY,
                    picEndX-picStartX+1,picEndY-picStartY+1);
            int bytesPerLine = 2*(picEndX-picStartX+1);
            ByteBuffer byteBuffer = ByteBuffer.allocate(bytesPerLine*(picEndY-picStartY+1));
            cropBitmap.copyPixelsToBuffer(byteBuffer);
            byte[] croppedPicture = byteBuffer.array();

            // Width is passed as the inclusive crop width; the height argument is the crop height
            // multiplied by -2, handed to the native code as is.
            DecodeDorlaRo(croppedPicture,picEndX-picStartX+1,-2*(picEndY-picStartY+1),
                    pathToAppFiles.getAbsolutePath());

            // Show the decoded result page
            WebView myWebView = new WebView(thisActivity);
            myWebView.clearCache(true);
            myWebView.getSettings().setBuiltInZoomControls(true);
            myWebView.getSettings().setSupportZoom(true);
            myWebView.getSettings().setAllowFileAccess(true);
            // Loaded from the same directory that was passed to DecodeDorlaRo.
            fileToBrowse =  "Decoded.html";
            final String url = "file://" + pathToAppFiles.getAbsolutePath() + "/" + fileToBrowse;
            Log.i("DorlaRo", "Loading HTML File: " + url);
            myWebView.loadUrl(url);
            // Making the ButtonView the content removes the preview surface; the WebView then
            // takes the top five sixths, leaving the button strip uncovered.
            setContentView(buttonView);
            addContentView(myWebView,new ViewGroup.LayoutParams(canvasSizeX,5*canvasSizeY/6));
        }
    }

    /**
     * Fires the capture on the first preview frame after onDraw has moved takePicture to 2, so the
     * wait screen is already drawn before the camera is busy.
     */
    private class PreviewCallback implements Camera.PreviewCallback {
        public void onPreviewFrame(byte[] _data,Camera _camera) {
            if (takePicture == 2) {
                // Resetting before calling takePicture stops later frames from starting a second
                // capture.
                takePicture = 0;
                _camera.takePicture(shutterCallback,null,null,new MyPictureCallback());
            }
        }
    }

    /**
     * Camera preview surface whose size reports start the camera; creation and destruction do
     * nothing themselves, since the camera is released from onPause.
     */
    class Preview extends SurfaceView implements SurfaceHolder.Callback {

        Preview(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            ;
        }

        public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {
            // Each size report records the canvas and opens the camera again through StartPreview.
            canvasSizeX = width; canvasSizeY = height;
            StartPreview(holder);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            ;
        }
    }

    public void onClick(View v) {

    }

    private class ButtonView extends View {
        Paint paint = new Paint();

        public ButtonView(Context c) {
            super(c);
        }

        /**
         * Handles presses in the bottom strip as four equal-width buttons and returns false for
         * touches above the strip, so they reach the views underneath.
         */
        public boolean onTouchEvent(MotionEvent event) {

            Log.i("DorlaRo", "DorlaRo: onTouchEvent recorded action "+event.getAction());

            // Only touches in the button strip at the bottom of the screen count
            if (event.getRawY() < 5*canvasSizeY/6) {
                return false;
            }
            // Ignore repeated presses that come within 200 ms of the last one
            else if (event.getAction() == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - timeOfLastButton >= 200) {

                // A button press also counts as activity for the two-minute idle limit checked in
                // onResume.
                timeOfLastButton = System.currentTimeMillis(); timeOfLastActivity = timeOfLastButton;

                // The strip is split into quarters of the width, for example rawX 400 on a
                // 1280-wide canvas gives 4*400/1280 = 1.25, so button 12; adding 10 when the
                // camera is null selects the post-capture button set, so quarter 0 becomes 21.
                int button = 11 + (int) (4 * event.getRawX() / canvasSizeX);
                if (camera == null) button += 10;
                Log.i("DorlaRo", "DorlaRo: which = " + button);

                switch (button) {
                    // Toggles the torch only from ON or OFF; NOT_AVAILABLE and UNKNOWN leave it
                    // unchanged, and invalidate redraws the label.
                    case 11:
                        switch (LEDstate) {
                            case ON:
                                SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_OFF);
                                LEDstate = LEDstates.OFF;
                                invalidate();
                                break;
                            case OFF:
                                SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_TORCH);
                                LEDstate = LEDstates.ON;
                                invalidate();
                                break;
                        }
                        break;
                    case 12:
                        // Only starts a capture when none is pending; onDraw then shows the wait
                        // screen and moves the state on.
                        if (takePicture == 0) {
                            takePicture = 1;
                            postInvalidate();
                        }
                        break;
                    // Exit with a live camera: release it, call the native routine with no
                    // picture, then close the activity.
                    case 14:
                        StopCamera();
                        DecodeDorlaRo(null, 0, 0, pathToAppFiles.getAbsolutePath());
                        finish();
                        break;
                    // Scan again rebuilds the preview and button views, which reopens the camera
                    // through surfaceChanged.
                    case 21:
                        CreatePreviewWindow();
                        break;
                    case 22:
                        // Opens the decoded text in another app only when it looks like a web
                        // link, then closes this activity.
                        if (decodedText.startsWith("http")) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(decodedText)));
                            finish();
                        }
                        break;
                    case 24:
                        StopCamera();
                        DecodeDorlaRo(null, 0, 0, pathToAppFiles.getAbsolutePath());
                        finish();
                        break;
                }

                return true;
            }

            else Log.i("DorlaRo", "DorlaRo: ignoring onTouchEvent because it was too soon since the last button press");
            // Touches in the strip that are not a debounced press, such as moves, releases or
            // presses within 200 ms, still count as activity and are consumed.
            timeOfLastActivity = System.currentTimeMillis();
            return true;
        }

        /**
         * Draws a filled label box with centred text; a negative box index means the central
         * message box (20 to 80 percent of the width, 40 to 60 percent of the height), otherwise
         * it is a slot in the bottom strip.
         */
        void DrawLabel(Canvas canvas, Paint paint, String text, int box, boolean on) {
            float textWidths[] = new float[text.length()];
            // Text width is the sum of the per-glyph widths, used to centre the text horizontally.
            paint.getTextWidths(text, 0, text.length(), textWidths);
            float textWidth = 0;
            for (int i = 0; i < text.length(); i++) textWidth += textWidths[i];
            float left, top, right, bottom;
            if (box < 0) {
                left = canvasSizeX * 0.20f;
                top = canvasSizeY * 0.40f;
                right = canvasSizeX * 0.80f;
                bottom = canvasSizeY * 0.60f;
            }
            else {
                // Slots are 5/25 of the width wide with 1/25 gaps, computed in integer arithmetic;
                // on a 1280-wide canvas box 3 spans 972 to 1228, inside the fourth quarter that
                // maps to buttons 14 and 24.
                left = canvasSizeX * (1 + 6 * box) / 25;
                top = 5 * canvasSizeY / 6;
                right = canvasSizeX * (6 + 6 * box) / 25;
                bottom = canvasSizeY;
            }
            // The on flag picks brighter box and text colours; off draws a darker,
            // inactive-looking label.
            if (on) paint.setColor(Color.GRAY);
            else paint.setColor(Color.DKGRAY);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, paint);
            if (on) paint.setColor(Color.BLUE);
            else paint.setColor(Color.GRAY);
            // The baseline is placed half the text size below the box's vertical midpoint, which
            // roughly centres the text.
            canvas.drawText(text, left + (right - left - textWidth) / 2, (top + bottom + paint.getTextSize()) / 2, paint);
        }

        /**
         * Draws according to takePicture: the guide square and buttons when idle, a black wait
         * screen when a capture was just requested, and nothing while the shutter is pending.
         */
        protected void onDraw(Canvas canvas) {

            switch (takePicture) {
                default:
                    float leftEdge, topEdge, rightEdge, bottomEdge;
                    // Only the square size differs by device model string; on a 1280x720 canvas
                    // with 0.17 the square is about 531 to 749 horizontally and 251 to 469
                    // vertically.
                    switch (Build.MODEL) {
                        case "SM-T700":
                            squareSize = 0.2f;
                            leftEdge = canvasSizeX / 2 - canvasSizeX * squareSize / 2;
                            topEdge = canvasSizeY / 2 - canvasSizeX * squareSize / 2;
                            rightEdge = canvasSizeX / 2 + canvasSizeX * squareSize / 2;
                            bottomEdge = canvasSizeY / 2 + canvasSizeX * squareSize / 2;
                            break;
                        default:
                            squareSize = 0.17f;
                            leftEdge = canvasSizeX / 2 - canvasSizeX * squareSize / 2;
                            topEdge = canvasSizeY / 2 - canvasSizeX * squareSize / 2;
                            rightEdge = canvasSizeX / 2 + canvasSizeX * squareSize / 2;
                            bottomEdge = canvasSizeY / 2 + canvasSizeX * squareSize / 2;
                    }

                    paint.setColor(Color.BLUE);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(12);
                    canvas.drawRect(leftEdge, topEdge, rightEdge, bottomEdge, paint);

                    // Inner guide rectangle at two thirds of the outer one
                    float centerH = (leftEdge + rightEdge) / 2, centerV = (topEdge + bottomEdge) / 2;
                    // Shrinks each half-extent to two thirds around the same centre, for example a
                    // 108.8 half-side becomes about 72.5.
                    float fractionShown = 2.0f / 3;
                    paint.setColor(Color.GREEN);
                    paint.setStrokeWidth(3);
                    canvas.drawRect(centerH - (centerH - leftEdge) * fractionShown, centerV - (centerV - topEdge) * fractionShown,
                            centerH + (rightEdge - centerH) * fractionShown, centerV + (bottomEdge - centerV) * fractionShown, paint);

                    // Integer division sets the label text size, for example 720/20 = 36.
                    paint.setTextSize(canvasSizeY / 20);
                    paint.setAntiAlias(true);
                    // After a capture only "Scan again" and an empty inactive slot are shown; with
                    // a live camera the first slot shows the action the LED button will take.
                    if (camera == null) {
                        DrawLabel(canvas, paint, "Scan again", 0, true);
                        DrawLabel(canvas, paint, "", 1, false);
                    }
                    else {
                        // An UNKNOWN LED state draws no first-slot label.
                        switch (LEDstate) {
                            case ON:
                                DrawLabel(canvas, paint, "LED OFF", 0, true);
                                break;
                            case OFF:
                                DrawLabel(canvas, paint, "LED ON", 0, true);
                                break;
                            case NOT_AVAILABLE:
                                DrawLabel(canvas, paint, "LED n/a", 0, false);
                                break;
                        }
                        DrawLabel(canvas, paint, "Take picture", 1, true);
                    }
                    // The exit label is drawn in slot 3 in both modes because buttons 14 and 24
                    // both exit.
                    DrawLabel(canvas, paint, "Exit " + VERSION_LABEL, 3, true);

                    break;
                case 1:
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(0, 0, canvasSizeX - 1, canvasSizeY - 1, paint);
                    DrawLabel(canvas, paint, "Working -- please wait ...", -1, true);
                    // Redrawing the preview view is requested before the state moves to 2; the
                    // capture itself is fired from the preview callback.
                    myView.postInvalidate();
                    takePicture++;
                    break;
                // While the shutter is pending nothing is drawn over the preview.
                case 2:
                    break;
            }
        }
    }
}
