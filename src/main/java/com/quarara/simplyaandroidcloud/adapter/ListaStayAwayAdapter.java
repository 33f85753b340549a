/*
 * Shows the stay and away entries as rows and sends the matching scenario command when a row is
 * tapped. Each item is a string "index-label". The label is shown and picks the icon; the index
 * selects the entry in datiImpianto.Scenari. A tap first checks the connection and this class's
 * own static timer. It then either opens InserimentoCodiceScenariActivity with MainActivity as the
 * "classeRit", or confirms and writes a five-byte frame on a worker thread. After a write,
 * TimerComandi keeps the progress dialog up for 30 s and, if not cancelled, reports the scenario
 * as not executed. The stay and away branches differ only in the label strings.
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

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

public class ListaStayAwayAdapter extends ArrayAdapter<String> {

    /**
     * The same list that is handed to the ArrayAdapter superclass. Each entry must contain a '-'
     * with a numeric part before it.
     */
    public List<String> objects;

    private Context context;
    private AlertDialog dialog;

    /**
     * When true, every row gets the back_cam_rapidi background.
     */
    boolean isQuad = false;

    /**
     * Filled in the constructor from the manager of the active installation; the click handler and
     * the worker threads write through it.
     */
    private DatiManager accessoryManager;
    /**
     * Supplied by the caller; shown after a write and dismissed by TimerComandi.onFinish.
     */
    private ProgressDialog progressDialog2;
    /**
     * Static, so all instances of this class share one timer. It is a separate field from the
     * timer in ListaScenariRapidiAdapter, so the two adapters do not block each other.
     */
    public static TimerComandi timersendcomm;

    public ListaStayAwayAdapter(Context context, int textViewResourceId, List<String> objects, boolean isQuad, ProgressDialog pd) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.isQuad = isQuad;
        this.objects = objects;
        //init di suppoorto
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        progressDialog2=pd;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the same row layout and view ids as the quick-scenario list, and inflates a new row
        // on every call.
        View view = mInflater.inflate(R.layout.lista_comandi_rapidi, null);

        final LinearLayout itemLinearLayout = (LinearLayout) view.findViewById(R.id.ItemLinearLayout_lista_comandi_rapidi);
        final TextView itemTextView= (TextView) view.findViewById(R.id.ItemTextView_lista_comandi_rapidi);
        ImageView iconaComandoView = (ImageView)view.findViewById(R.id.ItemImageView_lista_comandi_rapidi);

        if(isQuad) view.setBackgroundResource(R.drawable.back_cam_rapidi);

        // item format: "<scenario index>-<label>"
        final String currentItem=getItem(position);

        // Only the text between the first and second '-' is shown. For example, "2-Stay" shows
        // "Stay". An entry without a '-' throws ArrayIndexOutOfBoundsException.
        itemTextView.setText(currentItem.split("-")[1]);
        itemTextView.setTextColor(Color.YELLOW);

        // The label is compared with the localized R.string.stay and R.string.away. A label that
        // matches neither keeps the layout's default icon and is ignored by the click handler.
        if(currentItem.split("-")[1].equals(getContext().getString(R.string.stay)))
            iconaComandoView.setImageResource(R.drawable.add_ico_sto_uscendo);
        else if(currentItem.split("-")[1].equals(getContext().getString(R.string.away)))
            iconaComandoView.setImageResource(R.drawable.add_ico_sto_entrando);


        itemLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acts only when the manager is connected and connectedCent is true. The cast
                // requires the active manager to be a NetworkManager.
                if (accessoryManager.isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){

                    // This click path gates only on the connection and on the running timer; no
                    // checkCodeBack value is consulted.
                    if((timersendcomm == null || !timersendcomm.commandRun)){

                        if(currentItem.split("-")[1].equals(getContext().getString(R.string.stay))) {
                            // The part before the first '-' is parsed as the Scenari index. A
                            // non-numeric prefix throws NumberFormatException, and an index
                            // outside the array throws ArrayIndexOutOfBoundsException.
                            if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[Integer.parseInt(currentItem.split("-")[0])].RichiestaCodice()) {
                                //richiesta il codice prima di scatenare
                                MainActivity.scenarioInEsecuzione = v.getContext().getString(R.string.stay);


                                Intent chiamaInserimentoCodice = new Intent(v.getContext(), InserimentoCodiceScenariActivity.class);
                                // The localized stay label is passed as both the displayed title
                                // and the value stored in scenarioInEsecuzione.
                                chiamaInserimentoCodice.putExtra("titolo", v.getContext().getString(R.string.stay));
                                chiamaInserimentoCodice.putExtra("descrizione", v.getContext().getString(R.string.insCode));
                                chiamaInserimentoCodice.putExtra("tipo", "scenario");
                                // The same zero-based index is passed on; the +1 shift is applied
                                // only when this class builds the frame itself.
                                chiamaInserimentoCodice.putExtra("idScenario", Integer.parseInt(currentItem.split("-")[0]));

                                // The return class is fixed to MainActivity, whatever Activity
                                // hosts the list.
                                chiamaInserimentoCodice.putExtra("classeRit", "com.quarara.simplyaandroidcloud.MainActivity");

                                // Starts the code screen, then finishes the current screen; the
                                // cast requires the row context to be an Activity.
                                v.getContext().startActivity(chiamaInserimentoCodice);
                                ((Activity)v.getContext()).finish();
                            }
                            else{
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                // The dialog cannot be dismissed by back or an outside touch, so
                                // one of its two buttons must be chosen.
                                builder.setCancelable(false);
                                builder.setTitle(v.getContext().getString(R.string.confExecTitle) + "?");
                                builder.setMessage("(" + v.getContext().getString(R.string.confExecBody)+ ")");

                                builder.setPositiveButton(v.getContext().getString(R.string.okButtonText), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {

                                        dialog.dismiss();

                                        // Set before the write; TimerComandi.onFinish resets it to
                                        // false.
                                        MainActivity.attesa10 = true;

                                        MainActivity.scenarioInEsecuzione = getContext().getString(R.string.stay);
                                        // The write happens on a new thread so the UI thread can
                                        // go on at once to start the timer and show the progress
                                        // dialog.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A pending reqState is cancelled first, so the
                                                // frame below is written after that cancellation on
                                                // this thread.
                                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                                                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                                }
                                                // Five bytes: two fixed leading bytes, the one-based
                                                // scenario number, a zero byte, then the check byte.
                                                byte[] scomp = new byte[5];

                                                scomp[0]=5;
                                                scomp[1]=(byte)43;
                                                // One-based scenario number: the entry "0-..." is
                                                // sent as 1. Indices from 127 upward wrap to
                                                // negative bytes because of the cast.
                                                scomp[2]=(byte)(Integer.parseInt(currentItem.split("-")[0])+1);
                                                scomp[3]=(byte)0;
                                                // Starts at 0 because 0 is the identity for XOR, so
                                                // the loop leaves exactly bytes 1 ^ 2 ^ 3 here.
                                                scomp[4]=(byte)0;

                                                // XOR checksum of bytes 1..3
                                                for (int j = 1; j < 4; j++) {
                                                    // Worked example for index 3: byte 2 is 4 and byte 3
                                                    // is 0, so the check byte is 43 ^ 4 ^ 0 = 47. Byte 0
                                                    // is not included.
                                                    scomp[4] ^= scomp[j];
                                                }

                                                // Sends the raw frame with write, not writeMacro.
                                                accessoryManager.write(scomp);
                                            }
                                        }).start();

                                        //aspetta almeno 30 secondi alle macro
                                        timersendcomm = new TimerComandi(30000,30000);
                                        // The timer starts as soon as the thread has been
                                        // launched, without waiting for the write to finish.
                                        timersendcomm.start();
                                        // From here on, the check at the top of the click handler
                                        // rejects taps until onFinish clears this flag.
                                        timersendcomm.commandRun = true;
                                        progressDialog2.setTitle(MainActivity.scenarioInEsecuzione);
                                        // The title was set to scenarioInEsecuzione, which is the
                                        // stay label just stored.
                                        progressDialog2.setMessage(context.getString(R.string.scenarioWaitExec));
                                        progressDialog2.show();

                                    }
                                });
                                builder.setNegativeButton(v.getContext().getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();

                                // Button sizes are set only after show(), since getButton has no
                                // buttons to return before the dialog is shown.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize( TypedValue.COMPLEX_UNIT_SP, 16);
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize( TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                        }
                        else if(currentItem.split("-")[1].equals(getContext().getString(R.string.away))) {

                            // The away branch repeats the stay branch step for step with
                            // R.string.away. The index again comes from the part of the entry
                            // before the first '-'.
                            if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[Integer.parseInt(currentItem.split("-")[0])].RichiestaCodice()) {
                                //richiesta il codice prima di scatenare
                                MainActivity.scenarioInEsecuzione = v.getContext().getString(R.string.away);


                                Intent chiamaInserimentoCodice = new Intent(v.getContext(), InserimentoCodiceScenariActivity.class);
                                // The title comes from the adapter's context, while the
                                // description comes from the row's context.
                                chiamaInserimentoCodice.putExtra("titolo", getContext().getString(R.string.away));
                                chiamaInserimentoCodice.putExtra("descrizione", v.getContext().getString(R.string.insCode));
                                chiamaInserimentoCodice.putExtra("tipo", "scenario");
                                chiamaInserimentoCodice.putExtra("idScenario", Integer.parseInt(currentItem.split("-")[0]));

                                // As in the stay branch, the code screen is told to return to
                                // MainActivity.
                                chiamaInserimentoCodice.putExtra("classeRit", "com.quarara.simplyaandroidcloud.MainActivity");

                                v.getContext().startActivity(chiamaInserimentoCodice);
                                ((Activity)v.getContext()).finish();
                            }
                            else{
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setCancelable(false);
                                builder.setTitle(v.getContext().getString(R.string.confExecTitle) + "?");
                                builder.setMessage("(" + v.getContext().getString(R.string.confExecBody)+ ")");

                                builder.setPositiveButton(v.getContext().getString(R.string.okButtonText), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {

                                        dialog.dismiss();

                                        MainActivity.attesa10 = true;

                                        // The away label becomes the title of the progress dialog
                                        // below.
                                        MainActivity.scenarioInEsecuzione = getContext().getString(R.string.away);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                                                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                                                }
                                                byte[] scomp = new byte[5];

                                                // The frame has the same layout as in the stay
                                                // branch; only the scenario number from the entry
                                                // tells stay and away apart on the wire.
                                                scomp[0]=5;
                                                scomp[1]=(byte)43;
                                                scomp[2]=(byte)(Integer.parseInt(currentItem.split("-")[0])+1);
                                                scomp[3]=(byte)0;
                                                scomp[4]=(byte)0;

                                                // XOR checksum of bytes 1..3
                                                for (int j = 1; j < 4; j++) {
                                                    // The check byte is the XOR of bytes 1 to 3; for
                                                    // example, index 0 gives 43 ^ 1 ^ 0 = 42.
                                                    scomp[4] ^= scomp[j];
                                                }

                                                accessoryManager.write(scomp);
                                            }
                                        }).start();

                                        //aspetta almeno 30 secondi alle macro
                                        timersendcomm = new TimerComandi(30000,30000);
                                        // Starts the 30 s wait that gates further taps through
                                        // commandRun.
                                        timersendcomm.start();
                                        timersendcomm.commandRun = true;
                                        progressDialog2.setTitle(MainActivity.scenarioInEsecuzione);
                                        progressDialog2.setMessage(context.getString(R.string.scenarioWaitExec));
                                        progressDialog2.show();

                                    }
                                });
                                builder.setNegativeButton(v.getContext().getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();

                                // Styled after show() for the same reason as in the stay branch.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize( TypedValue.COMPLEX_UNIT_SP, 16);
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize( TypedValue.COMPLEX_UNIT_SP, 16);
                            }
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
         * Read by the click handler through the static timersendcomm, and set and cleared around
         * each 30 s wait.
         */
        public boolean commandRun = false;

        public TimerComandi(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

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
         * Nothing happens on a tick; only onFinish has an effect.
         */
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
