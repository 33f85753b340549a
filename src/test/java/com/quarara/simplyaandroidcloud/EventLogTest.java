package com.quarara.simplyaandroidcloud;

import android.widget.ListView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.item.ItemArchivioEventi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Event log (ArchivioEventiActivity, entry 5, paid plan): [04 29 29 00] -> 0x17 pages -> the list, kept in its file. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest extends AlarmTestBase {
    /** The alarm menu with the plan set to paid, in the test only, to pass the plan check. */
    AntifurtoActivity paidAntifurto() {
        AntifurtoActivity a = antifurto();
        plant().mImpostazioni.isPremium = 1;
        return a;
    }

    static String events(ListView l) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            b.append(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.ArchivioEventi_evento)).getText()).append('|');
        return b.toString();
    }

    @Test
    public void logIsDownloadedListedAndKept() {
        panel().log(1, 6, 2, 4);  // area 2 armed by code 4 from the cloud
        panel().log(6, 0, 0, 1);  // alarm of zone 2
        for (int i = 0; i < 30; i++)
            panel().log(2, 6, 1, 4);  // disarmings: two pages in all
        AntifurtoActivity a = paidAntifurto();
        plant().datiImpianto.lastArch = ""; // never read (an earlier test of this JVM may have)
        menu(a, 5);
        ArchivioEventiActivity e = next(a, ArchivioEventiActivity.class);
        ListView l = e.findViewById(R.id.ListView_ArchivioEventi);
        TextView last = e.findViewById(R.id.textView_arch_eventi);
        assertTrue(Ui.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 32
                && last.getText().toString().startsWith(str(R.string.updateEventLastDate)), 15000));
        String shown = events(l);
        assertTrue(shown, shown.endsWith("|" + e.getResources().getStringArray(R.array.filtriVAllEvent)[4] + " 2 - Finestra cucina|" + str(R.string.insImpAreat) + " 2 - Garage "
                + plant().funzioniUtili.DettagliCodiceEventoEx((byte) 4) + " " + str(R.string.tipoInsdoCloud) + "|"));
        List<ItemArchivioEventi> shownList = plant().datiImpianto.iArchEv;
        assertTrue(plant().datiImpianto.deserializeArch());
        assertEquals(32, plant().datiImpianto.iArchEv.size());
        assertEquals(shownList.get(31).getEvento(), ((ItemArchivioEventi) plant().datiImpianto.iArchEv.get(31)).getEvento());
    }

    /** A busy panel refuses the request (F5): the code's message. */
    @Test
    public void refusedRequestShowsTheWait() {
        AntifurtoActivity a = paidAntifurto();
        plant().datiImpianto.lastArch = "01/01/25_10:00"; // read before: no request on opening
        menu(a, 5);
        ArchivioEventiActivity e = next(a, ArchivioEventiActivity.class);
        panel().busy = true;
        e.findViewById(R.id.button_arch_eventi).performClick();
        assertTrue(Ui.waitFor(() -> e.getString(R.string.CentraleWait).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(!ArchivioEventiActivity.timersendcomm.commandRun);
    }
}
