/*
 * Shows live camera video for the active plant and, beside it, quick panels of commands, scenarios
 * and stay/away buttons. Camera handling depends on modalitaCam: values 1 and 2 drive
 * CamereService.recordiaOption2, value 3 drives CamereService.recordiaOption, and value 4 drives
 * the per-camera list in CamereService.cams. onResume attaches the handler to USBCombiManager,
 * binds the layout to the camera objects on a background thread once CamereService.init clears,
 * and resets the quick-panel lists; onPause undoes the binding and detaches. Packets reaching the
 * handler refresh command states, build the quick lists once per resume, and drive the chime,
 * scenario-wait and data-transfer dialogs. dispatchTouchEvent sends touches to pinch-zoom and pan,
 * to PTZ swipe gestures, or to page swipes between camera groups, and DrawDots shows the current
 * page.
 */
package com.quarara.simplyaandroidcloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ListaStayAwayAdapter;
import com.quarara.simplyaandroidcloud.item.ItemComandi;
import com.quarara.simplyaandroidcloud.item.ItemComandoLuce;
import com.quarara.simplyaandroidcloud.item.ItemLuci;
import com.quarara.simplyaandroidcloud.item.ItemScenari;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnGlobalLayoutListener so it can register itself on linearWinVIdeo's ViewTreeObserver
 * whenever the video area may have changed size. Each registration fires once, because
 * onGlobalLayout unregisters itself after it has sized the cameras, unless it returns early.
 */
@SuppressWarnings("deprecation")
public class VideoLiveActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Tag for the onPause and onResume lifecycle log lines and for the exception logged at the end
     * of onResume.
     */
    private static final String LOG_TAG = "CombiPad";
    /**
     * Set to the newest instance in onCreate and used only by the static closeMe, which finishes
     * whichever instance was created last.
     */
    static Activity me;
    /**
     * True while the window carries FLAG_FULLSCREEN and the page dots are hidden; only the
     * fullscreenBtn click listener flips it.
     */
    public boolean fullscreenEnabled = false;
    /**
     * Hidden in onCreate. onResume reparents it into the active camera container.
     * dispatchTouchEvent hands every touch near it straight to the normal dispatch, so it stays
     * clickable over the video.
     */
    public Button fullscreenBtn;
    /**
     * Bound to R.id.ptzView and hidden in onCreate. Touch routing reads its visibility, its
     * listpreset and its btnpreset to choose between PTZ gestures, local zoom and normal dispatch.
     */
    public viewPtz ptz;

    /**
     * Taken from the active plant in onResume. The handler and every send path check isConnected
     * on it before reading or writing, so it must be assigned before any packet or click arrives.
     */
    private DatiManager accessoryManager;
    /**
     * Full command and light list rebuilt from funzioniUtili on the first 0x0e packet. It is used
     * only to find the items whose index matches a stored quick-command row.
     */
    List listaComandi;
    List listaScenari;
    AlertDialog dialog;
    /**
     * indiceStay, indiceAway and the two titles come from columns 9, 12, 7 and 10 of the
     * getImpTecn row in onResume. An empty title means that button is not offered.
     */
    int indiceStay;
    int indiceAway;
    String titoloStay;
    String titoloAway;
    /**
     * Quick commands and quick scenarios actually shown. onResume recreates both as empty lists,
     * and the handler fills them once per resume from the database.
     */
    List listacomRap;
    List listaSceRap;

    // controllo attesa comando
    boolean attesa1 = false;
    /**
     * Holds byte 2 of the last 0x15/0x05 wait packet, a one-based command number. The matching
     * quick item therefore has index attesaComando - 1. The attesa1 flag just above is true while
     * that item shows the wait placeholder.
     */
    int attesaComando;
    /**
     * Title of the waiting quick command, saved so that the 0x15/0x00 packet can put it back in
     * place of the placeholder.
     */
    String titoloAttesaComando;
    /**
     * True between a 0x15/0x0f packet, which opens the scenario-running dialog, and the 0x15/0x00
     * packet that closes it and shows the "executed" toast.
     */
    boolean attesa10 = false;
    /**
     * True when no chime dialog is open. Repeated 0x0e packets with an active chime therefore
     * create only one dialog, and a new one can only appear after a packet with AvvisoChime at
     * zero resets this flag.
     */
    boolean chimeBool = true;
    /**
     * Custom dialog built from dialog_attesa_dati_centrale in onCreate. 0x07 packets update its
     * progress bar and counters, and 0x50 packets are handed to ActivityEx together with it.
     */
    Dialog progressDialog;
    Dialog chimeDialog;
    /**
     * Receives packets from the USBCombiManager it is attached to in onResume, and also runs the
     * delayed tasks posted by this class. The no-argument Handler binds to the Looper of the
     * thread that constructs the Activity, which is the main thread, so every branch below may
     * touch views directly.
     */
    public Handler handler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            // Locks on the handler object itself, so packet handling never overlaps with other
            // code holding the same lock.
            synchronized (handler) {

                // Only what == 0 carries a USBAccessoryManagerMessage. Any other message code
                // falls through without effect.
                if (msg.what == 0) {

                    // Only READ messages are processed; every other message type hits the empty
                    // default.
                    switch (((USBAccessoryManagerMessage) msg.obj).type) {
                        // Returns before anything else when the accessory has disconnected, so a
                        // stale packet cannot change the lists or open dialogs.
                        case READ:

                            // se non ho il dispositivo attaccato esco
                            if (!accessoryManager.isConnected()) return;

                            // get the new data packet
                            byte[] commandPacket = ((USBAccessoryManagerMessage) msg.obj).commandPacket;

                            // aggiorna asks for the quick-command views to be rebuilt and
                            // aggiornaScenari for the quick-scenario views. Both are decided per
                            // packet and acted on after the switch.
                            boolean aggiorna = false, aggiornaScenari = false;

                            // Byte 0 selects the packet kind, and later bytes are read as unsigned
                            // with & 0xff. All case labels are below 0x80, so they match even
                            // though Java bytes are signed.
                            switch (commandPacket[0]) {

                                // status
                                case 0x08:
                                    // Output-state packet: re-reads the bits of outputs whose
                                    // index is below Max_Uscite, and asks for a rebuild only if
                                    // some item changed.
                                    if (!listacomRap.isEmpty()) aggiorna = ComandUpdateStatus();
                                    break;

                                // command status
                                case 0x09:
                                    // Actuator-state packet: re-reads entries at or above
                                    // Max_Uscite from StatoComandiAttuatori.
                                    if (!listacomRap.isEmpty()) aggiorna = ComandUpdateCommStatus();
                                    break;

                                // Besides the chime, this packet is the trigger for building the
                                // quick lists. Until the first 0x0e arrives after onResume, the
                                // quick command and scenario panels stay empty.
                                case 0x0e:

                                    // attesa armatura zona
                                    String labelInfoChime2 = "";
                                    // AvvisoChime above zero means a chime is active. ZonaChime is
                                    // a one-based zone number, and zero means no zone is known, in
                                    // which case Zone stays 0 below.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                        int ZoneNum = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                        // ZoneNum - 1 turns the one-based zone into an array
                                        // index; the ZoneNum > 0 guard avoids index -1. For
                                        // example, ZonaChime 3 reads datiZone[2].ZoneSW.
                                        int Zone = ZoneNum > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[ZoneNum - 1].ZoneSW : 0;

                                        // The length test runs before trim, so a label of only
                                        // spaces trims to an empty string and then takes the
                                        // fallback built from lblZona and the zone number, for
                                        // example "Zone 7" style text.
                                        if (ZoneNum > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[ZoneNum - 1].length() > 0)
                                            labelInfoChime2 = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[ZoneNum - 1].trim();

                                        // zona senza label
                                        if (labelInfoChime2.length() == 0)
                                            labelInfoChime2 = getString(R.string.lblZona) + " " + Integer.toString(Zone);

                                        // visualizzo chime
                                        if (chimeBool) {
                                            // Cleared before the dialog is built, so a second 0x0e
                                            // packet that arrives while this one is being shown
                                            // will not open another dialog.
                                            chimeBool = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(VideoLiveActivity.this);
                                            builder.setTitle(getString(R.string.ChimeF));
                                            builder.setMessage(getString(R.string.Allarme) + " " + labelInfoChime2 + "!");
                                            // The user may dismiss the dialog. chimeBool then
                                            // stays false, so the chime will not reappear until a
                                            // packet with no active chime resets the flag.
                                            builder.setCancelable(true);
                                            chimeDialog = builder.create();
                                            chimeDialog.show();
                                        }
                                    } else {
                                        // Runs when the chime has cleared and a dialog was opened.
                                        // It resets the flag and closes that dialog. chimeDialog
                                        // starts as a plain Dialog from onCreate, so it is never
                                        // null here.
                                        if (!chimeBool) {
                                            chimeBool = true;
                                            chimeDialog.dismiss();

                                        }
                                    }

                                    // preparo i comandi rapidi
                                    if (comandiRapidiBool) {
                                        // The flag is cleared before the database work. The build
                                        // therefore runs at most once per onResume, even if it
                                        // throws part way.
                                        comandiRapidiBool = false;
                                        // A fresh MyDatabase is opened for this build and closed
                                        // after it, whether or not any row matched.
                                        MyDatabase database = new MyDatabase(VideoLiveActivity.this);
                                        database.open();
                                        Log.v("ComandiRapidi", "Sto leggendo dal DB!!!!!!!!!!!!!!!!!!!!!!!!!");

                                        // comandi rapidi
                                        if (MainActivity.countAndClose(database.fetchComandiRapidi(USBCombiManager.active_imp)) != 0) {
                                            // The result of the count query goes to
                                            // MainActivity.countAndClose, and the full list is
                                            // built only when that count is non-zero. The list
                                            // holds both command items and light items, filled in
                                            // that order with first argument 0.
                                            listaComandi = new LinkedList<ItemComandoLuce>();
                                            try {

                                                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(0, listaComandi);
                                                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(0, listaComandi);

                                                // With no commands or lights defined for the plant,
                                                // no quick item can match, so the second query is
                                                // skipped.
                                                if (!listaComandi.isEmpty()) {
                                                    // For each stored index, in database order, every
                                                    // item with that getIndice is copied into
                                                    // listacomRap. Rows that match no item add nothing,
                                                    // and the panel follows the database order.
                                                    Cursor ducumentiOnDb = database.fetchComandiRapidi(USBCombiManager.active_imp);
                                                    while (ducumentiOnDb.moveToNext()) {
                                                        int index = ducumentiOnDb.getInt(0);

                                                        for (Iterator i = listaComandi.iterator(); i.hasNext(); ) {
                                                            ItemComandoLuce item = (ItemComandoLuce) i.next();
                                                            if (item.getIndice() == index) {
                                                                aggiorna = true;
                                                                // The two copy constructors take their arguments in
                                                                // different orders: ItemComandi takes index before
                                                                // seek bar, while ItemLuci takes seek bar before
                                                                // index. Keep this in mind when editing either call.
                                                                if (item instanceof ItemComandi)
                                                                    listacomRap.add(new ItemComandi(item.getTitolo(), item.getTipoComando(), item.getIndice(), ((ItemComandi) item).getSeekBar(), ((ItemComandi) item).getPotenza(), ((ItemComandi) item).getIsTapparella()));
                                                                else
                                                                    listacomRap.add(new ItemLuci(item.getTitolo(), item.getTipoComando(), ((ItemLuci) item).getSeekBar(), item.getIndice(), ((ItemLuci) item).getPotenza()));
                                                            }
                                                        }
                                                    }
                                                    // Closes the cursor, which is opened only inside
                                                    // this non-empty branch.
                                                    ducumentiOnDb.close();
                                                }
                                            } catch (Exception e) {
                                                // Any failure is only printed. listacomRap may be
                                                // left partly filled, and aggiorna may already be
                                                // true, so the partial list is still drawn.
                                                e.printStackTrace();
                                            }
                                        }

                                        database.close();
                                    }

                                    // preparo gli scenari rapidi
                                    if (scenariRapidiBool) {
                                        // Same one-shot rule as for commands, applied to the quick
                                        // scenarios, with the same open-then-close use of the
                                        // database.
                                        scenariRapidiBool = false;
                                        MyDatabase database = new MyDatabase(VideoLiveActivity.this);
                                        database.open();

                                        // scenari rapidi
                                        if (MainActivity.countAndClose(database.fetchScenariRapidi(USBCombiManager.active_imp)) != 0) {
                                            try {
                                                // Built from funzioniUtili.CreaListaScenari and used
                                                // only for matching against the stored
                                                // quick-scenario indices.
                                                listaScenari = new LinkedList<ItemScenari>();
                                                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaScenari(listaScenari);

                                                if (!listaScenari.isEmpty()) {
                                                    // Each stored index copies the matching scenario's
                                                    // title, icon and index into listaSceRap and asks
                                                    // for the scenario views to be rebuilt.
                                                    Cursor ducumentiOnDb = database.fetchScenariRapidi(USBCombiManager.active_imp);
                                                    while (ducumentiOnDb.moveToNext()) {
                                                        int index = ducumentiOnDb.getInt(0);
                                                        for (Iterator i = listaScenari.iterator(); i.hasNext(); ) {
                                                            ItemScenari item = (ItemScenari) i.next();
                                                            if (item.getIndice() == index) {
                                                                listaSceRap.add(new ItemScenari(item.getTitolo(), item.getIcona(), item.getIndice()));
                                                                aggiornaScenari = true;
                                                            }
                                                        }
                                                    }
                                                    // Closed inside the branch that opened it.
                                                    ducumentiOnDb.close();
                                                }
                                            } catch (Exception e) {
                                                // As with commands, the failure is printed, and a
                                                // partial scenario list is still drawn if
                                                // aggiornaScenari was already set.
                                                e.printStackTrace();
                                            }
                                        }

                                        database.close();
                                    }
                                    // The 0x0e packet ends here, but the panel reconciliation
                                    // after the switch still runs for it.
                                    break;

                                // msg attesa scenario
                                case 0x15:

                                    // esecuzione scenario
                                    if ((commandPacket[1] & 0xff) == 0x0f) {
                                        // Sub-code 0x0f in byte 1 shows the shared wait dialog
                                        // with the name of the scenario being run. attesa10 then
                                        // records that this dialog must be closed by the later
                                        // 0x00 sub-code.
                                        progressDialog2.setTitle(MainActivity.scenarioInEsecuzione);
                                        progressDialog2.setMessage(getString(R.string.scenarioWaitExec));
                                        progressDialog2.show();
                                        attesa10 = true;
                                    }

                                    // controllo attesa comando
                                    if ((commandPacket[1] & 0xff) == 0x05) {
                                        // Byte 2 is cast as a signed value, so command numbers
                                        // from 0x80 upward become negative here and fail the > 0
                                        // test below.
                                        attesaComando = (int) commandPacket[2];

                                        // Only the first wait packet swaps the title. While
                                        // attesa1 is true, repeated 0x05 packets leave the saved
                                        // title and the placeholder untouched.
                                        if (commandPacket[2] > 0 && attesa1 == false) {
                                            for (Iterator i = listacomRap.iterator(); i.hasNext(); ) {
                                                ItemComandoLuce item = (ItemComandoLuce) i.next();

                                                // Byte 2 is one-based; for example, byte 2 = 5 marks
                                                // the quick item whose index is 4.
                                                if (item.getIndice() == (commandPacket[2] - 1)) {
                                                    // Saves the current title before the placeholder
                                                    // replaces it, so the 0x00 sub-code can restore it
                                                    // later.
                                                    if (item.getTitolo() != getString(R.string.PleaseWait2) + "...") {
                                                        titoloAttesaComando = item.getTitolo();
                                                    }
                                                    // The placeholder is PleaseWait2 followed by "...".
                                                    // setViewComRap recognises this exact text and
                                                    // paints it yellow.
                                                    item.setTitolo(getString(R.string.PleaseWait2) + "...");

                                                    attesa1 = true;
                                                }
                                            }

                                            // Set whenever a new wait starts, even if no quick
                                            // item matched byte 2, so the panel is rebuilt anyway.
                                            aggiorna = true;
                                        }
                                    }

                                    // attesaModalita
                                    if ((commandPacket[1] & 0xff) == 0x00) {

                                        // messaggio product dialog
                                        if (attesa10) {
                                            // Closes the scenario dialog only when a 0x0f packet
                                            // opened it. A dialog shown directly by a scenario
                                            // click is closed here only if a 0x0f arrived in
                                            // between.
                                            attesa10 = false;
                                            progressDialog2.dismiss();
                                            Toast toast = Toast.makeText(VideoLiveActivity.this, MainActivity.scenarioInEsecuzione + " " + getString(R.string.exec), Toast.LENGTH_LONG);
                                            toast.setGravity(android.view.Gravity.CENTER, 0, 0);
                                            toast.show();
                                            // Cleared after the toast has used it, so the next
                                            // 0x0f packet shows an empty title until a new
                                            // scenario is chosen.
                                            MainActivity.scenarioInEsecuzione = "";
                                        }

                                        // Puts back the saved title on the item whose index is
                                        // attesaComando - 1, then asks for a rebuild so the
                                        // placeholder disappears.
                                        if (attesa1) {
                                            attesa1 = false;
                                            for (Iterator i = listacomRap.iterator(); i.hasNext(); ) {
                                                ItemComandoLuce itemLuce = (ItemComandoLuce) i.next();
                                                if (itemLuce.getIndice() == (attesaComando - 1)) {

                                                    itemLuce.setTitolo(titoloAttesaComando);
                                                    aggiorna = true;
                                                }
                                            }
                                        }
                                    }

                                    break;

                                // attesa ricezione stypes
                                case 0x07:

                                    // ricevo i dati
                                    if ((commandPacket[1] & 0xff) > 0) {
                                        // Byte 1 is the data type being received, byte 2 the
                                        // current packet and byte 3 the total. For example, bytes
                                        // 07 03 05 14 hex give type 3, a bar at 5 of 20, and the
                                        // labels "5" and "/20".
                                        int idTipo = (commandPacket[1] & 0xff);
                                        int pac = (commandPacket[2] & 0xff);
                                        int total = (commandPacket[3] & 0xff);

                                        // The progress views belong to the dialog's own layout, so
                                        // they are looked up on progressDialog rather than on the
                                        // Activity.
                                        ProgressBar pb = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                        pb.setMax(total);
                                        pb.setProgress(pac);

                                        // ActivityEx.DialogAttesaDatiCentr receives the dialog and
                                        // the type id before the counters are written and the
                                        // dialog is shown.
                                        ActivityEx.DialogAttesaDatiCentr(VideoLiveActivity.this, progressDialog, idTipo);

                                        // datoCorrente
                                        TextView dataArrived = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                        dataArrived.setText(Integer.toString((pac)));

                                        TextView dataTotal = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                        String text = "/" + Integer.toString((total));
                                        dataTotal.setText(text);

                                        // show is called on every packet of the transfer. When the
                                        // dialog is already visible this only keeps it up.
                                        progressDialog.show();
                                    } else {
                                        // A byte 1 of zero ends the transfer and closes the
                                        // dialog.
                                        progressDialog.dismiss();
                                    }

                                    break;

                                // attesa datiCentr
                                case 0x50:
                                    // The whole packet goes to
                                    // ActivityEx.DialogAttesaReadDatiCentr together with
                                    // progressDialog; nothing else here reacts to 0x50.
                                    ActivityEx.DialogAttesaReadDatiCentr(VideoLiveActivity.this, commandPacket, progressDialog);
                                    break;

                                default:
                                    break;
                            }

                            MyDatabase database = new MyDatabase(VideoLiveActivity.this);
                            database.open();

                            // Every READ packet, whatever its type, reaches this reconciliation.
                            // ok starts true when either a stay or an away title is configured,
                            // and it finally decides whether the quick-access container comRapLl
                            // is shown in portrait.
                            boolean ok = false;
                            if (titoloStay.equals("") && titoloAway.equals("")) ok = false;
                            else ok = true;

                            // Before a rebuild, both state passes run again, so each view is drawn
                            // with the current output or actuator state as well as any placeholder
                            // title.
                            if (aggiorna) {
                                ComandUpdateStatus();
                                ComandUpdateCommStatus();
                                // Only the portrait LinearLayout is rebuilt here, discarding the
                                // old views and inflating one view per quick item through
                                // setViewComRap.
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    comRapLvPort.removeAllViews();
                                    for (Iterator i = listacomRap.iterator(); i.hasNext(); ) {
                                        ItemComandoLuce itemLuce = (ItemComandoLuce) i.next();
                                        comRapLvPort.addView(setViewComRap(itemLuce));
                                    }
                                    comRapLvPort.setVisibility(View.VISIBLE);
                                }
                                // A rebuild implies at least one panel has content, so the
                                // container must stay visible.
                                ok = true;
                            } else {
                                // With nothing to rebuild, an empty list hides the commands area
                                // for the current orientation, while a non-empty list keeps ok
                                // true.
                                if (listacomRap.isEmpty()) {
                                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        comRapLvPort.setVisibility(View.GONE);
                                    } else comRapLv.setVisibility(View.GONE);
                                } else ok = true;
                            }

                            // riempio la view dei scenari rapidi
                            if (aggiornaScenari) {
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    sceRapLvPort.removeAllViews();
                                    for (Iterator i = listaSceRap.iterator(); i.hasNext(); ) {
                                        ItemScenari itemScenario = (ItemScenari) i.next();
                                        sceRapLvPort.addView(setViewScenari(itemScenario));
                                    }
                                    sceRapLvPort.setVisibility(View.VISIBLE);
                                }
                                ok = true;
                            } else {
                                // Hides the scenario area for the current orientation only when no
                                // quick scenario exists.
                                if (listaSceRap.isEmpty()) {
                                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        sceRapLvPort.setVisibility(View.GONE);
                                    } else scenariRapLv.setVisibility(View.GONE);
                                } else ok = true;
                            }

                            // Showing or hiding comRapLl changes the space left for the video. The
                            // layout listener is therefore registered again, but only when the
                            // visibility really changes, so onGlobalLayout resizes the cameras
                            // once after the next layout pass.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                if (ok) {
                                    if (comRapLl.getVisibility() != View.VISIBLE) {
                                        comRapLl.setVisibility(View.VISIBLE);
                                        linearWinVIdeo.getViewTreeObserver().addOnGlobalLayoutListener(VideoLiveActivity.this);
                                    }
                                } else {
                                    if (comRapLl.getVisibility() != View.GONE) {
                                        comRapLl.setVisibility(View.GONE);
                                        linearWinVIdeo.getViewTreeObserver().addOnGlobalLayoutListener(VideoLiveActivity.this);
                                    }
                                }
                            }

                            database.close();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * ViewPump
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPumpContextWrapper so that view inflation in this
        // Activity goes through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Opens a drop-down under v listing camera names. Choosing entry position shows that camera
     * alone, using the one-based number position + 1 in both camera modes.
     */
    private void showListaCam(final View v, ArrayList<String> list) {
        final PopupWindow popup = new PopupWindow(this);

        // Copies the names into a new list, so the adapter never holds the caller's list.
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            values.add(list.get(i));
        }

        // Built-in one-line drop-down rows, one per name, in the order given.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, values);
        final ListView mListView = new ListView(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Modes 1 and 2 act only when recordiaOption2 reports a positive statoRecordia,
                // which this class treats as the camera count.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
                    if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0) {
                        // The wait dialog stays up until the UI-thread part below calls
                        // waitGst(false).
                        waitGst(true);

                        // camS is one-based, so the first row selects camera 1.
                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS = position + 1;
                        // stop runs on a worker thread. The rest of the restart is sent back to
                        // the UI thread because it resizes and starts views.
                        Runnable redraw = new Runnable() {
                            public void run() {
                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).stop();

                                // Uses the instance registered by CombiTablet.setVideoLiveInstance
                                // in onResume, which onPause and reload clear.
                                CombiTablet.getVideoLiveInstance().runOnUiThread(new Runnable() {
                                    public void run() {

                                        // Switches to single view on the chosen camera and records
                                        // it as lastcamS before sizing and starting the streams.
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).setQuad(1, CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS);
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).lastcamS = CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS;

                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).SetDimCams();
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).startcams();

                                        // npage is the ceiling of cameras / quad, and pagen is the
                                        // ceiling of camS / quad, both using quad as it stands
                                        // after setQuad. For example, 7 cameras with quad 4 give 2
                                        // pages, and camS 5 is on page 2.
                                        int len = CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia;
                                        int npage = len / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (len % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);
                                        int pagen = CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);

                                        // Redraws the page dots, then closes the popup; this only
                                        // happens once the restart has completed.
                                        DrawDots(npage, pagen);
                                        popup.dismiss();

                                        CombiTablet.getVideoLiveInstance().waitGst(false);
                                    }
                                });
                            }
                        };

                        // A plain thread per selection; nothing prevents two selections from
                        // overlapping if the user picks again quickly.
                        Thread t = new Thread(redraw);
                        t.start();

                    }
                // Mode 4 switches synchronously on the UI thread. waitGstTimer shows the wait
                // dialog for 2000 ms instead of waiting for a callback.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
                    int realquad = 1;
                    // CamereService.ncam is one-based, like camS.
                    CamereService.ncam = position + 1;

                    waitGstTimer();
                    // realquad 1 puts the cameras of the active plant into single view around
                    // ncam.
                    CamereService.setQuad(realquad, CamereService.cams.get(USBCombiManager.active_imp));
                    int on = CamereService.CalcCamOn(CamereService.cams.get(USBCombiManager.active_imp));
                    // total is the ceiling of the cameras CalcCamOn reports divided by quad, and
                    // start is the page holding ncam. For example, 5 cameras with quad 1 and ncam
                    // 3 give 5 dots with the third one selected.
                    int total = on / CamereService.quad + (on % CamereService.quad == 0 ? 0 : 1);
                    int start = CamereService.ncam / CamereService.quad + (CamereService.ncam % CamereService.quad == 0 ? 0 : 1);
                    DrawDots(total, start);
                    popup.dismiss();
                }

            }
        });

        // Fixed width of 350 pixels. The popup is anchored directly below v with no offset.
        popup.setFocusable(true);
        popup.setWidth(350);
        popup.setContentView(mListView);
        popup.showAsDropDown(v, 0, 0);
    }

    /**
     * Runs after a layout pass once it has been registered. It stores the video area size in
     * CamereService and resizes or restarts the streams for the current mode.
     */
    @Override
    public void onGlobalLayout() {

        Log.e("globalay", "enter");
        // While the camera service is still initialising, it returns before the removal at the
        // end. The listener therefore stays registered and tries again on the next layout.
        if (CamereService.init) return;
        // Width and height of linearWinVIdeo as just laid out, published as CamereService.contentW
        // and contentH.
        CamereService.contentW = linearWinVIdeo.getWidth();
        CamereService.contentH = linearWinVIdeo.getHeight();

        // Modes 1 and 2 restart only when onResume has already bound contentGlobal and conten1.
        // After onPause has nulled conten1, nothing is restarted until the views are bound again.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2) {
            if (CamereService.recordiaOption2.get(USBCombiManager.active_imp) == null) return;
            if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0) {

                // The restart keeps the current quad and camS; only the dimensions change.
                if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal != null) {
                    if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten1 != null) {

                        Log.e("globalay", "enterreload");
                        // A missing recordiaOption2 for the plant also returns before the removal,
                        // leaving the listener registered.
                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).stop();

                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).setQuad
                                (CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad,
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS);
                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).SetDimCams();
                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).startcams();
                    }
                }
            }

        }
        // Mode 4 only resizes the attached camera views, with no stop or start.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
            CamereService.SetDimCams(CamereService.cams.get(USBCombiManager.active_imp));
        }

        // removeOnGlobalLayoutListener exists from API 16. Older releases only have the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            linearWinVIdeo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            linearWinVIdeo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }


    }

    /**
     * super finishes this Activity; MainActivity is then started explicitly, so back always leads
     * there.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called again after super has already finished the Activity.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    /**
     * When start-code protection is on and more than 900000 ms (15 minutes) have passed since
     * lastLogin, the Activity hands over to the code-entry screen and finishes.
     */
    void checkLogin() {
        // The "cam" extra, or -1 when absent, is forwarded as "camlive" so the same camera can be
        // reopened after login.
        int reloadCam = getIntent().getIntExtra("cam", -1);
        if (USBCombiManager.enableStartCode == true) {
            // lastLogin is compared with wall-clock time. For example, a login 16 minutes ago
            // gives 960000 > 900000 and forces the code screen.
            if ((System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > 900000L) {
                Intent k = new Intent(this, InserimentoCodiceInsDisActivity.class);
                k.putExtra("titolo", getString(R.string.insCode));
                k.putExtra("tipo", "login");
                if (reloadCam != -1)
                    k.putExtra("camlive", reloadCam);
                startActivity(k);
                // finish does not stop the caller. onResume continues after checkLogin returns and
                // still starts the camera thread.
                finish();
            }
        }
    }

    /**
     * The container measured by onGlobalLayout and observed for layout changes.
     */
    public LinearLayout linearWinVIdeo;
    public LinearLayout comRapLiLan;
    /**
     * Wraps the quick-access panels. Its visibility changes the room left for the video, which is
     * why each change re-registers the layout listener.
     */
    public LinearLayout comRapLl;
    /**
     * Holds the single/dual/quad buttons. onResume shows it only in portrait and only when
     * modalitaCam is not 3.
     */
    public LinearLayout seqquadcommand;
    /**
     * The three ListViews serve the landscape layout and the LinearLayouts declared below serve
     * portrait. Most code picks one set by the current orientation.
     */
    ListView comRapLv;
    ListView stayawayRapLv;
    ListView scenariRapLv;
    /**
     * Set true by onResume and consumed by the first 0x0e packet, which builds the quick commands
     * and quick scenarios respectively.
     */
    boolean comandiRapidiBool;
    boolean scenariRapidiBool;
    /**
     * Portrait containers filled view by view through setViewScenari, setViewComRap and
     * setViewStay.
     */
    LinearLayout sceRapLvPort;
    LinearLayout comRapLvPort;
    LinearLayout stayawayRapLvPort;

    /**
     * Binds the views, creates the three dialogs and wires the fullscreen and quad buttons. Camera
     * binding itself waits for onResume.
     */
    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any touch can arrive, because setZoomable and ptzMoveGesture both feed it
        // every event.
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());


        // Assigned before setContentView, so closeMe can reach this instance from the moment it
        // exists.
        me = this;
        setContentView(R.layout.activity_video_quad);

        comRapLiLan = (LinearLayout) findViewById(R.id.LinearLayout_accessi_rapidi);
        comRapLl = (LinearLayout) findViewById(R.id.LinearLayout_comandi_rapidi);
        seqquadcommand = findViewById(R.id.LinearLayout_setquad);
        comRapLv = (ListView) findViewById(R.id.ListView_ComandiRapidi);
        stayawayRapLv = (ListView) findViewById(R.id.ListView_StayAway);
        scenariRapLv = (ListView) findViewById(R.id.ListView_ScenariRapidi);
        sceRapLvPort = (LinearLayout) findViewById(R.id.LinearLayout_ScenariRapidi);
        comRapLvPort = (LinearLayout) findViewById(R.id.LinearLayout_ComandiRapidi);
        stayawayRapLvPort = (LinearLayout) findViewById(R.id.LinearLayout_StayAway);
        // A single wait dialog shared by waitGst, waitGstTimer, the scenario packets, the scenario
        // clicks and ListaStayAwayAdapter.
        progressDialog2 = new ProgressDialog(VideoLiveActivity.this, R.style.AlertDialog_Theme);
        // The data-transfer dialog gets its layout here, so the handler can look up the progress
        // bar and counters inside it.
        progressDialog = new Dialog(this);
        progressDialog.setTitle(getString(R.string.update));
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        // Gives chimeDialog a non-null value, so a dismiss before any chime has been shown has an
        // object to act on.
        chimeDialog = new Dialog(this);

        // ActivityEx.ActivityCreate receives this Activity after the dialogs exist and before the
        // PTZ and camera views are wired.
        ActivityEx.ActivityCreate(this);
        ptz = findViewById(R.id.ptzView);
        // PTZ controls start hidden; touch routing treats a hidden PTZ view as a request for local
        // pinch zoom.
        ptz.setVisibility(View.GONE);

        fullscreenBtn = (Button) findViewById(R.id.fullscreenBtn);
        // Hidden until a camera mode reparents it in onResume.
        fullscreenBtn.setVisibility(View.GONE);
        // Toggling fullscreen changes the video area, so the cameras are resized in place
        // afterwards without stopping the streams.
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout divpoint = (LinearLayout) VideoLiveActivity.this.findViewById(R.id.dotslayout);
                // The page dots are hidden in fullscreen and shown again when fullscreen is turned
                // off.
                if (fullscreenEnabled == true) {
                    fullscreenEnabled = false;
                    fullscreenBtn.setBackgroundResource(R.drawable.fullscreenoff);
                    VideoLiveActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    divpoint.setVisibility(View.VISIBLE);
                } else {
                    fullscreenEnabled = true;
                    fullscreenBtn.setBackgroundResource(R.drawable.fullscreenon);
                    VideoLiveActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    divpoint.setVisibility(View.GONE);
                }
                // Modes 1 and 2 resize only when onResume has bound contentGlobal and conten1, the
                // same guard onGlobalLayout uses.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2) {
                    if ((CamereService.recordiaOption2.get(USBCombiManager.active_imp) == null))
                        return;
                    if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0) {
                        if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal != null) {
                            if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten1 != null) {
                                Log.e("globalay", "enterreload");
                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).SetDimCams();
                            }
                        }
                    }
                }

                // Mode 4 resizes every attached camera view of the active plant.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
                    CamereService.SetDimCams(CamereService.cams.get(USBCombiManager.active_imp));
                }
            }
        });

        linearWinVIdeo = (LinearLayout) findViewById(R.id.WinVideo);

        // First registration. onGlobalLayout keeps retrying on later layouts until the camera
        // service has finished initialising.
        linearWinVIdeo.getViewTreeObserver().addOnGlobalLayoutListener(this);


        // imageView5, imageView4 and imageView3 set 1, 2 and 4 cameras per page respectively. All
        // three follow the same stop, set, size, start and redraw sequence.
        findViewById(R.id.imageView5).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Modes 1 and 2 restart the streams on a worker thread, as showListaCam does, but
                // keep the current camS and only change the layout.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
                    if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0) {
                        waitGst(true);

                        Runnable redraw = new Runnable() {
                            public void run() {
                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).stop();

                                CombiTablet.getVideoLiveInstance().runOnUiThread(new Runnable() {
                                    public void run() {

                                        // setQuad receives the current camS, so the selected
                                        // camera stays on screen when the layout changes.
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).setQuad(1, CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS);
                                        // lastquad records the chosen layout, here 1.
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).lastquad = 1;
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).SetDimCams();
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).startcams();

                                        int len = CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia;
                                        int npage = len / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (len % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);
                                        int pagen = CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);

                                        DrawDots(npage, pagen);

                                        CombiTablet.getVideoLiveInstance().waitGst(false);
                                    }
                                });
                            }
                        };

                        Thread t = new Thread(redraw);
                        t.start();

                    }
                // Mode 4 applies the layout synchronously and shows the timed wait dialog.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
                    int realquad = 1;
                    CamereService.ncam = CamereService.ncam;

                    waitGstTimer();
                    CamereService.setQuad(realquad, CamereService.cams.get(USBCombiManager.active_imp));
                    int on = CamereService.CalcCamOn(CamereService.cams.get(USBCombiManager.active_imp));
                    int total = on / CamereService.quad + (on % CamereService.quad == 0 ? 0 : 1);
                    int start = CamereService.ncam / CamereService.quad + (CamereService.ncam % CamereService.quad == 0 ? 0 : 1);
                    DrawDots(total, start);
                }
            }
        });

        // Two-per-page layout; the mode 1 and 2 path stores lastquad = 2.
        findViewById(R.id.imageView4).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
                    if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0) {
                        waitGst(true);

                        Runnable redraw = new Runnable() {
                            public void run() {
                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).stop();

                                CombiTablet.getVideoLiveInstance().runOnUiThread(new Runnable() {
                                    public void run() {

                                        // Same restart as the single-camera button, with 2 passed
                                        // to setQuad.
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).setQuad(2, CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS);
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).lastquad = 2;


                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).SetDimCams();
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).startcams();
                                        int len = CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia;
                                        int npage = len / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (len % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);
                                        int pagen = CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);

                                        DrawDots(npage, pagen);

                                        CombiTablet.getVideoLiveInstance().waitGst(false);
                                    }
                                });
                            }
                        };

                        Thread t = new Thread(redraw);
                        t.start();

                    }
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
                    // Mode 4 with two cameras per page; the dots become the ceiling of cameras on
                    // / 2.
                    int realquad = 2;
                    CamereService.ncam = CamereService.ncam;

                    waitGstTimer();
                    CamereService.setQuad(realquad, CamereService.cams.get(USBCombiManager.active_imp));
                    int on = CamereService.CalcCamOn(CamereService.cams.get(USBCombiManager.active_imp));
                    int total = on / CamereService.quad + (on % CamereService.quad == 0 ? 0 : 1);
                    int start = CamereService.ncam / CamereService.quad + (CamereService.ncam % CamereService.quad == 0 ? 0 : 1);
                    DrawDots(total, start);
                }
            }
        });

        // Four-per-page layout, otherwise identical to the single and dual buttons.
        findViewById(R.id.imageView3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
                    if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0) {
                        waitGst(true);

                        Runnable redraw = new Runnable() {
                            public void run() {
                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).stop();

                                CombiTablet.getVideoLiveInstance().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Same sequence as the other quad buttons, with 4 passed
                                        // to setQuad; lastquad becomes 4.
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).setQuad(4, CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS);
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).lastquad = 4;

                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).SetDimCams();
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).startcams();
                                        int len = CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia;
                                        int npage = len / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (len % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);
                                        int pagen = CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);
                                        DrawDots(npage, pagen);
                                        CombiTablet.getVideoLiveInstance().waitGst(false);
                                    }
                                });
                            }
                        };

                        Thread t = new Thread(redraw);
                        t.start();

                    }
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
                    // Mode 4 with four per page. For example, 6 cameras on give 2 dots, and ncam 5
                    // selects the second.
                    int realquad = 4;
                    CamereService.ncam = CamereService.ncam;

                    waitGstTimer();
                    CamereService.setQuad(realquad, CamereService.cams.get(USBCombiManager.active_imp));
                    int on = CamereService.CalcCamOn(CamereService.cams.get(USBCombiManager.active_imp));
                    int total = on / CamereService.quad + (on % CamereService.quad == 0 ? 0 : 1);
                    int start = CamereService.ncam / CamereService.quad + (CamereService.ncam % CamereService.quad == 0 ? 0 : 1);
                    DrawDots(total, start);
                }
            }
        });

    }

    /**
     * Created in onCreate with the AlertDialog_Theme style and reused for every wait on this
     * screen.
     */
    private ProgressDialog progressDialog2;

    /**
     * Shows the shared dialog with blank title and message, or closes it. Each restart pairs true
     * on the UI thread with false at the end of its UI-thread step.
     */
    public void waitGst(boolean show) {
        if (show == true) {
            progressDialog2.setTitle("");
            progressDialog2.setMessage("");
            progressDialog2.show();
        } else
            progressDialog2.dismiss();
    }

    /**
     * Shows the dialog for a fixed 2000 ms only when it is not already visible. If another wait is
     * already showing, nothing is posted, and closing stays with whoever opened it.
     */
    public void waitGstTimer() {
        if (progressDialog2 != null) {
            // The check means a single timed close is posted per visible period, however many
            // mode-4 actions happen within it.
            if (progressDialog2.isShowing() == false) {
                progressDialog2.setTitle("");
                progressDialog2.setMessage("");
                progressDialog2.show();
                // Posted on the main-thread handler; the close happens even if the camera work
                // finishes sooner.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog2.dismiss();

                    }
                }, 2000);

            }
        }
    }


    /**
     * Redraws the page indicator with total dots and selects the one-based page start.
     */
    public void DrawDots(int total, int start) {
        // Turns start into a zero-based position. A start of 0, reached when camS or ncam is 0,
        // becomes -1, and no dot is selected.
        start = start - 1;
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.dotslayout);
        dotsLayout.removeAllViews();
        // A total of zero or less leaves the layout empty after removeAllViews.
        for (int i = 0; i < total; i++) {
            ImageView dot = new ImageView(this);
            // Each dot is 40 by 40 pixels with 3 pixel margins, styled by dot_selector.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40, 40);
            lp.setMargins(3, 3, 3, 3);
            dot.setBackgroundResource(R.drawable.dot_selector);
            dot.setLayoutParams(lp);
            // Only the dot at the zero-based start is selected. For example, total 3 and start 2
            // select the middle dot.
            dot.setSelected((i == start));
            dotsLayout.addView(dot);
        }

    }

    /**
     * Stops the running streams of the current mode, then restarts this Activity with the same
     * intent and no transition animation.
     */
    public void reload() {
        // In modes 1 and 2, stop is called only when a recordiaOption2 exists for the plant,
        // because the else pairs with the inner null test.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
            if (CamereService.recordiaOption2.get(USBCombiManager.active_imp) == null) ;
        else CamereService.recordiaOption2.get(USBCombiManager.active_imp).stop();

        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 3)
            if (CamereService.recordiaOption.get(USBCombiManager.active_imp) == null) ;
        else CamereService.recordiaOption.get(USBCombiManager.active_imp).stop();

        // The same intent is reused, so extras such as "cam" and "id_imp" apply again in the new
        // instance.
        Intent intent = getIntent();
        finish();
        overridePendingTransition(0, 0);
        // Cleared before the restart. The new instance registers itself again in onResume.
        CombiTablet.setVideoLiveInstance(null);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Finishes the instance stored in me by the latest onCreate. It throws NullPointerException if
     * no instance has ever been created.
     */
    public static void closeMe() {
        me.finish();
    }

    /**
     * Releases the camera views and detaches from the plant. With no active plant, it only calls
     * super, since there is nothing to release.
     */
    @Override
    public void onPause() {
        // USBCombiManager.getInstance is never called with -1 in this method.
        if (USBCombiManager.active_imp == -1) {
            super.onPause();
            return;
        }

        // Clears the registered instance first, so later lookups through CombiTablet no longer
        // reach this paused Activity.
        CombiTablet.setVideoLiveInstance(null);


        // Modes 1 and 2 stop the streams and null the four content layouts. onGlobalLayout and the
        // fullscreen handler then skip restarts until onResume binds the views again.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
            if (CamereService.recordiaOption2.containsKey(USBCombiManager.active_imp))
                if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0) {
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).stop();
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten1 = null;
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten2 = null;
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten3 = null;
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten4 = null;
                    // Only asks the JVM to collect garbage; nothing here depends on it.
                    System.gc();
                }
        // Mode 3 stops from statoRecordia 0 upward and nulls content, which dispatchTouchEvent
        // checks before handling camera touches.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 3)
            if (CamereService.recordiaOption.containsKey(USBCombiManager.active_imp))
                if (CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia >= 0) {
                    CamereService.recordiaOption.get(USBCombiManager.active_imp).stop();
                    CamereService.recordiaOption.get(USBCombiManager.active_imp).content = null;
                }
        // Mode 4 releases every camera of the plant, in list order.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
            if (CamereService.cams.get(USBCombiManager.active_imp) != null)
                for (CamereService.CamOptions c : CamereService.cams.get(USBCombiManager.active_imp)) {
                    // busyCam is cleared for every camera, whether or not it streams over RTSP.
                    c.busyCam = false;
                    // For RTSP cameras, the surface and its container are hidden before detaching,
                    // then the thread pauses 100 ms.
                    if (c.isRTSP) {
                        if (c.conten != null) {
                            c.camSurface.setVisibility(View.GONE);
                            c.conten.setVisibility(View.GONE);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                    // Called for every camera, including RTSP ones.
                    c.DetachImageView();

                    // For RTSP cameras, onPause polls every 10 ms until isRTSPrun turns false. The
                    // pause does not finish before each stream loop has ended.
                    if (c.isRTSP) {
                        while (c.isRTSPrun)
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }

                }
        }


        Log.i(LOG_TAG, "onPause ------------------");

        // super runs after the cameras are released and before the plant is detached.
        super.onPause();

        // Detach stops packet delivery to this handler until onResume attaches it again.
        if (USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }

    /**
     * Syncs quick items with index below Max_Uscite to the StatoUscite bit at their index, stored
     * as 0x07 when set and 0x00 when clear. It returns true if any item changed.
     */
    boolean ComandUpdateStatus() {
        boolean aggiorna = false;
        for (Iterator i = listacomRap.iterator(); i.hasNext(); ) {
            ItemComandoLuce item = (ItemComandoLuce) i.next();
            int index = item.getIndice();

            // Items at or above Max_Uscite are actuator commands and are left to
            // ComandUpdateCommStatus.
            if (item.getIndice() < USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {

                // se stato diverso aggiorno
                if (item.getStato() != (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(index, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 0x07 : 0x00)) {
                    // For example, with output 3's bit set and the item at 0, the item becomes
                    // 0x07 and the method returns true.
                    item.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(index, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 0x07 : 0x00);

                    aggiorna = true;
                }
            }
        }

        // false means every output item already matched, so the caller can skip the rebuild.
        return aggiorna;
    }

    /**
     * Syncs quick items with index at or above Max_Uscite to StatoComandiAttuatori, offset by
     * Max_Uscite. It returns true if any item changed.
     */
    boolean ComandUpdateCommStatus() {
        boolean aggiorna = false;
        for (Iterator i = listacomRap.iterator(); i.hasNext(); ) {
            ItemComandoLuce item = (ItemComandoLuce) i.next();

            // The two update methods split the quick list by the Max_Uscite boundary, so each item
            // is touched by exactly one of them.
            if (item.getIndice() >= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
                // For example, with Max_Uscite 16, item index 18 reads StatoComandiAttuatori[2].
                final int index2 = item.getIndice() - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite;
                // The actuator value is copied as it is, so states other than 0x00 and 0x07 are
                // possible here.
                if (item.getStato() != USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[index2]) {
                    item.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[index2]);

                    aggiorna = true;
                }
            }
        }

        return aggiorna;
    }

    /**
     * Kept in a field so the OK listener can dismiss it. Each showErr call replaces the reference.
     */
    AlertDialog dialog114;

    /**
     * Shows a non-cancelable message with a single OK button; only OK closes it.
     */
    public void showErr(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoLiveActivity.this);
        // Back and outside touches do not close this dialog.
        builder.setCancelable(false);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.setNeutralButton(getString(R.string.okButtonText),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog114.dismiss();
                    }
                });
        dialog114 = builder.create();
        // Buttons are read after show because AlertDialog only creates them once the dialog is
        // built and shown.
        dialog114.show();
        // The OK text is enlarged to 16 sp.
        Button okay = dialog114.getButton(AlertDialog.BUTTON_NEUTRAL);
        okay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
    }

    /**
     * Chooses the plant, attaches the handler, checks login, starts the camera binding thread,
     * resets the quick lists and fills the stay/away panel.
     */
    @Override
    public void onResume() {
        super.onResume();

        // An "id_imp" extra overrides the active plant before anything reads
        // USBCombiManager.active_imp.
        int id_imp = getIntent().getIntExtra("id_imp", -1);
        if (id_imp != -1)
            USBCombiManager.setActiveImp(id_imp);

        // With no plant selected, it opens the plant chooser with changeImp false, finishes and
        // returns before anything else is set up.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            Intent k = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(k);
            finish();
            return;

        }
        // Taken before attach, so the handler already has the accessory manager when the first
        // packet arrives.
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();


        // The quad buttons only appear in portrait and never in mode 3.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam != 3) {
            seqquadcommand.setVisibility(View.VISIBLE);
        } else seqquadcommand.setVisibility(View.GONE);

        Log.i(LOG_TAG, "onResume ------------------");

        // Registered before the camera thread starts; the restart runnables and touch routing look
        // this instance up through CombiTablet.
        CombiTablet.setVideoLiveInstance(this);

        try {
            // From here on, packets for the active plant arrive at the handler, and the quick-list
            // build is triggered by the next 0x0e.
            USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

            // Camera to open directly, zero-based, or -1 for none. It is final so the UI runnable
            // below can read it.
            final int camposition = getIntent().getIntExtra("cam", -1);

            // Called after attach; if the login screen takes over, the rest of onResume still
            // runs.
            checkLogin();


            // Mode 0 has no cameras, so no binding thread is started.
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam > 0)
            {
                // The thread named "startService" waits for the camera service, then posts all
                // view binding to the UI thread.
                Thread threadStart = new Thread(new Runnable() {
                    public void run() {
                        // Polls CamereService.init every 500 ms; any exception ends the wait early
                        // and continues straight to binding.
                        try {
                            // attendo la fine dell'inizializzazione del servizio telecamere
                            while (CamereService.init)
                                Thread.sleep(500);
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception e2) {

                                return;
                            }
                        }
                        // Any exception from here on is swallowed by the empty catch at the end of
                        // the thread.
                        try {
                            // For modes 1 and 2, statoRecordia -2 shows the uspwderrSmart error on
                            // the UI thread, without stopping the rest of the binding.
                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam <= 2)
                            if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia == -2) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showErr(getString(R.string.uspwderrSmart));
                                    }
                                });
                            }
                            // Mode 4 starts the cameras through CamereService.MiaIstanza when
                            // recordiaOption has no entry for the plant or a negative state.
                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
                                if (!CamereService.recordiaOption.containsKey(USBCombiManager.active_imp) || (CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia < 0))
                                    CamereService.MiaIstanza.startTelecamere(USBCombiManager.active_imp);
                            }
                            // All findViewById, reparenting and starting below happen on the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Modes 1 and 2 are bound only when recordiaOption2 has the
                                    // plant and reports a positive camera count.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam <= 2) {
                                        if (CamereService.recordiaOption2.containsKey(USBCombiManager.active_imp))
                                            if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0) {

                                                Log.e("globalay", "enter111");


                                                // Of the three camera containers, only recordiacam2
                                                // stays visible.
                                                findViewById(R.id.VideoWin).setVisibility(View.GONE);
                                                findViewById(R.id.recordiacam).setVisibility(View.GONE);
                                                findViewById(R.id.recordiacam2).setVisibility(View.VISIBLE);
                                                // A view can have only one parent, so the button is
                                                // removed from its current parent before it is
                                                // added. The parent check skips this when the button
                                                // is already in place after an earlier resume.
                                                if (fullscreenBtn.getParent() != findViewById(R.id.rec2content1)) {
                                                    ((ViewGroup) fullscreenBtn.getParent()).removeView(fullscreenBtn);
                                                    ((RelativeLayout) findViewById(R.id.rec2content1)).addView(fullscreenBtn);
                                                }

                                                // contentGlobal is what onGlobalLayout, the
                                                // fullscreen handler and dispatchTouchEvent check
                                                // for non-null before acting.
                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal = (LinearLayout) findViewById(R.id.recordiacam2);

                                                // Four title and content pairs are bound, one for
                                                // each tile of the quad layout.
                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).titolo1 = (TextView) findViewById(R.id.rec2tcam1);
                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten1 = (RelativeLayout) findViewById(R.id.rec2content1);
                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).titolo2 = (TextView) findViewById(R.id.rec2tcam2);
                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten2 = (RelativeLayout) findViewById(R.id.rec2content2);

                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).titolo3 = (TextView) findViewById(R.id.rec2tcam3);
                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten3 = (RelativeLayout) findViewById(R.id.rec2content3);

                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).titolo4 = (TextView) findViewById(R.id.rec2tcam4);
                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).conten4 = (RelativeLayout) findViewById(R.id.rec2content4);

                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).contenvert = (LinearLayout) findViewById(R.id.rec2contentvert);


                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).contenvert = (LinearLayout) findViewById(R.id.rec2contentvert);

                                                // An explicit camera opens alone. camS becomes
                                                // camposition + 1 and the previous camS is kept in
                                                // lastcamS; without one, the stored quad and camS
                                                // are restored.
                                                if (camposition != -1) {
                                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).lastcamS = CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS;
                                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS = camposition + 1;
                                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).setQuad(1, CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS);
                                                } else
                                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).setQuad(CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad, CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS);

                                                // Dimensions are applied immediately, and the
                                                // streams start 200 ms later through the handler.
                                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).SetDimCams();

                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).startcams();

                                                    }
                                                }, 200);
                                                // Names for the drop-down are the text before the
                                                // first ';' of each of the first statoRecordia list
                                                // entries. For example, "Cam A;x" gives "Cam A".
                                                final ArrayList<String> listcams = new ArrayList<String>();
                                                for (int f = 0; f < CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia; f++)
                                                    listcams.add(CamereService.recordiaOption2.get(USBCombiManager.active_imp).list.get(f).split(";")[0]);
                                                // button6 gets a new listener on every resume,
                                                // capturing the names list built just above.
                                                findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        showListaCam(view, listcams);
                                                    }
                                                });

                                                // Same ceiling arithmetic as the quad buttons for
                                                // the page count and the current page.
                                                int len = CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia;
                                                int npage = len / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (len % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);
                                                int pagen = CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);

                                                DrawDots(npage, pagen);
                                            }

                                    }
                                    // Mode 3 binds a single title and ImageView. A state of 1 or 2
                                    // forces quad and lastquad to that value; other states keep
                                    // the stored quad.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 3) {
                                        if (CamereService.recordiaOption.containsKey(USBCombiManager.active_imp))
                                            if (CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia >= 0) {
                                                findViewById(R.id.VideoWin).setVisibility(View.GONE);
                                                findViewById(R.id.recordiacam).setVisibility(View.VISIBLE);
                                                findViewById(R.id.recordiacam2).setVisibility(View.GONE);

                                                CamereService.recordiaOption.get(USBCombiManager.active_imp).titolo = (TextView) findViewById(R.id.recordiaTxtCam);
                                                CamereService.recordiaOption.get(USBCombiManager.active_imp).content = (ImageView) findViewById(R.id.recordiaContentCam);

                                                if (CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia == 1) {

                                                    CamereService.recordiaOption.get(USBCombiManager.active_imp).quad = 1;
                                                    CamereService.recordiaOption.get(USBCombiManager.active_imp).lastquad = 1;
                                                }
                                                if (CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia == 2) {
                                                    CamereService.recordiaOption.get(USBCombiManager.active_imp).quad = 2;
                                                    CamereService.recordiaOption.get(USBCombiManager.active_imp).lastquad = 2;
                                                }

                                                // start is called after content and quad are set.
                                                CamereService.recordiaOption.get(USBCombiManager.active_imp).start();

                                            }
                                    }
                                    // Mode 4 uses VideoWin and moves the fullscreen button into
                                    // relativeVideoWin if it is elsewhere.
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
                                        findViewById(R.id.VideoWin).setVisibility(View.VISIBLE);
                                        findViewById(R.id.recordiacam).setVisibility(View.GONE);
                                        findViewById(R.id.recordiacam2).setVisibility(View.GONE);
                                        if (fullscreenBtn.getParent() != findViewById(R.id.relativeVideoWin)) {
                                            ((ViewGroup) fullscreenBtn.getParent()).removeView(fullscreenBtn);
                                            ((RelativeLayout) findViewById(R.id.relativeVideoWin)).addView(fullscreenBtn);
                                        }
                                        // Raised above the camera surfaces added later in the same
                                        // container.
                                        fullscreenBtn.bringToFront();
                                        // i counts list positions. Cameras 0 to 15 map to the
                                        // numbered view ids 1 to 16, and any camera beyond the
                                        // sixteenth gets no views.
                                        int i = 0;
                                        // RTSP cameras attach to a SurfaceView and the others to
                                        // an ImageView, each with its container and title.
                                        for (CamereService.CamOptions c : CamereService.cams.get(USBCombiManager.active_imp)) {
                                            switch (i) {
                                                case 0:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam1), findViewById(R.id.ccam1), (TextView) findViewById(R.id.tcam1));
                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam1), findViewById(R.id.ccam1), (TextView) findViewById(R.id.tcam1));
                                                    break;
                                                case 1:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam2), findViewById(R.id.ccam2), (TextView) findViewById(R.id.tcam2));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam2), findViewById(R.id.ccam2), (TextView) findViewById(R.id.tcam2));

                                                    break;
                                                case 2:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam3), findViewById(R.id.ccam3), (TextView) findViewById(R.id.tcam3));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam3), findViewById(R.id.ccam3), (TextView) findViewById(R.id.tcam3));

                                                    break;
                                                case 3:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam4), findViewById(R.id.ccam4), (TextView) findViewById(R.id.tcam4));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam4), findViewById(R.id.ccam4), (TextView) findViewById(R.id.tcam4));
                                                    break;
                                                case 4:

                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam5), findViewById(R.id.ccam5), (TextView) findViewById(R.id.tcam5));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam5), findViewById(R.id.ccam5), (TextView) findViewById(R.id.tcam5));

                                                    break;
                                                case 5:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam6), findViewById(R.id.ccam6), (TextView) findViewById(R.id.tcam6));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam6), findViewById(R.id.ccam6), (TextView) findViewById(R.id.tcam6));

                                                    break;
                                                case 6:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam7), findViewById(R.id.ccam7), (TextView) findViewById(R.id.tcam7));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam7), findViewById(R.id.ccam7), (TextView) findViewById(R.id.tcam7));
                                                    break;
                                                case 7:

                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam8), findViewById(R.id.ccam8), (TextView) findViewById(R.id.tcam8));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam8), findViewById(R.id.ccam8), (TextView) findViewById(R.id.tcam8));

                                                    break;
                                                case 8:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam9), findViewById(R.id.ccam9), (TextView) findViewById(R.id.tcam9));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam9), findViewById(R.id.ccam9), (TextView) findViewById(R.id.tcam9));
                                                    break;
                                                case 9:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam10), findViewById(R.id.ccam10), (TextView) findViewById(R.id.tcam10));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam10), findViewById(R.id.ccam10), (TextView) findViewById(R.id.tcam10));
                                                    break;
                                                case 10:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam11), findViewById(R.id.ccam11), (TextView) findViewById(R.id.tcam11));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam11), findViewById(R.id.ccam11), (TextView) findViewById(R.id.tcam11));
                                                    break;
                                                case 11:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam12), findViewById(R.id.ccam12), (TextView) findViewById(R.id.tcam12));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam12), findViewById(R.id.ccam12), (TextView) findViewById(R.id.tcam12));
                                                    break;
                                                case 12:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam13), findViewById(R.id.ccam13), (TextView) findViewById(R.id.tcam13));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam13), findViewById(R.id.ccam13), (TextView) findViewById(R.id.tcam13));
                                                    break;
                                                case 13:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam14), findViewById(R.id.ccam14), (TextView) findViewById(R.id.tcam14));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam14), findViewById(R.id.ccam14), (TextView) findViewById(R.id.tcam14));
                                                    break;
                                                case 14:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam15), findViewById(R.id.ccam15), (TextView) findViewById(R.id.tcam15));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam15), findViewById(R.id.ccam15), (TextView) findViewById(R.id.tcam15));
                                                    break;
                                                case 15:
                                                    if (c.isRTSP) {
                                                        c.AttachSurfaceView((SurfaceView) findViewById(R.id.surfacecam16), findViewById(R.id.ccam16), (TextView) findViewById(R.id.tcam16));

                                                    } else
                                                        c.AttachImageView((ImageView) findViewById(R.id.cam16), findViewById(R.id.ccam16), (TextView) findViewById(R.id.tcam16));
                                                    break;
                                            }
                                            // Advances for every camera, including those beyond
                                            // the sixteenth.
                                            i++;
                                        }

                                        // Applies the stored CamereService.quad to the freshly
                                        // attached views.
                                        CamereService.setQuad(CamereService.quad, CamereService.cams.get(USBCombiManager.active_imp));
                                        // total is the count CalcCamOn returns, and names are
                                        // taken from that many leading entries of the list.
                                        int total = CamereService.CalcCamOn(CamereService.cams.get(USBCombiManager.active_imp));
                                        // Drop-down names for mode 4 are the camera tags.
                                        final ArrayList<String> listcams = new ArrayList<String>();
                                        for (int h = 0; h < total; h++)
                                            listcams.add(CamereService.cams.get(USBCombiManager.active_imp).get(h).tag);
                                        findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                showListaCam(view, listcams);
                                            }
                                        });

                                        // For example, 10 cameras with quad 4 give 3 pages, and
                                        // ncam 9 is on page 3.
                                        total = total / CamereService.quad + (total % CamereService.quad == 0 ? 0 : 1);
                                        int current = CamereService.ncam / CamereService.quad + (CamereService.ncam % CamereService.quad == 0 ? 0 : 1);

                                        DrawDots(total, current);

                                    }
                                    // An explicit camera also acts in modes 3 and 4, after the
                                    // normal binding.
                                    if (camposition != -1) {
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1)
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
                                            ;
                                        // Mode 3 moves to the zero-based camposition through
                                        // setCamIndex when its state is 0 or more.
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 3)
                                            if (CamereService.recordiaOption.containsKey(USBCombiManager.active_imp))
                                                if (CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia >= 0)
                                                    CamereService.recordiaOption.get(USBCombiManager.active_imp).setCamIndex(camposition);
                                        // Mode 4 saves the current ncam in nck, selects
                                        // camposition + 1 and shows it alone.
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
                                            // nck keeps the camera shown before this jump.
                                            CamereService.nck = CamereService.ncam;
                                            CamereService.ncam = camposition + 1;


                                            // Dots are recomputed after switching to one camera
                                            // per page, so every camera gets its own dot.
                                            CamereService.setQuad(1, CamereService.cams.get(USBCombiManager.active_imp));
                                            int total = CamereService.CalcCamOn(CamereService.cams.get(USBCombiManager.active_imp));
                                            total = total / CamereService.quad + (total % CamereService.quad == 0 ? 0 : 1);
                                            int current = CamereService.ncam / CamereService.quad + (CamereService.ncam % CamereService.quad == 0 ? 0 : 1);

                                            DrawDots(total, current);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }

                    }
                }, "startService");
                // onResume returns without waiting for this thread.
                threadStart.start();

            }

            // aggiornamento rapidi
            comandiRapidiBool = true;
            // Both quick lists are rebuilt on the next 0x0e packet, not here.
            scenariRapidiBool = true;

            // New empty lists, so views from a previous resume are not reused; the handler fills
            // them later.
            listacomRap = new LinkedList();
            listaSceRap = new LinkedList();

            // A short-lived database connection, closed as soon as the stay and away settings are
            // read.
            MyDatabase database = new MyDatabase(this);
            database.open();

            //stay e away presenti?
            Cursor document = database.getImpTecn(USBCombiManager.active_imp);
            // Only the first row is read. Without a row, the four fields keep whatever values they
            // held before.
            if (document.moveToFirst()) {
                titoloStay = document.getString(7);
                indiceStay = document.getInt(9);
                titoloAway = document.getString(10);
                indiceAway = document.getInt(12);
            }
            // The cursor and the database are both closed before any view work.
            document.close();

            database.close();

            // Entries are built as "index-label", for example "3-" followed by the stay text;
            // setViewStay and the adapter split them back on "-".
            if (!titoloStay.equals("") || !titoloAway.equals("")) {

                // Stay comes first and away second when both are configured.
                List stayAwayList = new ArrayList();

                if (!titoloStay.equals(""))
                    stayAwayList.add(indiceStay + "-" + getString(R.string.stay));

                if (!titoloAway.equals(""))
                    stayAwayList.add(indiceAway + "-" + getString(R.string.away));

                // riempio la listview
                stayawayRapLvPort.removeAllViews();

                // Portrait adds one view per entry and shows both the stay/away container and
                // comRapLl.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    for (Iterator i = stayAwayList.iterator(); i.hasNext(); ) {
                        String item = (String) i.next();
                        stayawayRapLvPort.addView(setViewStay(item));

                        comRapLl.setVisibility(View.VISIBLE);
                        stayawayRapLvPort.setVisibility(View.VISIBLE);
                    }

                } else // orizzontale
                {

                    // Landscape uses ListaStayAwayAdapter with the shared wait dialog and hides
                    // the portrait container comRapLl.
                    ListaStayAwayAdapter listaAdattatore = new ListaStayAwayAdapter(this, R.layout.lista_comandi_rapidi, stayAwayList, false, progressDialog2);
                    stayawayRapLv.setAdapter(listaAdattatore);
                    // The ListView is given the full height of its rows instead of scrolling.
                    stayawayRapLv.getLayoutParams().height = calculateHeight(stayawayRapLv, ListView.LayoutParams.MATCH_PARENT);
                    comRapLl.setVisibility(View.GONE);
                }

                // The panel change alters the video area, so the layout listener is registered
                // again.
                linearWinVIdeo.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        } catch (Exception e22) {
            // A failure anywhere in onResume after the plant check is only logged; the screen
            // stays with whatever was set up.
            Log.e(LOG_TAG, "onResume", e22);
        }
    }


    /**
     * Only calls super.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Sums the measured height of the first totalSize rows of the adapter plus one divider per
     * row. MATCH_PARENT (-1) is used as a sentinel meaning every row.
     */
    private int calculateHeight(ListView listView, int totalSize) {
        // The sentinel is replaced by the adapter's row count.
        if (totalSize == ListView.LayoutParams.MATCH_PARENT)
            totalSize = listView.getCount();

        int totalHeight = 0;
        for (int i = 0; i < totalSize; i++) {
            View listItem = listView.getAdapter().getView(i, null, listView);
            // Rows are measured with UNSPECIFIED width and height, so each reports its natural
            // size.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        // One divider is added per row, not per gap. For example, two 80-pixel rows with a 1-pixel
        // divider give 162.
        totalHeight += listView.getDividerHeight() * totalSize;
        return totalHeight;
    }

    /**
     * Builds one quick-command tile. Its colour and title follow the item's state, and a tap
     * toggles the command on the plant.
     */
    public View setViewComRap(final ItemComandoLuce item) {
        // recupero il layout di ogni item
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the caller adds the view to comRapLvPort.
        View view = inflater.inflate(R.layout.lista_comandi_rapidi, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titolo = (TextView) view.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
        ImageView icona = (ImageView) view.findViewById(R.id.ItemImageView_lista_comandi_rapidi);

        titolo.setText(item.getTitolo());

        // The icon comes from the item, whatever its state.
        icona.setImageResource(item.getIcon());

        // State 0 shows a yellow title and any other state a red one.
        if (item.getStato() == 0) {
            titolo.setTextColor(0xFFFFFF00);

            // For TipoCentrale 0x30, an item in state 0 shows LabelComandi at index + Max_Uscite
            // instead of its own title.
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 0x30)
                titolo.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelComandi[item.getIndice() + USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]);

        } else titolo.setTextColor(0xFFFF0000);

        // The wait placeholder is always yellow, even when the state would make it red.
        if (item.getTitolo().equals(getString(R.string.PleaseWait2) + "...")) {
            titolo.setTextColor(0xFFFFFF00);
        }

        // setOnClickListener
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the code number, the one-based command number and the target state: 0x07
                // when the item is at 0, otherwise 0x00. For example, index 4 in state 0x07 sends
                // 5 and 0x00.
                InviaComandoComandi((byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (item.getIndice() + 1),
                        ((item.getStato() == 0) ? (byte) 0x07 : (byte) 0x00));
            }
        });

        // The click listener captures item, so a later rebuild must create new views for new
        // states to take effect.
        return view;
    }

    /**
     * Builds a stay or away tile from an "index-label" entry. The label picks the icon and action,
     * and the index picks the scenario.
     */
    public View setViewStay(final String item) {
        // recupero il layout di ogni item
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.lista_comandi_rapidi, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titolo = (TextView) view.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
        ImageView icona = (ImageView) view.findViewById(R.id.ItemImageView_lista_comandi_rapidi);

        // The text after the first "-" becomes the title.
        titolo.setText(item.split("-")[1]);
        titolo.setTextColor(0xFFFFFF00);

        // carico stay away
        if (item.split("-")[1].equals(view.getContext().getString(R.string.stay))) {
            // The stay label gets add_ico_sto_uscendo and the away label add_ico_sto_entrando; any
            // other label keeps the layout's default image.
            icona.setImageResource(R.drawable.add_ico_sto_uscendo);
        } else if (item.split("-")[1].equals(getString(R.string.away))) {
            icona.setImageResource(R.drawable.add_ico_sto_entrando);
        }

        // setOnClickListener
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stay branch. Scenari is indexed with the zero-based number before the "-".
                if (item.split("-")[1].equals(v.getContext().getString(R.string.stay))) {
                    // controllo se ho bisogno del codice
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[Integer.parseInt(item.split("-")[0])].RichiestaCodice()) {
                        // When the scenario requires a code, the code-entry screen takes over with
                        // idScenario and MainActivity as the class to return to, and the calling
                        // Activity finishes.
                        Intent k = new Intent(v.getContext(), InserimentoCodiceScenariActivity.class);
                        k.putExtra("titolo", v.getContext().getString(R.string.stay));
                        k.putExtra("descrizione", getString(R.string.insCode));
                        k.putExtra("tipo", "scenario");
                        k.putExtra("idScenario", Integer.parseInt(item.split("-")[0]));
                        // The return class is passed by its full name as a string extra.
                        k.putExtra("classeRit", "com.quarara.simplyaandroidcloud.MainActivity");
                        v.getContext().startActivity(k);
                        ((Activity) v.getContext()).finish();
                    } else {
                        // Without a code, a non-cancelable confirmation is shown, and the packet
                        // is sent only on OK.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.confExecTitle) + "?");
                        builder.setMessage("(" + getString(R.string.confExecBody) + ")");
                        builder.setPositiveButton(getString(R.string.okButtonText),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // The name is set before the connection check, so it
                                        // changes even if nothing is sent.
                                        MainActivity.scenarioInEsecuzione = getString(R.string.stay);

                                        // se non ho il dispositivo attaccato esco
                                        if (!accessoryManager.isConnected()) return;

                                        // cancello la richiesta di scambio dati
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

                                        // se non ho il dispositivo attaccato esco
                                        if (!accessoryManager.isConnected()) return;

                                        // write scenario
                                        byte[] TX = new byte[5];
                                        // The stay packet is 5 bytes: 0x05, 0x2B, the one-based
                                        // scenario number, 0x00, then a check byte.
                                        TX[0] = 0x05;
                                        TX[1] = (byte) 0x2B;
                                        TX[2] = (byte) (Integer.parseInt(item.split("-")[0]) + 1);
                                        TX[3] = (byte) 0x00;
                                        TX[4] = 0;
                                        // The check byte XORs bytes 1 to 3. For example, scenario
                                        // index 2 sends number 3, and 0x2B ^ 0x03 ^ 0x00 gives
                                        // 0x28.
                                        for (int i = 1; i < 4; i++) TX[4] ^= TX[i];
                                        // Written directly through accessoryManager after any
                                        // pending reqState has been cancelled.
                                        accessoryManager.write(TX);

                                        // The wait dialog stays up until a 0x15/0x0f packet
                                        // followed by a 0x15/0x00 packet closes it through
                                        // attesa10.
                                        progressDialog2.setTitle(MainActivity.scenarioInEsecuzione);
                                        progressDialog2.setMessage(getString(R.string.scenarioWaitExec));
                                        progressDialog2.show();
                                    }
                                });
                        builder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                        // Stored in the shared dialog field, whose buttons can only be resized
                        // after show.
                        dialog = builder.create();
                        dialog.show();
                        // Both buttons are enlarged to 16 sp.
                        Button okay = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
                        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
                    }
                } else if (item.split("-")[1].equals(getString(R.string.away))) {

                    // controllo se ho bisogno del codice
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[Integer.parseInt(item.split("-")[0])].RichiestaCodice()) {
                        // The away branch follows the same code requirement test and the same
                        // code-entry hand-off as stay.
                        Intent k = new Intent(v.getContext(), InserimentoCodiceScenariActivity.class);
                        k.putExtra("titolo", getString(R.string.away));
                        k.putExtra("descrizione", getString(R.string.insCode));
                        k.putExtra("tipo", "scenario");
                        k.putExtra("idScenario", Integer.parseInt(item.split("-")[0]));
                        k.putExtra("classeRit", "com.quarara.simplyaandroidcloud.MainActivity");
                        v.getContext().startActivity(k);
                        ((Activity) v.getContext()).finish();
                    } else {
                        // Same non-cancelable confirmation as stay.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.confExecTitle) + "?");
                        builder.setMessage("(" + getString(R.string.confExecBody) + ")");
                        builder.setPositiveButton(getString(R.string.okButtonText),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // Sets the away name shown by the wait dialog and the
                                        // later toast.
                                        MainActivity.scenarioInEsecuzione = getString(R.string.away);

                                        // se non ho il dispositivo attaccato esco
                                        if (!accessoryManager.isConnected()) return;

                                        // se ci sono comandi in esecuzione li cancello
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

                                        // The away packet is 3 bytes: 0x2B, the one-based scenario
                                        // number and 0x00, with no leading 0x05 and no check byte.
                                        byte TX[] = new byte[3];
                                        TX[0] = 0x2B;
                                        TX[1] = (byte) (Integer.parseInt(item.split("-")[0]) + 1);
                                        TX[2] = 0x00;
                                        // Written after any pending reqState is cancelled, as in
                                        // the stay branch.
                                        accessoryManager.write(TX);

                                        // The wait dialog is closed by the same 0x15 packet
                                        // sequence as for stay.
                                        progressDialog2.setTitle(MainActivity.scenarioInEsecuzione);
                                        progressDialog2.setMessage(getString(R.string.scenarioWaitExec));
                                        progressDialog2.show();
                                    }
                                });
                        builder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog = builder.create();
                        dialog.show();
                        Button okay = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
                        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Builds one quick-scenario tile, with a yellow title and the item's icon. A tap runs the
     * scenario, first asking for a code when the plant requires one.
     */
    public View setViewScenari(final ItemScenari item) {
        // recupero il layout di ogni item
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.lista_comandi_rapidi, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titolo = (TextView) view.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
        ImageView icona = (ImageView) view.findViewById(R.id.ItemImageView_lista_comandi_rapidi);

        titolo.setText(item.getTitolo());
        // Scenario titles are always yellow; no state is shown.
        titolo.setTextColor(0xFFFFFF00);

        icona.setImageResource(item.getIcona());

        // setOnClickListener
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // controllo se ho bisogno del codice
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[item.getIndice()].RichiestaCodice()) {
                    // Same code-entry hand-off as stay/away, with the scenario's own title and
                    // zero-based index.
                    Intent k = new Intent(v.getContext(), InserimentoCodiceScenariActivity.class);
                    k.putExtra("titolo", item.getTitolo());
                    k.putExtra("descrizione", getString(R.string.insCode));
                    k.putExtra("tipo", "scenario");
                    k.putExtra("idScenario", item.getIndice());
                    k.putExtra("classeRit", "com.quarara.simplyaandroidcloud.MainActivity");
                    v.getContext().startActivity(k);
                    ((Activity) v.getContext()).finish();
                } else {
                    // Without a code, the scenario runs only after OK in a non-cancelable
                    // confirmation.
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.confExecTitle) + "?");
                    builder.setMessage("(" + getString(R.string.confExecBody) + ")");
                    builder.setPositiveButton(getString(R.string.okButtonText),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();

                                    // The scenario title drives the wait dialog and the final
                                    // toast.
                                    MainActivity.scenarioInEsecuzione = item.getTitolo();

                                    // se non ho il dispositivo attaccato esco
                                    if (!accessoryManager.isConnected()) return;

                                    // se ci sono comandi in esecuzione li cancello
                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
                                        USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

                                    // writeMacro receives the one-based scenario number and 0x00.
                                    accessoryManager.writeMacro((byte) (item.getIndice() + 1), (byte) 0x00);

                                    // Closed only through the 0x15/0x0f then 0x15/0x00 packet
                                    // sequence.
                                    progressDialog2.setTitle(MainActivity.scenarioInEsecuzione);
                                    progressDialog2.setMessage(getString(R.string.scenarioWaitExec));
                                    progressDialog2.show();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    dialog = builder.create();
                    dialog.show();
                    Button okay = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
                    Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
                }
            }
        });

        return view;
    }

    /**
     * Returns without sending when the accessory is not connected; otherwise writeComando is given
     * the three bytes unchanged.
     */
    void InviaComandoComandi(byte codice, byte indice, byte stato) {
        // se non ho il dispositivo attaccato esco
        if (!accessoryManager.isConnected()) return;

        // send packet
        accessoryManager.writeComando(codice, indice, stato);
    }

    // Touch: limiti di zoom e spostamento
    private float scale = 1f;
    /**
     * 0 means there is no previous factor. The scale listener also resets it to 0 when the sign
     * changes, and the next step starts fresh.
     */
    private float lastScaleFactor = 0f;
    /**
     * Local zoom is clamped between 1x and 4x.
     */
    private float MIN_ZOOM = 1f;
    private float MAX_ZOOM = 4f;
    /**
     * A double tap jumps to 2x, or back to 1x when already zoomed in.
     */
    private float DOUBLE_TAP_ZOOM = 2f;

    /**
     * Where the drag started, minus the pan left over from the previous gesture, so a new drag
     * continues from the last offset.
     */
    private float startX = 0f;
    private float startY = 0f;

    /**
     * The current pan applied as translation; setZoomable clamps it to the scaled view's edges.
     */
    private float dx = 0f;
    private float dy = 0f;
    /**
     * Saved on ACTION_UP and used as the base for the next drag.
     */
    private float prevDx = 0f;
    private float prevDy = 0f;

    /**
     * NONE when idle, DRAG for a one-finger pan or PTZ swipe, ZOOM for a pinch or after a double
     * tap.
     */
    private enum Mode {NONE, DRAG, ZOOM}

    /**
     * Shared by setZoomable, ptzMoveGesture, timerMoving and the swipe handling in
     * dispatchTouchEvent. A swipe changes pages only while this is NONE.
     */
    private Mode mode = Mode.NONE;
    /**
     * Created in onCreate and fed by both setZoomable and ptzMoveGesture.
     */
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * The scale before clamping from the latest step, and oldScale the one before it. Comparing
     * them tells a growing pinch from a shrinking one even while scale sits at a limit.
     */
    float realScale = 1.0f;
    float oldScale = 1.0f;
    /**
     * Set after five consecutive steps in one direction; ptzMoveGesture uses it to send one PTZ
     * zoom press.
     */
    boolean startScale = false;
    /**
     * Consecutive shrinking and growing steps. Each resets the other, so a direction change starts
     * the count again.
     */
    int countOut = 0;
    int countIn = 0;

    /**
     * Marks a first tap waiting for a second one within 300 ms; the time of that tap is kept in
     * time.
     */
    boolean firstTouch = false;

    /**
     * Toggles between MIN_ZOOM and DOUBLE_TAP_ZOOM. Any scale above 1x returns to 1x.
     */
    private void doubleTap() {
        if (this.scale > 1f) {
            scale = MIN_ZOOM;
        } else {
            this.scale = DOUBLE_TAP_ZOOM;
        }
    }

    /**
     * Turns pinch steps into the local scale and counts steps in one direction, so a sustained
     * pinch can become a PTZ zoom.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Ratio of the current finger span to the previous one: above 1 when spreading, below
            // 1 when pinching.
            float scaleFactor = scaleGestureDetector.getScaleFactor();

            // Multiplies only when there is no previous factor or the signs agree; otherwise it
            // clears lastScaleFactor and skips the step.
            if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
                Log.e("scala", "entered" + " countIn: " + countIn + "countOut: " + countOut);
                // Example: scale 1.0 and factor 0.95 give realScale 0.95, and scale is clamped
                // back to 1.0.
                scale *= scaleFactor;
                // oldScale takes the previous realScale before it is replaced.
                oldScale = realScale;
                realScale = scale;

                // Clamping happens after realScale has been recorded, so realScale can fall below
                // 1 or rise above 4.
                scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));

                // Kept for the sign check on the next step.
                lastScaleFactor = scaleFactor;

                // A shrinking step resets countIn and counts out. On the fifth step in a row, the
                // count exceeds 4, startScale is set and both counters reset.
                if (realScale < oldScale) {
                    countIn = 0;
                    countOut = countOut + 1;
                    // Requires five steps in one direction, so a brief wobble does not start a PTZ
                    // zoom.
                    if (countOut > 4) {
                        startScale = true;
                        Log.e("scala", "ZOOM OUT");
                        countOut = 0;
                        countIn = 0;
                    }
                } else {
                    // A growing step, or an unchanged one, counts in, with the same five-step
                    // rule.
                    countOut = 0;
                    countIn = countIn + 1;
                    if (countIn > 4) {
                        startScale = true;
                        Log.e("scala", "ZOOM IN");
                        countIn = 0;
                        countOut = 0;
                    }

                }
            } else {
                // The reset means the next step is accepted unconditionally.
                lastScaleFactor = 0;
            }

            Log.e("scale", "scale: " + scale + "lastScale: " + lastScaleFactor + "scaleFactor: " + scaleFactor);
            // Returning true makes the detector measure the next factor from this span.
            return true;
        }
    }

    /**
     * Local pinch-zoom and pan of the current camera view. It updates mode, scale and offsets,
     * then applies scale and clamped translation to the matching view.
     */
    private void setZoomable(MotionEvent ev) {
        // ACTION_MASK strips the pointer index, so secondary fingers are recognised.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A second DOWN within 300 ms of the first counts as a double tap, toggles the
                // zoom and switches to ZOOM mode.
                if (firstTouch && (System.currentTimeMillis() - time) <= 300) {
                    firstTouch = false;
                    mode = Mode.ZOOM;
                    doubleTap();
                } else {
                    firstTouch = true;
                    time = System.currentTimeMillis();
                }

                // start tracking
                if (scale > MIN_ZOOM) {
                    // Panning starts only when zoomed in, and startX and startY absorb the
                    // previous offset.
                    mode = Mode.DRAG;

                    // For example, with prevDx 50 and a touch at x 200, startX is 150, so the
                    // first move to 210 gives dx 60.
                    startX = ev.getX() - prevDx;
                    startY = ev.getY() - prevDy;
                }

                break;
            }
            // A second finger switches to ZOOM, which suspends panning.
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = Mode.ZOOM;
                break;

            // Offsets update only in DRAG mode; they are clamped later in this method.
            case MotionEvent.ACTION_MOVE: {
                if (mode == Mode.DRAG) {
                    dx = ev.getX() - startX;    // calculate distance moved
                    dy = ev.getY() - startY;
                }

                break;
            }
            // The final offsets become the base for the next drag, and the mode returns to NONE.
            case MotionEvent.ACTION_UP:
                mode = Mode.NONE;
                prevDx = dx;
                prevDy = dy;
                break;

            // Lifting one of two fingers goes back to DRAG, so the remaining finger can pan.
            case MotionEvent.ACTION_POINTER_UP:
                mode = Mode.DRAG;
                break;
        }

        // Fed after the switch, so onScale has updated scale before it is applied below.
        mScaleGestureDetector.onTouchEvent(ev);

        // Scale and translation are applied only during a drag or zoom, not on a plain tap in NONE
        // mode.
        if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {

            // Modes 1 and 2 act on camSurface1 when it is visible; mode 4 acts on the current
            // camera; mode 3 is not zoomed here.
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam <= 2) {
                if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camSurface1.getVisibility() == View.VISIBLE) {


                    // Half the extra width the scaled view gains, times the scale. For example,
                    // width 800 at 2x gives (800 - 400) / 2 * 2 = 400, so dx stays within ±400; at
                    // 1x both limits are 0.
                    float maxDx = (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camSurface1.getWidth() - (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camSurface1.getWidth() / scale)) / 2 * scale;
                    float maxDy = (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camSurface1.getHeight() - (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camSurface1.getHeight() / scale)) / 2 * scale;

                    // Clamping keeps the view's edges from entering the visible area.
                    dx = Math.min(Math.max(dx, -maxDx), maxDx);
                    dy = Math.min(Math.max(dy, -maxDy), maxDy);

                    // Scaling is about the view's own pivot, whose default is its centre.
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).camSurface1.setScaleX(scale);
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).camSurface1.setScaleY(scale);

                    // Translation is applied after scaling, in pixels.
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).camSurface1.setTranslationX(dx);
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).camSurface1.setTranslationY(dy);
                }
            } else if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4) {
                // ncam is one-based, so the list is read at ncam - 1.
                int index = CamereService.ncam - 1;

                // Applies only while that camera's container is visible.
                if (CamereService.cams.get(USBCombiManager.active_imp).get(index).conten.getVisibility() == View.VISIBLE) {
                    // RTSP cameras scale their SurfaceView and the others their ImageView, with
                    // the same clamping formula.
                    if (CamereService.cams.get(USBCombiManager.active_imp).get(index).isRTSP) {

                        float maxDx = (CamereService.cams.get(USBCombiManager.active_imp).get(index).camSurface.getWidth() - (CamereService.cams.get(USBCombiManager.active_imp).get(index).camSurface.getWidth() / scale)) / 2 * scale;
                        float maxDy = (CamereService.cams.get(USBCombiManager.active_imp).get(index).camSurface.getHeight() - (CamereService.cams.get(USBCombiManager.active_imp).get(index).camSurface.getHeight() / scale)) / 2 * scale;

                        dx = Math.min(Math.max(dx, -maxDx), maxDx);
                        dy = Math.min(Math.max(dy, -maxDy), maxDy);

                        CamereService.cams.get(USBCombiManager.active_imp).get(index).camSurface.setScaleX(scale);
                        CamereService.cams.get(USBCombiManager.active_imp).get(index).camSurface.setScaleY(scale);

                        CamereService.cams.get(USBCombiManager.active_imp).get(index).camSurface.setTranslationX(dx);
                        CamereService.cams.get(USBCombiManager.active_imp).get(index).camSurface.setTranslationY(dy);

                    } else {

                        // Same limits as above, computed from the ImageView's size.
                        float maxDx = (CamereService.cams.get(USBCombiManager.active_imp).get(index).cam.getWidth() - (CamereService.cams.get(USBCombiManager.active_imp).get(index).cam.getWidth() / scale)) / 2 * scale;
                        float maxDy = (CamereService.cams.get(USBCombiManager.active_imp).get(index).cam.getHeight() - (CamereService.cams.get(USBCombiManager.active_imp).get(index).cam.getHeight() / scale)) / 2 * scale;

                        dx = Math.min(Math.max(dx, -maxDx), maxDx);
                        dy = Math.min(Math.max(dy, -maxDy), maxDy);

                        CamereService.cams.get(USBCombiManager.active_imp).get(index).cam.setScaleX(scale);
                        CamereService.cams.get(USBCombiManager.active_imp).get(index).cam.setScaleY(scale);

                        CamereService.cams.get(USBCombiManager.active_imp).get(index).cam.setTranslationX(dx);
                        CamereService.cams.get(USBCombiManager.active_imp).get(index).cam.setTranslationY(dy);
                    }
                }
            }
        }
    }


    // PTZ
    private float downX;
    /**
     * Shared with dispatchTouchEvent, which also records the touch-down point here for page
     * swipes.
     */
    private float downY;
    private float upX;
    private float upY;
    /**
     * Shared timestamp: the first-tap time for double taps and the time of the last PTZ press.
     */
    long time;
    /**
     * Time of the last ACTION_UP in ptzMoveGesture.
     */
    long finalTimer = -1;
    /**
     * Holds the single automatic-release timer; timerMoving replaces it on every press.
     */
    Timer timerTask;
    /**
     * Direction flags. Each direction is pressed at most once per gesture, and ACTION_UP clears
     * all four.
     */
    boolean up = false;
    boolean left = false;
    boolean right = false;
    boolean down = false;
    /**
     * ptzMoving is true while a direction press is active, and ptzZooming while a zoom press is
     * active.
     */
    boolean ptzMoving = false;
    boolean ptzZooming = false;
    /**
     * True between a camera-area MOVE and UP in dispatchTouchEvent. While it is set, touches are
     * not sent to PTZ or zoom handling.
     */
    boolean swipingCam = false;

    /**
     * Turns one-finger swipes into PTZ direction presses and sustained pinches into PTZ zoom
     * presses by sending synthetic events to the ptz view's buttons. It returns true in every
     * case.
     */
    private boolean ptzMoveGesture(MotionEvent event) {

        // Timestamps for the synthetic events, with eventTime set 10000 ms after downTime.
        final long downTime = System.currentTimeMillis();


        final long eventTime = System.currentTimeMillis() + 10000;
        // The PTZ view is reached through the instance registered in onResume.
        final viewPtz finalPtz = CombiTablet.getVideoLiveInstance().ptz;

        // ACTION_MASK lets a second finger's POINTER_DOWN be recognised.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                Log.e("action", "down");
                // Start of the swipe; MOVE measures against it without updating it, so the
                // distance grows along the whole gesture.
                downX = event.getX();
                downY = event.getY();
                break;
            }
            // Once a second finger lands, moves no longer produce direction presses.
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.e("action", "ACTION_POINTER_DOWN");
                mode = Mode.ZOOM;
                break;
            case MotionEvent.ACTION_MOVE: {
                Log.e("action", "move");
                // Movement is compared with the down point; deltaX is positive when the finger has
                // moved left and negative when it has moved right.
                if (mode != Mode.ZOOM) {
                    mode = Mode.DRAG;
                    upX = event.getX();
                    upY = event.getY();
                    // For example, a down at x 300 moved to 420 gives deltaX -120, which passes
                    // the 100-pixel threshold and presses btn4 once.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;
                    // Horizontal and vertical presses are independent, so a diagonal swipe can
                    // press one button on each axis.
                    if (Math.abs(deltaX) > 100) {
                        // left or right
                        if (deltaX < 0) {
                            Log.e("swipe", "left");
                            // Each press records time, sets ptzMoving and arms the automatic
                            // release.
                            if (!left) {
                                MotionEvent event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
                                finalPtz.onTouch(finalPtz.btn4, event1);
                                time = System.currentTimeMillis();
                                left = true;
                                ptzMoving = true;
                                timerMoving(finalPtz);
                            }
                        }
                        // A positive deltaX presses btn6.
                        if (deltaX > 0) {
                            Log.e("swipe", "right");
                            if (!right) {
                                MotionEvent event2 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
                                finalPtz.onTouch(finalPtz.btn6, event2);
                                time = System.currentTimeMillis();
                                right = true;
                                ptzMoving = true;
                                timerMoving(finalPtz);
                            }
                        }
                    }
                    // deltaY works the same way: negative presses btn2 and positive presses btn8,
                    // each once per gesture.
                    if (Math.abs(deltaY) > 100) {
                        // top or down
                        if (deltaY < 0) {
                            Log.e("swipe", "down");
                            if (!up) {
                                MotionEvent event3 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
                                finalPtz.onTouch(finalPtz.btn2, event3);
                                time = System.currentTimeMillis();
                                up = true;
                                ptzMoving = true;
                                timerMoving(finalPtz);
                            }

                        }
                        // A positive deltaY presses btn8 once.
                        if (deltaY > 0) {
                            Log.e("swipe", "up");
                            if (!down) {
                                MotionEvent event4 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
                                finalPtz.onTouch(finalPtz.btn8, event4);
                                time = System.currentTimeMillis();
                                down = true;
                                ptzMoving = true;
                                timerMoving(finalPtz);
                            }

                        }

                    }
                }

                break;
            }
            // Releases whatever was pressed, restores the six button alphas and resets every
            // gesture flag.
            case MotionEvent.ACTION_UP:
                Log.e("action", "ACTION_UP");
                // finalTimer - time is the time since the last press. Under 150 ms, the UP goes to
                // btn11 after a 200 ms delay; otherwise it goes to btn8 at once.
                finalTimer = System.currentTimeMillis();
                final MotionEvent event5 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0);
                // A gesture with no press at all keeps an old time, which usually makes the
                // difference exceed 150 ms.
                if (finalTimer - time < 150) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalPtz.onTouch(finalPtz.btn11, event5);
                        }
                    }, 200);

                } else {
                    // The UP goes to btn8 whichever direction was pressed.
                    finalPtz.onTouch(finalPtz.btn8, event5);
                }
                // Restores full opacity on all six buttons.
                finalPtz.btn2.setAlpha(1f);
                finalPtz.btn4.setAlpha(1f);
                finalPtz.btn6.setAlpha(1f);
                finalPtz.btn8.setAlpha(1f);
                finalPtz.btn11.setAlpha(1f);
                finalPtz.btn10.setAlpha(1f);
                // The ZOOM check below sees NONE after this, so a finger lift never starts a zoom.
                startScale = false;
                mode = Mode.NONE;
                ptzZooming = false;
                ptzMoving = false;
                up = false;
                down = false;
                right = false;
                left = false;
                break;
        }

        // Fed after the switch, so realScale, oldScale and startScale reflect this event before
        // the zoom check.
        mScaleGestureDetector.onTouchEvent(event);

        // In ZOOM mode, any direction press still active is released first with an UP to btn11.
        if ((mode == Mode.ZOOM)) {

            Log.e("scala", "realScale: " + realScale + "oldScale: " + oldScale);
            // The UP is sent once, because ptzMoving is cleared right after.
            if (ptzMoving) {
                MotionEvent eventUP = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0);

                finalPtz.btn2.setAlpha(1f);
                finalPtz.btn4.setAlpha(1f);
                finalPtz.btn6.setAlpha(1f);
                finalPtz.btn8.setAlpha(1f);
                finalPtz.btn11.setAlpha(1f);
                finalPtz.btn10.setAlpha(1f);
                finalPtz.onTouch(finalPtz.btn11, eventUP);
                ptzMoving = false;
            }

            // A zoom press is sent once per gesture. It needs startScale from five steps in one
            // direction: a growing pinch presses btn10 and a shrinking one btn11.
            if (!ptzZooming) {
                // Each zoom press clears startScale, so another five steps would be needed to
                // press again.
                if (realScale > oldScale && startScale) {
                    Log.e("scala", "+ ESEGUITO");
                    MotionEvent event2 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
                    finalPtz.onTouch(finalPtz.btn10, event2);
                    ptzZooming = true;
                    time = System.currentTimeMillis();
                    startScale = false;
                    timerMoving(finalPtz);
                } else if (realScale < oldScale && startScale) {
                    // The shrinking branch presses btn11 and arms the same release timer.
                    Log.e("scala", "- ESEGUITO");
                    MotionEvent event2 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
                    finalPtz.onTouch(finalPtz.btn11, event2);
                    ptzZooming = true;
                    time = System.currentTimeMillis();
                    startScale = false;
                    timerMoving(finalPtz);
                } else {
                    // With no qualifying pinch, ptzZooming stays false, so a later qualifying step
                    // can still press.
                    ptzZooming = false;

                }

            }

        }
        // Callers ignore this value.
        return true;
    }

    /**
     * Arms a single automatic release: 3000 ms while dragging, 5000 ms otherwise. Any previous
     * timer is cancelled and replaced, so only the latest press is timed. When it fires with a
     * gesture still active, it sends ACTION_UP to btn4, resets button alpha and clears startScale.
     * It is scheduled on a Timer, and the release runs on the UI thread.
     */
    private void timerMoving(final viewPtz finalPtz) {
        // The release event is built when the timer is armed, with the same 10000 ms gap as the
        // press events.
        final long downTime = System.currentTimeMillis();
        final long eventTime = System.currentTimeMillis() + 10000;
        final MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0);
        int tmp = 5000;
        // The delay is chosen from the mode when the timer is armed, not when it fires.
        if (mode == Mode.DRAG) {
            tmp = 3000;
        } else {
            tmp = 5000;
        }
        final int value = tmp;
        // A cancelled Timer cannot schedule new tasks, so a fresh Timer replaces it every time.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = new Timer();
        } else {
            timerTask = new Timer();
        }
        // Runs on the Timer's own thread and only sends the release to the UI thread.
        TimerTask myTimerTask = new TimerTask() {

            @Override
            public void run() {
                // runOnUiThread is needed because the release touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When ACTION_UP has already reset the mode to NONE, the gesture ended
                        // normally and nothing is sent.
                        if (mode != Mode.NONE) {
                            finalPtz.onTouch(finalPtz.btn4, event);
                            finalPtz.btn2.setAlpha(1f);
                            finalPtz.btn4.setAlpha(1f);
                            finalPtz.btn6.setAlpha(1f);
                            finalPtz.btn8.setAlpha(1f);
                            finalPtz.btn11.setAlpha(1f);
                            finalPtz.btn10.setAlpha(1f);
                            startScale = false;
                            // Cancelling after the release ends this Timer's thread.
                            if (timerTask != null) {
                                timerTask.cancel();
                            }
                        }
                    }
                });

            }
        };
        // One-shot: the task runs once after value milliseconds.
        timerTask.schedule(myTimerTask, value);
    }

    /**
     * Routes every touch before the views see it: the fullscreen button, PTZ gestures, local zoom,
     * page swipes, camera taps and keyboard dismissal, depending on the mode and where the touch
     * lands.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Read before any routing; it is used only for the EditText check at the end.
        View view = getCurrentFocus();

        // The rectangle reaches 20 pixels left of and above the button and 40 pixels past its
        // right and bottom, and touches inside it always go to normal dispatch.
        if (fullscreenBtn.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            CombiTablet.getVideoLiveInstance().fullscreenBtn.getLocationOnScreen(location);
            // The button is read through the instance registered via CombiTablet.
            Rect rFullScreen = new Rect(location[0] - 20, location[1] - 20, location[0] + CombiTablet.getVideoLiveInstance().fullscreenBtn.getWidth() + 40, location[1] + CombiTablet.getVideoLiveInstance().fullscreenBtn.getHeight() + 40);
            if (rFullScreen.contains(Math.round(ev.getX()), Math.round(ev.getY()))) {
                return super.dispatchTouchEvent(ev);
            }
        }

        // Modes up to 3 share this path; mode 4 has its own branch further down.
        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam <= 3) {
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam <= 2) {
                // Modes 1 and 2 only take over when contentGlobal is bound and the touch falls
                // inside it.
                if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal != null) {

                    int[] location = new int[2];
                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal.getLocationOnScreen(location);
                    Rect rContent = new Rect(location[0], location[1], location[0] + CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal.getWidth(), location[1] + CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal.getHeight());
                    // The rectangle is contentGlobal's on-screen bounds, compared with the event's
                    // coordinates.
                    if (rContent.contains(Math.round(ev.getX()), Math.round(ev.getY()))) {

                        // Once a swipe is moving, PTZ and zoom are bypassed until ACTION_UP clears
                        // swipingCam.
                        if (!swipingCam) {

                            // Only the single-camera layout is zoomed or driven by PTZ gestures;
                            // other layouts fall through to page swiping.
                            if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 1) {
                                if (CombiTablet.getVideoLiveInstance() != null) {
                                    // A visible PTZ view turns gestures into PTZ commands, and a
                                    // hidden one into local zoom.
                                    if ((CombiTablet.getVideoLiveInstance().ptz.getVisibility() == View.VISIBLE)) {
                                        // With the preset list open, touches inside the PTZ view
                                        // reach its controls and touches elsewhere drive the
                                        // camera.
                                        if (CombiTablet.getVideoLiveInstance().ptz.listpreset.getVisibility() == View.VISIBLE) {
                                            int[] locationPTZ = new int[2];
                                            CombiTablet.getVideoLiveInstance().ptz.getLocationOnScreen(locationPTZ);
                                            Rect rLayout = new Rect(locationPTZ[0], locationPTZ[1], locationPTZ[0] + CombiTablet.getVideoLiveInstance().ptz.getWidth(), locationPTZ[1] + CombiTablet.getVideoLiveInstance().ptz.getHeight());
                                            // Touches inside the PTZ view are dispatched normally
                                            // and return at once.
                                            if (rLayout.contains(Math.round(ev.getX()), Math.round(ev.getY())))
                                                return super.dispatchTouchEvent(ev);
                                            else
                                                ptzMoveGesture(ev);

                                        } else if (CombiTablet.getVideoLiveInstance().ptz.btnpreset.getVisibility() == View.VISIBLE) {

                                            int[] locationPTZ = new int[2];
                                            CombiTablet.getVideoLiveInstance().ptz.btnpreset.getLocationOnScreen(locationPTZ);
                                            // The preset button gets the same enlarged hit area as
                                            // the fullscreen button.
                                            Rect rButton = new Rect(locationPTZ[0] - 20, locationPTZ[1] - 20, locationPTZ[0] + CombiTablet.getVideoLiveInstance().ptz.btnpreset.getWidth() + 40, locationPTZ[1] + CombiTablet.getVideoLiveInstance().ptz.btnpreset.getHeight() + 40);
                                            if (rButton.contains(Math.round(ev.getX()), Math.round(ev.getY())))
                                                return super.dispatchTouchEvent(ev);
                                            else
                                                ptzMoveGesture(ev);
                                        } else {
                                            // With neither the preset list nor the preset button
                                            // visible, every touch inside the camera area drives
                                            // the PTZ.
                                            ptzMoveGesture(ev);
                                        }
                                    } else {
                                        // PTZ hidden: the touch pinches or pans the view locally.
                                        setZoomable(ev);
                                    }
                                }
                                // In single view, the event is consumed and the views below never
                                // receive it.
                                return true;
                            }
                        }
                    }
                }

            }

            // Swipe and tap handling needs an active camera object: mode 3 with content bound and
            // a state above -1, or recordiaOption2 with a state above -1.
            if ((CamereService.recordiaOption.containsKey(USBCombiManager.active_imp)
                    && CamereService.recordiaOption.get(USBCombiManager.active_imp).content != null
                    && CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia > -1)
                    || (CamereService.recordiaOption2.containsKey(USBCombiManager.active_imp)
                    && CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > -1)) {

                // ev.getAction is not masked here, so events from secondary fingers fall through.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = ev.getX();
                        downY = ev.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Any MOVE counts as swiping, which blocks PTZ and zoom routing until the
                        // finger lifts.
                        swipingCam = true;

                        break;
                    case MotionEvent.ACTION_UP:
                        // Only the down point and the up point are compared; intermediate moves
                        // are ignored.
                        swipingCam = false;
                        upX = ev.getX();
                        upY = ev.getY();

                        // deltaX is positive when the finger ended to the left of where it
                        // started.
                        float deltaX = downX - upX;
                        float deltaY = downY - upY;
                        // swipe left-right
                        if (Math.abs(deltaX) > 100) {
                            // A page swipe is ignored while a zoom or drag gesture is active.
                            if (mode == Mode.NONE) {
                                // Mode 3 uses a zero-based camS and restarts the stream at once.
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 3) {
                                    // Moving back subtracts quad, with a floor of 0. For example,
                                    // camS 2 with quad 4 goes to 0.
                                    int gotoCam = CamereService.recordiaOption.get(USBCombiManager.active_imp).camS;
                                    // left swipe
                                    if (deltaX < 0) {
                                        // A negative deltaX means the finger moved right.
                                        gotoCam -= CamereService.recordiaOption.get(USBCombiManager.active_imp).quad;
                                        if (gotoCam <= 0)
                                            gotoCam = 0;
                                    } else if (deltaX > 0) // scorrimento a destra
                                    {

                                        // Moving forward adds quad. Past the last camera it stops
                                        // at statoRecordia - quad; for example, 8 cameras, quad 4
                                        // and camS 4 give 8 > 7, then 4.
                                        gotoCam += CamereService.recordiaOption.get(USBCombiManager.active_imp).quad;
                                        if (gotoCam > (CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia - 1))
                                            gotoCam = (CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia - CamereService.recordiaOption.get(USBCombiManager.active_imp).quad);
                                    }
                                    // camS is written before stop and start, so the restarted
                                    // stream uses the new page.
                                    CamereService.recordiaOption.get(USBCombiManager.active_imp).camS = gotoCam;
                                    // Mode 3 restarts synchronously on the UI thread.
                                    CamereService.recordiaOption.get(USBCombiManager.active_imp).stop();
                                    CamereService.recordiaOption.get(USBCombiManager.active_imp).start();
                                }
                                else
                                {
                                    int[] location = new int[2];
                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal.getLocationOnScreen(location);
                                    Rect rContent = new Rect(location[0], location[1], location[0] + CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal.getWidth(), location[1] + CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal.getHeight());


                                // Modes 1 and 2 use a one-based camS that wraps around.
                                if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0) {
                                    // Moving back, it clamps at 1.
                                    int gotoCam = CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS;
                                    // left swipe
                                    if (deltaX < 0) {
                                        // For example, camS 3 with quad 4 gives -1, which becomes
                                        // 1.
                                        gotoCam -= CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad;
                                        if (gotoCam <= 0)
                                            gotoCam = 1;
                                    } else if (deltaX > 0) // scorrimento a destra
                                    {

                                        // Moving forward past the last camera wraps to 1; for
                                        // example, 6 cameras, quad 4 and camS 5 give 9 > 6, then
                                        // 1.
                                        gotoCam += CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad;
                                        if (gotoCam > (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia))
                                            gotoCam = 1;
                                    }

                                    // Stored before the restart thread reads it.
                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS = gotoCam;

                                    // Closed at the end of the UI-thread step below.
                                    waitGst(true);

                                    // Same worker-then-UI restart as the quad buttons, keeping the
                                    // current quad.
                                    Runnable redraw = new Runnable() {
                                        public void run() {
                                            CamereService.recordiaOption2.get(USBCombiManager.active_imp).stop();

                                            CombiTablet.getVideoLiveInstance().runOnUiThread(new Runnable() {
                                                public void run() {

                                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).setQuad
                                                            (CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad,
                                                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS);

                                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).SetDimCams();
                                                    CamereService.recordiaOption2.get(USBCombiManager.active_imp).startcams();

                                                    int len = CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia;
                                                    int npage = len / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (len % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);
                                                    int pagen = CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS / CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad + (CamereService.recordiaOption2.get(USBCombiManager.active_imp).camS % CamereService.recordiaOption2.get(USBCombiManager.active_imp).quad == 0 ? 0 : 1);

                                                    DrawDots(npage, pagen);

                                                    CombiTablet.getVideoLiveInstance().waitGst(false);
                                                }
                                            });
                                        }
                                    };

                                    // A thread is started even when camS has not changed.
                                    Thread t = new Thread(redraw);
                                    t.start();
                                }

                            }

                            }

                        } else if (Math.abs(deltaX) < 20) // click sulla cam
                        {
                            // A tap, with under 20 pixels of horizontal travel, in mode 3 goes to
                            // setCamClicked only if the release point lies outside every quick
                            // panel, the visible PTZ view and the quad selector.
                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 3) {
                                // One array is reused for the on-screen position of each panel in
                                // turn.
                                int[] locationComRapV = new int[2];
                                comRapLv.getLocationOnScreen(locationComRapV);
                                Rect rcomRap = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + comRapLv.getWidth(), locationComRapV[1] + comRapLv.getHeight());
                                comRapLvPort.getLocationOnScreen(locationComRapV);
                                Rect rcomRapPort = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + comRapLvPort.getWidth(), locationComRapV[1] + comRapLvPort.getHeight());
                                stayawayRapLv.getLocationOnScreen(locationComRapV);
                                Rect rstayawayRap = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + stayawayRapLv.getWidth(), locationComRapV[1] + stayawayRapLv.getHeight());
                                stayawayRapLvPort.getLocationOnScreen(locationComRapV);
                                Rect rstayawayRapPort = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + stayawayRapLvPort.getWidth(), locationComRapV[1] + stayawayRapLvPort.getHeight());
                                scenariRapLv.getLocationOnScreen(locationComRapV);
                                Rect rScenariRap = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + scenariRapLv.getWidth(), locationComRapV[1] + scenariRapLv.getHeight());
                                sceRapLvPort.getLocationOnScreen(locationComRapV);
                                Rect rScenariRapPort = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + sceRapLvPort.getWidth(), locationComRapV[1] + sceRapLvPort.getHeight());

                                // A hidden PTZ view keeps an empty rectangle, which contains no
                                // point.
                                int[] locationPTZ = new int[2];
                                ptz.getLocationOnScreen(locationPTZ);
                                // Rect(0, 0, 0, 0) is empty, so contains returns false for every
                                // point.
                                Rect rPTZ = new Rect(0, 0, 0, 0);
                                if (ptz.getVisibility() == View.VISIBLE) {
                                    rPTZ = new Rect(locationPTZ[0], locationPTZ[1], locationPTZ[0] + ptz.getWidth(), locationPTZ[1] + ptz.getHeight());
                                }
                                int[] locationSetQuad = new int[2];
                                seqquadcommand.getLocationOnScreen(locationSetQuad);
                                Rect rSetQuad = new Rect(locationSetQuad[0], locationSetQuad[1], locationSetQuad[0] + seqquadcommand.getWidth(), locationSetQuad[1] + seqquadcommand.getHeight());


                                // Panels of both orientations are tested, including hidden ones,
                                // whose bounds are read as they currently are.
                                if (!rcomRap.contains(Math.round(upX), Math.round(upY)) && !rcomRapPort.contains(Math.round(upX), Math.round(upY)) && !rstayawayRap.contains(Math.round(upX), Math.round(upY)) && !rstayawayRapPort.contains(Math.round(upX), Math.round(upY)) && !rScenariRap.contains(Math.round(upX), Math.round(upY)) && !rScenariRapPort.contains(Math.round(upX), Math.round(upY)) && !rPTZ.contains(Math.round(upX), Math.round(upY)) && !rSetQuad.contains(Math.round(upX), Math.round(upY))) {
                                    // Release coordinates are passed in raw, as the event reported
                                    // them.
                                    CamereService.recordiaOption.get(USBCombiManager.active_imp).setCamClicked(upX, upY);
                                }
                            }
                            else
                            {
                                // In modes 1 and 2, a tap counts only inside contentGlobal and
                                // while cameras are reported.
                                int[] location = new int[2];
                                CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal.getLocationOnScreen(location);
                                Rect rContent = new Rect(location[0], location[1], location[0] + CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal.getWidth(), location[1] + CamereService.recordiaOption2.get(USBCombiManager.active_imp).contentGlobal.getHeight());
                                // Tests the release point, not the down point.
                                if (rContent.contains(Math.round(upX), Math.round(upY)))
                                    if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia > 0)
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).setCamClicked(upX, upY);
                            }
                        }
                        if (Math.abs(deltaY) > 20) {
                            // top or down
                            if (deltaY < 0) {
                            } else if (deltaY > 0) {
                            }
                        }
                        break;
                }
            }
        }
        else if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 4)
            {


                    // Mode 4 routes touches inside the current camera's container to PTZ or zoom
                    // only in single view.
                    if (CamereService.quad == 1) {
                        int[] location2d9cams = new int[2];
                        // ncam is one-based, so the container is read at ncam - 1.
                        CamereService.cams.get(USBCombiManager.active_imp).get(CamereService.ncam - 1).conten.getLocationOnScreen(location2d9cams);
                        Rect rgrigliacams = new Rect(location2d9cams[0], location2d9cams[1], location2d9cams[0] + CamereService.cams.get(USBCombiManager.active_imp).get(CamereService.ncam - 1).conten.getWidth(), location2d9cams[1] + CamereService.cams.get(USBCombiManager.active_imp).get(CamereService.ncam - 1).conten.getHeight());

                        // Same PTZ, preset and zoom choice as in modes 1 and 2, applied to the
                        // current camera's bounds.
                        if (rgrigliacams.contains(Math.round(ev.getX()), Math.round(ev.getY()))) {
                            if (!swipingCam) {
                                if (CombiTablet.getVideoLiveInstance() != null) {
                                    if ((CombiTablet.getVideoLiveInstance().ptz.getVisibility() == View.VISIBLE)) {
                                        if (CombiTablet.getVideoLiveInstance().ptz.listpreset.getVisibility() == View.VISIBLE) {
                                            int[] locationPTZ = new int[2];
                                            CombiTablet.getVideoLiveInstance().ptz.getLocationOnScreen(locationPTZ);
                                            Rect rLayout = new Rect(locationPTZ[0], locationPTZ[1], locationPTZ[0] + CombiTablet.getVideoLiveInstance().ptz.getWidth(), locationPTZ[1] + CombiTablet.getVideoLiveInstance().ptz.getHeight());
                                            if (rLayout.contains(Math.round(ev.getX()), Math.round(ev.getY())))
                                                return super.dispatchTouchEvent(ev);
                                            else
                                                ptzMoveGesture(ev);
                                        } else if (CombiTablet.getVideoLiveInstance().ptz.btnpreset.getVisibility() == View.VISIBLE) {
                                            int[] locationPTZ = new int[2];
                                            CombiTablet.getVideoLiveInstance().ptz.btnpreset.getLocationOnScreen(locationPTZ);
                                            Rect rButton = new Rect(locationPTZ[0] - 20, locationPTZ[1] - 20, locationPTZ[0] + CombiTablet.getVideoLiveInstance().ptz.btnpreset.getWidth() + 40, locationPTZ[1] + CombiTablet.getVideoLiveInstance().ptz.btnpreset.getHeight() + 40);
                                            if (rButton.contains(Math.round(ev.getX()), Math.round(ev.getY())))
                                                return super.dispatchTouchEvent(ev);
                                            else
                                                ptzMoveGesture(ev);
                                        } else {
                                            ptzMoveGesture(ev);
                                        }
                                    } else {
                                        setZoomable(ev);
                                    }
                                }
                                // In single view, touches inside the camera are consumed here.
                                return true;
                            }
                        }
                    }

                    // Mode 4 page swipes, unmasked, so secondary-finger events are ignored.
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = ev.getX();
                            downY = ev.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Blocks PTZ and zoom routing until the finger lifts.
                            swipingCam = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            upX = ev.getX();
                            upY = ev.getY();
                            // Cleared before the swipe is evaluated, so the next touch can reach
                            // PTZ or zoom again.
                            swipingCam = false;
                            float deltaX = downX - upX;
                            float deltaY = downY - upY;
                            // swipe left-right
                            if (Math.abs(deltaX) > 100) {
                                // Mode 4 swipes are ignored when they end on any quick panel, the
                                // visible PTZ view or the quad selector, and they do not check
                                // mode.
                                int[] locationComRapV = new int[2];
                                comRapLv.getLocationOnScreen(locationComRapV);
                                Rect rcomRap = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + comRapLv.getWidth(), locationComRapV[1] + comRapLv.getHeight());
                                comRapLvPort.getLocationOnScreen(locationComRapV);
                                Rect rcomRapPort = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + comRapLvPort.getWidth(), locationComRapV[1] + comRapLvPort.getHeight());
                                stayawayRapLv.getLocationOnScreen(locationComRapV);
                                Rect rstayawayRap = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + stayawayRapLv.getWidth(), locationComRapV[1] + stayawayRapLv.getHeight());
                                stayawayRapLvPort.getLocationOnScreen(locationComRapV);
                                Rect rstayawayRapPort = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + stayawayRapLvPort.getWidth(), locationComRapV[1] + stayawayRapLvPort.getHeight());
                                scenariRapLv.getLocationOnScreen(locationComRapV);
                                Rect rScenariRap = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + scenariRapLv.getWidth(), locationComRapV[1] + scenariRapLv.getHeight());
                                sceRapLvPort.getLocationOnScreen(locationComRapV);
                                Rect rScenariRapPort = new Rect(locationComRapV[0], locationComRapV[1], locationComRapV[0] + sceRapLvPort.getWidth(), locationComRapV[1] + sceRapLvPort.getHeight());

                                int[] locationPTZ = new int[2];
                                ptz.getLocationOnScreen(locationPTZ);
                                Rect rPTZ = new Rect(0, 0, 0, 0);
                                if (ptz.getVisibility() == View.VISIBLE) {
                                    rPTZ = new Rect(locationPTZ[0], locationPTZ[1], locationPTZ[0] + ptz.getWidth(), locationPTZ[1] + ptz.getHeight());
                                }
                                int[] locationSetQuad = new int[2];
                                seqquadcommand.getLocationOnScreen(locationSetQuad);
                                Rect rSetQuad = new Rect(locationSetQuad[0], locationSetQuad[1], locationSetQuad[0] + seqquadcommand.getWidth(), locationSetQuad[1] + seqquadcommand.getHeight());


                                // Only a swipe ending on the video area changes page.
                                if (!rcomRap.contains(Math.round(upX), Math.round(upY)) && !rcomRapPort.contains(Math.round(upX), Math.round(upY)) && !rstayawayRap.contains(Math.round(upX), Math.round(upY)) && !rstayawayRapPort.contains(Math.round(upX), Math.round(upY)) && !rScenariRap.contains(Math.round(upX), Math.round(upY)) && !rScenariRapPort.contains(Math.round(upX), Math.round(upY)) && !rPTZ.contains(Math.round(upX), Math.round(upY)) && !rSetQuad.contains(Math.round(upX), Math.round(upY))) {

                                    // gotoCam starts from the one-based ncam; total is the count
                                    // CalcCamOn returns.
                                    int gotoCam = CamereService.ncam;
                                    int total = CamereService.CalcCamOn(CamereService.cams.get(USBCombiManager.active_imp));
                                    // A quad of -1 is replaced by the camera count, which also
                                    // changes CamereService.quad for later callers.
                                    if (CamereService.quad == -1)
                                        CamereService.quad = total;
                                    // left swipe
                                    if (deltaX < 0) {
                                        // Moving back subtracts quad with a floor of 1; for
                                        // example, ncam 2 with quad 4 goes to 1.
                                        gotoCam -= CamereService.quad;
                                        if (gotoCam <= 0)
                                            gotoCam = 1;
                                    } else if (deltaX > 0) {
                                        // Moving forward past total wraps to 1; for example, 5
                                        // cameras, quad 4 and ncam 5 give 9, then 1.
                                        gotoCam += CamereService.quad;
                                        if (gotoCam > total)
                                            gotoCam = 1;
                                    }

                                    // Nothing happens when the target equals the current camera,
                                    // for example a back swipe from camera 1.
                                    if (CamereService.ncam != gotoCam) {
                                        CamereService.ncam = gotoCam;


                                        // The timed wait dialog covers the switch, since setQuad
                                        // runs synchronously here.
                                        waitGstTimer();

                                        // Applies the current quad around the new ncam.
                                        CamereService.setQuad(CamereService.quad, CamereService.cams.get(USBCombiManager.active_imp));

                                        total = CamereService.CalcCamOn(CamereService.cams.get(USBCombiManager.active_imp));
                                        // Page count and current page use the same ceiling
                                        // division as elsewhere.
                                        total = total / CamereService.quad + (total % CamereService.quad == 0 ? 0 : 1);
                                        int current = CamereService.ncam / CamereService.quad + (CamereService.ncam % CamereService.quad == 0 ? 0 : 1);
                                        DrawDots(total, current);

                                        // A successful page change consumes the event.
                                        return true;
                                    }

                                }
                            }
                            break;

                    }
            }

        // If an EditText has focus, releasing a touch outside it hides the soft keyboard.
        if (view instanceof EditText) {
            View w = getCurrentFocus();
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the parent's coordinates, the space getLeft and
            // getTop use. For example, left 50, screen x 150 and raw x 120 give x 20, which lies
            // outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            Log.d("Activity", "Touch event " + ev.getRawX() + "," + ev.getRawY() + " " + x + "," + y + " rect " + w.getLeft() + "," + w.getTop() + "," + w.getRight() + "," + w.getBottom() + " coords " + scrcoords[0] + "," + scrcoords[1]);
            // Only ACTION_UP outside the view's bounds hides the keyboard; touches inside the
            // field keep it open.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hidden through the window token of the currently focused view.
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }

        // Everything not consumed above reaches the views normally.
        return super.dispatchTouchEvent(ev);
    }

}
