/*
 * Shows scenarios as rows and runs one on a tap. If the scenario needs a code, the tap hands off
 * to the code-entry screen; otherwise, after a confirmation dialog, it writes a macro through the
 * accessory manager and shows the supplied progress dialog. The static timersendcomm follows the
 * running scenario: it holds the macro index and value and a retry budget, and resends the macro
 * on each expiry until the retries run out. Then it dismisses the progress dialog and reports
 * failure. stopTimer, restartTimer and restart let callers end or reset that wait from outside.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import java.util.List;

public class ListaScenariAdapter extends BaseAdapter{	

	private Context context;
	public List<ItemScenari> objects;
	private DatiManager accessoryManager;

	private AlertDialog dialog;
	private ProgressDialog progressDialog2;

	public ListaScenariAdapter(Context context, List<ItemScenari> objects, ProgressDialog progressDialog){
		this.context = context;
		this.objects = objects;
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		this.progressDialog2 = progressDialog;
	}

	public int getCount() {
		return objects.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Cancels and drops the timer; the progress dialog and scenarioInEsecuzione stay as they are.
	 */
	public void stopTimer(){
		if(timersendcomm != null){
			timersendcomm.cancel();
			timersendcomm = null;
		}
	}
	
	/**
	 * Does nothing when there is no timer. With shortTimer, the same timer restarts for its full
	 * original length with wait set, so when it expires it abandons the scenario instead of
	 * retrying. Otherwise a 200 ms timer replaces it and keeps scIdx and retry, so if retries
	 * remain a resend follows almost at once.
	 */
	public void restartTimer(boolean shortTimer){
		if(timersendcomm != null){
			if(shortTimer){
				timersendcomm.cancel();
				timersendcomm.commandRun = false;
				timersendcomm.start();				
				timersendcomm.wait = true;
				timersendcomm.commandRun = true;
			}else{				
				restart(200);
				timersendcomm.start();				
				timersendcomm.commandRun = true;
			}
		}
	}
	
	/**
	 * Replaces the timer without starting it. scIdx and retry carry over from the old timer, or
	 * are 0 and 3 when there was none; scVal is reset to 0, and commandRun and wait start false.
	 * The caller must call start and set commandRun.
	 */
	public void restart(int millisInFuture){
		byte scenario = 0;
		int retries = 3;
		if(timersendcomm != null){
			retries = timersendcomm.retry;
			scenario = timersendcomm.scIdx;
			timersendcomm.cancel();
		}		
		timersendcomm = new TimerComandi(millisInFuture, millisInFuture);		
		timersendcomm.scIdx = scenario;
		timersendcomm.scVal = 0;
		timersendcomm.retry = retries;
	}
	
	public static TimerComandi timersendcomm;
	public class TimerComandi extends CountDownTimer{

		public boolean commandRun = false;
		public boolean wait = false;
		public byte scIdx;
		public byte scVal;
		/**
		 * Resends left after the first write. Starting from 3, the first three expiries resend
		 * with 2, 1 and 0 left, and the fourth gives up, about 120 seconds after the first send.
		 */
		public int retry = 3;

		public TimerComandi(long millisInFuture, long countDownInterval){
			super(millisInFuture,countDownInterval);
			wait = false;
			retry = 3;
		}

		@Override
		public void onTick(long arg0) {}

		@Override
		public void onFinish()
		{
			// Without wait, one retry is used per expiry to resend the macro. With wait set, or
			// with no retry left, the scenario is abandoned: dismiss progress, show
			// scenarioNotExec, clear scenarioInEsecuzione and drop the timer.
			if(!wait && retry > 0){
				retry -= 1;
				accessoryManager.writeMacro(scIdx,scVal);
				// After restart, timersendcomm names the new timer, not this one, so the flag and
				// start below apply to the replacement.
				restart(30000);					
				timersendcomm.commandRun = true;
				timersendcomm.start();
			}else{
				progressDialog2.dismiss();
				progressDialog2.setProgress(0);

				Toast msg = Toast.makeText(context,context.getString(R.string.scenarioNotExec),Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();

				MainActivity.scenarioInEsecuzione = "";

				commandRun = false;	
				timersendcomm = null;
			}
		}		
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View myView = new View(context);
		myView = inflater.inflate(R.layout.lista_comandi, null);		

		final ItemScenari item = objects.get(position);
		TextView testoTitolo = myView.findViewById(R.id.ItemTextView_Lista_comandi);
		ImageView iconaTitolo = myView.findViewById(R.id.ItemImageView_Lista_comandi);
		TextView azioni = myView.findViewById(R.id.ItemTextView_Lista_comandi_stato);
		LinearLayout layoutOnClick = myView.findViewById(R.id.ItemLinearLayout_ListaComandi);

		testoTitolo.setText(item.getTitolo());
		iconaTitolo.setImageResource(item.getIcona());
		azioni.setText(context.getString(R.string.execComm));		

		layoutOnClick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// Scenari is indexed by the item's 0-based index, while the macro written below
				// uses that index plus one.
				if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[item.getIndice()].RichiestaCodice()){
					MainActivity.scenarioInEsecuzione = item.getTitolo();

					// The code screen receives the 0-based index and the name of the current
					// activity's class, and the current activity finishes right after starting it.
					Intent intentInserisciCodice = new Intent(v.getContext(),InserimentoCodiceScenariActivity.class);
					intentInserisciCodice.putExtra("titolo",item.getTitolo());
					intentInserisciCodice.putExtra("descrizione",context.getString(R.string.insCode));
					intentInserisciCodice.putExtra("tipo","scenario");
					intentInserisciCodice.putExtra("idScenario",item.getIndice());
					intentInserisciCodice.putExtra("classeRit",context.getClass().getName());
					v.getContext().startActivity(intentInserisciCodice);
					((Activity)v.getContext()).finish();
				}else{
					Builder popupConf = new Builder(v.getContext());
					popupConf.setCancelable(false);
					popupConf.setTitle(context.getString(R.string.confExecTitle) + "?");
					popupConf.setMessage("("+context.getString(R.string.confExecBody)+")");
					popupConf.setPositiveButton(context.getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							MainActivity.scenarioInEsecuzione = item.getTitolo();

							// scenarioInEsecuzione is set before this check, so a tap that finds
							// the accessory disconnected or a scenario already running only
							// records the title.
							if(accessoryManager.isConnected()){
								if(timersendcomm == null || (timersendcomm!=null && timersendcomm.commandRun == false)){
									if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)										
										USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

									// Any pending reqState is cancelled before the first write,
									// and later resends reuse scIdx and scVal from the timer. For
									// example, index 0 goes out as 1.
									accessoryManager.writeMacro((byte)(item.getIndice()+1), (byte) 0);	

									restart(30000);
									timersendcomm.scIdx = (byte)(item.getIndice()+1);
									timersendcomm.scVal = 0;
									timersendcomm.retry = 3;
									timersendcomm.start();
									timersendcomm.commandRun = true;

									progressDialog2.setTitle(MainActivity.scenarioInEsecuzione);
									progressDialog2.setMessage(context.getString(R.string.scenarioWaitExec));
									progressDialog2.show();

								}
							}
						}
					});
					popupConf.setNegativeButton(context.getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							dialog.dismiss();
						}
					});
					dialog = popupConf.create();
					dialog.show();

					// The buttons are sized only after show, because AlertDialog creates them when
					// the dialog is shown.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				}
			}});

		return myView;
	}

}
