/*
 * Tests FormatLoader against the shipped kfmt.dat and against streams passed in through a
 * deep-stubbed Context whose getAssets().open returns them. The cases cover keying by table name,
 * skipping unusable lines, and losing all formats when a read fails.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatLoaderTest {

    /**
     * RETURNS_DEEP_STUBS makes getAssets() return a mock, so only open("kfmt.dat") needs stubbing.
     */
    private static FormatLoader load(InputStream kfmt) throws IOException {
        Context context = mock(Context.class, RETURNS_DEEP_STUBS);
        when(context.getAssets().open("kfmt.dat")).thenReturn(kfmt);
        return new FormatLoader(context);
    }

    @Test
    public void loadsShippedTable() {
        FormatLoader loader = new FormatLoader(RuntimeEnvironment.getApplication());
        assertEquals(2, loader.formats.size());
        assertEquals("launcher_click:item string,position int", loader.formats.get("launcher_click").line);
    }

    @Test
    public void keysByTextBeforeFirstColonAndSkipsBadLines() throws IOException {
        // The key is the text before the first colon. The blank line and "no colon" are skipped,
        // while "d:" with nothing after the colon is kept, giving 2 entries.
        FormatLoader loader = load(new ByteArrayInputStream("a:b:c\n\nno colon\nd:\n".getBytes()));
        assertEquals(2, loader.formats.size());
        assertEquals("a", loader.formats.get("a").name);
        assertEquals("a:b:c", loader.formats.get("a").line);
        assertEquals("d:", loader.formats.get("d").line);
    }

    @Test
    public void readFailureAfterSomeLinesLeavesFormatsNull() throws IOException {
        InputStream failing = new InputStream() {
            int i;

            @Override
            public int read() throws IOException {
                // Serves "a:b\n" one char at a time and then throws, so one good line is read
                // before the failure and the map is still not kept.
                if (i < 4) {
                    return "a:b\n".charAt(i++);
                }
                throw new IOException("gone");
            }
        };
        assertNull(load(failing).formats);
    }
}
