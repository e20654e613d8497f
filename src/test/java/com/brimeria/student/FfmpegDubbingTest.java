/*
 * Tests dubbingSynthesis on the brimeria_ffmpeg channel. It takes a commandList of FFmpeg argument
 * strings, runs them in order, and replies with one string. dub sends the commands and returns
 * that first reply. Files go to a temporary folder that JUnit removes after each test.
 */
package com.brimeria.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** dubbingSynthesis runs each FFmpeg command in turn. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegDubbingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();

    private String dub(String... commands) {
        return (String) host.call("brimeria_ffmpeg", "dubbingSynthesis", Map.of("commandList", List.of(commands))).get(0);
    }

    @Test
    public void toneMixedIntoANewFile() {
        File tone = new File(folder.getRoot(), "tone.wav");
        File dubbed = new File(folder.getRoot(), "dubbed wav.wav");
        // The second command single-quotes a filter, double-quotes another and double-quotes an
        // output path containing a space, so each quoted argument must reach FFmpeg whole.
        assertEquals("success", dub("-y -f lavfi -i sine=frequency=440:duration=1 " + tone,
                "-y -i " + tone + " -f lavfi -i 'sine=frequency=660:duration=1' -filter_complex \"amix=inputs=2\" \"" + dubbed + "\""));
        // 44 bytes is a bare WAV header, so both files must hold audio as well.
        assertTrue(tone.length() > 44 && dubbed.length() > 44);
    }

    @Test
    public void aFailedCommandStopsTheList() {
        File skipped = new File(folder.getRoot(), "skipped.wav");
        String reply = dub("-y -i " + new File(folder.getRoot(), "missing.wav") + " " + new File(folder.getRoot(), "never.wav"),
                "-y -f lavfi -i sine=duration=1 " + skipped);
        // A failure replies fail, then the return code and FFmpeg's output.
        assertTrue(reply, reply.startsWith("fail, Command execution failed with rc=1 and the output below.\n"));
        assertTrue(reply, reply.contains("missing.wav: No such file or directory"));
        // The second command never ran, because the first one failed.
        assertFalse(skipped.exists());
        // An empty command list succeeds, and the plug-in still works after a failure.
        assertEquals("success", dub());
    }

    @Test
    public void noListOrAnotherMethod() {
        // Without a commandList key, the reply is a list holding only fail.
        assertEquals(List.of("fail"), host.call("brimeria_ffmpeg", "dubbingSynthesis", new HashMap<>()));
        assertEquals(List.of(Host.NOT_IMPLEMENTED), host.call("brimeria_ffmpeg", "unknown", null));
    }
}
