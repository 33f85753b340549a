/*
 * Tests picking quick lists from the configuration with the plan set paid. pick ticks the matching
 * items in a quick-list picker and confirms. The first test picks one scenario and one command and
 * expects both on the main screen. choose selects the stay and away scenarios from a popup, and
 * the second test checks them in the stored plant row.
 */
package com.quarara.simplyaandroidcloud;

import android.database.Cursor;
import android.widget.GridView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick scenarios and commands and the stay/away choice, set in the configuration (paid tiles: the plan is set paid here). */
@RunWith(RobolectricTestRunner.class)
public class QuickListsTest extends ScreenTest {

    /** Ticks the icon of a quick-list picker that shows this label and confirms. */
    static void pick(android.app.Activity a, String label) {
        // Every item whose label matches is ticked, as there is no break; the confirm button is
        // clicked even when none matched.
        GridView g = a.findViewById(R.id.GridView_ComandiRapidi);
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            android.view.View v = g.getAdapter().getView(i, null, g);
            if (label.equals(((android.widget.TextView) v.findViewById(R.id.IconaComandiRap_textview)).getText().toString()))
                v.findViewById(R.id.IconaComandiRap_imageview).performClick();
        }
        a.findViewById(R.id.Button_Conferma_comandi_rapidi).performClick();
    }

    @Test
    public void pickedScenariosAndCommandsShowOnTheMainScreen() {
        ConfiguraActivity c = configura("1234");
        plant().mImpostazioni.isPremium = 1;
        // With a single id, tiles leaves the started intent queued, so next can take it.
        tiles(c, 111);
        ScenariRapidiActivity s = next(c, ScenariRapidiActivity.class);
        pick(s, "Esco di casa");
        c = next(s, ConfiguraActivity.class);
        tiles(c, 11);
        ComandiRapidiActivity q = next(c, ComandiRapidiActivity.class);
        pick(q, "Luce giardino");
        c = next(q, ConfiguraActivity.class);
        c.onBackPressed();
        MainActivity m = next(c, MainActivity.class);
        assertTrue(Ui.screen(m), Ui.waitFor(() -> Ui.screen(m).contains("[Esco di casa]") && Ui.screen(m).contains("[Luce giardino]"), 5000));
    }

    /**
     * Ticks the enable box, opens the settings popup, and calls the popup's item listener through
     * its shadow for the item titled with the scenario.
     */
    static void choose(android.app.Activity f, int check, int button, String scenario) {
        f.findViewById(check).performClick();
        f.findViewById(button).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < p.getMenu().size(); i++)
            if (scenario.equals(p.getMenu().getItem(i).getTitle().toString()))
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(i));
    }

    @Test
    public void stayAndAwayScenariosAreChosen() {
        ConfiguraActivity c = configura("1234");
        plant().mImpostazioni.isPremium = 1;
        tiles(c, 112);
        fragmentMenu f = next(c, fragmentMenu.class);
        choose(f, R.id.CheckBox_abilitaStay, R.id.Button_impostazioniTecnicheStay, "Notte");
        choose(f, R.id.CheckBox_abilitaAway, R.id.Button_impostazioniTecnicheAway, "Esco di casa");
        f.findViewById(R.id.SetImp_btnSalva).performClick();
        next(f, ConfiguraActivity.class);
        db(d -> {
            Cursor r = d.getImpTecn(PLANT);
            r.moveToFirst();
            // Columns 7 and 10 hold the stay and away scenario names and columns 9 and 12 the
            // numbers beside them, here 0 and 1, joined by spaces.
            assertEquals("Notte 0 Esco di casa 1", r.getString(7) + " " + r.getInt(9) + " " + r.getString(10) + " " + r.getInt(12));
            r.close();
        });
    }
}
