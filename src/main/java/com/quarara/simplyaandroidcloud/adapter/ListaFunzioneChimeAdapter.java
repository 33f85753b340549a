/*
 * Lists chime functions as rows whose button switches each one on or off by writing a command
 * frame through the active USBCombiManager's accessory manager. getView renders each
 * ItemFunzioneChime and binds the button. The click handler checks the link and login state,
 * stores the item's index and title in FunzioneChimeActivity's static fields and calls
 * InviaComando. InviaComando picks one of two frame formats from mImpostazioni.isNew, writes it on
 * a background thread and starts the static TimerComandi. Its commandRun flag blocks new commands
 * for 30 seconds, until onFinish refreshes the list.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.FunzioneChimeActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemFunzioneChime;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

public class ListaFunzioneChimeAdapter extends BaseAdapter {

    /**
     * Used only as a 30-second busy flag: onTick does nothing, and all of the timer's effect is in
     * onFinish.
     */
    public class TimerComandi extends CountDownTimer
    {

        public boolean commandRun = false;
        public TimerComandi(long millisInFuture,
                                 long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            // Redraws all rows and clears commandRun so the next click can send.
            ListaFunzioneChimeAdapter.this.notifyDataSetChanged();
            commandRun = false;
        }

    }

	private Context context;
    /**
     * Static, so the lock is shared across every instance of this adapter and outlives any one
     * list.
     */
    public static TimerComandi timersendcomm;
	public List<ItemFunzioneChime> objects;
	private DatiManager accessoryManager;
    
    public ListaFunzioneChimeAdapter(Context context,List<ItemFunzioneChime> objects) {
        super();
        this.context = context;
        this.objects = objects;
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int pos) {
        // Always null; rows are read directly from objects.
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    void InviaComando(final byte parteAlta, final byte parteBassa, final int newstate){
        Thread th = new Thread(new Runnable() {

            public void run() {

                byte[] message24 = null;

                // The newer format carries the user code and the requested state; the older one
                // carries only the index.
                if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isNew)
                {
                    message24 = new byte[7];
                    message24[0] = 0x07;
                    message24[1] = (byte) 0x24;
                    message24[2] = parteAlta;
                    message24[3] = parteBassa;
                    message24[4] = (byte)USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice;
                    // The requested state is the inverse of the current one: a current state of 0
                    // sends 0xFF, and any other state sends 0x00.
                    message24[5] = (byte) (newstate==0?0xFF:0x00);
                    message24[6] = 0x00;
                    // XOR checksum over bytes 1..5
                    for(int i=1;i<6;i++){
                        message24[6] ^= message24[i];
                    }
                }
                else
                {
                    // The 5-byte frame has no state byte, so the same bytes go out whether the
                    // chime is on or off.
                    message24 = new byte[5];
                    message24[0] = 0x05;
                    message24[1] = (byte) 0x24;
                    message24[2] = parteAlta;
                    message24[3] = parteBassa;
                    // For index 5 the checksum is 0x24 ^ 0x00 ^ 0x05 = 0x21.
                    message24[4] = 0x00;
                    // XOR checksum over bytes 1..3
                    for(int i=1;i<4;i++){
                        message24[4] ^= message24[i];
                    }
                }

                if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                }

                accessoryManager.write(message24);

            }
        });
        th.start();

        // The lock starts on the calling thread right after the writer thread is launched, and it
        // does not wait for the result of the write.
        timersendcomm = new TimerComandi(30 * 1000, 30 * 1000);
        timersendcomm.start();
        timersendcomm.commandRun = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	LayoutInflater mInflater = (LayoutInflater) 
        		context.getSystemService
        		(Activity.LAYOUT_INFLATER_SERVICE);
  
    	
    	// A recycled row is reused, so text, icon, colour and listener are all reset below.
    	if (convertView == null) {  		  
    		View view=new View(context);
    	    view = mInflater.inflate(R.layout.lista_comandi, null);
    	    convertView = view;
        	}

        TextView tv = (TextView)convertView.findViewById(R.id.ItemTextView_Lista_comandi);
        ImageView iv = (ImageView)convertView.findViewById(R.id.ItemImageView_Lista_comandi);
        TextView stato = (TextView)convertView.findViewById(R.id.ItemTextView_Lista_comandi_stato);
        final ItemFunzioneChime luci = objects.get(position);
        
        // State 0 shows yellow text with (OFF), the chime_off icon and AbilitaC; any other state
        // shows red text with (ON), the chime_on icon and DisabilitaC.
        if(luci.getStato() == 0){
        	tv.setTextColor(Color.YELLOW);
        	if(luci.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...")){
        		tv.setText(luci.getTitolo());
        	}else{
        		tv.setText(luci.getTitolo()+"\n("+context.getString(R.string.OFF)+")");
        	}
        	iv.setImageResource(R.drawable.add_ico_chime_off);
        	stato.setText(context.getString(R.string.AbilitaC));
        }
        else{
        	tv.setTextColor(Color.RED);
        	if(luci.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...")){
        		tv.setText(luci.getTitolo());
        	}else{
        		tv.setText(luci.getTitolo()+"\n("+context.getString(R.string.ON)+")");
        	}
        	iv.setImageResource(R.drawable.add_ico_chime_on);
        	stato.setText(context.getString(R.string.DisabilitaC));
        }
        
        // This runs after the branches, so a pending row is yellow even when its state is
        // non-zero.
        if(luci.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...")) tv.setTextColor(Color.YELLOW);

        // The listener is replaced on every bind, so a recycled row always acts on its current
        // item.
        stato.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                if(accessoryManager.isConnected()) {
                    if (((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                        // While checkCodeBack is 1 or 2, the command is refused and the
                        // commNotExecWaitLogin toast is shown.
                        if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack ==2 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack ==1 ) {
                            Toast notexecwait = Toast.makeText(context, context.getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                            notexecwait.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                            notexecwait.show();
                        }
                        else
                        {
                            // Only one command may be pending; extra clicks during the 30-second
                            // window are dropped with no feedback.
                            if(timersendcomm == null || !timersendcomm.commandRun) {
                                FunzioneChimeActivity.posizione = luci.getIndice();
                                FunzioneChimeActivity.titoloDiAttesa = luci.getTitolo();
                                // Index 300 becomes parteAlta 1 and parteBassa 44, so any index
                                // above 255 needs the high byte.
                                byte parteAlta = (byte) (luci.getIndice() / 256);
                                byte parteBassa = (byte) (luci.getIndice() % 256);
                                // Only the on-screen text changes; the item's title in objects is
                                // left as it was.
                                tv.setText(context.getString(R.string.PleaseWait2));
                                InviaComando(parteAlta, parteBassa, luci.getStato());
                            }
                        }
                    }
                }
            }
        });
        return convertView;
   }
    
    
	
}
