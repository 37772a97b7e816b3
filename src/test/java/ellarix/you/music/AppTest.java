package ellarix.you.music;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every app test starts from fresh statics, as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void clearStatics() throws Exception {
        AppHost.clearStatics();
    }
}
