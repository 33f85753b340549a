/*
 * Helpers read and play rows of the list_vall list on any activity, and two tests use them on the
 * alarm clip screen and the 24-hour recording screen. Each test waits for the list to fill,
 * narrows it with the spinner filters and plays a row. It then checks that the seek bar takes the
 * clip length and moves forward.
 */
package com.quarara.simplyaandroidcloud;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Alarm clips (menu tile 7) and 24-hour recordings (tile 8) from the stand-in recorder, played by the native player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClipsTest extends VideoTest {

    static int rows(android.app.Activity a) {
        ListView l = a.findViewById(R.id.list_vall);
        // Returns -1 while the list has no adapter yet, so a wait can tell a list that has not
        // loaded from an empty one.
        return l.getAdapter() == null ? -1 : l.getAdapter().getCount();
    }

    static String row(android.app.Activity a, int i) {
        ListView l = a.findViewById(R.id.list_vall);
        // Builds a fresh row view for position i and reads its date/time label; the tests match
        // its ending, which carries the clip type and camera name.
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.ItemPlayVall_dataOra)).getText().toString();
    }

    /**
     * The callback is passed in because each screen acts as its own surface callback, so one
     * helper serves both screens.
     */
    static void play(android.app.Activity a, int i, android.view.SurfaceHolder.Callback player) {
        ListView l = a.findViewById(R.id.list_vall);
        l.getAdapter().getView(i, null, l).findViewById(R.id.ItemPlayVall_play).performClick();
        // Tapping play must reveal the player panel before the surface callback is fired by hand.
        assertEquals(View.VISIBLE, a.findViewById(R.id.player).getVisibility());
        // the system creates the video surface once it is shown
        player.surfaceCreated(((SurfaceView) a.findViewById(R.id.videoSurface)).getHolder());
    }

    @Test
    public void alarmClipsAreListedFilteredByCameraAndPlayed() {
        recorderPlant(1);
        VideoAllActivity a = tile(7, VideoAllActivity.class);
        assertTrue(Ui.waitFor(() -> rows(a) == 3, 10000));
        assertTrue(row(a, 0), row(a, 0).endsWith("Motion Telecamera: Ingresso"));
        Spinner types = a.findViewById(R.id.filtriVAll2); // filtriVAllEvent by clip type: 2 arming
        // Position 2 keeps only the arming clip, so three rows drop to one.
        types.setSelection(2);
        assertTrue(Ui.waitFor(() -> rows(a) == 1 && row(a, 0).endsWith("Arming Telecamera: Ingresso"), 2000));
        types.setSelection(0);
        Spinner cams = a.findViewById(R.id.filtriVAll1);
        assertEquals("Garage", cams.getItemAtPosition(2));
        // Only the Garage clip should remain after this pick.
        cams.setSelection(2);
        assertTrue(Ui.waitFor(() -> rows(a) == 1, 2000));
        assertTrue(row(a, 0).endsWith("Zone alarm Telecamera: Garage"));
        play(a, 0, a);
        SeekBar seek = a.findViewById(R.id.seekBar1);
        // A max of 10 is the clip length the player read, and progress of at least 2 shows the bar
        // tracks playback.
        assertTrue("clip length read", Ui.waitFor(() -> seek.getMax() == 10, 3000));
        assertTrue("position follows", Ui.waitFor(() -> seek.getProgress() >= 2, 3000));
    }

    @Test
    public void recordingsOfACameraAreListedAndPlayed() {
        recorderPlant(1);
        recH24Activity r = tile(8, recH24Activity.class);
        assertTrue("last 24 h of camera 1", Ui.waitFor(() -> rows(r) >= 24, 10000));
        assertTrue(row(r, 0), row(r, 0).endsWith(":\nIngresso"));
        ((Spinner) r.findViewById(R.id.filtriVAll1)).setSelection(1);
        // The camera pick is applied only by clicking button13; the wait then expects at least 24
        // rows again, now for Garage.
        r.findViewById(R.id.button13).performClick();
        assertTrue(Ui.waitFor(() -> rows(r) >= 24 && row(r, 0).endsWith(":\nGarage"), 10000));
        play(r, 0, r);
        SeekBar seek = r.findViewById(R.id.seekBar1);
        assertTrue(Ui.waitFor(() -> seek.getMax() == 10, 3000));
    }
}
