/*
 * Builds the rows of a quick-scenario list and runs the scenario when a row is tapped. getView
 * fills each row from an ItemScenari (title and icon) and attaches a click handler. The handler
 * checks the connection and the shared static timer. It then either hands over to
 * InserimentoCodiceScenariActivity when the scenario's RichiestaCodice() is true, or asks for
 * confirmation and sends writeMacro on a worker thread. After a send, TimerComandi keeps the
 * progress dialog from the constructor on screen for 30 s. If the timer is not cancelled first,
 * its onFinish clears the MainActivity state and shows a not-executed toast.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.InserimentoCodiceScenariActivity;
import com.quarara.simplyaandroidcloud.MainActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemScenari;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

public class ListaScenariRapidiAdapter extends ArrayAdapter<ItemScenari> {

    /**
     * The same list that is handed to the ArrayAdapter superclass, kept here as a public
     * reference.
     */
    public List<ItemScenari> objects;

    private Context context;
    /**
     * Holds the most recent confirmation dialog, so its buttons can be restyled after show().
     */
    private AlertDialog dialog;

    /**
     * When true, every row gets the back_cam_rapidi background; otherwise the layout's own
     * background stays.
     */
    boolean isQuad = false;

    /**
     * Reads the manager of the active installation (active_imp); the constructor reads it again.
     */
    private DatiManager accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
    /**
     * Supplied by the caller and shown while a scenario is being awaited; TimerComandi.onFinish
     * dismisses it.
     */
    private ProgressDialog progressDialog2;
    /**
     * Static, so every instance of this adapter shares one timer. A tap is ignored while it exists
     * with commandRun true, which blocks a second scenario during the 30 s wait.
     */
    public static TimerComandi timersendcomm;

    public ListaScenariRapidiAdapter(Context context, int textViewResourceId, List<ItemScenari> objects, boolean isQuad, ProgressDialog pd) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.isQuad=isQuad;
        this.objects = objects;
        //init di suppoorto
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        progressDialog2=pd;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.lista_comandi_rapidi, null);

        final LinearLayout itemLinearLayout = (LinearLayout) view.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        final TextView itemTextView= (TextView) view.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
        ImageView iconaComandoView = (ImageView)view.findViewById(R.id.ItemImageView_lista_comandi_rapidi);

        if(isQuad) view.setBackgroundResource(R.drawable.back_cam_rapidi);

        // The ItemScenari at this position supplies the title, the icon resource and the index
        // into datiImpianto.Scenari.
        final ItemScenari currentItem=getItem(position);

        itemTextView.setText(currentItem.getTitolo());
        itemTextView.setTextColor(Color.YELLOW);
        iconaComandoView.setImageResource(currentItem.getIcona());


        itemLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap does anything only when the manager reports isConnected() and
                // connectedCent is true. The cast requires the active manager to be a
                // NetworkManager, or it throws ClassCastException.
                if (accessoryManager.isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){

                    // Proceeds only if no timed command is running and mImpostazioni.checkCodeBack
                    // is neither 1 nor 2. In every other case the tap is silently ignored.
                    if((timersendcomm == null || !timersendcomm.commandRun) && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack != 2 && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack != 1){
                        // getIndice() must be a valid index into Scenari. When RichiestaCodice()
                        // is true, no confirmation dialog is shown and the code screen takes over.
                        if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[currentItem.getIndice()].RichiestaCodice()) {
                            //richiesta il codice prima di scatenare
                            MainActivity.scenarioInEsecuzione = currentItem.getTitolo();


                            Intent chiamaInserimentoCodice = new Intent(v.getContext(), InserimentoCodiceScenariActivity.class);
                            chiamaInserimentoCodice.putExtra("titolo", currentItem.getTitolo());
                            chiamaInserimentoCodice.putExtra("descrizione", context.getString(R.string.insCode));
                            chiamaInserimentoCodice.putExtra("tipo", "scenario");
                            chiamaInserimentoCodice.putExtra("idScenario", currentItem.getIndice());

                            // Passes the class name of the Context given to this adapter under the
                            // key "classeRit".
                            chiamaInserimentoCodice.putExtra("classeRit", context.getClass().getName());

                            // The new activity starts before the current one is finished. The cast
                            // to Activity requires the row's context to be an Activity.
                            v.getContext().startActivity(chiamaInserimentoCodice);
                            ((Activity)v.getContext()).finish();
                        }
                        else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setCancelable(false);
                            builder.setTitle(context.getString(R.string.confExecTitle) + "?");
                            builder.setMessage("(" + context.getString(R.string.confExecBody)+ ")");

                            builder.setPositiveButton(context.getString(R.string.okButtonText), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {

                                    // Set before the write starts; onFinish resets it to false.
                                    MainActivity.attesa10 = true;
                                    dialog.dismiss();


                                    MainActivity.scenarioInEsecuzione = currentItem.getTitolo();

                                    // The write runs off the UI thread so the dialog and timer
                                    // steps below do not wait for it. Any pending reqState is
                                    // cancelled first.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                                                USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                            }
                                            // Scenario numbers on the wire are one-based: index 0
                                            // is sent as 1 and index 4 as 5. Because of the byte
                                            // cast, an index of 127 would become -128.
                                            accessoryManager.writeMacro((byte)(currentItem.getIndice()+1),(byte)0);
                                        }
                                    }).start();

                                    //aspetta almeno 30 secondi alle macro
                                    timersendcomm = new TimerComandi(30000,30000);
                                    // The timer is started on the UI thread, right after the
                                    // worker thread is launched, so the 30 s count begins even if
                                    // the write is still in progress.
                                    timersendcomm.start();
                                    // Setting this flag is what makes the check at the top of the
                                    // click handler reject further taps.
                                    timersendcomm.commandRun = true;
                                    // Uses the title that was just stored in
                                    // MainActivity.scenarioInEsecuzione.
                                    progressDialog2.setTitle(MainActivity.scenarioInEsecuzione);
                                    progressDialog2.setMessage(context.getString(R.string.scenarioWaitExec));
                                    progressDialog2.show();

                                }
                            });
                            builder.setNegativeButton(context.getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog = builder.create();
                            dialog.show();

                            // getButton is called only after show(), because the dialog's buttons
                            // exist only once it is shown.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize( TypedValue.COMPLEX_UNIT_SP, 16);
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize( TypedValue.COMPLEX_UNIT_SP, 16);
                        }
                    }
                }
            }
        });


        return view;

    }
    //attesa comandi success

    public class TimerComandi extends CountDownTimer {
        /**
         * Set to true by the click handler after start() and back to false in onFinish; the click
         * handler reads it together with the static timer reference.
         */
        public boolean commandRun = false;

        public TimerComandi(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Runs once, 30 s after start(), unless cancel() is called first. It dismisses the
         * progress dialog, empties scenarioInEsecuzione, shows the scenarioNotExec toast centred,
         * and clears both flags.
         */
        @Override
        public void onFinish() {
            progressDialog2.dismiss();
            MainActivity.scenarioInEsecuzione = "";
            Toast toast = Toast.makeText(context, context.getString(R.string.scenarioNotExec), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            commandRun = false;
            MainActivity.attesa10 = false;
        }

        /**
         * With an interval equal to the whole 30 s duration, no useful intermediate ticks occur,
         * and nothing is done on a tick.
         */
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
