/*
 * Renders one list row per ItemCarichi and, depending on the type chosen at construction, turns
 * the row's status label into a control. Type -1 sends a switch command, type 1 sends a reset,
 * type 4 opens the weekly view, and any other type hides the label. Both send paths build a
 * checksummed frame, write it on a background thread and start the shared 30-second TimerComandi;
 * while that timer's commandRun flag is set, further clicks are refused. The clicked item's index
 * and title go into CarichiActivity's static fields so the timer can put the title back when it
 * runs out.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.CarichiActivity;
import com.quarara.simplyaandroidcloud.CarichiActivityLoadWeek;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemCarichi;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

public class ListaCarichiAdapter extends BaseAdapter{

    /**
     * One-shot watchdog for a sent command. onTick does nothing, so only onFinish matters. It is
     * an inner class so that onFinish can reach the adapter's context and items and refresh the
     * list.
     */
    public class TimerComandi extends CountDownTimer {

        /**
         * Set by both send methods right after start(); while true, clicks in getView show the
         * multi-command toast instead of sending.
         */
        public boolean commandRun=false;

        public TimerComandi(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // Runs once the full 30 s have elapsed; the toast tells the user that the command was
            // not executed.
            Toast toast= Toast.makeText(context, context.getString(R.string.commNotExecT), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0,0);
            toast.show();

            // Restore the original title of the item still waiting for the answer
            for(ItemCarichi item : objects) {

                // An item's title is restored from CarichiActivity.titoloAttesa only when two
                // things hold: its index matches CarichiActivity.posizione, stored at click time,
                // and its title still equals the waiting text with a newline. A title that has
                // already changed is left alone.
                if (item.getIndice()==CarichiActivity.posizione) {
                    if (item.getTitolo().equals(context.getString(R.string.PleaseWait2) + "\n")) {
                        item.setTitolo(CarichiActivity.titoloAttesa);
                    }
                }
            }

            // Redraws the rows so the restored title shows, then clears commandRun so the next
            // click may send.
            notifyDataSetChanged();
            commandRun=false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Selects the row content and click behaviour in getView: -1, 1, 4, or any other value.
     */
    int type=-1;
    private Context context;
    /**
     * The adapter keeps the caller's list reference, and getView reads rows from it by index.
     */
    private List<ItemCarichi> objects;

    /**
     * Fetched once in the constructor. It is used to check the connection and to write frames.
     */
    private DatiManager accessoryManager;

    Animation anim;
    Activity parentAct;

    /**
     * Static, so one pending command is tracked across every ListaCarichiAdapter instance. Each
     * send replaces it with a new timer.
     */
    public static TimerComandi timersendcomm;



    /** Constructor of the class setting values
     * for context and objects. */
    public ListaCarichiAdapter(Context context, List<ItemCarichi> objects, int type, Activity parentAct) {
        this.context = context;
        this.objects = objects;
        this.type=type;
        this.parentAct=parentAct;

        // Blink used for items in restore state: alpha goes from 0 to 1 over 1000 ms, then
        // reverses, repeating without end.
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);



        // Looked up for USBCombiManager.active_imp at construction. A later change of active_imp
        // does not reach this stored reference.
        accessoryManager=USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

    }

    @Override
    public int getCount() { return objects.size(); }

    /**
     * Returns null rather than the item. getView reads objects directly, so nothing here depends
     * on getItem or getItemId.
     */
    @Override
    public Object getItem(int index) { return null; }

    @Override
    public long getItemId(int index) { return 0; }

    /**
     * Builds a 6-byte frame: two fixed bytes, the user code, the command number, the value, and a
     * checksum that XORs bytes 1 to 4. For user code 3, command 2 and value 7: 0x20^3 = 0x23, then
     * ^2 = 0x21, then ^7 = 0x26. The write runs on a new thread, while the timer is created and
     * started on the calling thread.
     */
    void InviaComando(byte CodUtente,byte NumComando, byte valore){

        new Thread(new Runnable() {
            public void run() {
                byte[] mBufferWrite=new byte[6];
                mBufferWrite[0]=0x06;
                mBufferWrite[1]=0x20;
                mBufferWrite[2]=CodUtente;
                mBufferWrite[3]=NumComando;
                mBufferWrite[4]=valore;
                mBufferWrite[5]=0;
                // XOR checksum over the payload bytes
                for (int temp=1;temp<5;temp++)
                    mBufferWrite[5]=(byte) (mBufferWrite[5]^mBufferWrite[temp]);




                // Any pending reqState of the active instance is cancelled before the frame is
                // written.
                if( USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null)
                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

                accessoryManager.write(mBufferWrite);


            }
        }).start();


        // Uses 30000 ms for both duration and interval, so the timer only matters through the
        // single onFinish after 30 s.
        timersendcomm=new TimerComandi(Integer.parseInt("30000"), Integer.parseInt("30000"));
        timersendcomm.start();
        timersendcomm.commandRun=true;

    }

    /**
     * Sends a 5-byte reset frame in which the command number comes before the user code, the
     * reverse of InviaComando. The checksum XORs bytes 1 to 3; for user 0 and command 3 it is
     * 0x5A^3^0 = 0x59. The same cancel, background write and 30 s timer follow.
     */
    public void InviaReset(byte CodUtente,byte NumComando){


        new Thread(new Runnable() {
            public void run() {
                byte[] mBufferWrite=new byte[5];
                mBufferWrite[0]=0x05;
                mBufferWrite[1]=0x5A;
                mBufferWrite[2]=NumComando;
                mBufferWrite[3]=CodUtente;
                mBufferWrite[4]=0;
                // XOR checksum over the payload bytes
                for (int temp=1;temp<4;temp++)
                    mBufferWrite[4]=(byte) (mBufferWrite[4]^mBufferWrite[temp]);



                if( USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null)
                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

                accessoryManager.write(mBufferWrite);


            }
        }).start();


        timersendcomm=new TimerComandi(Integer.parseInt("30000"), Integer.parseInt("30000"));
        timersendcomm.start();
        timersendcomm.commandRun=true;


    }



    /**
     * Reuses convertView when one is given and otherwise inflates lista_carichi. Titles, colours
     * and listeners are set again below because a recycled view still holds the previous item's
     * values.
     */
    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {

        //Obtain layout inflater service
        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewRow = convertView;

        //Check if view is null
        if(convertView==null){
            viewRow = new View(context);

            //Inflate it
            viewRow = inflater.inflate(R.layout.lista_carichi, null);
        }

        //Obtain the item for the current position
        final ItemCarichi currItem=objects.get(index);

        //Find the text view to modify in the item
        TextView titolo = (TextView) viewRow.findViewById(R.id.ItemTextView_Lista_comandi);


        TextView potenza = (TextView) viewRow.findViewById(R.id.itemTextViewPot_Lista_comandi);

        //Find also the image view to modify
        ImageView icon = (ImageView) viewRow.findViewById(R.id.ItemImageView_Lista_comandi);


        //Find also the stato
        TextView stato = (TextView) viewRow.findViewById(R.id.ItemTextView_Lista_comandi_stato);


        //Set string data
        titolo.setText(currItem.getTitolo());
        //Set also the image ID of the icon
        icon.setImageResource(currItem.getIcon());


        // Cleared first because a recycled row may still be blinking from an earlier item in
        // restore state.
        titolo.clearAnimation();

        // State 0 shows the on label, or the restore label plus blinking when isripristino is
        // true, and draws in yellow. Any other state shows the off label in red. In both cases the
        // title gains a suffix unless it is the waiting text with three dots.
        if (currItem.getStato()==0) {

            if (currItem.isripristino()==true) {
                stato.setText(context.getString(R.string.carichiRipr));
                titolo.startAnimation(anim);
            } else {
                stato.setText(context.getString(R.string.carichiOn));
            }

            if (currItem.getTitolo().equals(context.getString(R.string.PleaseWait2) + "...\n")) {
                titolo.setText(currItem.getTitolo());
            } else {
                titolo.setText(currItem.getTitolo() + "\n(" + context.getString(R.string.OFF) + ")");
            }

            titolo.setTextColor(Color.YELLOW);
            potenza.setTextColor(Color.YELLOW);
        }
        else {
            stato.setText(context.getString(R.string.carichiOff));
            if (currItem.getTitolo().equals(context.getString(R.string.PleaseWait2) + "...\n")) {
                titolo.setText(currItem.getTitolo());
            } else {
                titolo.setText(currItem.getTitolo() + "\n("+context.getString(R.string.ON)+")");
            }

            titolo.setTextColor(Color.RED);
            potenza.setTextColor(Color.RED);

        }



        // The waiting text is forced to yellow whatever the state.
        if (currItem.getTitolo().equals(context.getString(R.string.PleaseWait2) + "...\n")) {
            titolo.setTextColor(Color.YELLOW);
        }


        // Type -1 shows power from getPotenza in tens of watts: 25 gives "P: 250 W", 0 gives "P:
        // ...", and 255 hides the field.
        if (type==-1) {

            if (currItem.getPotenza()==0) {
                potenza.setVisibility(View.VISIBLE);
                potenza.setText("P: ...");
            } else if (currItem.getPotenza()==255) {
                potenza.setVisibility(View.GONE);
            } else{
                potenza.setVisibility(View.VISIBLE);
                potenza.setText("P: "+String.valueOf(currItem.getPotenza()*10)+ " W");
            }
        } else if (type != 4){
            if (currItem.getCon()==0) {
                potenza.setVisibility(View.VISIBLE);
                potenza.setText("[ ... ]");
            } else if (currItem.getCon()==255) {
                potenza.setVisibility(View.GONE);
            } else{
                potenza.setVisibility(View.VISIBLE);

                if (type==2)
                    potenza.setText("[ " + String.valueOf(currItem.getCon()) + " Wh ]");
                else
                    potenza.setText("[ " + String.valueOf(currItem.getCon()/1000.0f) + " KWh ]");
            }

            if (type == 1) {
                // Type 1 appends the item's getDataPart on a second line.
                potenza.setText(potenza.getText() + "\n" + currItem.getDataPart());
            }

        } else {
            potenza.setVisibility(View.GONE);
        }

        // Each branch sets a new listener on stato, replacing whatever a recycled row carried.
        if (type == -1) {
            stato.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // A command goes out only if the manager is connected and, cast to
                    // NetworkManager, reports connectedCent; otherwise the click does nothing.
                    if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {



                        // A checkCodeBack of 1 or 2 blocks sending and shows the wait-for-login
                        // toast.
                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==2 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==1) {
                            Toast toast= Toast.makeText(context, context.getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0,0);
                            toast.show();
                        } else {


                            // Only one command may be pending at a time; the static timer's
                            // commandRun refuses a second one.
                            if (timersendcomm!=null && timersendcomm.commandRun==true) {
                                Toast toast= Toast.makeText(context, context.getString(R.string.commNotExecF5Multi), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0,0);
                                toast.show();
                            } else {

                                // Stored before sending so that TimerComandi.onFinish can find
                                // this item and restore its title.
                                CarichiActivity.posizione = currItem.getIndice();

                                CarichiActivity.titoloAttesa = currItem.getTitolo();

                                // Changes only the TextView, not the item, so the next getView
                                // draws from the item title again.
                                titolo.setText(context.getString(R.string.PleaseWait2) + "\n");

                                // The command number is getIndiceusc()+1, so index 0 sends 1. The
                                // value is 7 when getStato() is 0 and 0 otherwise.
                                InviaComando((byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (currItem.getIndiceusc() + 1),
                                        (byte) (currItem.getStato() == 0 ? 7 : 0));

                            }

                        }

                    }


                }
            });
        } else if (type == 1) {
            stato.setText(context.getString(R.string.carichiResetPart));

            stato.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {


                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==2 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==1) {
                            Toast toast= Toast.makeText(context, context.getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0,0);
                            toast.show();
                        } else {


                            if (timersendcomm!=null && timersendcomm.commandRun==true) {
                                Toast toast= Toast.makeText(context, context.getString(R.string.commNotExecF5Multi), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0,0);
                                toast.show();
                            } else {


                                CarichiActivity.posizione = currItem.getIndice();

                                CarichiActivity.titoloAttesa = currItem.getTitolo();

                                titolo.setText(context.getString(R.string.PleaseWait2) + "\n");

                                // Reset uses user code 0 and getIndice()+1 as the command number.
                                // The switch command differs: it uses the entered code and
                                // getIndiceusc().
                                InviaReset((byte) 0, (byte) (currItem.getIndice() + 1));

                            }

                        }

                    }

                }
            });
        } else if (type == 4) {
            stato.setText(context.getString(R.string.carichiWeekShow));

            stato.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Passes the item's index and title as extras, then finishes the parent so the
                    // weekly screen replaces this list.
                    Intent intent = new Intent(v.getContext(), CarichiActivityLoadWeek.class);
                    intent.putExtra("idcarico", currItem.getIndice());
                    intent.putExtra("namecarico", currItem.getTitolo());

                    parentAct.startActivity(intent);
                    parentAct.finish();

                }
            });
        } else {
            // Any other type, such as 2, hides the status label.
            stato.setVisibility(View.GONE);
        }


        //Return the view
        return viewRow;

    }


}
