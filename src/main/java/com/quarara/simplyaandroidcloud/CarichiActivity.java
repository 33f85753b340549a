/*
 * Shows the active system's loads in a grid and keeps them in step with the control panel reached
 * through USBCombiManager. onResume builds a fresh list of ItemCarichi, binds ListaCarichiAdapter,
 * attaches the handler, checks the login and refreshes. onPause detaches the handler and drops any
 * pending command timer. Incoming packets do several things: they refresh state, power and restore
 * flags, and they track a pending command through attesaCentrale and posizione. They also show
 * transfer progress, chime and overload signals, or leave for another screen.
 * ListaCarichiAdapter.timersendcomm is a static timer that this class reads, cancels and clears.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ListaCarichiAdapter;
import com.quarara.simplyaandroidcloud.item.ItemCarichi;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

import static quarara.app.combipad.USBCombiManager.active_imp;
import static quarara.app.combipad.USBCombiManager.getInstance;

/**
 * All state lives in instance fields except posizione and titoloAttesa, which are static and so
 * keep their values across instances.
 */
public class CarichiActivity extends android.app.Activity {

    /**
     * Holds ItemCarichi objects, cast on each read, and is rebuilt on every onResume. The loop
     * index i is used both as the list position and as the grid position when redrawing.
     */
    List list;
    GridView listView;
    Button btnConsumi;
    Animation anim;
    ProgressDialog progressDialog2;
    Dialog progressDialog, chimeDialog;
    /**
     * True while no chime dialog is on screen. It is cleared when one opens and set again when the
     * chime ends, so repeated chime packets open at most one dialog.
     */
    boolean chimeBool =true;
    TextView loadtext;
    /**
     * Output number plus one of the load the panel reports it is waiting on, taken from a 21/5
     * packet; 0 means no wait. For example, a byte of 4 matches the item whose getIndiceusc() is
     * 3.
     */
    int attesaCentrale=0;
    /**
     * Stays null when the load list is empty. Every call on it sits inside a loop over list, so an
     * empty list never reaches it.
     */
    ListaCarichiAdapter adapter=null;
    /**
     * Title written back to the pending item when the panel answers with 0xf5.
     */
    public static String titoloAttesa;
    /**
     * The getIndice() of the load whose command is pending; -1 means none. Because it is static,
     * it keeps its value until reset in onPause or by a 21/0 or 0xf5 packet.
     */
    public static int posizione;
    /**
     * Set in onResume only after an active system is confirmed; the READ branch of the handler
     * calls isConnected() on it.
     */
    private DatiManager accessoryManager;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump before
        // any layout is set.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity by default; MainActivity is then started explicitly, so back
        // always lands there rather than on the previous screen.
        super.onBackPressed();
        Intent intent = new Intent(CarichiActivity.this, MainActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Opens the code-entry screen in login mode and finishes in two cases: the start code is
     * enabled and more than 60*15*1000 = 900000 ms have passed since lastLogin, or checkCodeBack
     * equals 3. Otherwise it does nothing. For example, with the start code enabled and lastLogin
     * 1000000 ms ago, the first case holds.
     */
    void checkLogin()
    {
        if ((USBCombiManager.enableStartCode && ((System.currentTimeMillis() - USBCombiManager.getInstance(active_imp).mImpostazioni.lastLogin) > (60 * 15 * 1000))) || USBCombiManager.getInstance(active_imp).mImpostazioni.checkCodeBack==3) {
            Intent intent;
            intent = new Intent(CarichiActivity.this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carichi);
        // The button opens CarichiActivityOpt and closes this screen; onResume hides it when there
        // are no loads.
        btnConsumi=findViewById(R.id.button);
        btnConsumi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarichiActivity.this, CarichiActivityOpt.class);
                startActivity(intent);
                finish();
            }
        });

        // Dialog reused by packet kinds 7 and 80 in the handler; its layout supplies the progress
        // bar and the counters read there.
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));
        // Replaced by the AlertDialog built in the chime branch of the handler.
        chimeDialog = new Dialog(this);
        // Fades loadtext from invisible to opaque and back without end, giving the blink used for
        // overload.
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        listView = (GridView) findViewById(R.id.GridView_Comandi);
        // Shows the total load against the threshold; ComandUpdateCarichi writes it and the
        // overload check colours it.
        loadtext = findViewById(R.id.textView4);

    }

  @Override
    public void onResume() {
        super.onResume();
      // With no active system, the user is sent to system selection. The method returns before any
      // getInstance call and before accessoryManager or the list is set.
      if( USBCombiManager.active_imp==-1)
      {
          selezionaImpiantoActivity.changeImp=false;
          Intent intent = new Intent(CarichiActivity.this, selezionaImpiantoActivity.class);
          startActivity(intent);
          finish();
          return;
      }
      accessoryManager = getInstance(active_imp).accessoryManager();
        // A new list on each resume, filled by CreaListaCarichi, so items start from the panel
        // data at this moment.
        list = new LinkedList<>();
    USBCombiManager.getInstance(active_imp).funzioniUtili.CreaListaCarichi(list);
        // With no loads, the button and the load-total row are hidden, a toast explains why, and
        // no adapter is bound.
        if(list.isEmpty())
        {
         btnConsumi.setVisibility(View.GONE);
            findViewById(R.id.loadCaricoLinear).setVisibility(View.GONE);
            Toast.makeText(CarichiActivity.this,getString(R.string.carichiEmpty),Toast.LENGTH_LONG).show();
        }else{
            btnConsumi.setVisibility(View.VISIBLE);
            findViewById(R.id.loadCaricoLinear).setVisibility(View.VISIBLE);

        adapter = new ListaCarichiAdapter(this, list,-1,null);
        listView.setAdapter(adapter);
        }
        // Attached before the first refresh so that packets arriving from now on update this
        // screen; onPause detaches it.
        getInstance(active_imp).attach(handler);

        // Runs after attach. If it opens the code screen and finishes, the refresh below still
        // runs on this instance.
        checkLogin();

        ComandUpdateCarichi();
    }




    /**
     * Refreshes the load-total text and each item's state, power and restore flag from the panel
     * data, redraws only changed rows, and returns true if any item changed. The total shows
     * sumPotenzaCarichireal*10/1000 and sogliacarico*100/1000 in KW; for example, 250 and 30 give
     * "[ 2.5 KW / 3.0 KW ]".
     */
    boolean ComandUpdateCarichi() {
            String testo = "[ " + String.valueOf(getInstance(active_imp).datiImpianto.sumPotenzaCarichireal * 10f / 1000) + " KW / " + String.valueOf((getInstance(active_imp).datiImpianto.sogliacarico * 100f / 1000)) + " KW ]";
            // Writes the text only when it differs, so repeated packets with the same values leave
            // the view untouched.
            if (!loadtext.getText().toString().equals(testo))
                loadtext.setText(testo);
            boolean ComandUpdate = false;
            for (int i = 0; i < list.size(); i++) {
                ItemCarichi itemCarichi=(ItemCarichi) list.get(i);
                    // The actuator slot is the item's output number minus Max_Uscite; for example,
                    // with Max_Uscite 16 and getIndiceusc() 18, slot 2 is read.
                    if (itemCarichi.getStato() != (int) getInstance(active_imp).datiImpianto.StatoComandiAttuatori[itemCarichi.getIndiceusc()-getInstance(active_imp).datiprog.Max_Uscite]) {
                        boolean test=true;
                        // a load whose command is still pending keeps its displayed state
                        if(posizione == itemCarichi.getIndice() )
                        {
                            // Only a timer still running its command holds the item back; once
                            // commandRun is false, the panel's state is applied.
                            if(ListaCarichiAdapter.timersendcomm!=null && ListaCarichiAdapter.timersendcomm.commandRun )
                                test=false;
                        }
                        if(test) {
                            itemCarichi.setStato((int) getInstance(active_imp).datiImpianto.StatoComandiAttuatori[itemCarichi.getIndiceusc() - getInstance(active_imp).datiprog.Max_Uscite]);
                            ComandUpdate = true;
                            // getChildAt takes an index among the visible children, so the list
                            // position is offset by the first visible one. For a row off screen it
                            // returns null, and that null is passed to getView.
                            int from = listView.getFirstVisiblePosition();
                            adapter.getView(i, listView.getChildAt(i - from), listView);
                        }
                    }
                    // Power is looked up by getIndice(), not by output number.
                    if (itemCarichi.getPotenza() != getInstance(active_imp).datiImpianto.PotenzaCarichi[itemCarichi.getIndice()]) {
                        itemCarichi.setPotenza( getInstance(active_imp).datiImpianto.PotenzaCarichi[itemCarichi.getIndice()]);
                        ComandUpdate=true;
                             int from = listView.getFirstVisiblePosition();
                            adapter.getView(i, listView.getChildAt(i - from), listView);
                        }
                    // The restore flag is read by list position i, unlike state and power, which
                    // use the item's own indices.
                    if (itemCarichi.isripristino() != getInstance(active_imp).funzioniUtili.getCaricoRipristino(i)) {
                        itemCarichi.setripristino( getInstance(active_imp).funzioniUtili.getCaricoRipristino(i));
                        ComandUpdate=true;
                            int from = listView.getFirstVisiblePosition();
                            adapter.getView(i, listView.getChildAt(i - from), listView);
                        }

                }
            return ComandUpdate;
    }

    @Override
    public void onPause() {
        super.onPause();
        // active_imp is -1 when onResume returned early to system selection; no handler was
        // attached then, so detach is skipped.
        if(USBCombiManager.active_imp!=-1)
            USBCombiManager.getInstance(active_imp).detach();
        // A pending command timer is cancelled, marked not running and dropped when leaving the
        // screen, and posizione returns to -1 since no command is pending any more.
        if(ListaCarichiAdapter.timersendcomm!=null)
        {
            ListaCarichiAdapter.timersendcomm.cancel();
            ListaCarichiAdapter.timersendcomm.commandRun = false;
            ListaCarichiAdapter.timersendcomm=null;
            posizione=-1;
        }
    }

    /**
     * Created on the thread that builds the activity, so messages run on its looper. Only messages
     * with what 0 that carry a USBAccessoryManagerMessage are handled.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int com=msg.arg1;

            if (msg.what == 0) {
                switch ((((USBAccessoryManagerMessage) msg.obj).type)) {
                    case READ:
                        // Packets are ignored once the accessory reports it is not connected.
                        if (!accessoryManager.isConnected()) {
                            return;
                        }
                        byte[] command = ((USBAccessoryManagerMessage) msg.obj).commandPacket;


                        // The first byte, read unsigned, selects the packet kind.
                        switch (command[0] & 0xff) {

                            case 9:
                               // Kind 9 triggers a full refresh from the panel data.
                               ComandUpdateCarichi();
                                break;
                            case 21:
                                switch (command[1] & 0xFF) {

                                    // Subcode 5: the panel waits on output command[2]-1, and that
                                    // item's displayed state flips, with 0 becoming 7 and any
                                    // other value becoming 0. A byte of 0 records no wait and
                                    // changes nothing.
                                    case 5:
                                        attesaCentrale = command[2] & 0xFF;
                                        if (attesaCentrale > 0)
                                            for (int i = 0; i < list.size(); i++) {
                                                ItemCarichi itemCarichi = (ItemCarichi) list.get(i);
                                                if (itemCarichi.getIndiceusc() == attesaCentrale - 1) {
                                                    if (itemCarichi.getStato() == 0)
                                                        itemCarichi.setStato(7);
                                                        else itemCarichi.setStato( 0);
                                                int from = listView.getFirstVisiblePosition();
                                                    adapter.getView(i, listView.getChildAt(i - from), listView);
                                             }
                                            }
                                        break;

                                    // Subcode 0 ends a recorded wait: the timer is stopped but
                                    // kept, and both markers reset. Without a recorded wait
                                    // nothing happens.
                                    case 0:
                                        if (attesaCentrale > 0) {
                                            if (ListaCarichiAdapter.timersendcomm != null) {
                                                ListaCarichiAdapter.timersendcomm.cancel();
                                                ListaCarichiAdapter.timersendcomm.commandRun = false;

                                            }
                                            posizione = -1;
                                            attesaCentrale=0;
                                        }       break;
                                }

                                break;

                            // 0xf5 reports the command was not carried out. With a recorded wait,
                            // the item for that output gets its state back from the panel and its
                            // title from titoloAttesa, and both markers reset. Without a recorded
                            // wait, any timer is only stopped.
                            case 0xf5:
                                  if (attesaCentrale > 0) {
                                      if (ListaCarichiAdapter.timersendcomm != null) {
                                          ListaCarichiAdapter.timersendcomm.cancel();
                                          ListaCarichiAdapter.timersendcomm.commandRun = false;

                                      }
                                      Toast toast = Toast.makeText(CarichiActivity.this, getString(R.string.commNotExecF5Multi), Toast.LENGTH_LONG);

                                      toast.setGravity(Gravity.CENTER, 0, 0);
                                      toast.show();
                                      for (int i = 0; i < list.size(); i++) {
                                          ItemCarichi itemCarichi = (ItemCarichi) list.get(i);
                                          if (itemCarichi.getIndiceusc() == attesaCentrale - 1) {
                                              itemCarichi.setStato((int) getInstance(active_imp).datiImpianto.StatoComandiAttuatori[itemCarichi.getIndiceusc() - getInstance(active_imp).datiprog.Max_Uscite]);
                                            itemCarichi.setTitolo(titoloAttesa);
                                              int from = listView.getFirstVisiblePosition();
                                              adapter.getView(i, listView.getChildAt(i - from), listView);
                                          }
                                      }
                                      attesaCentrale = 0;
                                      posizione=-1;
                                  }
                                  else if (ListaCarichiAdapter.timersendcomm != null) {
                                      ListaCarichiAdapter.timersendcomm.cancel();
                                      ListaCarichiAdapter.timersendcomm.commandRun = false;
                                  }
                                // Reached with posizione above -1 only when no wait was recorded,
                                // because the branch above sets posizione to -1. It restores the
                                // title of the item whose getIndice() equals posizione.
                                if(posizione>-1)
                                {
                                    Toast toast = Toast.makeText(CarichiActivity.this, getString(R.string.commNotExecF5Multi), Toast.LENGTH_LONG);

                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    for (int i = 0; i < list.size(); i++) {
                                        ItemCarichi itemCarichi = (ItemCarichi) list.get(i);
                                        if (itemCarichi.getIndice() == posizione) {
                                            itemCarichi.setTitolo(titoloAttesa);
                                            int from = listView.getFirstVisiblePosition();
                                            adapter.getView(i, listView.getChildAt(i - from), listView);
                                        }
                                    }
                                    attesaCentrale = 0;
                                    posizione=-1;
                                }

                                  break;

                            // Kind 80 is handed to ActivityEx together with the shared dialog.
                            case 80:
                                ActivityEx.DialogAttesaReadDatiCentr(CarichiActivity.this,command, progressDialog);
                                break;

                            case 7:

                                // Kind 7 with a nonzero second byte shows transfer progress as
                                // dato of maxdato. For example, bytes 7,1,3,10 put the bar at 3 of
                                // 10 and show "3" and "/10".
                                if ((command[1] & 0xff) > 0) {
                                        // inizio Invio programmazione
                                        int statoCentrale = command[1] & 0xff;
                                        int dato = command[2] & 0xff;
                                        int maxdato = command[3] & 0xff;

                                        progressDialog.setTitle(getString(R.string.update));
                                        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                        progressBar.setMax(maxdato);
                                        progressBar.setProgress(dato);
                                        ActivityEx.DialogAttesaDatiCentr(CarichiActivity.this, progressDialog, statoCentrale);
                                        TextView textView = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);

                                        textView.setText(Integer.toString(dato));
                                        String maxiDato = "/" + Integer.toString(maxdato);
                                        TextView textView2 = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);

                                        textView2.setText(maxiDato);
                                        progressDialog.show();
                                } else {
                                        // A zero second byte ends the transfer: the dialog closes
                                        // and the screen returns to MainActivity.
                                        progressDialog.dismiss();
                                        Context context = getApplicationContext();
                                        Intent intent;


                                        intent = new Intent(context, MainActivity.class);

                                        startActivity(intent);
                                        finish();
                                }
                                break;

                            case 14:
                                // Kind 14 carries chime and overload status. A chime opens one
                                // cancellable dialog naming the zone label, or the lblZona text
                                // plus ZoneSW when the label is blank. When AvvisoChime drops to
                                // 0, an open dialog is dismissed.
                                if (USBCombiManager.getInstance(active_imp).datiImpianto.AvvisoChime > 0) {
                                    int Zona = USBCombiManager.getInstance(active_imp).datiImpianto.ZonaChime;
                                    // Zone numbers are 1-based; ZonaChime 0 means no zone and
                                    // gives the number 0.
                                    int zonaSW = Zona > 0 ? USBCombiManager.getInstance(active_imp).datiprog.datiZone[Zona - 1].ZoneSW : 0;
                                    String label = "";
                                    if (Zona > 0)
                                        if (USBCombiManager.getInstance(active_imp).datiprog.LabelZone[Zona - 1].length() > 0)
                                            label = USBCombiManager.getInstance(active_imp).datiprog.LabelZone[Zona - 1];
                                    label = label.trim();
                                    if (label.length() == 0)
                                        label = getString(R.string.lblZona) + " " + Integer.toString(zonaSW);
                                    if (chimeBool) {
                                        chimeBool = false;
                                        AlertDialog.Builder chimeNotifyDialog = new AlertDialog.Builder(CarichiActivity.this);
                                        chimeNotifyDialog.setTitle(getString(R.string.ChimeF));
                                        chimeNotifyDialog.setMessage(getString(R.string.Allarme) + " " + label + "!");
                                        chimeNotifyDialog.setCancelable(true);
                                        chimeDialog = chimeNotifyDialog.create();
                                        chimeDialog.show();
                                    }
                                } else if (chimeBool != true) {
                                    chimeBool = true;
                                    chimeDialog.dismiss();
                                }
                                // Overload starts the red blink once, checked through
                                // getAnimation(). When overload ends, the text turns white and the
                                // blink stops. Both branches act only on a change, so repeated
                                // packets never restart the animation.
                                if (USBCombiManager.getInstance(active_imp).datiImpianto.getcaricoOverload()) {
                                    if (loadtext.getAnimation() == null) {
                                        loadtext.setTextColor( Color.RED);
                                        loadtext.startAnimation(anim); //to start animation
                                    }
                                } else if (loadtext.getAnimation() != null) {
                                        loadtext.setTextColor( Color.WHITE);
                                        loadtext.clearAnimation(); //to stop animation
                                    }

                                break;

                        }
                        break;
                            // Losing the link sends the user back to MainActivity.
                            case DISCONNECTED:
                            case OFFLINE: {
                        Intent intent = new Intent(CarichiActivity.this, MainActivity.class);
                         startActivity(intent);
                       finish();
                        break;
                            }
                            // A code change forces a new login, with a description explaining why.
                            case code_change: {

                                Intent intent = new Intent(CarichiActivity.this, InserimentoCodiceInsDisActivity.class);
                                intent.putExtra("titolo", getString(R.string.insCode));
                                intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
                                intent.putExtra("tipo", "login");
                                startActivity(intent);
                                finish();
                                break;
                            }
                }
            }
        }
    };

}
