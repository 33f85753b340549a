/*
 * Creates 503 recordings with rising modification times. It lets the keeper's background loop run
 * on a thread of its own until no more than 500 are left, then checks that the three oldest were
 * the ones removed.
 */
package quarara.app.combipad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/** The disk keeper deletes the oldest recordings past 500 files. */
@RunWith(RobolectricTestRunner.class)
public class GestioneSpazioDiscoTest {

    @Test
    public void oldestRecordingsPastTheLimitAreDeleted() throws Exception {
        File rec = new File(GestioneSpazioDisco.discoRec + GestioneSpazioDisco.recPath);
        assertTrue(rec.mkdirs());
        long t = System.currentTimeMillis() - 1000000;
        for (int i = 0; i < 503; i++) {
            File f = new File(rec, "cam" + i + ".mp4");
            assertTrue(f.createNewFile());
            // Files are 2 s apart, so cam0 is the oldest and cam502 the newest.
            f.setLastModified(t + i * 2000L);
        }
        // Registers StatFs figures for the recordings disk, so the keeper's free-space query gets
        // an answer.
        ShadowStatFs.registerStats(GestioneSpazioDisco.discoRec, 1 << 20, 1 << 19, 1 << 19); // 2 GB free
        // the keeper's task waits 3 minutes between checks: run it here with a short wait
        AtomicReference<Runnable> task = new AtomicReference<>();
        // The executor stores the task instead of running it, so the test can start it on its own
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(task::set);
        GestioneSpazioDisco g = new GestioneSpazioDisco();
        // Set before the thread starts, so the very first wait already uses the short value.
        g.tCheck = 10;
        Thread th = new Thread(task.get());
        th.start();
        long end = System.currentTimeMillis() + 10000;
        while (rec.list().length > 500 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // Ends the keeper's loop; the join is bounded to 5 s so a stuck thread can't hang the
        // test.
        g.vdt.continua = false;
        th.join(5000);
        String[] left = rec.list();
        // Sorting only makes the failure message readable.
        Arrays.sort(left);
        assertTrue(Arrays.asList(left).toString(), left.length == 500);
        for (String gone : new String[] {"cam0.mp4", "cam1.mp4", "cam2.mp4"})
            assertTrue(gone, !new File(rec, gone).exists());
        assertTrue(new File(rec, "cam3.mp4").exists());
    }
}
