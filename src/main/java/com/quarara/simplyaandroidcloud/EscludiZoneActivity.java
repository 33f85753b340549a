/*
 * Shows the alarm zones of the control unit selected by active_imp in a grid, filtered by a state
 * chosen from a popup menu, and keeps each zone's included/excluded display in step with packets
 * from that unit. onCreate builds the filter menu, the progress dialog and the filter button.
 * onResume attaches the message handler, checks the login and fills the grid; onPause cancels the
 * shared timersendcomm timer and detaches. The handler dispatches on the first byte of each read
 * packet. Two fields track a zone whose toggle is pending, attesaCentraleCh and the static
 * posizione, and they decide which grid rows a packet may redraw.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaEscludiZonaAdapter;
import com.quarara.simplyaandroidcloud.item.ItemFunzioneChime;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

import static com.quarara.simplyaandroidcloud.adapter.ListaEscludiZonaAdapter.timersendcomm;
import static quarara.app.combipad.USBCombiManager.active_imp;
import static quarara.app.combipad.USBCombiManager.getInstance;

/**
 * Each row is redrawn on its own by calling the adapter's getView with the existing child view, so
 * the grid is not rebuilt for every packet.
 */
public class EscludiZoneActivity extends Activity {

    GridView gridView;
    /**
     * Holds four labels, picked from menuStatoZn at indices 0, 2, 3 and 4 (index 1 is skipped).
     * Their order matches the filter keys "Tutte", "Allarme", "Manomissione" and "Esclusa".
     */
    String[] menuStatoZone;
    Button statoZoneBtn;
    Dialog chimeDialog;
    Dialog progressDialog;
    /**
     * Filter key passed to CreaListaZoneEscludibiliFilter; it starts as "Tutte" and is changed
     * only by the popup menu.
     */
    String statZon;
    ProgressDialog progressDialog2;
    /**
     * Raw list of ItemFunzioneChime rows, cleared and refilled in place; the adapter is given this
     * same object.
     */
    List list = new LinkedList();
    ListaEscludiZonaAdapter adat = null;
    private DatiManager accessoryManager;
    /**
     * Zone index decoded from a 0x15 packet with subcode 6; a value above zero means a toggle is
     * waiting for confirmation. It is reset to 0 by 0xf5, and by 0x15 with subcode 0.
     */
    int attesaCentraleCh;
    /**
     * Static and compared with item.getIndice(); -1 means no zone is selected. It is reset in
     * onPause and after a 0xf5 packet has been handled.
     */
    public static int posizione;
    /**
     * Title written onto the matching row when a 0xf5 packet arrives.
     */
    public static String titoloDiAttesa = "";
    /**
     * True while this screen shows no chime alert, so repeated 0x0e packets open only one dialog.
     */
    boolean chimeBool = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that view inflation for this screen goes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back always opens AntifurtoActivity before the default back handling finishes this
        // screen.
        Intent it7 = new Intent(this, AntifurtoActivity.class);
        startActivity(it7);
        super.onBackPressed();
    }

    void checkLogin() {
        // Because && binds tighter than ||, the check redirects when the start code is enabled and
        // more than 15 * 60 * 1000 = 900000 ms have passed since lastLogin, or when checkCodeBack
        // is 3, whether or not the start code is enabled. For example, a last login 16 minutes ago
        // gives 960000 > 900000, so the login screen opens.
        if (USBCombiManager.enableStartCode &&
                System.currentTimeMillis() - getInstance(active_imp).mImpostazioni.lastLogin > 15 * 60 * 1000
        || getInstance(active_imp).mImpostazioni.checkCodeBack == 3){
            final Intent intent = new Intent(EscludiZoneActivity.this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            startActivity(intent);
            // The screen is closed so that the login screen replaces it rather than sitting on top
            // of it.
            finish();
        }
    }

    View.OnClickListener statoZone = new View.OnClickListener() {
        public void onClick(View v) {
            showBtnStatoZone(v);
        }
    };

    private void showBtnStatoZone(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        // Items are added in array order, and the chosen item's title is matched back against
        // these same strings.
        for (int i = 0; i < menuStatoZone.length; i++) {
            popup.getMenu().add(menuStatoZone[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem menuItem) {
                String optionMenu = (String) menuItem.getTitle();
                Boolean accesa = false;
                // The chosen title is mapped to a fixed filter key. If no label matches, statZon
                // keeps its old value, but the list is still rebuilt.
                if (optionMenu.equals(menuStatoZone[0])) {
                    statZon = "Tutte";
                    statoZoneBtn.setText(optionMenu);
                }
                if (optionMenu.equals(menuStatoZone[1])) {
                    statZon = "Allarme";
                    statoZoneBtn.setText(optionMenu);
                }
                if (optionMenu.equals(menuStatoZone[2])) {
                    statZon = "Manomissione";
                    statoZoneBtn.setText(optionMenu);
                }
                if (optionMenu.equals(menuStatoZone[3])) {
                    statZon = "Esclusa";
                    statoZoneBtn.setText(optionMenu);
                }
                // Rebuilds the grid with the new filter.
                ControlloZoneEscluse();
                return true;
            }
        });
        popup.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_escludi_zone);
        // Reads five or more entries of menuStatoZn, so the array must hold at least five items.
        menuStatoZone = new String[4];
        menuStatoZone[0] = getResources().getStringArray(R.array.menuStatoZn)[0];
        menuStatoZone[1] = getResources().getStringArray(R.array.menuStatoZn)[2];
        menuStatoZone[2] = getResources().getStringArray(R.array.menuStatoZn)[3];
        menuStatoZone[3] = getResources().getStringArray(R.array.menuStatoZn)[4];
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        chimeDialog = new Dialog(this);
        statoZoneBtn = (Button) findViewById(R.id.Button_tipologia_area_stato_zone);
        // The button label and statZon both start at the "all" choice, so the label and the filter
        // agree on first display.
        statoZoneBtn.setText(getResources().getStringArray(R.array.menuStatoZn)[0]);
        statZon = "Tutte";
        statoZoneBtn.setOnClickListener(statoZone);
        gridView = (GridView) findViewById(R.id.GridView_EscludiZone);
    }

    void CreaListaZoneEscludibili() {
        try {
            String filtro = statZon;

            // The list is cleared in place because the adapter holds this same object; refilling
            // it and then notifying updates the grid.
            list.clear();

            getInstance(active_imp).funzioniUtili.CreaListaZoneEscludibiliFilter(list, filtro);
            // The adapter is created on the first call only; later calls hand over the refilled
            // list and notify the adapter of the change.
            if (adat == null) {
                adat = new ListaEscludiZonaAdapter(this, list);
                gridView.setAdapter(adat);
            } else {
                adat.objects = list;
                adat.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void ControlloZoneEscluse() {
        CreaListaZoneEscludibili();
    }

    @Override
    public void onResume() {
        super.onResume();

        // -1 means no unit is selected, so the selection screen opens with changeImp false and
        // this screen closes.
        if (active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
        } else {
            accessoryManager = getInstance(active_imp).accessoryManager();

            // Messages reach this screen only while it is attached; onPause detaches it.
            getInstance(active_imp).attach(handler);

            // checkLogin may finish this screen, but the list is still rebuilt afterwards.
            checkLogin();

            ControlloZoneEscluse();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is shared through a static field, so it is cancelled and nulled here, and the
        // pending zone is dropped.
        if (timersendcomm != null) {
            timersendcomm.cancel();
            timersendcomm = null;
        }
        posizione = -1;
        // Detaches only under the same active_imp check that guarded the attach in onResume.
        if (active_imp != -1)
            getInstance(active_imp).detach();
    }

    /**
     * Only messages with what == 0 are handled; their obj is cast to USBAccessoryManagerMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            final int val = message.arg1;
            if (message.what == 0) {
                switch (((USBAccessoryManagerMessage) message.obj).type) {
                    case READ: {
                        // Read packets are dropped while the accessory is not connected.
                        if (!accessoryManager.isConnected()) {
                            return;
                        }
                        final byte[] bMessage = ((USBAccessoryManagerMessage) message.obj).commandPacket;
                        final USBCombiManager instance = getInstance(active_imp);
                        // The first byte of the packet selects the command
                        switch ((bMessage[0] & 0xff)) {
                            case 0x07:
                                // In a 0x07 packet, a non-zero byte 1 means a transfer is running:
                                // byte 2 is the current count and byte 3 is the total. For
                                // example, bytes 07 01 03 0A show 3 and "/10" with the bar at 3 of
                                // 10. A zero in byte 1 closes the dialog and returns to
                                // MainActivity.
                                if ((bMessage[1] & 0xff) > 0) {
                                    int install = (bMessage[1] & 0xff);
                                    int currentC = (bMessage[2] & 0xff);
                                    int totalC = (bMessage[3] & 0xff);
                                    progressDialog.setTitle(getString(R.string.update));
                                    ProgressBar pg = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                    pg.setMax(totalC);
                                    pg.setProgress(currentC);
                                    ActivityEx.DialogAttesaDatiCentr(EscludiZoneActivity.this, progressDialog, install);
                                    TextView txt = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                    txt.setText(Integer.toString(currentC));
                                    String ss = "/" + Integer.toString(totalC);
                                    TextView txt2 = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                    txt2.setText(ss);
                                    progressDialog.show();
                                } else {
                                    progressDialog.dismiss();
                                    Context context = getApplicationContext();
                                    Intent it7 = new Intent(context, MainActivity.class);
                                    startActivity(it7);
                                    finish();
                                }
                                break;
                            case 0xf5: {
                                // When a 0x15 toggle is pending, the matching row takes its state
                                // from ZonaInclusa rather than from the early flip, and it
                                // receives titoloDiAttesa.
                                if (attesaCentraleCh > 0) {
                                    if (timersendcomm != null) {
                                        timersendcomm.cancel();
                                        timersendcomm.commandRun = false;
                                    }

                                    for (int i = 0; i < list.size(); i++) {
                                        ItemFunzioneChime item = (ItemFunzioneChime) list.get(i);
                                        int codice1 = item.getIndice();
                                        if (codice1 == attesaCentraleCh) {
                                            if (instance.datiImpianto.ZonaInclusa(item.getIndice()))
                                                item.setStato(1);
                                            else
                                                item.setStato(0);

                                            item.setTitolo(titoloDiAttesa);

                                            // getChildAt takes an index relative to the first
                                            // visible row. For item 12 with the first visible row
                                            // at 8, it reads child 4; for a row that is off
                                            // screen, it returns null.
                                            int visibleIndex = gridView.getFirstVisiblePosition();
                                            adat.getView(i, gridView.getChildAt(i - visibleIndex), gridView);
                                        }
                                    }
                                    attesaCentraleCh = 0;
                                    posizione = -1;

                                } else {
                                    if (timersendcomm != null) {
                                        timersendcomm.cancel();
                                        timersendcomm.commandRun = false;
                                    }

                                    // With no zone pending, only the title of the row at posizione
                                    // is updated, and only if posizione is set.
                                    if (posizione > -1) {
                                        for (int i = 0; i < list.size(); i++) {
                                            ItemFunzioneChime item = (ItemFunzioneChime) list.get(i);
                                            int codice1 = item.getIndice();
                                            if (codice1 == posizione) {
                                                item.setTitolo(titoloDiAttesa);

                                                int visibleIndex = gridView.getFirstVisiblePosition();
                                                adat.getView(i, gridView.getChildAt(i - visibleIndex), gridView);
                                            }
                                        }
                                        attesaCentraleCh = 0;
                                        posizione = -1;
                                    }
                                }
                            }
                            break;
                            case 0x0f:
                                // Refresh the included/excluded state of each zone
                                for (int i = 0; i < list.size(); i++) {
                                    ItemFunzioneChime item = (ItemFunzioneChime) list.get(i);
                                    int pos = item.getIndice();
                                    int sta = (instance.datiImpianto.ZonaInclusa(item.getIndice())) ? 1 : 0;
                                    if (item.getStato() != sta) {
                                        // A changed state is applied unless the row is the one at
                                        // posizione while the timer's commandRun is true. This
                                        // keeps a toggle in progress from being overwritten by the
                                        // unit's older state.
                                        if (pos != posizione || (posizione == pos && (timersendcomm == null || !timersendcomm.commandRun))) {
                                            item.setStato((instance.datiImpianto.ZonaInclusa(item.getIndice())) ? 1 : 0);
                                            int visibleIndex1 = gridView.getFirstVisiblePosition();
                                            adat.getView(i, gridView.getChildAt(i - visibleIndex1), gridView);
                                        }
                                    }
                                }
                                break;
                            case 0x15:
                                // Subcode 0 stops the timer and clears the pending zone, but only
                                // if one is pending.
                                if ((bMessage[1] & 0xff) == 0) {
                                    if (attesaCentraleCh > 0) {
                                        if (timersendcomm != null) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                        posizione = -1;
                                        attesaCentraleCh = 0;
                                    }
                                }
                                if ((bMessage[1] & 0xff) == 6) {
                                    // The zone index is read big-endian from bytes 2 and 3; for
                                    // example, 0x01 and 0x02 give 1 * 256 + 2 = 258.
                                    attesaCentraleCh = (bMessage[2] & 0xff) * 256 + (bMessage[3] & 0xff);
                                    if (attesaCentraleCh > 0) {
                                        for (int i = 0; i < list.size(); i++) {
                                            ItemFunzioneChime item = (ItemFunzioneChime) list.get(i);
                                            int codice1 = item.getIndice();
                                            if (codice1 == attesaCentraleCh) {
                                                // The matching row is flipped at once, before the
                                                // unit confirms; a later 0xf5 packet sets the row
                                                // from the stored state.
                                                if (item.getStato() == 0)
                                                    item.setStato(1);
                                                else
                                                    item.setStato(0);
                                                int visibleIndex = gridView.getFirstVisiblePosition();
                                                adat.getView(i, gridView.getChildAt(i - visibleIndex), gridView);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 0x0e:
                                if (instance.datiImpianto.AvvisoChime > 0) {
                                    // ZonaChime is 1-based: zone 3 reads datiZone[2] and
                                    // LabelZone[2]. A value of 0 leaves zoneSW at 0 and the name
                                    // empty.
                                    int zona = instance.datiImpianto.ZonaChime;

                                    int zoneSW = (zona > 0) ? instance.datiprog.datiZone[zona - 1].ZoneSW : 0;

                                    String nomezone = "";
                                    if (zona > 0) {
                                        if (instance.datiprog.LabelZone[zona - 1].length() > 0)
                                            nomezone = (instance.datiprog.LabelZone[zona - 1]).trim();
                                    }
                                    // A zone with an empty label is shown as the lblZona string
                                    // followed by zoneSW.
                                    if (nomezone.length() == 0) nomezone = getString(R.string.lblZona) + " " + Integer.toString(zoneSW);

                                    // The alert opens once per chime. When AvvisoChime drops back
                                    // to 0, the alert is dismissed and chimeBool is reset, so the
                                    // next chime can open it again.
                                    if (chimeBool) {
                                        chimeBool = false;
                                        AlertDialog.Builder adb = new AlertDialog.Builder(EscludiZoneActivity.this);
                                        adb.setTitle(getString(R.string.ChimeF));
                                        adb.setMessage(getString(R.string.Allarme) + " " + nomezone + "!");
                                        adb.setCancelable(true);
                                        chimeDialog = adb.create();
                                        chimeDialog.show();
                                    }
                                } else {
                                    if (!chimeBool) {
                                        chimeBool = true;
                                        chimeDialog.dismiss();
                                    }
                                }
                                break;
                            case 0x50: {
                                // 0x50 packets are passed, with the progress dialog, to
                                // ActivityEx.DialogAttesaReadDatiCentr.
                                ActivityEx.DialogAttesaReadDatiCentr(EscludiZoneActivity.this, bMessage, progressDialog);
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    break;
                    // Losing the connection sends the user back to MainActivity and closes this
                    // screen.
                    case DISCONNECTED:
                    case OFFLINE:
                        Intent aa = new Intent(EscludiZoneActivity.this, MainActivity.class);
                        startActivity(aa);
                        finish();
                        break;
                    case code_change:
                        // A changed code forces a new login, with a description explaining why.
                        final Intent intent = new Intent(EscludiZoneActivity.this, InserimentoCodiceInsDisActivity.class);
                        intent.putExtra("titolo", getString(R.string.insCode));
                        intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
                        intent.putExtra("tipo", "login");
                        startActivity(intent);
                        finish();
                        break;

                }
            }
        }
    };

}
