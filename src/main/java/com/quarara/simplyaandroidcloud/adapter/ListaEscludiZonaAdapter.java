/*
 * Lists zones as rows with a button that toggles each zone's exclusion by writing a 7-byte command
 * through the active USBCombiManager's accessory manager. getView draws each ItemFunzioneChime
 * from objects and binds the button. The click handler checks the link and login state, stores the
 * chosen zone in EscludiZoneActivity's static fields and calls InviaComando. InviaComando writes
 * the frame on a background thread and starts the static TimerComandi. Its commandRun flag blocks
 * further commands for 30 seconds, until onFinish refreshes the list.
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

import com.quarara.simplyaandroidcloud.EscludiZoneActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemFunzioneChime;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

public class ListaEscludiZonaAdapter extends BaseAdapter{
	
	
	private Context context;
	/**
	 * Static, so one lock is shared by every instance of this adapter; it stays null until the
	 * first command is sent.
	 */
	public static TimerComandi timersendcomm;
	public List<ItemFunzioneChime> objects;
	private DatiManager accessoryManager;
    
    public ListaEscludiZonaAdapter(Context context,List<ItemFunzioneChime> objects) {
        super();
        this.context = context;
        this.objects = objects;
        // The manager is fetched once here; the click handler fetches it again from
        // USBCombiManager for the connectedCent check.
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns null for every position; getView reads rows straight from objects instead.
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    void InviaComando(final byte parteAlta, final byte parteBassa, final int newstate){
        Thread th = new Thread(new Runnable() {
				
            public void run() {

            	// The first byte equals the frame length, 7. The state byte asks for the opposite
            	// of newstate: a current state of 0 sends 0x01, and any other state sends 0x00.
            	byte[] message24 = new byte[7];
					message24[0] = 0x07;
					message24[1] = (byte) 0x26;
					message24[2] = parteAlta;
					message24[3] = parteBassa;
					message24[4] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
					message24[5] = (byte) (newstate==0?0x01:0x00);
					message24[6] = 0x00;
				// XOR checksum over bytes 1..5
				for(int i=1;i<6;i++){
					message24[6] ^= message24[i];
				}

                if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                }

				accessoryManager.write(message24);
            }
        });
        th.start();

        // The lock starts on the calling thread right after the writer thread is launched, so it
        // does not depend on whether the write succeeds.
        timersendcomm = new TimerComandi(30 * 1000, 30 * 1000);
        timersendcomm.start();
        timersendcomm.commandRun = true;
    }

	/**
	 * Used as a 30-second busy flag rather than a countdown: onTick is empty, and all of its
	 * effect is in onFinish.
	 */
	public class TimerComandi extends CountDownTimer
	{

		public boolean commandRun = false;
		public TimerComandi(long millisInFuture,
				long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		public void onFinish()
		{
			// Redraws every row, then clears commandRun so the next click can send a command.
			ListaEscludiZonaAdapter.this.notifyDataSetChanged();
			commandRun = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	LayoutInflater mInflater = (LayoutInflater) 
        		context.getSystemService
        		(Activity.LAYOUT_INFLATER_SERVICE);
  
    	
    	// A recycled row is reused as it is, so every text, icon, colour and listener below is
    	// reset for the current zone.
    	if (convertView == null) {  		  
    		View view=new View(context);
    	    view = mInflater.inflate(R.layout.lista_comandi, null);
    	    convertView = view;
        	}

        TextView tv = (TextView)convertView.findViewById(R.id.ItemTextView_Lista_comandi);
        ImageView iv = (ImageView)convertView.findViewById(R.id.ItemImageView_Lista_comandi);
        TextView stato = (TextView)convertView.findViewById(R.id.ItemTextView_Lista_comandi_stato);
        final ItemFunzioneChime luci = objects.get(position);
        tv.setText(luci.getTitolo());
        
        // State 0 draws red text with the escludi icon and incZona button text; any other state
        // draws yellow text with the includi icon and escZona text.
        if(luci.getStato() == 0){
        	tv.setTextColor(Color.RED);
        	iv.setImageResource(R.drawable.add_ico_escludi_zone);
        	stato.setText(context.getString(R.string.incZona));
        	// A title equal to PleaseWait2 followed by "..." marks a pending row: it is shown
        	// without the state line and forced yellow below.
        	if(luci.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...")){
        		tv.setText(luci.getTitolo());
        	}else{
        		tv.setText(luci.getTitolo()+"\n"+context.getString(R.string.stEscZona));
        	}
        }
        else{
        	tv.setTextColor(Color.YELLOW);
        	if(luci.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...")){
        		tv.setText(luci.getTitolo());
        	}else{
        		tv.setText(luci.getTitolo()+"\n"+context.getString(R.string.stIncZona));
        	}
        	iv.setImageResource(R.drawable.add_ico_includi_zone);
        	stato.setText(context.getString(R.string.escZona));
        }
        if(luci.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...")) tv.setTextColor(Color.YELLOW);

        // A new listener is bound on each call, so on a recycled row the handler always acts on
        // the item at this position.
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
                            // Clicks made while commandRun is true are dropped with no feedback.
                            if(timersendcomm == null || !timersendcomm.commandRun) {
                                EscludiZoneActivity.posizione = luci.getIndice();
                                EscludiZoneActivity.titoloDiAttesa = luci.getTitolo();
                                // The zone index is split into two bytes: for index 300, parteAlta
                                // is 1 and parteBassa is 44.
                                byte parteAlta = (byte) (luci.getIndice() / 256);
                                byte parteBassa = (byte) (luci.getIndice() % 256);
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
