// Stand-in for the camera device: Robolectric's ShadowCamera with a torch among the flash modes
// and the 4-argument takePicture, which delivers a JPEG of the scene picture (the file named by
// the system property scene.image) scaled to the picture size of the camera's parameters.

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
        return parameters;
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
