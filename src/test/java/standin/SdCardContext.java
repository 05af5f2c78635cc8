// Stand-in for the device's SD card, for the host (start command and tests): once inserted,
// Android lists the card's app files dir after the built-in one, removable and mounted (Robolectric
// lists one only). The card lies outside the built-in storage, as on a device.
package standin;

import android.os.Environment;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(className = "android.app.ContextImpl")
public class SdCardContext extends ShadowContextImpl {
    /** The card's app files dir; null while no card is inserted. */
    public static File card;

    public static void insert(String packageName) {
        card = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard").resolve("Android/data/" + packageName + "/files").toFile();
        card.mkdirs();
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File builtIn = getExternalFilesDir(type);
        return card == null ? new File[]{builtIn} : new File[]{builtIn, type == null ? card : new File(card, type)};
    }
}
