/*
 * Checks DataController's version store under Robolectric: an unset key reads null, and setting a
 * key again replaces its value while other keys keep theirs.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbstractDatabaseTest {
    @Test
    public void upsertInsertsANewKeyAndUpdatesAnExistingOne() {
        DataController store = new DataController(RuntimeEnvironment.getApplication());
        assertNull(store.getMinVersion());
        store.setVersion("min", "2.3");
        store.setVersion("last", "2.5");
        // The same key again must update the 2.3 value, not add a second one.
        store.setVersion("min", "2.4");
        assertEquals("2.4", store.getMinVersion());
        assertEquals("2.5", store.getLastVersion());
        store.release();
    }
}
