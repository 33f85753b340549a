/*
 * Checks what the file selector's confirm button does with a typed name when saving and loading.
 * Each confirm call builds and shows a new selector, fills its name field and clicks the button.
 * The listener is handed::add, so handed records every path passed on, in order. After each case
 * the test checks the alert, the toast and handed; the files live in the external storage folder,
 * where the selector opens.
 */
package com.samsung.sprc.fileselector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quarara.simplyaandroidcloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The confirm button of a file selector: which names it refuses and which path it hands on. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadClickListenerTest {
    /**
     * Built per test instance; every selector dialog uses this activity as its context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final File folder = Environment.getExternalStorageDirectory();
    private final List<String> handed = new ArrayList<>();

    /** Opens a selector for the operation, types the name, taps the confirm button; returns the selector's dialog. */
    private Dialog confirm(FileOperation operation, String name) {
        new FileSelector(activity, operation, handed::add).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The content frame's first child is the selector's vertical layout: list at 0, name field
        // at 1, confirm button at 2. These indices break if that order changes.
        ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(name);
        form.getChildAt(2).performClick();
        return dialog;
    }

    private File file(String name) throws Exception {
        File f = new File(folder, name);
        try (FileWriter w = new FileWriter(f)) {
            w.write("x");
        }
        return f;
    }

    /** chmod alone does not stop root from writing: the immutable flag does (where chattr and the file system allow it). */
    private static void immutable(File f, boolean on) throws Exception {
        try {
            new ProcessBuilder("chattr", on ? "+i" : "-i", f.getPath()).start().waitFor();
        } catch (IOException noChattr) {
            // left writable: the check below fails
        }
    }

    @Test
    public void unusableNamesAreRefusedOthersHandedOn() throws Exception {
        Dialog d = confirm(FileOperation.SAVE, "");
        assertEquals(activity.getString(R.string.fileNameFirstMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // An empty name raises the alert and leaves the selector open.
        assertTrue(d.isShowing());

        confirm(FileOperation.LOAD, "absent.txt");
        assertEquals(activity.getString(R.string.missingFile), ShadowToast.getTextOfLatestToast());
        // Loading a name with no file only shows a toast, and nothing is handed on.
        assertTrue(handed.isEmpty());

        d = confirm(FileOperation.SAVE, "new.txt");
        // Saving a new name hands on its absolute path in the external folder and closes the
        // dialog.
        assertEquals(new File(folder, "new.txt").getAbsolutePath(), handed.get(0));
        assertFalse(d.isShowing());

        file("plan.txt");
        confirm(FileOperation.LOAD, "plan.txt");
        assertEquals(new File(folder, "plan.txt").getAbsolutePath(), handed.get(1));

        File locked = file("locked.txt");
        // The permission bit comes first and then the immutable flag, so the file stays unwritable
        // even for root. The assertion below stops the test when neither took effect, rather than
        // letting the save check run on a writable file.
        locked.setWritable(false);
        immutable(locked, true);
        try {
            assertFalse("the file can't be made unwritable here", locked.canWrite());
            confirm(FileOperation.SAVE, "locked.txt");
            assertEquals(activity.getString(R.string.cannotSaveFileMessage), ShadowToast.getTextOfLatestToast());
            // Still two: the refused save added nothing.
            assertEquals(2, handed.size());
        } finally {
            // Clearing the flag in finally makes the file writable again whatever the assertions
            // did.
            immutable(locked, false);
        }
    }
}
