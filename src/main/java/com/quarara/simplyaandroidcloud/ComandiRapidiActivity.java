/*
 * Lets the user pick which commands and lights of the active installation are quick commands, and
 * saves that choice for each installation in the local database. onResume sends the user to the
 * installation selection screen if no installation is active. Otherwise it attaches the handler to
 * that installation's USBCombiManager, builds the item list, marks the items already saved and
 * binds the list to the grid; onPause detaches the handler. While the screen is visible, the
 * handler reacts to accessory packets and connection events. Confirm, cancel and back all lead to
 * ConfiguraActivity, and only confirm writes to the database.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ImageComandiRapidiAdapter;
import com.quarara.simplyaandroidcloud.item.ItemComandi;
import com.quarara.simplyaandroidcloud.item.ItemComandoLuce;
import com.quarara.simplyaandroidcloud.item.ItemLuci;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class ComandiRapidiActivity extends Activity {
    ImageComandiRapidiAdapter adat;
    GridView gridView;
    /**
     * Holds both command and light items and is rebuilt on every onResume; the adapter and the
     * confirm and deselect listeners all read it as ItemComandoLuce.
     */
    List list;
    /**
     * Set in onResume from the active installation; the handler uses it only to drop packets while
     * the connection is not up.
     */
    private DatiManager accessoryManager;
    /**
     * progressDialog is built once in onCreate and reused for every progress packet; chimeDialog
     * is replaced by the alert built when a chime is shown.
     */
    Dialog progressDialog, chimeDialog;
    ProgressDialog progressDialog2;
    /**
     * True while no chime alert is showing, so repeated alarm packets do not stack dialogs and the
     * dismiss runs only once.
     */
    boolean chimeBool=true;

    @Override
    protected void attachBaseContext (Context newBase) {
        // Wrapping the context lets the ViewPump setup from the application class, including its
        // default font, apply to views inflated here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Only messages with what equal to 0 are handled; the inner type tells whether the message
     * carries a packet or a connection event.
     */
    private Handler handler = new Handler(){ //è un messaggio che deriva da USBAccessoryManager
        public void handleMessage(Message msg){
            int buff=msg.arg1;
            switch(msg.what){
                case 0: //messaggio che serve per l'handler, dentro ci sono i dati di dove provengono
                    switch(((USBAccessoryManagerMessage)msg.obj).type){
                        case READ: //se e' un messaggio per leggere i dati e si viene da USBAccessoryListener
                            if(!accessoryManager.isConnected()){ return;} //se l'app si sta riconnettendo, ignora...
                            byte[] commandPacket = ((USBAccessoryManagerMessage)msg.obj).commandPacket;
                            // The first byte is masked with 0xFF so codes above 0x7F compare as
                            // unsigned; codes 0x08 and 0x09 are accepted and ignored.
                            switch(commandPacket[0]&0xFF){
                                case 0x07:
                                    // A nonzero byte 1 means an update is running: byte 1 goes to
                                    // DialogAttesaDatiCentr, byte 2 is the current count and byte
                                    // 3 the maximum, so bytes 07 02 05 0A show the bar at 5 of 10
                                    // with the text "5" and "/10". A zero byte 1 ends the update
                                    // and sends the user to MainActivity.
                                    if((commandPacket[1]&0xFF)>0){
                                        int i,buffattuale,buffmax;
                                        i=(commandPacket[1]&0xFF);
                                        buffattuale=(commandPacket[2]&0xFF);
                                        buffmax=(commandPacket[3]&0xFF);
                                        progressDialog.setTitle(getString(R.string.update)); //è un aggiornamento
                                        ProgressBar progressBar = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                        progressBar.setMax(buffmax);
                                        progressBar.setProgress(buffattuale);
                                        ActivityEx.DialogAttesaDatiCentr(ComandiRapidiActivity.this, progressDialog, i);
                                        TextView textView = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                        textView.setText(Integer.toString(buffattuale));
                                        String s="/"+Integer.toString(buffmax);
                                        textView = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                        textView.setText(s);
                                        progressDialog.show();
                                    }
                                    else{
                                        progressDialog.dismiss();
                                        Context applicationContext = ComandiRapidiActivity.this.getApplicationContext();
                                        Intent intent = new Intent(applicationContext, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                    break;
                                case 0x08:
                                    break;
                                case 0x09:
                                    break;
                                case 0x0E://allarme
                                    // When AvvisoChime is positive, a label is built for
                                    // ZonaChime. Zone numbers start at 1, so zone 3 reads index 2
                                    // of datiZone and LabelZone.
                                    if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0){
                                        int aa=0;
                                        String prefix="";
                                        //ora cerco il nome della zona
                                        int zona=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                        DatiZone zone[] = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
                                        if(zona>0){
                                            aa = zone[zona-1].ZoneSW;
                                            if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona-1].length()>0)
                                                prefix= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona-1].trim();
                                        }
                                        // An empty or blank label, or zone 0, falls back to the
                                        // lblZona text plus ZoneSW, which stays 0 when the zone is
                                        // 0.
                                        if(prefix.length()==0)
                                            prefix=getString(R.string.lblZona)+" "+Integer.toString(aa);
                                        // Only the first alarm packet opens an alert, and later
                                        // packets leave it showing the zone of that first packet.
                                        if(chimeBool){
                                            chimeBool=false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ComandiRapidiActivity.this);
                                            builder.setTitle(getString(R.string.ChimeF));
                                            String var="";
                                            var = getString(R.string.Allarme)+" "+ prefix+"!";
                                            builder.setMessage(var);
                                            builder.setCancelable(true);
                                            chimeDialog = builder.create();
                                            chimeDialog.show();
                                        }
                                    }
                                    else{
                                        // When AvvisoChime drops to 0, the alert is dismissed once
                                        // and chimeBool is re-armed for the next alarm.
                                        if(!chimeBool){
                                            chimeBool=true;
                                            chimeDialog.dismiss();
                                        }
                                    }
                                    break;
                                case 0x50:
                                    // The whole packet is handed over together with the shared
                                    // progress dialog.
                                    ActivityEx.DialogAttesaReadDatiCentr(ComandiRapidiActivity.this,commandPacket,progressDialog);
                                    break;
                            }
                            break;
                        case OFFLINE:                   //quando va OFFLINE o DISCONNECTED
                        case DISCONNECTED:              //si torna alla MainActivity
                            Intent intent=new Intent(ComandiRapidiActivity.this,MainActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        // The code entry screen opens in login mode with an explanatory
                        // description, and finish keeps this screen off the back stack.
                        case code_change:
                            intent=new Intent(ComandiRapidiActivity.this,InserimentoCodiceInsDisActivity.class);
                            intent.putExtra("titolo",getString(R.string.insCode));
                            intent.putExtra("descrizione",getString(R.string.codeChangeLogin));
                            intent.putExtra("tipo","login");
                            startActivity(intent);
                            finish();
                            break;
                    }
            }

        }
    };

    /**
     * Login is forced when the start code is enabled and more than 900000 ms have passed since
     * lastLogin, or when checkCodeBack is 3. For example, a last login 16 minutes ago gives a
     * difference of 960000, which forces it.
     */
    void checkLogin(){
        boolean login=false;
        if(USBCombiManager.enableStartCode){
            long now = System.currentTimeMillis();
            long last =USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin;
            long diff=now-last;
            if(diff>900000){//15 min=15*60*1000
                login=true;
            }
        }
        if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==3){
            login=true;
        }
        if(login){
            // Unlike the code_change path, no description extra is sent.
            Intent intent=new Intent(ComandiRapidiActivity.this,InserimentoCodiceInsDisActivity.class);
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
        // finish() inside checkLogin does not stop the rest of onCreate, so the views are still
        // set up before the activity closes.
        checkLogin();
        // Stacks the children of the container vertically in portrait and side by side otherwise.
        if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout l =findViewById(R.id.LinearLayout_comandi_rapidi_linearOrient);
            l.setOrientation(LinearLayout.VERTICAL);
        }
        else{
            LinearLayout l =findViewById(R.id.LinearLayout_comandi_rapidi_linearOrient);
            l.setOrientation(LinearLayout.HORIZONTAL);
        }
        // Built here, with its layout set, so that the handler's findViewById calls on it find the
        // progress views.
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update)); //è un aggiornamento
        chimeDialog = new Dialog(this);

        Button b= findViewById(R.id.Button_Conferma_comandi_rapidi);
        b.setText(getString(R.string.conferma));
        b.setOnClickListener(conferma);
        b= findViewById(R.id.Button_Annulla_comandi_rapidi);
        b.setText(getString(R.string.cancelButtonText));
        b.setOnClickListener(indietro);
        b= findViewById(R.id.Button_Deseleziona_comandi_rapidi);
        b.setText(getString(R.string.unselALl));
        b.setOnClickListener(deselTutto);

        // The adapter is set in onResume, once the list has been built.
        gridView=(GridView)findViewById(R.id.GridView_ComandiRapidi);
    }
    @Override
    public void onBackPressed() {
        // Opens ConfiguraActivity; super.onBackPressed then finishes this activity.
        Intent intent = new Intent(this, ConfiguraActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }
    View.OnClickListener conferma = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deletes every saved quick command of the installation before inserting one row per
            // selected item, with its index and title, so deselected items disappear from the
            // table.
            int impianto=USBCombiManager.active_imp;
            MyDatabase myDatabase=new MyDatabase(v.getContext());
            myDatabase.open();
            myDatabase.cancellaComandiRapidi(impianto);
            for (ItemComandoLuce c : (List<ItemComandoLuce>) list){
                if (c.isSelezionato())
                    myDatabase.insertComandiRapidi(impianto,c.getIndice(),c.getTitolo());
            }
            myDatabase.close();
            Intent intent = new Intent(v.getContext(), ConfiguraActivity.class);
            startActivity(intent);
            finish();
        }
    };
    View.OnClickListener deselTutto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only clears the flags on the shared item objects and redraws the grid; nothing is
            // saved until confirm.
            for (ItemComandoLuce c : (List<ItemComandoLuce>) list){
                if (c.isSelezionato())
                    c.setSelezionato(false);
            }
            adat.objects=list;
            adat.notifyDataSetChanged();
        }
    };
    View.OnClickListener indietro = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), ConfiguraActivity.class);
            startActivity(intent);
            finish();
        }
    };
    @Override
    public void onResume()
    {
        super.onResume();
        // With active_imp at -1 no manager is fetched; the selection screen opens with changeImp
        // false and this activity finishes.
        if (USBCombiManager.active_imp==-1){
            selezionaImpiantoActivity.changeImp=false;
            Intent intent = new Intent(ComandiRapidiActivity.this, selezionaImpiantoActivity.class);
            startActivity(intent);
            finish();
        }
        else{
            accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager(); //assegno l'oggetto accessory manager
            // Attached here and detached in onPause, so packets reach this handler only while the
            // activity is in the foreground.
            USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);	//mi attacco all'handler
            MyDatabase myDatabase=new MyDatabase(this);
            myDatabase.open();
            // Rebuilt on each resume from the installation data and the saved rows, so a selection
            // changed but not confirmed before a pause is lost.
            list=new LinkedList();
            List comandi = new LinkedList(), luci = new LinkedList();
            USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(0, comandi);
            // Keeps only commands for which getIsTapparella is false and getSeekBar is 0; lights
            // are filtered by getSeekBar alone.
            for (ItemComandi c :(List<ItemComandi>)comandi){
                if (!c.getIsTapparella())
                    if (c.getSeekBar()==0) list.add(c);
            }
            USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(0, luci);
            for (ItemLuci l:(List<ItemLuci>)luci){
                if (l.getSeekBar()==0) list.add(l);
            }
            // Column 0 of each saved row is compared with getIndice, and every list item with that
            // index is marked selected, a command and a light alike.
            Cursor c=myDatabase.fetchComandiRapidi(USBCombiManager.active_imp);
            while (c.moveToNext()){
                int tmp=c.getInt(0);
                for (ItemComandoLuce cl :(List<ItemComandoLuce>)list){
                    if (cl.getIndice()==tmp){
                        cl.setSelezionato(true);
                    }
                }
            }
            c.close();
            adat=new ImageComandiRapidiAdapter(this, list);
            gridView.setAdapter(adat);
            myDatabase.close();
        }

    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Uses the same -1 check as onResume, where no handler was attached in that case.
        if (USBCombiManager.active_imp != -1) USBCombiManager.getInstance(USBCombiManager.active_imp).detach(); //mi stacco dall'handler
    }
}
