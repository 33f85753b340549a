/*
 * Checks plant selection and plant editing against two plant rows written to MyDatabase before
 * each test, with the privacy flag already set. The selection screen lists those rows, and its
 * picked row starts MainActivity with that plant's id. The edit form is opened for the plant made
 * active through USBCombiManager. It writes its changes back to the same table, which the test
 * reads again.
 */
package com.quarara.simplyaandroidcloud;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.preference.PreferenceManager;

import quarara.app.combipad.USBCombiManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts with plants already stored: the selection lists them, opens one, adds or edits a plant. */
@RunWith(RobolectricTestRunner.class)
public class PlantsTest {
    @Before
    public void twoPlants() {
        // The same flag that the privacy notice's OK stores is set here, before any screen starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy", true).commit();
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // Plants 1 (Casa) and 2 (Ufficio) each get a serial, a cloud user and a password; the
        // other fields stay empty or zero.
        db.insertImpTecn(1, 1, "Casa", "127.0.0.1", 0, "AB12345678C", "2970", "", "", 0, 0, "", 0, 0, "", 1, "mario.rossi", "Segreta1");
        db.insertImpTecn(2, 2, "Ufficio", "127.0.0.1", 0, "MG301234567", "2901", "", "", 0, 0, "", 0, 0, "", 1, "ufficio", "Ufficio2024");
        db.close();
        // initInstance runs only after the rows are written and the database is closed.
        USBCombiManager.initInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void selectionListsPlantsAndOpensThePickedOne() {
        selezionaImpiantoActivity s = Robolectric.buildActivity(selezionaImpiantoActivity.class).setup().get();
        ListView lv = s.findViewById(R.id.listView1);
        assertEquals(2, lv.getAdapter().getCount());
        String screen = Ui.screen(s);
        assertEquals(screen, true, screen.contains("Casa") && screen.contains("Ufficio"));
        // Position 1 is the second row, and the intent it starts carries id_imp 2. The default of
        // -1 makes a missing extra fail the check.
        shadowOf(lv).performItemClick(1);
        Intent main = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra("id_imp", -1));
    }

    @Test
    public void addRowOpensThePlantSettings() {
        selezionaImpiantoActivity s = Robolectric.buildActivity(selezionaImpiantoActivity.class).setup().get();
        // This row is the add entry, and clicking it starts configuraImpianto.
        s.findViewById(R.id.ItemLinearLayout_lista_impostazioni).performClick();
        assertEquals(configuraImpianto.class.getName(), Ui.next(s));
    }

    @Test
    public void editSavesTheNewValues() {
        // Plant 1 is made active before the form opens with edit set, so the form loads that
        // plant, as its serial field shows.
        USBCombiManager.setActiveImp(1);
        configuraImpianto a = Robolectric.buildActivity(configuraImpianto.class,
                new Intent().putExtra("edit", true)).setup().get();
        assertEquals("AB12345678C", ((EditText) a.findViewById(R.id.EditText_ipCentrale)).getText().toString());
        ((EditText) a.findViewById(R.id.EditText_USCLOUD)).setText("tecnico");
        ((EditText) a.findViewById(R.id.EditText_PSWCLOUD)).setText("Tecnico99");
        a.findViewById(R.id.SetImp_btnSalva).performClick();
        assertEquals(MainActivity.class.getName(), Ui.next(a));
        // The saved values are read back from the table, not from the form, so the check covers
        // what was stored.
        MyDatabase db = new MyDatabase(a);
        db.open();
        Cursor c = db.getImpTecn(1);
        c.moveToFirst();
        assertEquals("tecnico", c.getString(c.getColumnIndex("us_cloud")));
        assertEquals("Tecnico99", c.getString(c.getColumnIndex("psw_cloud")));
        c.close();
        db.close();
    }
}
