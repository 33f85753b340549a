/*
 * Static helpers for activities: one lifts StrictMode checks on the calling thread, and two drive
 * a waiting dialog's progress display. The step helper fills a row of twelve small horizontal
 * bars, one per completed step. The percentage helper hides that row, shows a single bar with a
 * number and a percent sign, and closes the dialog after a short delay when the message asks for
 * it. Both catch and print any exception, so a missing view leaves the dialog as it was.
 */
package quarara.app.combipad;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;

public class ActivityEx {
	/**
	 * permitAll removes every StrictMode thread check for the current thread, so disk or network
	 * access on it is no longer flagged.
	 */
	public static void ActivityCreate(Activity activity) {
		StrictMode.ThreadPolicy policy = 
				new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	
	public static void DialogAttesaDatiCentr(Activity activity, Dialog dialog, int step) {
		//  step = 1 --> svuota e mostra la barra degli step
		//  step > 0 --> segna come completati gli step fino a step
		try {
			LinearLayout l = (LinearLayout) dialog.findViewById(R.id.DialogAttesaDatiCentr_progressBars);
			
			if (step == 1) {
				l.removeAllViews();
				l.setVisibility(View.VISIBLE);
			}
				
			// Bars are added only while the row holds fewer than twelve children, so calls after
			// step 1 reuse the existing bars and only mark one more.
			int MAX_STEP = 12;

			for (int i = 0; i < MAX_STEP ; i++)
			{
				if (l.getChildCount() < i+1) {
					ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
					pb.setLayoutParams(new ViewGroup.LayoutParams(
							(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, activity.getResources().getDisplayMetrics()),
							(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics())
							));
					pb.setPadding(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics()), 0);
					// With a maximum of 1, each bar is either empty (0) or full (1).
					pb.setMax(1);
					l.addView(pb);

					if (step >= i+1)
						pb.setProgress(1);
				}
			}
			
			// For example, step 3 fills the child at index 2, while step 0 or step 13 marks no
			// bar.
			boolean visible = step > 0 & step <= MAX_STEP;
			
			if (visible)
				((ProgressBar)l.getChildAt(step -1)).setProgress(1);
		}
		catch (Exception e) { e.printStackTrace();  }
	}
	
	public static void DialogAttesaReadDatiCentr(
			Activity activity, 
			byte[] message,
			final Dialog dialog) {
		
		try {			
			// 0x00 e 0x04 chiudono il dialog, 0x03 viene ignorato, gli altri valori aggiornano la percentuale
			switch (message[1] & 0xff)
			{
				case 0x00:
				case 0x04:
					// Posting to the main looper lets this run from a background thread. The 500
					// ms delay keeps the final state on screen briefly, and a failing dismiss is
					// ignored.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			    		public void run() { 
			    			try {
			    				dialog.dismiss();
			    			} catch (Exception ex) {		
			    			}
			    		}
			    	}, 500);
					break;
					
				case 0x03: break;
				default:
					// The third byte is read unsigned as 0 to 255 and shown as text even above
					// 100, but only values up to 100 move the bar.
					int nOgg = (message[2] & 0xff);
					
					ProgressBar pb = (ProgressBar)dialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
					pb.setMax(100);
					if (nOgg < 101)
						pb.setProgress(nOgg);

					LinearLayout l = (LinearLayout)dialog.findViewById(R.id.DialogAttesaDatiCentr_progressBars);
					l.setVisibility(View.GONE);

					TextView tv = (TextView)dialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
					tv.setText(Integer.toString(nOgg));
					tv = (TextView)dialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
					tv.setText("%");

					// The first percentage message opens the dialog if it is not already showing.
					if (!dialog.isShowing()) dialog.show();
					break;
			}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
