// Stand-in for the camera device: Robolectric's ShadowCamera with a torch among the flash modes,
// the focus modes named by the system property camera.focus.modes (else auto and
// continuous-picture), a setParameters that refuses a focus mode not among them, as a device
// does, and the 4-argument takePicture, which delivers a JPEG of the scene picture (the file named
// by the system property scene.image) scaled to the picture size of the camera's parameters.

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {

    @RealObject Camera realCamera;

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("flash-mode-values", "auto,on,off,torch");
        parameters.set("focus-mode-values", System.getProperty("camera.focus.modes", "auto,continuous-picture"));
        return parameters;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode()))
            throw new RuntimeException("setParameters failed");
        super.setParameters(parameters);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) throws IOException {
        if (shutter != null) shutter.onShutter();
        Camera.Size size = getParameters().getPictureSize();
        byte[] sceneData = Files.readAllBytes(Paths.get(System.getProperty("scene.image")));
        Bitmap scene = BitmapFactory.decodeByteArray(sceneData, 0, sceneData.length);
        ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(scene, size.width, size.height, true)
                .compress(Bitmap.CompressFormat.JPEG, 95, jpegData);
        if (jpeg != null) jpeg.onPictureTaken(jpegData.toByteArray(), realCamera);
    }
}
