package cn.cynerio.shiji;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedMediaEngineTest {
    @Test public void withoutTheNativeBundleTheEngineSaysItIsNotForThisDevice() throws Exception {
        // Android always gives an app its native library folder; Robolectric leaves it unset, so it is an empty one here.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                java.nio.file.Files.createTempDirectory("lib").toString();
        // The native library folder is empty here, so the engine has nothing to load.
        EmbeddedMediaEngine engine = new EmbeddedMediaEngine(RuntimeEnvironment.getApplication());
        IOException error = assertThrows(IOException.class, () -> engine.download(
                "https://www.bilibili.com/video/BV1xx411c7mD", "video", (phase, message, received, total, meta) -> {}));
        // The failure must say the bundle does not suit the device, not report some later error.
        assertTrue(error.getMessage().startsWith("此安装包的本地下载内核不适用于当前设备"));
    }
}
