/*
 * Lists quick light commands and sends one when a row is clicked. A click stores the command's
 * index and title in MainActivity's static fields, sets MainActivity.attesa1, shows the waiting
 * text, and starts a background write plus a 30-second TimerComandi. When the timer ends it puts
 * the stored title back, clears attesa1 and allows clicks again; until then clicks are ignored.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.MainActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemComandoLuce;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

public class ListaComandiRapidiAdapter extends ArrayAdapter<ItemComandoLuce>{

    /**
     * One-shot 30 s watchdog for a sent command. It shows no toast; its onFinish restores the
     * title and also clears MainActivity.attesa1.
     */
    public class TimerComandi extends CountDownTimer {

        public boolean commandRun=false;

        public TimerComandi(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {

            // Restore the original title of the command still waiting for the answer
            for(ItemComandoLuce item : objects) {

                // An item's title is restored from MainActivity.titoloAttesaComando only if the
                // item is at MainActivity.posizione and its title still equals the plain waiting
                // text.
                if (item.getIndice()==MainActivity.posizione) {
                    if (item.getTitolo().equals(context.getString(R.string.PleaseWait2))) {
                        item.setTitolo(MainActivity.titoloAttesaComando);
                    }
                }
            }

            notifyDataSetChanged();
            commandRun=false;
            MainActivity.attesa1 = false;

        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }


    private Context context;
    public List<ItemComandoLuce> objects;

    private DatiManager accessoryManager;

    /**
     * Static, so one pending command is shared by all instances of this adapter. Each send
     * replaces it.
     */
    public static TimerComandi timersendcomm;

    /**
     * When true, every row gets the back_cam_rapidi background.
     */
    boolean isQuad=false;

    public ListaComandiRapidiAdapter(Context context, int textViewResourceId,
                                     List<ItemComandoLuce> objects, boolean isQuad) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
        this.accessoryManager=USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

        this.isQuad=isQuad;
    }


    /**
     * Hands the three values to writeComando on a new thread; the final copies are what the
     * runnable captures.
     */
    void InviaComandoComandi(byte CodUtente,byte NumComando, byte valore){

        final byte CodUtentevar=CodUtente;
        final byte NumComandovar=NumComando;
        final byte valorevar=valore;

        new Thread(new Runnable() {
            public void run() {


                if( USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null) {

                    // Wait until the pending state request has been sent
                    while (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.sendth!=null) {

                        try {
                            Log.e("CombiPadInvio", "datiwaitcmd");
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                }

                accessoryManager.writeComando(CodUtentevar, NumComandovar, valorevar);


            }
        }).start();



        // Uses 30000 ms for both duration and interval, so onFinish fires once after 30 s.
        timersendcomm=new TimerComandi(Integer.parseInt("30000"), Integer.parseInt("30000"));
        timersendcomm.start();
        timersendcomm.commandRun=true;

    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused, so no state carries
        // over between rows.
        View viewRow =inflater.inflate(R.layout.lista_comandi_rapidi, null);


        LinearLayout linearlayout=(LinearLayout)viewRow.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        final TextView titolo=(TextView)viewRow.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
        ImageView imageView=(ImageView) viewRow.findViewById(R.id.ItemImageView_lista_comandi_rapidi);


        if (isQuad) {
            viewRow.setBackgroundResource(R.drawable.back_cam_rapidi);

        }



        // ArrayAdapter.getItem reads the list passed to super, the same list stored in objects.
        final ItemComandoLuce c = getItem(position);


        String nome = c.getTitolo();
        titolo.setText(nome);

        imageView.setImageResource(c.getIcon());

        if (c.getStato() == 0) {
            titolo.setTextColor(Color.YELLOW);

            // For a central of type 0x30 in state 0, the title comes from LabelComandi at index
            // getIndice() + Max_Uscite; index 2 with Max_Uscite 8 reads entry 10.
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale==0x30) {
                titolo.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelComandi[c.getIndice() + USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]);
            }
        } else
            titolo.setTextColor(Color.RED);


        // The waiting text with three dots is drawn yellow in any state.
        if (c.getTitolo().equals(viewRow.getContext().getString(R.string.PleaseWait2)+"...")) {
            titolo.setTextColor(Color.YELLOW);
        }


        //Listener on click
        linearlayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // A click sends only if the manager is connected and, as a NetworkManager, reports
                // connectedCent; otherwise it does nothing.
                if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {


                    // A checkCodeBack of 1 or 2 shows the wait-for-login toast instead of sending.
                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 2 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 1) {
                        Toast toast = Toast.makeText(context, context.getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {

                        // Ignore the click while a previous command is still pending
                        if (timersendcomm == null || timersendcomm.commandRun == false) {

                            MainActivity.attesa1 = true;
                            MainActivity.posizione = c.getIndice();
                            MainActivity.titoloAttesaComando = c.getTitolo();

                            // Only the view shows the waiting text; the item's title is left as it
                            // was.
                            titolo.setText(context.getString(R.string.PleaseWait2));

                            // The command number is getIndice()+1. The value is 7 when getStato()
                            // is 0 and 0 otherwise.
                            InviaComandoComandi((byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (c.getIndice() + 1),
                                    (byte) (c.getStato() == 0 ? 7 : 0));
                        }
                    }

                }

            }});

        return viewRow;


    }

}
