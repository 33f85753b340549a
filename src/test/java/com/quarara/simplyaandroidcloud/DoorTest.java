package com.quarara.simplyaandroidcloud;

import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.freedesktop.gstreamer.tutorial_3.Tutorial3;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The video door station behind the recorder (camera mode 2): messages (tile 10), live video and unlock, door settings. */
@RunWith(RobolectricTestRunner.class)
public class DoorTest extends VideoTest {

    static String row(VideoDoorMessActivity a, int i) {
        ListView l = a.findViewById(R.id.list_vall);
        return Ui.screen(a) + "|" + ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.ItemPlayVall_dataOra)).getText();
    }

    @Test
    public void doorMessagesAreListedForAllOrOneDoorAndPlayed() {
        recorderPlant(2);
        VideoDoorMessActivity a = tile(10, VideoDoorMessActivity.class);
        ListView l = a.findViewById(R.id.list_vall);
        assertTrue("all doors", Ui.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2, 10000));
        assertTrue(row(a, 0), row(a, 0).endsWith(": Cancello"));
        assertTrue(row(a, 1), row(a, 1).endsWith(": Portone"));
        Spinner doors = a.findViewById(R.id.filtriVAll1);
        doors.setSelection(2);
        assertTrue(Ui.waitFor(() -> l.getAdapter().getCount() == 1 && row(a, 0).endsWith(": Portone"), 2000));
        doors.setSelection(0);
        assertTrue("all picked again: rows filled", Ui.waitFor(() -> l.getAdapter().getCount() == 2 && row(a, 0).endsWith(": Cancello"), 2000));
        doors.setSelection(2);
        Ui.waitFor(() -> l.getAdapter().getCount() == 1, 2000);
        // the device decodes the clip; its length is the stand-in's (10 s)
        String url = "https://127.0.0.1:" + rec.port() + "/video/vmess/2.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        l.getAdapter().getView(0, null, l).findViewById(R.id.ItemPlayVall_play).performClick();
        a.surfaceCreated(((SurfaceView) a.findViewById(R.id.videoSurface)).getHolder());
        Ui.waitFor(() -> false, 300);
        MediaPlayer p = a.player;
        assertEquals(DataSource.toDataSource(url), org.robolectric.Shadows.shadowOf(p).getDataSource());
        assertTrue(Ui.waitFor(p::isPlaying, 3000));
    }

    /** Leaving the screen while a message plays and coming back: the surface is made again with no player. */
    @Test
    public void surfaceMadeAgainAfterLeavingDoesNotCrash() {
        recorderPlant(2);
        VideoDoorMessActivity a = tile(10, VideoDoorMessActivity.class);
        ListView l = a.findViewById(R.id.list_vall);
        assertTrue(Ui.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2, 10000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://127.0.0.1:" + rec.port() + "/video/vmess/1.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        l.getAdapter().getView(0, null, l).findViewById(R.id.ItemPlayVall_play).performClick();
        android.view.SurfaceHolder h = ((SurfaceView) a.findViewById(R.id.videoSurface)).getHolder();
        a.surfaceCreated(h);
        assertTrue(Ui.waitFor(() -> a.player != null && a.player.isPlaying(), 3000));
        a.surfaceDestroyed(h);
        a.surfaceCreated(h);
        assertEquals(null, a.player);
    }

    @Test
    public void doorVideoStartsAndTheDoorIsUnlocked() {
        recorderPlant(2);
        VideoDoorLiveActivity d = Robolectric.buildActivity(VideoDoorLiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoDoorLiveActivity.class).putExtra("id_imp", PLANT).putExtra("numcit", 1)).setup().get();
        assertTrue("door 1 playing", Ui.waitFor(() -> Tutorial3.IsPlay(1) && d.findViewById(R.id.progressBar11).getVisibility() == View.GONE, 10000));
        assertEquals("Cancello", ((Spinner) d.findViewById(R.id.filtriVAll1)).getSelectedItem());
        d.findViewById(R.id.button3).performClick();
        assertTrue(Ui.waitFor(() -> rec.actions.contains("unlock 1"), 10000));
        ((Spinner) d.findViewById(R.id.filtriVAll1)).setSelection(1);
        assertTrue("no unlock command", Ui.waitFor(() -> d.findViewById(R.id.button3).getVisibility() == View.GONE, 2000));
    }

    @Test
    public void doorSettingsAreSaved() {
        recorderPlant(2);
        impostazioniDoorActivity s = installer(100, impostazioniDoorActivity.class);
        ((CheckBox) s.findViewById(R.id.checkBo3)).setChecked(false);
        ((CheckBox) s.findViewById(R.id.checkBox4)).setChecked(false);
        saveDoors(s, "Sip2025", "127.0.0.1", "101", "");
        assertEquals(3, rec.doorMask);
        android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(s);
        assertEquals("casa\u0002Sip2025\u0002127.0.0.1", p.getString("SipAccount", ""));
        assertEquals(3, p.getInt("byteInd" + PLANT, 255));
        assertTrue(p.getString("ListCit" + PLANT, ""), p.getString("ListCit" + PLANT, "").startsWith("Cancello\u00021\u0002101\u00021\u0003Portone\u00020\u0002\u00020\u0003"));
    }
}
