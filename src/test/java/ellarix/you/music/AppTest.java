package ellarix.you.music;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every app test runs on the device's equalizer and starts from fresh statics, as a new process would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEqualizer.class)
public abstract class AppTest {

    @After
    public void clearStatics() throws Exception {
        AppHost.clearStatics();
    }
}
