package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The size-limited text cache behind the fetch helpers and the usage prompts. */
public class DiskCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 10000)
    public void aMissedKeyIsNotKeptAsAnEntryAndTheOldestStoredOneMakesRoom() throws Exception {
        DiskCache cache = new DiskCache(tmp.newFolder("cache"), 10, 100);
        assertNull(cache.getAsString("never stored"));
        cache.putString("a", "123456");
        cache.putString("b", "654321"); // 12 bytes > 10: the oldest file goes, not the missed key
        assertNull(cache.getAsString("a"));
        assertEquals("654321", cache.getAsString("b"));
        cache.remove("b"); // its 6 bytes are free again: a 10-byte value fits
        cache.putString("c", "1234567890");
        assertEquals("1234567890", cache.getAsString("c"));
    }
}
