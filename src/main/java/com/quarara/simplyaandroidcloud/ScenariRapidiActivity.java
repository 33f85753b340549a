/*
 * Lets the user choose which scenarios of the active installation are quick scenarios, and saves
 * that choice in a local database. It also reacts to messages from the USB accessory manager.
 * `onResume` attaches the handler, checks the login timeout, builds the scenario list, marks the
 * entries already stored and binds the grid. `onPause` detaches the handler. The buttons edit the
 * flags on the shared list. Only confirm writes them to the database. The handler drives the
 * read-progress dialog and the chime alert, and moves to another screen on disconnect or code
 * change.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ImageScenariRapidiAdapter;
import com.quarara.simplyaandroidcloud.item.ItemScenari;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ScenariRapidiActivity extends Activity {

    Dialog chimeDialog;
    /**
     * True while no chime alert opened by this handler is showing; it lets only one alert open
     * until the chime condition clears.
     */
    boolean chimeBool=true;
    ProgressDialog progressDialog2;
    /**
     * Custom-layout dialog reused for data-read progress and handed to the `ActivityEx` helpers.
     */
    Dialog progressDialog;
    ImageScenariRapidiAdapter adat;
    /**
     * Raw list of `ItemScenari` rebuilt in each `onResume`; the adapter and all three listeners
     * share it, and the selection lives in each item's flag.
     */
    List list;
    private DatiManager accessoryManager;
    /**
     * Gets messages only while attached, from `onResume` until `onPause`.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int command_byte=msg.arg1;
            // Messages with `what` other than 0 are ignored.
            if(msg.what!=0)return;
            switch(((USBAccessoryManagerMessage)msg.obj).type){
                case READ:
                    // Packets that arrive once the accessory reports not connected are dropped.
                    if(accessoryManager.isConnected()==false)return;
                    byte[] command = ((USBAccessoryManagerMessage)msg.obj).commandPacket;
                    // Masking reads the first byte as unsigned 0..255, so command values above
                    // 0x7F still match their cases.
                    switch(command[0]&0xFF){
                        case (0x50):
                            ActivityEx.DialogAttesaReadDatiCentr(ScenariRapidiActivity.this,command,progressDialog);

                            break;

                        case (0x07):
                            // avanzamento della lettura dati dalla centrale; a fine lettura torna alla MainActivity
                            if((command[1]&0xFF)>0){

                                // Byte 2 becomes the shown count and bar progress, and byte 3 the
                                // total and bar max. For example, bytes 5, 12, 40 show "12" and
                                // "/40" with the bar at 12 of 40, and byte 1 (5) goes to the
                                // helper.
                                int currentByte=command[1]&0xFF;
                                int currentByteH=command[2]&0xFF;
                                int totalByte=command[3]&0xFF;

                                progressDialog.setTitle(getString(R.string.update));
                                ((ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar)).setMax(totalByte);
                                ((ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar)).setProgress(currentByteH);
                                ActivityEx.DialogAttesaDatiCentr(ScenariRapidiActivity.this,progressDialog,currentByte);
                                ((TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(currentByteH));
                                ((TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText("/"+Integer.toString(totalByte));
                                progressDialog.show();
                            }
                            else{
                                // Byte 1 equal to 0 ends the read, so the dialog closes and
                                // control returns to `MainActivity`.
                                progressDialog.dismiss();
                                Context context = getApplicationContext();
                                Intent intent = new Intent(context, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            break;
                        case (0x08):
                            break;
                        case (0x0E):

                            // A positive `AvvisoChime` means a chime alert is active; `ZonaChime`
                            // is 1-based, so 0 means no zone and arrays are indexed with
                            // `zChime-1`.
                            if((USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime)>0){
                                int zChime=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                int ind=(zChime>0)?USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zChime-1].ZoneSW:0;
                                String labZona="";
                                if((zChime>0)&&(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zChime-1].length()>0))
                                    labZona=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zChime-1].trim();
                                // With no zone or a blank label, the text falls back to the zone
                                // string plus `ZoneSW`. For example, zone 3 with an empty label
                                // and `ZoneSW` 7 gives "<lblZona> 7", and zone 0 gives "<lblZona>
                                // 0".
                                if(labZona.length()==0)labZona=getString(R.string.lblZona) + " " + Integer.toString(ind);
                                // Repeated chime packets don't stack alerts: only the first opens
                                // one, until the condition clears.
                                if(chimeBool){
                                    chimeBool=false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ScenariRapidiActivity.this);
                                    builder.setTitle(getString(R.string.ChimeF));
                                    builder.setMessage(getString(R.string.Allarme)+" "+labZona+"!");
                                    builder.setCancelable(true);
                                    chimeDialog=builder.create();
                                    chimeDialog.show();
                                }

                            }
                            else{
                                // Dismisses only when this handler opened the alert, which keeps
                                // `chimeBool` and the dialog in step.
                                if(!chimeBool){
                                    chimeBool=true;
                                    chimeDialog.dismiss();
                                }
                            }

                            break;
                    }
                    break;
                // Offline and disconnected share one path back to `MainActivity`.
                case OFFLINE:
                case DISCONNECTED:
                    ScenariRapidiActivity.this.startActivity(new Intent(ScenariRapidiActivity.this,MainActivity.class));
                    ScenariRapidiActivity.this.finish();
                    break;

                case code_change:
                    // The code-entry screen gets a title, a description and type "login", and this
                    // activity finishes.
                    Intent intent = new Intent(ScenariRapidiActivity.this,InserimentoCodiceInsDisActivity.class);
                    intent.putExtra("titolo",getString(R.string.insCode));
                    intent.putExtra("descrizione",getString(R.string.codeChangeLogin));
                    intent.putExtra("tipo","login");
                    startActivity(intent);
                    finish();

                    break;
            }
        }
    };
    GridView gridView;
    /**
     * Saves the selection. It first calls `cancellaScenariRapidi` for the active installation,
     * then inserts the index and title of each selected item, then returns to the configuration
     * screen.
     */
    View.OnClickListener conferma = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyDatabase mydb=new MyDatabase(v.getContext());
            mydb.open();
            mydb.cancellaScenariRapidi(USBCombiManager.active_imp);
            Iterator iter=list.iterator();
            while(iter.hasNext()){
                ItemScenari iten=(ItemScenari)iter.next();
                if(iten.isSelezionato()){
                    mydb.insertScenariRapidi(USBCombiManager.active_imp, iten.getIndice(), iten.getTitolo());
                }
            }
            mydb.close();
            Intent intent = new Intent(v.getContext(), ConfiguraActivity.class);
            startActivity(intent);
            ScenariRapidiActivity.this.finish();
        }
    };
    /**
     * Clears the flags in memory only; nothing is stored until confirm. The adapter then gets the
     * list again and is notified so the grid redraws.
     */
    View.OnClickListener deselTutto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Iterator iter=list.iterator();
            while(iter.hasNext()){
                ItemScenari iten=(ItemScenari)iter.next();
                if(iten.isSelezionato())iten.setSelezionato(false);
            }
            adat.objects=list;
            adat.notifyDataSetChanged();
        }
    };
    /**
     * Leaves without writing; flag changes made here are lost, because `onResume` rebuilds the
     * list from the database.
     */
    View.OnClickListener indietro = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), ConfiguraActivity.class);
            startActivity(intent);
            ScenariRapidiActivity.this.finish();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with `ViewPump` so view inflation goes through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed(){
        // Opens the configuration screen before the default back handling finishes this activity.
        startActivity(new Intent(this,ConfiguraActivity.class));
        super.onBackPressed();
    }

    void checkLogin() {
        // 900000 ms is 15 minutes since `lastLogin` when the start code is enabled. A
        // `checkCodeBack` of 3 also forces login. Either way, code entry opens and this activity
        // finishes.
        if((USBCombiManager.enableStartCode&&((System.currentTimeMillis()-USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin)>900000L))||USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==3){//controlla se è passato il tempo
            Intent intent = new Intent(this,InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo",getString(R.string.insCode));
            intent.putExtra("tipo","login");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comandi_rapidi);
        // -1 means no installation is selected. The return stops `getInstance` from being called
        // with -1.
        if(USBCombiManager.active_imp==-1){
            selezionaImpiantoActivity.changeImp=false;
            startActivity(new Intent(this,selezionaImpiantoActivity.class));
            finish();
            return;
        }

        // Cached so the handler can test the connection state.
        accessoryManager=USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

        progressDialog2 = new ProgressDialog(this);
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));

        // Placeholder until the handler creates the real chime alert.
        chimeDialog = new Dialog(this);
        Button b = (Button) findViewById(R.id.Button_Conferma_comandi_rapidi);
        b.setText(getString(R.string.conferma));
        b.setOnClickListener(conferma);
        Button b2 = (Button) findViewById(R.id.Button_Annulla_comandi_rapidi);
        b2.setText(getString(R.string.cancelButtonText));
        b2.setOnClickListener(indietro);
        Button b3 = (Button) findViewById(R.id.Button_Deseleziona_comandi_rapidi);
        b3.setText(getString(R.string.unselALl));
        b3.setOnClickListener(deselTutto);
        ((TextView)findViewById(R.id.TextView_title_rapidi)).setText(getString(R.string.scenaryRap));
        ((TextView)findViewById(R.id.TextView_title_rapidi2)).setText(getString(R.string.selSceRap));

        // The adapter is set in `onResume`, once the list exists.
        gridView = (GridView) findViewById(R.id.GridView_ComandiRapidi);
    }

    @Override
    public void onResume(){
        super.onResume();
        // `active_imp` is a static field, so it is checked again on every resume, not only in
        // `onCreate`.
        if(USBCombiManager.active_imp==-1){
            selezionaImpiantoActivity.changeImp=false;
            startActivity(new Intent(this,selezionaImpiantoActivity.class));
            finish();
            return;
        }
        // Paired with the `detach` in `onPause`, so only the visible activity gets accessory
        // messages.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
        checkLogin();
        MyDatabase mydb=new MyDatabase(this);
        mydb.open();
        // A fresh list each resume means the grid always reflects the database, not unsaved edits.
        list=new LinkedList();
        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaScenari(list);
        Cursor cursor=mydb.fetchScenariRapidi(USBCombiManager.active_imp);
        // Column 0 of each stored row is a scenario index. Every list item with that index is
        // marked. A stored index with no matching item marks nothing, and duplicate rows just set
        // the flag again.
        while (cursor.moveToNext()){
            int indice=cursor.getInt(0);
            Iterator iter=list.iterator();
            while(iter.hasNext()){
                ItemScenari iten=(ItemScenari)iter.next();
                if(iten.getIndice()==indice)iten.setSelezionato(true);
            }
        }
        cursor.close();
        adat=new ImageScenariRapidiAdapter(this,list);
        gridView.setAdapter(adat);
        mydb.close();
        // Closes any progress dialog still open from before the pause.
        progressDialog.dismiss();
        progressDialog2.dismiss();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Same guard as `onResume`, which returns before attaching when `active_imp` is -1.
        if(USBCombiManager.active_imp==-1)return;
        USBCombiManager.getInstance(USBCombiManager.active_imp).detach();

    }
}
