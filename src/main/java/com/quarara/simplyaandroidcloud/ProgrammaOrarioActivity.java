/*
 * Shows the time programs of the active system in a grid and keeps their on/off state and titles
 * in step with packets from the panel. onCreate and onResume send the user to system selection
 * when no system is active; otherwise onResume attaches the handler, may force a login, rebuilds
 * the list and binds it to the adapter. The handler dispatches each READ packet on its first byte
 * to update progress dialogs, item states, titles or a chime alert, or to leave for MainActivity
 * or the login screen. A pending command is tracked through attesaCentraleB, the static posizione
 * and titoloAttesa, and the adapter's shared timersendcomm. onPause cancels that timer and
 * detaches the handler, pairing the attach done in onResume.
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
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ListaProgOrarAdapter;
import com.quarara.simplyaandroidcloud.item.ItemProgOrario;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class ProgrammaOrarioActivity extends Activity {
    /**
     * Taken from the active system in onCreate; the READ branch of the handler drops every packet
     * while it reports no connection.
     */
    private DatiManager accessoryManager;

    /**
     * Created the first time a non-empty list is shown, then reused by swapping its objects list.
     */
    ListaProgOrarAdapter adat = null;

    GridView gridView;
    /**
     * Raw list of ItemProgOrario rebuilt on each onResume; a list index need not equal an item id,
     * so items are always found by comparing getId().
     */
    List list;

    /**
     * 1-based number of the program the panel reported through packet 21 sub-code 8; 0 means none
     * is pending. Items are matched with id == attesaCentraleB - 1, so [21, 8, 3] targets the item
     * with id 2.
     */
    int attesaCentraleB = 0;

    Dialog progressDialog;
    Dialog chimeDialog;
    ProgressDialog progressDialog2;

    /**
     * Static, so the values outlive this instance; posizione uses -1 for "no item", the value
     * tested in packet 245 and in comandUpdateStatus and restored in onPause.
     */
    public static String titoloAttesa;
    public static int posizione = -1;

    /**
     * True while no chime alert is open, so packet 14 opens at most one alert and dismisses it
     * only once.
     */
    boolean chimeBool = true;

    /**
     * Sends the user to the login screen and closes this activity when the start code is enabled
     * and more than 900000 ms (15 minutes) have passed since lastLogin, or when checkCodeBack is
     * 3. For example, a login 16 minutes ago gives 960000 > 900000 and forces the login.
     */
    void checkLogin(){
        if( (USBCombiManager.enableStartCode && (((System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin)>900000L)))||(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==3) ){
            Intent login= new Intent(ProgrammaOrarioActivity.this,InserimentoCodiceInsDisActivity.class);
            login.putExtra("titolo",getString(R.string.insCode));
            login.putExtra("tipo","login");
            startActivity(login);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // ConfiguraActivity is started before super finishes this activity, so back always leads
        // to the configuration screen.
        startActivity(new Intent(ProgrammaOrarioActivity.this, ConfiguraActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programma_orario);
        // Without an active system getInstance cannot be called, so the activity hands over to
        // system selection and returns before any setup.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            this.finish();
            return;
        }
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

        // Built once here and reused by packets 7 and 80, which fill the views of its custom
        // layout.
        progressDialog=new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));

        // Only a placeholder until packet 14 replaces it with the chime AlertDialog.
        chimeDialog=new Dialog(this);

        gridView = (GridView) findViewById(R.id.GridView_ProgrammaOrario);
        findViewById(R.id.Button_ModProgOrario).setOnClickListener(modProg);

        new LinkedList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated here because onResume also runs when the user comes back to an existing
        // instance.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            this.finish();
            return;
        }
        // listen to messages from the accesssory manager
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
        // checkLogin may call finish(), but the rest of this method still runs and builds the
        // list.
        checkLogin();

        // A fresh list is filled on every resume so the states match the current system data; when
        // it is empty only a toast is shown and an existing adapter keeps its previous objects.
        list = new LinkedList();
        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaProgOrario(list);
        if (list.isEmpty()) {
            Toast.makeText(ProgrammaOrarioActivity.this,
                    getString(R.string.prgOrEmpty), Toast.LENGTH_LONG).show();
        } else {
            ApplicaListaProgOrarAdapter();
        }

    }

    void ApplicaListaProgOrarAdapter() {
        // Any exception is printed and swallowed, leaving the grid as it was.
        try {
            //viene eseguito quando l'activity viene ripresa
            if (adat==null) {
                //quando apre per la prima volta l'adapter lo crea, quando invece si esce dall'activity
                //e si rientra, ne crea uno nuovo in modo da rirpistinare lo stato dell'activity come
                //quando fu creata
                adat=new ListaProgOrarAdapter(ProgrammaOrarioActivity.this, list);
                gridView.setAdapter(adat);
            }else{
                //quando l'adapter è già stato creato e lo si riutilizza aggiorna soltanto l'arrayList
                //in modo di avere i valori aggiornati
                adat.objects=list;
                adat.notifyDataSetChanged();
            }
        } catch (Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * Receives the messages routed here by attach in onResume; only what == 0 is handled, with a
     * USBAccessoryManagerMessage as obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int cmd = msg.arg1;
            switch (msg.what) {
                case 0:
                    switch (((USBAccessoryManagerMessage) msg.obj).type) {
                        // DISCONNECTED has no break and falls into OFFLINE, so both return to
                        // MainActivity.
                        case DISCONNECTED:

                        case OFFLINE:
                            Intent main = new Intent(ProgrammaOrarioActivity.this, MainActivity.class);
                            startActivity(main);
                            finish();
                            break;
                        // Unlike checkLogin, this login request carries a description explaining
                        // that the code was changed.
                        case code_change:
                            Intent login= new Intent(ProgrammaOrarioActivity.this,InserimentoCodiceInsDisActivity.class);
                            login.putExtra("titolo",getString(R.string.insCode));
                            login.putExtra("descrizione",getString(R.string.codeChangeLogin));
                            login.putExtra("tipo","login");
                            startActivity(login);
                            finish();
                            break;
                        case READ:
                            if (!accessoryManager.isConnected()) {
                                // ignore messages if we're not connected
                                break;
                            }
                            byte[] command = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
                            // The first byte, read unsigned, selects the packet type.
                            switch (command[0] & 0xFF) {
                                case 7:
                                    //update display
                                    if ((command[1]&0xFF)>0) {
                                        ProgressBar FWProgressBar=null;
                                        TextView tv=null;
                                        int reparto = (command[1]&0xFF);
                                        int index = (command[2]&0xFF);
                                        int total = (command[3]&0xFF);
                                        progressDialog.setTitle(getString(R.string.update));
                                        FWProgressBar = (ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                        FWProgressBar.setMax(total);
                                        FWProgressBar.setProgress(index);
                                        ActivityEx.DialogAttesaDatiCentr(ProgrammaOrarioActivity.this,progressDialog,reparto);
                                        tv=(TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                        tv.setText(Integer.toString(index));
                                        tv=(TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                        tv.setText("/" + Integer.toString(total));
                                        progressDialog.show();
                                    }else{
                                        progressDialog.dismiss();
                                        Context context = getApplicationContext();
                                        Intent mainIntent = new Intent(context, MainActivity.class);
                                        startActivity(mainIntent);
                                        finish();
                                    }

                                    break;
                                case 8:
                                    // The result of the resync is ignored here.
                                    comandUpdateStatus();
                                    break;
                                case 80:
                                    // The helper reads the whole packet and drives the same
                                    // progressDialog.
                                    ActivityEx.DialogAttesaReadDatiCentr(ProgrammaOrarioActivity.this, command,progressDialog);
                                    break;

                                case 21:{
                                    // Sub-code 0 with a program pending stops the adapter's send
                                    // timer and clears both pending markers. Sub-code 8 records
                                    // byte 2 as the pending program and flips the matching item's
                                    // state at once, before the panel confirms it.
                                    if(((command[1]&0xFF)==0)&&(attesaCentraleB>0)){
                                        if(ListaProgOrarAdapter.timersendcomm!=null){
                                            ListaProgOrarAdapter.timersendcomm.cancel();
                                            ListaProgOrarAdapter.timersendcomm.commandRun=false;
                                        }
                                        posizione=-1;
                                        attesaCentraleB=0;
                                    }
                                    if((command[1]&0xFF)==8){
                                        int progorario = (command[2]&0xFF);
                                        attesaCentraleB=progorario;
                                        if(attesaCentraleB>0){
                                            for(int d=0;d<list.size();d++){
                                                ItemProgOrario impostazioni= (ItemProgOrario)list.get(d);
                                                if (impostazioni.getId()==attesaCentraleB-1){
                                                    impostazioni.setStato(!impostazioni.isStato());
                                                    int UIPosition = gridView.getFirstVisiblePosition();
                                                    // Redraws just that row in place: the child index is
                                                    // the list index minus the first visible position,
                                                    // so item 12 with row 10 at the top uses child 2.
                                                    adat.getView(d, gridView.getChildAt(d - UIPosition), gridView);
                                                }
                                            }
                                        }

                                    }
                                    break;
                                }
                                case 245:
                                    // With a program pending, the item gets its state back from
                                    // the panel data and the title saved in titoloAttesa, and the
                                    // pending markers are cleared.
                                    if(attesaCentraleB>0){
                                        if(ListaProgOrarAdapter.timersendcomm!=null){
                                            ListaProgOrarAdapter.timersendcomm.cancel();
                                            ListaProgOrarAdapter.timersendcomm.commandRun=false;
                                        }
                                        Toast toast = Toast.makeText(ProgrammaOrarioActivity.this,
                                                ProgrammaOrarioActivity.this.getString(R.string.CentraleWait), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        for (int d = 0; d < list.size(); d++) {
                                            ItemProgOrario impostazioni = (ItemProgOrario) list.get(d);
                                            if (impostazioni.getId() == attesaCentraleB - 1) {
                                                // The state is read back from the system data at the
                                                // 0-based slot attesaCentraleB - 1, replacing the
                                                // one flipped by packet 21.
                                                impostazioni.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[attesaCentraleB - 1].getState());
                                                impostazioni.setTitolo(titoloAttesa);
                                                int UIPosition = gridView.getFirstVisiblePosition();
                                                adat.getView(d, gridView.getChildAt(d - UIPosition), gridView);
                                            }
                                        }
                                        attesaCentraleB = 0;
                                        posizione = -1;
                                    }else{
                                        // With no program pending the timer is still stopped; if
                                        // an item is marked in posizione, only its title is set
                                        // from titoloAttesa and the markers are cleared.
                                        if(ListaProgOrarAdapter.timersendcomm!=null){
                                            ListaProgOrarAdapter.timersendcomm.cancel();
                                            ListaProgOrarAdapter.timersendcomm.commandRun=false;
                                        }
                                        if(posizione>-1) {
                                            Toast toast = Toast.makeText(ProgrammaOrarioActivity.this,
                                                    ProgrammaOrarioActivity.this.getString(R.string.CentraleWait), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            for (int d = 0; d < list.size(); d++) {
                                                ItemProgOrario impostazioni = (ItemProgOrario) list.get(d);
                                                if (impostazioni.getId() == posizione) {
                                                    impostazioni.setTitolo(titoloAttesa);
                                                    int UIPosition = gridView.getFirstVisiblePosition();
                                                    adat.getView(d, gridView.getChildAt(d - UIPosition), gridView);
                                                }
                                            }
                                            attesaCentraleB = 0;
                                            posizione = -1;
                                        }
                                    }

                                    break;
                                case 14:
                                    // A non-zero AvvisoChime opens the chime alert naming the
                                    // zone; when it drops back to 0 an open alert is dismissed.
                                    boolean allarme=false;
                                    String label_text_zona;
                                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0){
                                        allarme=true;
                                    }
                                    if(allarme){
                                        int zona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                        // zona is 1-based; 0 means no zone, giving switch number 0
                                        // and skipping the label arrays.
                                        int swzona = (zona>0) ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zona-1].ZoneSW : 0;
                                        label_text_zona = "";
                                        if ((zona>0)&&(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona-1].length()>0)){
                                            label_text_zona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona-1].trim();
                                        }
                                        // A blank or missing label falls back to the zone word
                                        // plus the switch number, e.g. zona 3 with an empty label
                                        // and ZoneSW 5 shows the zone word followed by "5".
                                        if (label_text_zona.length()==0) {
                                            label_text_zona = getString(R.string.lblZona) + " " + Integer.toString(swzona);
                                        }
                                        if (chimeBool) {
                                            chimeBool=false;
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProgrammaOrarioActivity.this);
                                            alertDialog.setTitle(getString(R.string.ChimeF));
                                            alertDialog.setMessage(getString(R.string.Allarme) + " " + label_text_zona + "!");
                                            alertDialog.setCancelable(true);
                                            chimeDialog=alertDialog.create();
                                            chimeDialog.show();
                                        }

                                    }else{
                                        if(!chimeBool){
                                            chimeBool=true;
                                            chimeDialog.dismiss();
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Copies each program's state from progOrario[id] into its item when they differ and redraws
     * that row. The item at posizione is skipped while the adapter's timer exists with commandRun
     * true, so a command still being sent is not overwritten. Returns true when at least one row
     * changed.
     */
    boolean comandUpdateStatus(){
        ItemProgOrario impostazioni;
        boolean y=false;
        for(int i=0;i<list.size();i++) {
            int j=0;
            impostazioni = (ItemProgOrario) list.get(i);
            j=impostazioni.getId();
            if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[j].getState()!=impostazioni.isStato()){
                if((posizione!=impostazioni.getId())||
                        ((posizione==impostazioni.getId())&&((ListaProgOrarAdapter.timersendcomm==null)||(ListaProgOrarAdapter.timersendcomm.commandRun==false)))){
                    impostazioni.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[j].getState());

                    int UIPosition = gridView.getFirstVisiblePosition();
                    adat.getView(i, gridView.getChildAt(i - UIPosition), gridView);
                    y=true;
                }
            }
        }
        return y;
    }

    /**
     * The timer is cancelled and nulled so it cannot run after the activity leaves the foreground;
     * posizione is reset and the handler detached only when a system is active, matching the
     * attach in onResume.
     */
    public void onPause() {
        super.onPause();
        if(ListaProgOrarAdapter.timersendcomm!=null){
            ListaProgOrarAdapter.timersendcomm.cancel();
            ListaProgOrarAdapter.timersendcomm=null;
        }
        posizione = -1;
        if (USBCombiManager.active_imp!=-1) {
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
        }
    }

    /**
     * This activity finishes after starting the editor, so a later return goes through onCreate
     * again and builds a new adapter.
     */
    View.OnClickListener modProg = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent modprog= new Intent(v.getContext(),ModProgOrarActivity.class);
            startActivity(modprog);
            finish();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
