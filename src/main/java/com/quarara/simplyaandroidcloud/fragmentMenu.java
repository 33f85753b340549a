/*
 * Lets the user turn on or off the stay and away slots of the active installation and pick an
 * ItemScenari for each, then write the choices to MyDatabase and return to ConfiguraActivity.
 * onCreate reads the stored titles to set the checkboxes, layouts and buttons, and fills
 * scenariList, which both popup menus read. onResume attaches handler to the active
 * USBCombiManager and onPause detaches it. While attached, handler shows the data transfer
 * progress dialog and the chime alert, and opens MainActivity when a transfer ends.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.item.ItemScenari;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class fragmentMenu extends Activity {

    private DatiManager accessoryManager;

    /**
     * Titles start as "" so the equals("") checks in onCreate still work when the cursor has no
     * row; an empty title means the slot is disabled.
     */
    private String       titoloAway = "";
    /**
     * awayBool and stayBool are the enabled flags: the abilita listeners toggle them and salva
     * reads them to decide what to write.
     */
    private boolean      awayBool;
    private String       titoloStay = "";
    private boolean      stayBool;
    CheckBox abilitaStayCh;
    CheckBox abilitaAwayCh;
    LinearLayout stayLayout;
    LinearLayout awayLayout;

    Button stayBtn;
    Button awayBtn;
    /**
     * staySelect and awaySelect stay null until a popup item is picked, and salva then leaves the
     * matching row untouched.
     */
    private ItemScenari staySelect;
    private ItemScenari awaySelect = null;
    List scenariList;
    private Context thiscontext;
    /**
     * The handler reads this field only in its chime branch. The dialog's own bar is fetched into
     * a local variable of the same name in case 7, so transfer progress never changes this field.
     */
    ProgressBar barTot;
    Dialog progressDialog;
    Dialog chimeDialog;

    /**
     * True while no chime alert is shown. The handler clears it when it shows an alert and sets it
     * again on dismiss, so only one alert is open at a time.
     */
    boolean chimeBool = true;
    ProgressDialog progressDialog2;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }



    /**
     * Starts ConfiguraActivity, then super.onBackPressed finishes this screen.
     */
    public void onBackPressed() {
        startActivity(new Intent(this, ConfiguraActivity.class));
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_menuprinc);

        // -1 means no installation is selected. The return stops onCreate before getInstance is
        // called with -1.
        if(USBCombiManager.active_imp==-1) {
            selezionaImpiantoActivity.changeImp = false;
            Intent ActivitySelezionaImp = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(ActivitySelezionaImp);
            finish();
            return;
        }

        // Cached so the handler can drop READ packets while the accessory is disconnected.
        accessoryManager= USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

        // Built once and reused by the 'P' and 7 packets, which show it, update it and dismiss it.
        progressDialog       = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));

        chimeDialog       = new Dialog(this);

        barTot=new ProgressBar(this);
        barTot.setProgress(0);

        thiscontext=this;

        MyDatabase myDB = new MyDatabase(thiscontext);
        myDB.open();
        // Columns 7 and 10 of the row hold the stay and away titles. If there is no row, both stay
        // "".
        Cursor cursor = myDB.getImpTecn(USBCombiManager.active_imp);
        if (cursor.moveToFirst()){
            titoloStay = cursor.getString(7);
            titoloAway = cursor.getString(10);
        }
        cursor.close();
        myDB.close();

        abilitaStayCh=(CheckBox)findViewById(R.id.CheckBox_abilitaStay);
        abilitaAwayCh=(CheckBox)findViewById(R.id.CheckBox_abilitaAway);
        stayLayout=(LinearLayout) findViewById(R.id.LinearLayout_inserimento_stay_imp_tecniche);
        awayLayout=(LinearLayout) findViewById(R.id.LinearLayout_inserimento_away_imp_tecniche);
        // An empty title starts the slot disabled. INVISIBLE hides the layout but keeps its space.
        if(titoloStay.equals("")){
            abilitaStayCh.setChecked(false);
            abilitaStayCh.setText(getString(R.string.enableStay));
            stayBool=false;
            stayLayout.setVisibility(View.INVISIBLE);
        }
        else{
            stayBool=true;
            abilitaStayCh.setChecked(true);
            stayLayout.setVisibility(View.VISIBLE);
        }

        if(titoloAway.equals("")){
            awayBool=false;
            abilitaAwayCh.setChecked(false);
            abilitaAwayCh.setText(getString(R.string.enableAway));
            awayLayout.setVisibility(View.INVISIBLE);
        }
        else{
            awayBool=true;
            abilitaAwayCh.setChecked(true);
            awayLayout.setVisibility(View.VISIBLE);
        }

        Button salva      =(Button)findViewById(R.id.SetImp_btnSalva);
        salva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 salva();
            }
        });

        abilitaStayCh.setOnClickListener(abilitaStay);
        abilitaAwayCh.setOnClickListener(abilitaAway);

        stayBtn=(Button)findViewById(R.id.Button_impostazioniTecnicheStay);
        // The button shows the stored title, which is blank for a disabled slot.
        stayBtn.setText(titoloStay);
        stayBtn.setOnClickListener(stay);
        awayBtn=(Button)findViewById(R.id.Button_impostazioniTecnicheAway);
        awayBtn.setText(titoloAway);
        awayBtn.setOnClickListener(away);

        scenariList=new LinkedList<ItemScenari>();

        // Filled once here; both popups build their items from this list and match picks against
        // it.
        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaScenariInserimento(scenariList);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Same redirect as in onCreate, so the handler is attached only for a valid installation.
        if(USBCombiManager.active_imp==-1) {
            selezionaImpiantoActivity.changeImp = false;
            Intent ActivitySelezionaImp = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(ActivitySelezionaImp);
            finish();
            return;
        }
        // Routes USB messages to handler until onPause calls detach.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // With no installation selected nothing was attached, so there is nothing to detach.
        if(USBCombiManager.active_imp==-1) {
            return;
        }
        USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message a_msg)
        {
            int l_msgType = a_msg.arg1;

            // Only what == 0 is handled, with obj cast to USBAccessoryManagerMessage; other values
            // are ignored.
            if(a_msg.what == 0)
            {
                switch (((USBAccessoryManagerMessage)a_msg.obj).type) {
                case READ:
                    // READ packets are dropped while the accessory is not connected.
                    if(!accessoryManager.isConnected()) return;

                    byte[] commandPacket = ((USBAccessoryManagerMessage)a_msg.obj).commandPacket;

                    // The first byte, masked to 0..255, selects the packet kind; kinds other than
                    // 'P', 14 and 7 fall to default.
                    switch (commandPacket[0] & 0xFF) {
                        case 'P':
                            // Handing over the shared progressDialog lets ActivityEx update the
                            // same dialog that case 7 uses.
                            ActivityEx.DialogAttesaReadDatiCentr(fragmentMenu.this,commandPacket,progressDialog);
                            break;
                        case 14:
                            // The chime logic runs only while the barTot field's progress is 0.
                            if(barTot.getProgress()==0){
                                if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0 )
                                {

                                    // ZonaChime is 1-based and 0 means no zone. For example,
                                    // ZonaChime 3 reads datiZone[2] and LabelZone[2]. If that
                                    // label trims to empty, the title becomes lblZona plus " "
                                    // plus ZoneSW; with ZonaChime 0 it becomes lblZona plus " 0".
                                    int indiceZona=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                    DatiZone datiZone = indiceZona > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[indiceZona-1] : null;
                                    int zona = datiZone != null ? datiZone.ZoneSW : indiceZona;
                                    String titoloZona = "";
                                    if (indiceZona> 0 &&
                                            USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[indiceZona-1].length()>0){
                                        titoloZona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[indiceZona-1].trim();
                                    }
                                    if (titoloZona.length()==0) {
                                        titoloZona = getString(R.string.lblZona) +" "+ Integer.toString(zona);
                                    }
                                    // Repeated 14 packets with AvvisoChime > 0 do not stack
                                    // alerts, because chimeBool is false while one is open.
                                    if(chimeBool){
                                        chimeBool=false;

                                        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentMenu.this);
                                        // Set the dialog title
                                        builder.setTitle(getString(R.string.ChimeF))
                                                .setMessage(getString(R.string.Allarme) + " "+  titoloZona +"!")


                                                .setCancelable(true);

                                        chimeDialog = builder.create();

                                        chimeDialog.show();
                                    }

                                    break;

                                }
                                else {
                                    // Once AvvisoChime is back to 0, an open alert is dismissed
                                    // and chimeBool is set again so the next chime can show.
                                    if(!chimeBool){
                                        chimeBool=true;
                                        chimeDialog.dismiss();
                                    }
                                }
                            }
                            break;
                        case 7:
                            // Byte 1 is the phase; nonzero means a transfer is running. Bytes 2
                            // and 3 give the current and total counts, each 0..255. Example: 1,
                            // 40, 120 sets the bar max to 120 and progress to 40, and shows "40"
                            // and "/120".
                            if ((commandPacket[1]&0xFF)>0){
                                int phase  = commandPacket[1]&0xFF;
                                int actual = commandPacket[2]&0xFF;
                                int total  = commandPacket[3]&0xFF;
                                progressDialog.setTitle(getString(R.string.update));
                                ProgressBar barTot= (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                barTot.setMax(total);
                                barTot.setProgress(actual);
                                ActivityEx.DialogAttesaDatiCentr(fragmentMenu.this,progressDialog,phase);
                                TextView progText = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                progText.setText(Integer.toString(actual));
                                String datiTotale ="/"+ Integer.toString(total);
                                progText= (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                progText.setText(datiTotale);
                                progressDialog.show();
                            }else{
                                progressDialog.dismiss();
                                Intent mainIntent = new Intent(fragmentMenu.this, MainActivity.class);
                                startActivity(mainIntent);
                                finish();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };


    /**
     * Both branches blank the button text, but staySelect is not cleared. If the slot is
     * re-enabled and saved without a new pick, salva writes the earlier selection. The checkbox
     * text is set only when disabling.
     */
    View.OnClickListener abilitaStay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(stayBool){
                stayBool=false;
                stayLayout.setVisibility(View.INVISIBLE);
                abilitaStayCh.setText(getString(R.string.enableStay));
                stayBtn.setText("");
            }
            else{
                stayBool=true;
                stayLayout.setVisibility(View.VISIBLE);
                stayBtn.setText("");
            }
        }
    };
    /**
     * Mirrors abilitaStay for the away slot; awaySelect likewise survives a toggle.
     */
    View.OnClickListener abilitaAway = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(awayBool){
                awayBool=false;
                awayLayout.setVisibility(View.INVISIBLE);
                abilitaAwayCh.setText(getString(R.string.enableAway));
                awayBtn.setText("");
            }
            else{
                awayBool=true;
                awayLayout.setVisibility(View.VISIBLE);
                awayBtn.setText("");
            }

        }
    };

    /**
     * Opens the scenario popup anchored on the stay button.
     */
    View.OnClickListener stay = new View.OnClickListener() {
        public void onClick(View v) {
            showListaStay(v);

        }
    };

    /**
     * Opens the scenario popup anchored on the away button.
     */
    View.OnClickListener away = new View.OnClickListener() {
        public void onClick(View v) {
            showListaAway(v);

        }
    };


    /**
     * A disabled slot is written as "", 0, 0. An enabled slot with no pick keeps its stored row.
     * ConfiguraActivity is then started and this activity finishes.
     */
    public void salva(){

        //Salva dati
        MyDatabase myDBprogramma = new MyDatabase(thiscontext);
        myDBprogramma.open();

        if(!stayBool){
            myDBprogramma.updateImpProgStay(USBCombiManager.active_imp,"",0,0);
        }else{
            if(staySelect!=null)
                myDBprogramma.updateImpProgStay(USBCombiManager.active_imp,staySelect.getTitolo(),staySelect.getIcona(),staySelect.getIndice());
        }
        if(!awayBool){
            myDBprogramma.updateImpProgAway(USBCombiManager.active_imp,"",0,0);
        }else{
            if(awaySelect!=null)
                myDBprogramma.updateImpProgAway(USBCombiManager.active_imp,awaySelect.getTitolo(),awaySelect.getIcona(),awaySelect.getIndice());
        }
        myDBprogramma.close();

        Intent i = new Intent(this, ConfiguraActivity.class);
        startActivity(i);
        finish();

    }

    /**
     * The popup items carry only titles, so a pick is matched back to scenariList by title. If two
     * scenarios share a title, the loop keeps the last match.
     */
    private void showListaStay(View v) {

        PopupMenu popupMenu = new PopupMenu(thiscontext, v);
        for(ItemScenari scenario : (List<ItemScenari>)scenariList) {
            popupMenu.getMenu().add(scenario.getTitolo());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                String titoloSelezionato = (String) item.getTitle() ;
                for(ItemScenari scenario : (List<ItemScenari>)scenariList){
                    if(titoloSelezionato.equals(scenario.getTitolo())){
                        stayBtn.setText(scenario.getTitolo());
                        staySelect=scenario;
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Same flow as showListaStay, but the pick goes to awayBtn and awaySelect.
     */
    public void showListaAway(View v){

        PopupMenu popupMenu = new PopupMenu(thiscontext, v);
        for(ItemScenari scenario : (List<ItemScenari>)scenariList) {
            popupMenu.getMenu().add(scenario.getTitolo());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                String titoloSelezionato = (String) item.getTitle() ;
                for(ItemScenari scenario : (List<ItemScenari>)scenariList){
                    if(titoloSelezionato.equals(scenario.getTitolo())){
                        awayBtn.setText(scenario.getTitolo());
                        awaySelect=scenario;
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }


}
