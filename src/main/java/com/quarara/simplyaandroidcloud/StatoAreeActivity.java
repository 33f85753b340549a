/*
 * Shows the areas of one selected system number ("impianto") of the active USB-connected
 * installation in a grid, and keeps that grid and some dialogs in step with packets from the
 * connection. onCreate picks the enabled system numbers, wires two arrow buttons to move between
 * them and builds a reusable progress dialog. onResume attaches the Handler, checks the login
 * timeout and rebuilds the list; onPause detaches it. The Handler, the buttons and onResume share
 * list, currImp and adat, and each of them rebuilds through ApplicaImageDisinserimentiAdapter.
 * Disconnection, a code change, an expired login or a missing active installation send the user to
 * another activity and finish this one.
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
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ImageDisinserimentiAdapter;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StatoAreeActivity extends Activity {


    /**
     * Taken from the active installation in onCreate; the Handler checks isConnected on it before
     * acting on any READ packet.
     */
    private DatiManager accessoryManager;

    /**
     * Built once in onCreate with the dialog_attesa_dati_centrale layout and reused by the Handler
     * for packets 7 and 80.
     */
    Dialog progressDialog;
    ProgressDialog progressDialog2;

    /**
     * Created on the first refresh and reused after that, so the grid keeps one adapter and only
     * its data is swapped.
     */
    ImageDisinserimentiAdapter adat = null;

    /**
     * True while the Handler has no chime dialog open. It goes false when the Handler shows one
     * and back to true when it dismisses it, so repeated chime packets don't stack dialogs.
     */
    volatile boolean chimeBool = true;
    Dialog chimeDialog;

    /**
     * Each rebuild replaces this with a new LinkedList rather than clearing it. The adapter then
     * gets the new reference through its objects field.
     */
    List list = new LinkedList();
    TextView titolo;
    GridView gridView;

    /**
     * 1-based system number whose areas are listed, as the LabelImpianti[currImp - 1] lookups
     * show; it is 0 when no system is enabled. currImpIndex is its position in listImpEn.
     */
    Integer currImp = 0;
    int currImpIndex = 0;

    // funzione che gestisce i messaggi da parte della logica di business del
    // programma
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int state = msg.arg1;

            // Only messages with what == 0 are handled, and their obj is cast to
            // USBAccessoryManagerMessage.
            if (msg.what == 0) {
                switch (((USBAccessoryManagerMessage) msg.obj).type) {
                    case READ:

                        if (accessoryManager.isConnected() == false) {
                            return;
                        }

                        byte[] commandBuffer = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
                        // The first byte is masked to the unsigned range 0..255 before dispatch,
                        // so a byte of -1 is matched as 255.
                        switch (commandBuffer[0] & 0xFF) {

                            case 14:

                                // A positive AvvisoChime opens an alarm dialog naming the chime
                                // zone; a zero or negative value closes a dialog this Handler
                                // opened.
                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {

                                    int zonaChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                    DatiZone[] dz = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;

                                    int indice = zonaChime;

                                    // ad is the ZoneSW of the zone at 1-based index zonaChime, or
                                    // 0 when zonaChime is 0, and it is used only in the fallback
                                    // label.
                                    int ad = indice > 0 ? dz[indice - 1].ZoneSW : 0;
                                    String label = "";
                                    if (zonaChime > 0) {
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1].length() > 0) {
                                            label = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1].trim();
                                        }
                                    }
                                    // With an empty or missing label the text falls back to the
                                    // generic zone word plus ad. For example, zonaChime 3, a blank
                                    // LabelZone[2] and dz[2].ZoneSW 12 give "<lblZona> 12".
                                    if (label.length() == 0) {
                                        label = getString(R.string.lblZona) + " " + Integer.toString(ad);
                                    }

                                    // Shows the dialog only once per alarm, until the else branch
                                    // resets chimeBool.
                                    if (chimeBool) {
                                        chimeBool = false;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(StatoAreeActivity.this);
                                        builder.setTitle(getString(R.string.ChimeF));
                                        builder.setMessage(getString(R.string.Allarme) + " " + label + "!");
                                        builder.setCancelable(true);
                                        chimeDialog = builder.create();
                                        chimeDialog.show();
                                    }
                                } else {
                                    // Dismisses only a dialog this Handler showed, so chimeDialog
                                    // is never closed twice.
                                    if (chimeBool == false) {
                                        chimeBool = true;
                                        chimeDialog.dismiss();
                                    }

                                }
                                break;
                            case 8:
                                // Rebuilds the area list for the currently selected system and
                                // refreshes the grid.
                                list = new LinkedList();
                                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodiceMain(list, currImp);
                                ApplicaImageDisinserimentiAdapter();
                                break;
                            case 7:

                                // A nonzero second byte sets the visibility argument, byte 2 is
                                // the current step and byte 3 the total. For example, bytes
                                // 7,1,5,20 give a bar with max 20 and progress 5, and texts "5"
                                // and "/20". A zero second byte closes the dialog and returns to
                                // MainActivity.
                                if ((commandBuffer[1] & 0xFF) > 0) {
                                    int dialogIsVisibleF, progressAttualeF, progressTotaleF;
                                    dialogIsVisibleF = (commandBuffer[1] & 0xFF);
                                    progressAttualeF = (commandBuffer[2] & 0xFF);
                                    progressTotaleF = (commandBuffer[3] & 0xFF);
                                    progressDialog.setTitle(getString(R.string.update));
                                    ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                    progressBar.setMax(progressTotaleF);
                                    progressBar.setProgress(progressAttualeF);
                                    ActivityEx.DialogAttesaDatiCentr(StatoAreeActivity.this, progressDialog, dialogIsVisibleF);
                                    TextView text = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                    text.setText(Integer.toString(progressAttualeF));
                                    text = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                    String totaleTrasmessioniAux = "/" + Integer.toString(progressTotaleF);
                                    text.setText(totaleTrasmessioniAux);
                                    progressDialog.show();

                                } else {
                                    progressDialog.dismiss();

                                    Context context = getApplicationContext();
                                    Intent intent = new Intent(context, MainActivity.class);
                                    startActivity(intent);
                                    finish();

                                }
                                break;
                            case 9:

                                break;
                            case 80:
                                // Hands the whole packet and the shared dialog to ActivityEx to
                                // handle.
                                ActivityEx.DialogAttesaReadDatiCentr(StatoAreeActivity.this, commandBuffer, progressDialog);
                                break;
                        }

                        break;

                    case OFFLINE:
                    case DISCONNECTED:
                        // When the connection goes offline or is lost, the app returns to
                        // MainActivity and this activity is closed.
                        Intent intent = new Intent(StatoAreeActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case code_change:

                        // After a code change, a login code entry is opened with a description
                        // explaining why.
                        intent = new Intent(StatoAreeActivity.this, InserimentoCodiceInsDisActivity.class);
                        intent.putExtra("titolo", getString(R.string.insCode));
                        intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
                        intent.putExtra("tipo", "login");
                        startActivity(intent);
                        finish();

                        break;
                    default:
                        break;
                }
            }

        }

    };


    /**
     * Target opened on back press. It is loaded by name from the "classeRit" extra in onCreate and
     * falls back to MainActivity if the class is not found.
     */
    Class classeRit;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Starts the return target before the default back handling finishes this activity.
        Intent intent = new Intent(this, classeRit);
        startActivity(intent);

        super.onBackPressed();
    }

    /**
     * The enabled system numbers in ascending order, taken from 1..getMaxImpProg and kept only
     * where isImpiantoCodiceEnabledMain holds.
     */
    List listImpEn;

    void checkLogin() {
        // Because && binds tighter than ||, login is required when (enableStartCode is set and
        // more than 900000 ms, that is 15 minutes, have passed since lastLogin) or when
        // checkCodeBack is 3, whatever enableStartCode is.
        if (USBCombiManager.enableStartCode
                && System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > (1000 * 60 * 15)
                || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
            Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intentArrivo = getIntent();

        setContentView(R.layout.activity_stato_aree);

        try {
            classeRit = this.getClass().getClassLoader().loadClass(intentArrivo.getStringExtra("classeRit"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            classeRit = MainActivity.class;

        }


        // With no active installation the user goes to system selection with changeImp false, and
        // the method returns before anything calls getInstance(-1).
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            Intent intent = new Intent(StatoAreeActivity.this, selezionaImpiantoActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();


        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));


        chimeDialog = new Dialog(this);


        int mxProg = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getMaxImpProg();
        listImpEn = new ArrayList();
        // The bound is inclusive because system numbers start at 1.
        for (int i = 1; i <= mxProg; i++) {
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.isImpiantoCodiceEnabledMain(i)) {
                listImpEn.add(i);
            }
        }
        LinearLayout labelImpiantilayout = (LinearLayout) findViewById(R.id.labelImpiantilayout);
        final TextView labelImpiantiText = (TextView) findViewById(R.id.labelImpiantiText);
        final Button labelImpiantibutton1 = (Button) findViewById(R.id.labelImpiantibutton1);
        final Button labelImpiantibutton2 = (Button) findViewById(R.id.labelImpiantibutton2);
        // Next button: it advances the index and shows the previous button, and it hides itself on
        // the last entry. For example, with listImpEn [1,3,4], going from index 0 to 1 selects
        // system 3 and reads LabelImpianti[2], or shows "<lblImpianto> 3" if that label is empty.
        labelImpiantibutton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currImpIndex++;
                labelImpiantibutton1.setVisibility(View.VISIBLE);
                currImp = (Integer) listImpEn.get(currImpIndex);
                String nomeImp = getString(R.string.lblImpianto) + " " + currImp;
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp - 1].isEmpty()) {
                    nomeImp = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp - 1];
                }
                labelImpiantiText.setText(nomeImp);
                if (currImpIndex == listImpEn.size() - 1) {
                    labelImpiantibutton2.setVisibility(View.INVISIBLE);
                }
                list = new LinkedList();
                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodiceMain(list, currImp);
                ApplicaImageDisinserimentiAdapter();
            }
        });

        // Previous button: it mirrors the next button, showing next and hiding itself at index 0
        // before rebuilding the list.
        labelImpiantibutton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currImpIndex--;
                labelImpiantibutton2.setVisibility(View.VISIBLE);
                currImp = (Integer) listImpEn.get(currImpIndex);
                String nomeImp = getString(R.string.lblImpianto) + " " + currImp;
                if (!USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp - 1].isEmpty()) {
                    nomeImp = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp - 1];
                }
                labelImpiantiText.setText(nomeImp);
                if (currImpIndex == 0) {
                    labelImpiantibutton1.setVisibility(View.INVISIBLE);
                }
                list = new LinkedList();
                USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodiceMain(list, currImp);
                ApplicaImageDisinserimentiAdapter();
            }
        });

        // With more than one enabled system the selector starts on the first one with the previous
        // button hidden. Otherwise the selector is removed and currImp is the single enabled
        // system, or 0 if there is none.
        if (listImpEn.size() > 1) {
            labelImpiantilayout.setVisibility(View.VISIBLE);
            currImp = (Integer) listImpEn.get(0);
            String nomeImp = getString(R.string.lblImpianto) + " " + currImp;
            if (!USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp - 1].isEmpty()) {
                nomeImp = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp - 1];
            }
            labelImpiantiText.setText(nomeImp);

            labelImpiantibutton1.setVisibility(View.INVISIBLE);
        } else {
            labelImpiantilayout.setVisibility(View.GONE);
            if (listImpEn.size() > 0) {
                currImp = (Integer) listImpEn.get(0);
            } else {
                currImp = 0;
            }

        }

        // These views must be looked up before onResume, which sets the title and fills the grid.
        titolo = (TextView) findViewById(R.id.TextView_titolo_disinserimenti);
        gridView = (GridView) findViewById(R.id.GridView_Disinserimenti);


    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on every resume, with the same redirect as in onCreate, before the active
        // instance is used.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            Intent intent = new Intent(StatoAreeActivity.this, selezionaImpiantoActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Attaching routes connection packets to the Handler until the detach in onPause. The list
        // is rebuilt here so the grid is current each time the activity returns.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
        checkLogin();
        list = new LinkedList();
        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodiceMain(list, currImp);
        ApplicaImageDisinserimentiAdapter();

        String nomeVis;
        nomeVis = getString(R.string.stImp);
        // Capitalises the first character, for example "stato" becomes "Stato"; this assumes the
        // string is not empty.
        nomeVis = nomeVis.substring(0, 1).toUpperCase() + nomeVis.substring(1);

        titolo.setText(nomeVis);


    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches only when an installation is active, because getInstance is never called with
        // -1.
        if (USBCombiManager.active_imp != -1) {

            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
        }
    }


    /**
     * The first call creates the adapter and sets it on the grid. Later calls swap in the current
     * list and call notifyDataSetChanged. Any exception is printed and ignored, which leaves the
     * grid showing what it had before.
     */
    void ApplicaImageDisinserimentiAdapter() {

        try {
            if (adat == null) {

                adat = new ImageDisinserimentiAdapter(StatoAreeActivity.this, list);
                gridView.setAdapter(adat);
            } else {

                adat.objects = list;
                adat.notifyDataSetChanged();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
