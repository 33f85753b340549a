/*
 * Lists the recordings stored on the active system's recorder for a chosen date and time range and
 * plays a selected one in the same screen. onCreate fills the range with the last 24 hours, and
 * the search button runs a background query whose String array becomes listAllarm and feeds the
 * list adapter. launch builds the clip URL, which is stored in urlInPlay and played once the video
 * surface is created. A 500 ms polling runnable keeps the seek bar and time labels in step with
 * playback. While the activity is resumed, a Handler attached to USBCombiManager handles packets
 * from the control panel: a chime alarm dialog and a data-transfer progress dialog.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quarara.simplyaandroidcloud.adapter.ListaRecAdapter;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.freedesktop.gstreamer.tutorial_3.Tutorial3;

/**
 * Implements the SurfaceHolder callback so playback starts and stops with the video surface, and
 * the SeekBar listener so dragging moves the playback position.
 */
public class recH24Activity extends Activity implements SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {

	/**
	 * Only assigned after the active_imp check in onCreate; the READ branch of the handler uses it
	 * to drop packets when the accessory is not connected.
	 */
	private DatiManager accessoryManager;
	Dialog progressDialog;
	ProgressDialog progressDialog2;
	Dialog chimeDialog;
	String[] listAllarm;
	LinearLayout ltable;
	ListView listAllView;
	ImageView playImage;
	TextView startTimeLabel,endTimeLabel;
	ImageView pauseImage;
	RelativeLayout seekContent;
	FrameLayout videoSurfaceContainer;
	LinearLayout playerLayout;
	ListaRecAdapter adatAll=null;
	Button startDateButton, endDateButton;
	SeekBar seek;
	SurfaceView videoSurface;
	Handler resizeHandler = new Handler();
	ProgressBar wait,waitTable;
	/**
	 * True while no chime dialog is showing. It is cleared when the dialog opens and set again
	 * when the alarm ends, so repeated 0x0E packets open at most one dialog.
	 */
	boolean chimeBool=true;
	/**
	 * Clip length in whole seconds. Zero means the length is not yet known. releasePlayer resets
	 * it so the next clip reads its own length.
	 */
	int durata=0;
	Handler playH;
	String scenarioInEsecuzione;
	Spinner filterSpinner;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	@Override
	public void onBackPressed() {
		// While a clip is open, Back only closes the player and returns to the list. Hiding the
		// surface also ends playback through surfaceDestroyed.
		if (isPlay) {
			isPlay=false;
			releasePlayer();
			playerLayout.setVisibility(View.GONE);
			ltable.setVisibility(View.VISIBLE);
			wait.setVisibility(View.GONE);
			videoSurface.setVisibility(View.GONE);
		}else {		
			// MainActivity is started explicitly before the default Back handling finishes this
			// screen.
			startActivity(new Intent(this, MainActivity.class));		    
			super.onBackPressed();
		}
	}

	void checkLogin(){
		// Forces a new code entry when the start code is enabled and more than 15*60*1000 = 900000
		// ms have passed since the last login, or when checkCodeBack equals 3.
		if(( USBCombiManager.enableStartCode  && (System.currentTimeMillis()- USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin>15*60*1000))||USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==3){
			Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
			intent.putExtra("titolo", getString(R.string.insCode));
			intent.putExtra("tipo", "login");		 
			startActivity(intent);	
			finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rech24);
		progressDialog2 = new ProgressDialog(this);
		checkLogin();
		ltable=findViewById(R.id.pagesVAll);
		listAllView=findViewById(R.id.list_vall);

		// Default range: the end is now and the start is the same time one day earlier.
		// Calendar.add rolls month and year, so on the 1st the start day is the last day of the
		// previous month.
		Calendar calendar = Calendar.getInstance();
		year_e=calendar.get(Calendar.YEAR);
		month_e=calendar.get(Calendar.MONTH);
		day_e=calendar.get(Calendar.DAY_OF_MONTH);
		hh_e=calendar.get(Calendar.HOUR_OF_DAY);
		mm_e=calendar.get(Calendar.MINUTE);
		calendar.add(Calendar.DATE, -1);
		year_i=calendar.get(Calendar.YEAR);
		month_i=calendar.get(Calendar.MONTH);
		day_i=calendar.get(Calendar.DAY_OF_MONTH);
		hh_i=hh_e;
		mm_i=mm_e;

		startDateButton =  findViewById(R.id.dataI);
		// Calendar.MONTH is zero-based, hence month_i+1. Day and month are not padded, for example
		// 5/3/ plus the year. The search parser still reads this because SimpleDateFormat is
		// lenient by default.
		String buttonText = String.valueOf(day_i) + "/" + String.valueOf(month_i+1) + "/" + String.valueOf(year_i);
		startDateButton.setText(buttonText);
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(),android.R.style.Theme_Holo_Light_Dialog,
						dataIl, year_i, month_i, day_i);
				datePickerDialog.setCancelable(false);
				datePickerDialog.show();
			}
		});
		startTimeButton = (Button)findViewById(R.id.timeI);	
		// Hours and minutes are padded to two digits, so 9:05 shows as "09:05".
		buttonText = String.valueOf(hh_i<10 ? ("0"+String.valueOf(hh_i)) : String.valueOf(hh_i)) + ":" + String.valueOf(mm_i<10 ? ("0"+String.valueOf(mm_i)) : String.valueOf(mm_i));
		startTimeButton.setText(buttonText);
		startTimeButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				TimePickerDialog timePickerDialog = new TimePickerDialog(v.getContext(),android.R.style.Theme_Holo_Light_Dialog, timeIl, hh_i, mm_i, true);
				timePickerDialog.setCancelable(false);
				timePickerDialog.show();
			}
		});
		endDateButton =  findViewById(R.id.dataE);
		buttonText = String.valueOf(day_e) + "/" + String.valueOf(month_e+1) + "/" + String.valueOf(year_e);
		endDateButton.setText(buttonText);
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(),android.R.style.Theme_Holo_Light_Dialog, dataEl, year_e, month_e, day_e);
				datePickerDialog.setCancelable(false);
				datePickerDialog.show();					
			}
		});
		endTimeButton = (Button)findViewById(R.id.timeE);	
		buttonText = String.valueOf(hh_e<10 ? ("0"+String.valueOf(hh_e)) : String.valueOf(hh_e)) + ":" + String.valueOf(mm_e<10 ? ("0"+String.valueOf(mm_e)) : String.valueOf(mm_e));
		endTimeButton.setText(buttonText);
		endTimeButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				TimePickerDialog timePickerDialog = new TimePickerDialog(v.getContext(),android.R.style.Theme_Holo_Light_Dialog, timeEl, hh_e, mm_e, true);
				timePickerDialog.setCancelable(false);
				timePickerDialog.show();
			}
		});
		search = (Button)findViewById(R.id.button13);
		search.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					Calendar c = Calendar.getInstance();
					int h=c.get(Calendar.HOUR_OF_DAY);
					int m=c.get(Calendar.MINUTE);
					// An empty start-time text falls back to midnight. The text is joined with the
					// date text and parsed with the "dd/MM/yyyy HH:mm" pattern.
					String oraisend=startDateButton.getText()+" "+(!startTimeButton.getText().toString().isEmpty() ? startTimeButton.getText().toString() : "00:00");
					DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					Date oraIns = formatter.parse(oraisend);
					// Both bounds are sent as epoch seconds, so milliseconds are divided away.
					long xin=(oraIns.getTime()/1000);

					// An empty end-time text falls back to the current hour and minute, unpadded,
					// for example "9:5". The lenient parser still accepts it.
					String oraest=endDateButton.getText()+" "+(!endTimeButton.getText().toString().isEmpty() ? endTimeButton.getText().toString() : (h+":"+m));
					Date oraEst = formatter.parse(oraest);
					long xf=(oraEst.getTime()/1000);
					// The query takes a 1-based index. With an empty spinner the selected position
					// is -1, so 0 is sent.
					int idImpianto=filterSpinner.getSelectedItemPosition()+1;

					// The list spinner is hidden again only in onPostExecute. A ParseException
					// skips the query and leaves the spinner as it was.
					waitTable.setVisibility(View.VISIBLE);
					ArrayList<Object> ps= new ArrayList<Object>();
					ps.add(0, idImpianto);
					ps.add(1, xin);
					ps.add(2, xf);
					// The list order matters: doInBackground casts element 0 to int and elements 1
					// and 2 to long. These are the id, start and end boxed as Integer, Long and
					// Long.
					if( USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam > 0)
						new getlistvall().execute(ps);

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		playerLayout=findViewById(R.id.player);
		seekContent=findViewById(R.id.seekBarContent);
		videoSurface = findViewById(R.id.videoSurface);
		videoSurfaceContainer = findViewById(R.id.videoSurfaceContainer);

		// The play and pause icons share one 60x60 layout centred over the video. They start fully
		// transparent and appear only through their animations.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(60, 60,Gravity.CENTER );
		playImage =new ImageView(this);
		playImage.setBackgroundResource(R.drawable.media_playback_play);
		// fillAfter keeps the final alpha after the animation ends. fadeIn leaves the play icon
		// visible while paused, and fadeOut hides it on resume.
		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(2000);
		fadeIn.setFillAfter(true);
		playImage.setLayoutParams(params);
		playImage.setAlpha(0.0f);

		pauseImage =new ImageView(this);
		pauseImage.setBackgroundResource(R.drawable.media_playback_pausa);
		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(3000);
		fadeOut.setFillAfter(true);
		pauseImage.setLayoutParams(params);
		pauseImage.setAlpha(0.0f);

		videoSurfaceContainer.addView(pauseImage);
		videoSurfaceContainer.addView(playImage);
		videoSurfaceContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap toggles pause. Pausing clears every pending callback on playH so polling
				// stops, and resuming restarts the polling loop 500 ms later.
				if (v.getVisibility()==View.VISIBLE) {
					if (!isPaused) {
						isPaused=true;
						playImage.startAnimation(fadeIn);
						Tutorial3.pauseMp4();
						playH.removeCallbacksAndMessages(null);
					}else {
						isPaused=false;
						playImage.startAnimation(fadeOut);
						Tutorial3.playMp4();
						playH.postDelayed(playRunnable, 500);
					}
				}
			}
		});
		// Registering this callback ties playback to the surface lifecycle. Showing videoSurface
		// leads to surfaceCreated, and hiding it leads to surfaceDestroyed.
		videoSurface.getHolder().addCallback(this);

		filterSpinner = (Spinner) findViewById(R.id.filtriVAll1);
		wait = (ProgressBar) findViewById(R.id.progressBar1);
		waitTable = (ProgressBar) findViewById(R.id.progressBar11);

		List<String> lables = null;
		// Spinner entries are the text before the first ';' of each recorder list entry. They are
		// shown only when modalitaCam is 1 or 2 and statoRecordia is not negative; otherwise the
		// spinner is empty.
		if(  (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2) && CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia>=0) {
			lables= new ArrayList<String>();
			for (int i = 0; i < CamereService.recordiaOption2.get(USBCombiManager.active_imp).list.size(); i++) {
				lables.add(CamereService.recordiaOption2.get(USBCombiManager.active_imp).list.get(i).split(";")[0]);
			}
		}
		// The adapter always gets a non-null list, even when no entries were read.
		if(lables==null)  lables  = new ArrayList<String>();

		ArrayAdapter<String> AddsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lables);
		AddsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterSpinner.setAdapter(AddsAdapter);			

		// With no active system, the user is sent to system selection and the rest of setup is
		// skipped. This includes handler wiring and the auto search.
		if (USBCombiManager.active_imp  == -1) {
			selezionaImpiantoActivity.changeImp =false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));	
			finish();
			return;
		}
		accessoryManager= USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

		progressDialog = new Dialog(this);			
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));

		chimeDialog = new Dialog(this);				

		ActivityEx.ActivityCreate(this);

		startTimeLabel = (TextView) findViewById(R.id.oraIplayer);
		endTimeLabel = (TextView) findViewById(R.id.oraFplayer);
		seek= (SeekBar) findViewById(R.id.seekBar1);
		seek.setOnSeekBarChangeListener(this);
		playH=new Handler();

		// When the recorder state is usable, the search runs at once for the default last-24-hours
		// range.
		if(CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia>=0) {
			search.performClick();
		}			
	}
	/**
	 * The adapter is created once and then reused: later results replace its array and
	 * notifyDataSetChanged redraws the list without rebinding the ListView.
	 */
	private void renderTable() {
		try {
			// A null listAllarm from a failed query reaches the adapter as is. Any exception is
			// only logged.
			if (adatAll==null) {
				adatAll=new ListaRecAdapter(this,listAllarm);
				listAllView.setAdapter(adatAll);	
			}else {
				adatAll.listAllarm=this.listAllarm;
				adatAll.notifyDataSetChanged();
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a playback position in milliseconds and moves the seek bar, whose units are seconds.
	 * Integer division drops the fraction before 1 is added, so 12500 ms gives 13 and the label
	 * shows oraIn plus 13 s. It returns its input unchanged.
	 */
	private int setProgresss(int per) {
		if (seek!=null) {
			int secalls = (int) Math.floor(per/1000)+1;
			seek.setProgress(secalls);
			SimpleDateFormat formater=new SimpleDateFormat("HH:mm:ss");
			startTimeLabel.setText(formater.format(new Date(oraIn.getTime()+secalls*1000)));	
		}
		return per;		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog!=null) progressDialog.dismiss();   
		progressDialog2.dismiss();
	}

	/**
	 * Each listAllarm entry is split on '%'. Field 0 is the start and field 1 is the end, as
	 * "dd/MM/yy HH:mm:ss", and field 5 is the path appended to the recorder address.
	 */
	public void launch(final int i) {
		SimpleDateFormat formater=new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		try {
			initSeekMarker();
			// A parse error is only logged and playback still starts. oraIn then keeps its
			// previous value and the progress label counts from it.
			oraIn=formater.parse(listAllarm[i].split("%")[0]);
			oraFin=formater.parse(listAllarm[i].split("%")[1]);
			formater=new SimpleDateFormat("HH:mm:ss");
			startTimeLabel.setText(formater.format(oraIn));
			endTimeLabel.setText(formater.format(oraFin));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// isPlay must be true before the surface appears: onProgressChanged ignores seek events
		// while it is false, and Back uses it to close the player.
		isPlay=true;
		// The URL is the recorder's ipRecordia and portRecordia over https, followed by field 5 of
		// the entry.
		playLocal("https://"+CamereService.recordiaOption2.get(USBCombiManager.active_imp).ipRecordia+":"+CamereService.recordiaOption2.get(USBCombiManager.active_imp).portRecordia+"/"+listAllarm[i].split("%")[5].toString());
	}
	/**
	 * Handles messages forwarded by USBCombiManager between onResume's attach and onPause's
	 * detach. Only what 0 with a READ accessory message is processed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int ret = msg.arg1;
			switch (msg.what) {

			case 0:
				USBAccessoryManagerMessage accMsg = (USBAccessoryManagerMessage) msg.obj;
				switch (accMsg.type) {
				case READ:
					if (!accessoryManager.isConnected() ) return;
					byte[] b = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
					// The first byte is read unsigned and selects the packet kind. Kinds 8 and 9
					// and any unlisted kind are ignored.
					short msgTypeUpdate = (short) (b[0] & 0xFF);

					switch (msgTypeUpdate) {
					case 80: // 0x50
						ActivityEx.DialogAttesaReadDatiCentr(recH24Activity.this, b, progressDialog);

						break;

					case 14: // 0x0E
						// ZonaChime is 1-based, and 0 means no zone, in which case number 0 is
						// used. A blank label falls back to the localized zone word plus the zone
						// number, for example "Zona 4" when ZoneSW is 4.
						if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0)
						{//Allarme chime

							int indiceZona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;							
							DatiZone [] zone=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;			
							int numeroZona = indiceZona>0 ? zone[indiceZona-1].ZoneSW : 0;
							String label_zona = "";
							if (indiceZona>0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[indiceZona-1].length()>0) 
								label_zona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[indiceZona-1].trim();
							if (label_zona.length()==0) label_zona = getString(R.string.lblZona) + " " + Integer.toString(numeroZona);

							// The dialog is created only on the change from no alarm to alarm, so
							// it is not recreated on every packet.
							if (chimeBool) {
								chimeBool=false;
								AlertDialog.Builder a_builder = new AlertDialog.Builder(recH24Activity.this);
								a_builder.setTitle(getString(R.string.ChimeF));
								a_builder.setMessage( getString(R.string.Allarme)+ " " + label_zona + "!");
								a_builder.setCancelable(true);									
								chimeDialog = a_builder.create();
								chimeDialog.show();
							}												
						} else  {
							// When AvvisoChime drops to 0, the dialog opened earlier is closed and
							// the flag is rearmed.
							if (!chimeBool) {
								chimeBool=true;
								chimeDialog.dismiss();
							}											
						}
						break;	
					case 9: // 0x09
					case 8: // 0x08
						break;
					case 7: // 0x07

						// Byte 1 is the running operation (0 means finished), byte 2 the current
						// item and byte 3 the total. For example, 3 and 10 set the bar to 3 of 10
						// and the text to "3" and "/10".
						if ( (b[1] & 0xFF) > 0) {
							int procedura_operazione = (b[1] & 0xFF);
							int numDatoCorrente = (b[2] & 0xFF);
							int numDatiTotali = (b[3] & 0xFF);

							ProgressBar mProgress = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							mProgress.setMax(numDatiTotali); 
							mProgress.setProgress(numDatoCorrente);

							ActivityEx.DialogAttesaDatiCentr (recH24Activity.this, progressDialog, procedura_operazione);
							TextView datoCorr = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
							datoCorr.setText(Integer.toString(numDatoCorrente));
							datoCorr = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
							datoCorr.setText("/"+Integer.toString(numDatiTotali));
							progressDialog.show();									
						} else progressDialog.dismiss();
						break;
					}
					break;
				}
			}
		}



	};

	/**
	 * Runs the recorder query off the UI thread and hands the array back on the UI thread. If
	 * statoRecordia is negative when the task runs, the result is null.
	 */
	private class getlistvall extends AsyncTask<ArrayList,Void,String[]> {    		
		@Override
		protected void onPostExecute(final String[] curs) {
			listAllarm=curs;
			renderTable();
			waitTable.setVisibility(View.GONE);
		}

		@Override
		protected String[] doInBackground(ArrayList... params) {
			String[] cursMine= null;

			// The state is checked again in the background because it may have changed since the
			// click.
			if( CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia>=0)
				cursMine =CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaRec((int)params[0].get(0),(long)params[0].get(1),(long)params[0].get(2));

			return cursMine;
		}                
	}



	Button search;
	int year_e, month_e, day_e;
	int hh_e, mm_e, year_i, month_i, day_i, hh_i, mm_i;
	Button startTimeButton, endTimeButton;
	Animation fadeIn, fadeOut;

	/**
	 * The four picker listeners write back to the buttons only. The search reads the range from
	 * the button texts, and the int fields keep their onCreate values as the pickers' initial
	 * selection.
	 */
	private TimePickerDialog.OnTimeSetListener timeIl = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String aTime = new StringBuilder().append(hourOfDay<10 ? ("0"+String.valueOf(hourOfDay)) : String.valueOf(hourOfDay)).append(':')
					.append(minute <10 ? ("0"+String.valueOf(minute)) : String.valueOf(minute)).toString();
			startTimeButton.setText(aTime);
		}
	};
	/**
	 * monthOfYear is zero-based, so 1 is added to match the d/M/yyyy text the search parses.
	 */
	private DatePickerDialog.OnDateSetListener dataIl = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			String aDate = String.valueOf(dayOfMonth) + "/"
					+ String.valueOf(monthOfYear+1) + "/" + String.valueOf(year);
			startDateButton.setText(aDate);
		}
	};
	private TimePickerDialog.OnTimeSetListener timeEl = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String aTime = new StringBuilder().append(hourOfDay<10 ? ("0"+String.valueOf(hourOfDay)) : String.valueOf(hourOfDay)).append(':')
					.append(minute <10 ? ("0"+String.valueOf(minute)) : String.valueOf(minute)).toString();
			endTimeButton.setText(aTime);
		}
	};
	private DatePickerDialog.OnDateSetListener dataEl = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			String aDate = String.valueOf(dayOfMonth) + "/"
					+ String.valueOf(monthOfYear+1) + "/" + String.valueOf(year);
			endDateButton.setText(aDate);
		}
	};

	/**
	 * Polls Tutorial3.getDurPos every 500 ms on playH. The first positive value while durata is 0
	 * is taken as the length in milliseconds and becomes the seek bar maximum in seconds. Later
	 * values are treated as the current position.
	 */
	private Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
			int pos=Tutorial3.getDurPos();
			Log.e("COMBI", "durata:"+String.valueOf(durata)+" "+String.valueOf(pos));
			// Example: a first reading of 60000 gives durata 60, so the bar runs from 0 to 60 and
			// the wait spinner is hidden.
			if (durata==0 && pos>0) {
				durata=pos/1000;
				prepareSeekMarker();
				wait.setVisibility(View.GONE);
				playH.postDelayed(this, 500);
			}else {
				setProgresss(pos);
				// Polling continues while the position is valid and below the length, for example
				// below 60000 for a 60-second clip, or while the length is still unknown.
				if ((pos !=-1 && pos<durata*1000) || durata==0 ) playH.postDelayed(this,500);  
				else if(durata!=0 && (pos >=durata*1000  || pos ==-1 ) ){
					isPaused=true;
					playImage.startAnimation(fadeIn);
					Tutorial3.SetPositionMp4(0);
					Tutorial3.pauseMp4();

				}
			} 
		}
	};
	/**
	 * isPlay means the player view is open. isPaused tracks the tap toggle and decides which
	 * animation the next tap starts.
	 */
	boolean isPlay=false;
	boolean isPaused=false;
	File outputFile=null; 

	Date oraIn,oraFin;

	/**
	 * Only stores the source. Playback begins later in startPlayer, which reads urlInPlay when the
	 * surface is created.
	 */
	private void initPlayer(  String local) throws IllegalArgumentException,
	SecurityException, IllegalStateException, IOException {
		this.urlInPlay=local; 
	}
	String urlInPlay="";
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Fits a 4:3 frame inside the container. For an 800x480 container the height is 480 and
		// the width 640; for 480x800 the width is 480 and the height 360.
		if(videoSurfaceContainer!=null) {
			int newW=videoSurfaceContainer.getWidth();
			int newH=videoSurfaceContainer.getHeight();
			ViewGroup.LayoutParams params = videoSurface.getLayoutParams();
			if (newW>newH) {
				params.height=newH;
				params.width=(int)(newH*1.3333333333f);
			}else {
				params.width=newW;
				params.height=(int)(newW*.75f);

			}			
			videoSurface.setLayoutParams(params);
		}
		startPlayer( holder);

	}

	/**
	 * The play icon is made opaque and then faded out over 3 s as playback starts. The first poll
	 * follows 500 ms later.
	 */
	private void startPlayer(SurfaceHolder holder) {
		playImage.setAlpha(1.0f);
		pauseImage.setAlpha(0.0f);
		// The pause icon stays transparent; only the play icon is animated in this class.
		playImage.startAnimation(fadeOut);
		Tutorial3.StartMp4(urlInPlay,  holder.getSurface());
		playH.postDelayed(playRunnable, 500);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {

	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releasePlayer() ;
	}

	/**
	 * Called from onPause, from surfaceDestroyed and from Back while playing, so it may run twice
	 * for one clip. Each step here can be repeated.
	 */
	private void releasePlayer() {
		Tutorial3.finalizeLib();
		playH.removeCallbacksAndMessages(null);
		isPlay=false;
		// Resetting durata makes the next clip read its length again in playRunnable.
		durata=0;
		if (outputFile!=null) {
			outputFile.delete();
			outputFile=null;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (USBCombiManager.active_imp  == -1) {
			selezionaImpiantoActivity.changeImp =false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));	
			finish();
			return ;
		}
		// Packets reach handler only while the activity is resumed. onPause detaches it.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

		progressDialog2.dismiss();
		progressDialog2.setProgress(0);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen ends playback and polling, and removes any downloaded temp file.
		releasePlayer();
		if (USBCombiManager.active_imp!=-1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
		// The resize waits 200 ms so the container reports its new size after rotation. It then
		// repeats the 4:3 fit used in surfaceCreated.
		resizeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(videoSurfaceContainer!=null) {
					int newW=videoSurfaceContainer.getWidth();
					int newH=videoSurfaceContainer.getHeight();
					ViewGroup.LayoutParams params = videoSurface.getLayoutParams();
					if (newW>newH) {
						params.height=newH;
						params.width=(int)(newH*1.3333333333f);
					}else {
						params.width=newW;
						params.height=(int)(newW*.75f);

					}			
					videoSurface.setLayoutParams(params);
					// The seek bar maximum is reapplied when the length is known.
					if (durata!=0)prepareSeekMarker();			
				}				
			}
		}, 200);

	}
	@Override
	public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
		// Only drags between onStartTrackingTouch and onStopTrackingTouch seek the player, so
		// progress set by setProgresss does not seek.
		if(!isPlay)return;
		if (seekClic) {
			// Integer arithmetic gives (durata*progress)/max, then *1000 ms. Because max equals
			// durata, this is progress*1000: 30 on a 90-second clip seeks to 30000.
			Tutorial3.SetPositionMp4(durata*progress/seek.getMax()*1000);
		}
	}
	private void initSeekMarker() {
		seek.setProgress(0);
		seek.setSecondaryProgress(0);
	}
	private void prepareSeekMarker() {
		seek.setMax(durata);
	}
	/**
	 * True only while the user's finger is on the seek bar.
	 */
	private boolean seekClic=false;
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		seekClic=true;
		// Polling is stopped during the drag so setProgresss does not move the thumb under the
		// finger.
		playH.removeCallbacksAndMessages(null);
		Tutorial3.pauseMp4();
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekClic=false ;
		// Polling resumes 2000 ms after release instead of the usual 500 ms.
		playH.postDelayed(playRunnable, 2000);
		Tutorial3.playMp4();
	}

	/**
	 * Downloads the clip into a temp file in the app cache over HttpURLConnection and then hands
	 * the file path to initPlayer on the UI thread. outputFile is the file that releasePlayer
	 * deletes later.
	 */
	private void playRecordia(String urlrecordia) {
		playerLayout.setVisibility(View.VISIBLE) ;
		ltable.setVisibility(View.GONE) ;
		wait.setVisibility(View.VISIBLE);
		
		// The network read runs on a plain thread because it blocks. The view changes are posted
		// back with runOnUiThread.
		new Thread() {
			public void run() {
				URL url = null;
				HttpURLConnection httpConn = null;
				InputStream is=null;
				OutputStream os=null;
				try {
					url = new URL(urlrecordia);
					httpConn = (HttpURLConnection) url.openConnection();
					
					httpConn.connect();
					if(httpConn.getResponseCode()==HttpURLConnection.HTTP_OK){
						int size = httpConn.getContentLength();
						is = httpConn.getInputStream();
						File outputDir = getCacheDir();

                        outputFile = File.createTempFile("prefix", "extension", outputDir);

						os = new FileOutputStream(outputFile);
						int rwed=0;
						byte[] buffer= new byte[4096];
						while ((rwed=is.read(buffer))!=-1) {
							if(size>0) os.write(buffer, 0, rwed);	
						}
						os.close();
						is.close();
						httpConn.disconnect();
						is=null;
						os=null;
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									initPlayer(outputFile.getPath());
									videoSurface.setVisibility(View.VISIBLE) ;
								} catch (Exception e) {
									e.printStackTrace();
								}								
							}
						});				
					}
				} catch (Exception e) {
				}finally {
					try {
						if(os!=null)os.close();
						if(is!=null)is.close();
						if(httpConn!=null)httpConn.disconnect();
					} catch (IOException e) {}
				}
			};
		}.start();
	}
	/**
	 * The URL goes through Uri.parse and back to a string. It is stored before the surface is
	 * shown, because showing it triggers surfaceCreated, which starts playback with urlInPlay.
	 */
	private void playLocal(String url) {
		Uri mUri = Uri.parse(url);
		try {
			initPlayer(mUri.toString());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		playerLayout.setVisibility(View.VISIBLE) ;	
		ltable.setVisibility(View.GONE) ;
		wait.setVisibility(View.VISIBLE);
		// This must come after initPlayer so surfaceCreated finds the new URL.
		videoSurface.setVisibility(View.VISIBLE);
	}
}
