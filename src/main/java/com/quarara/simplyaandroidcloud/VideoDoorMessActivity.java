/*
 * Lists recorded door-camera video messages for the active installation and plays a chosen clip
 * over HTTPS in a MediaPlayer drawn on a SurfaceView, with a seek bar and fading play/pause icons.
 * onResume starts a thread that waits for CamereService and the recorder data, then fills the
 * camera spinner and runs getlistvall, whose result goes into listAllarm and the list adapter.
 * launch(xx) parses one '%'-separated record, playLocal builds the player, surfaceCreated prepares
 * it, and onPrepared sets the seek bar and starts playback. The same instance also handles packets
 * from the installation manager through handler, which is attached in onResume and detached in
 * onPause.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.SSLCertificateSocketFactory;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaVmessAdapter;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Implements the surface, player and seek bar callbacks itself, so one instance drives the
 * player's whole lifecycle.
 */
public class VideoDoorMessActivity extends Activity implements
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener, SeekBar.OnSeekBarChangeListener {

	LinearLayout ltable;
	ListView listAllView;
	ListaVmessAdapter adatAll = null;
	/**
	 * Each entry is a '%'-separated record; launch reads fields 0, 1, 2, 4 and 5 from it.
	 */
	String[] listAllarm;
	Spinner s1;
	ProgressBar wait;
	ProgressBar waitTable;
	/**
	 * Created only after the active-installation check in onCreate, so it stays null when onCreate
	 * returns early; onDestroy checks for that.
	 */
	Dialog progressDialog;
	Dialog chimeDialog;
	ProgressDialog progressDialog2;
	/**
	 * True while no chime alert is shown, so one alert is raised per active chime and chimeDialog
	 * is dismissed only after it was shown.
	 */
	boolean chimeBool = true;
	
	private DatiManager accessoryManager;
	
	
	// player gallery
	RelativeLayout seekContent;
	SurfaceView videoSurface;
	LinearLayout playerLayout;
	FrameLayout videoSurfaceContainer;
	MediaPlayer player;
	TextView oraI,oraF,descr;
	Date oraIn,oraFin;
	ImageView playImage;
	ImageView pauseImage;
	Animation fadeIn;
	Animation fadeOut;
	
	/**
	 * Clip length in whole seconds, set in onPrepared and used as the seek bar maximum, so seek
	 * bar units are seconds; 0 skips seek setup and autostart.
	 */
	int durata=0;
	Handler playH;
	SeekBar seek;
	String scenarioInEsecuzione;
	/**
	 * Reposts itself every 500 ms only while the player is playing; once paused or released the
	 * chain stops, and startPlayer must post it again.
	 */
	private Runnable playRunnable = new Runnable() {
	    @Override
	    public void run() {
	      if(player!=null && player.isPlaying()) {
	        int media = setProgress();
	        playH.postDelayed(this, 500);
	      }
	    }
	};
	
	/**
	 * True from a successful launch until releasePlayer or a failed init; onBackPressed uses it to
	 * choose between closing the player and leaving.
	 */
	boolean isPlay =false;
	boolean isPaused=false;
	HostnameVerifier allowAllhostnameVerifier = new HostnameVerifier() {

        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv =
                HttpsURLConnection.getDefaultHostnameVerifier();
                   if(hostname.equalsIgnoreCase("www.asdasdad.com")){
                   return false;
                   } else {
                   return true;
                   }
        }
        };
	/**
	 * Only what == 0 carrying a USBAccessoryManagerMessage of type READ is acted on; other
	 * messages fall through.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message processMessage) {

			int id = processMessage.arg1;
			switch (processMessage.what) {
			case 0:

				USBAccessoryManagerMessage msg = (USBAccessoryManagerMessage) processMessage.obj;
				switch (msg.type) {

				case READ:
					if (!accessoryManager.isConnected()) return;
					byte[] readBuffer = msg.commandPacket;
					// Masking with 0xff makes bytes above 0x7F read as 128-255 instead of negative
					// values.
					int commandType = readBuffer[0] & 0xff;

					switch (commandType) {
					
					case 0x07: // Comandi relativi ai dati centrale
						// A nonzero byte 1 means a transfer is running: byte 1 is the message
						// type, byte 2 the current packet, byte 3 the total. For example 07 02 03
						// 0A sets the bar to 3 of 10 and shows "3" and "/10"; a zero byte 1 closes
						// the dialog.
						if ((readBuffer[1] & 0xFF) > 0) {
							int msgType = (readBuffer[1] & 0xFF);
							int numPacket = (readBuffer[2] & 0xFF);
							int totPacket = (readBuffer[3] & 0xFF);

							ProgressBar pb = (ProgressBar) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							pb.setMax(totPacket);
							pb.setProgress(numPacket);

							ActivityEx.DialogAttesaDatiCentr(VideoDoorMessActivity.this,
									progressDialog, msgType);

							TextView pb2 = (TextView) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
							pb2.setText(Integer.toString(numPacket));

							String sDatiTotale = "/" + Integer.toString(totPacket);
							TextView pb3 = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
							pb3.setText(sDatiTotale);
							progressDialog.show();
						} else {
							progressDialog.dismiss();
						}
						break;

					// Commands 0x08, 0x09 and 0x15 are accepted and ignored.
					case 0x08:
					case 0x09: 
						break;

					case 0x50:
							ActivityEx.DialogAttesaReadDatiCentr(
									VideoDoorMessActivity.this, readBuffer, progressDialog);
					break;

					case 0x15: 

						break;
						
					case 0x0E: // gestione chime
						

						// A positive AvvisoChime means a chime is active; ZonaChime is used as a
						// 1-based index into the zone tables, with 0 meaning no zone.
						if(quarara.app.combipad.USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).datiImpianto.AvvisoChime>0) {
							int zone=quarara.app.combipad.USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).datiImpianto.ZonaChime;
							DatiZone[] dz=quarara.app.combipad.USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).datiprog.datiZone;
							// For zone 3 the shown number is dz[2].ZoneSW; with zone 0 it stays 0.
							int zn=(zone>0)?dz[zone-1].ZoneSW:zone;

							String lblZone="";

							// The length is checked before trimming, so a label of only spaces
							// trims to empty and falls back to the lblZona text plus the zone
							// number.
							if((zone>0)&&(quarara.app.combipad.USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).datiprog.LabelZone[zone-1].length()>0))
								lblZone=quarara.app.combipad.USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).datiprog.LabelZone[zone-1].trim();

							if(lblZone.length()==0)
								lblZone = getString(R.string.lblZona).concat(" ").concat(Integer.toString(zn));

							if (chimeBool) {
								chimeBool = false;
								AlertDialog.Builder  dialogBuilder =  new AlertDialog.Builder(VideoDoorMessActivity.this);
								dialogBuilder.setTitle(getString(R.string.ChimeF));
								dialogBuilder.setMessage(getString(R.string.Allarme)+" "+lblZone+"!");
								dialogBuilder.setCancelable(true);
								chimeDialog = dialogBuilder.create();
								chimeDialog.show();
							}
						}
						else {
							// When the chime clears, the alert is dismissed and chimeBool rearmed
							// so the next chime shows a new one.
							if(!chimeBool) {
								chimeBool = true;
								chimeDialog.dismiss();
							}
						}
						break;
						
					} // switch interno
				} // swicth esterno
			} // end handleMessage
		}
	};
	
	/**
	 * Used only to delay the relayout in onConfigurationChanged.
	 */
	Handler hh = new Handler();
	
	/**
	 * Fetches the message list off the UI thread; a null result, returned when the recorder state
	 * is negative, leaves the table untouched and waitTable visible.
	 */
	private class getlistvall extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPostExecute(String[] result) {
			if (result != null) {
				listAllarm = result;
				// Renders with an empty camera name and event 0, whatever the spinner currently
				// shows.
				renderTable("",0);
				waitTable.setVisibility(View.GONE);
			}
		}

		@Override
		protected String[] doInBackground(Void... arg0) {
			String[] result=null;
			

			// Needs an entry in recordiaOption2 for the active installation; onResume's thread
			// waits for one only when modalitaCam is 1 or 2.
			if (CamereService.recordiaOption2.get(quarara.app.combipad.USBCombiManager.active_imp).statoRecordia >= 0) {
				result = CamereService.recordiaOption2.get(quarara.app.combipad.USBCombiManager.active_imp).startTHRecordiaVmess(impostazioniDoorActivity.getByteInd(quarara.app.combipad.USBCombiManager.active_imp,getApplicationContext()));

			}

			return result;
		}
	}

	
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context with ViewPump so view inflation in this activity goes through its
		// interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * While a clip is open, back closes the player and shows the list again instead of leaving;
	 * otherwise MainActivity is started before the default back handling finishes this one.
	 */
	@Override
	public void onBackPressed() {
		if(isPlay){
			releasePlayer();
			playerLayout.setVisibility(View.GONE);
			ltable.setVisibility(View.VISIBLE);
			wait.setVisibility(View.GONE);
			videoSurface.setVisibility(View.GONE);
		}
		else {
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			
			super.onBackPressed();
		}
	}

	/**
	 * Redirects to code entry and finishes when start codes are enabled and the last login is over
	 * 15 * 60 * 1000 = 900000 ms old, or whenever checkCodeBack equals 3.
	 */
	void checkLogin(){
		if ((USBCombiManager.enableStartCode && System.currentTimeMillis() - USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).mImpostazioni.lastLogin > 15 * 60 * 1000) || USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {

			Intent nextScreen = new Intent(this, InserimentoCodiceInsDisActivity.class);
			nextScreen.putExtra("titolo", getString(R.string.insCode));
			nextScreen.putExtra("tipo", "login");

			//Sending data to another Activity
			startActivity(nextScreen);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videomess);

		// An id_imp extra switches the active installation before anything below reads it; -1
		// means the extra was absent.
		int id_imp=getIntent().getIntExtra("id_imp",-1);
		if(id_imp!=-1){
			USBCombiManager.setActiveImp(id_imp);
		}
		
		// Created before the early return below, so onDestroy and onResume can always dismiss it.
		progressDialog2 = new ProgressDialog(this);

		ltable = (LinearLayout) findViewById(R.id.pagesVAll);
		listAllView = (ListView) findViewById(R.id.list_vall);
		
		playerLayout = (LinearLayout) findViewById(R.id.player);
		seekContent=(RelativeLayout) findViewById(R.id.seekBarContent);
		videoSurface = (SurfaceView)findViewById(R.id.videoSurface);
		videoSurfaceContainer = (FrameLayout)findViewById(R.id.videoSurfaceContainer);
		// Both overlay icons share these 60x60 centred parameters.
		FrameLayout.LayoutParams layp= new FrameLayout.LayoutParams(60,60,Gravity.CENTER);
		
		playImage = new ImageView(this);

		playImage.setBackgroundResource(R.drawable.media_playback_play);
		// fadeIn lasts 2 s and fadeOut 3 s; setFillAfter keeps the final alpha after the animation
		// ends.
		fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
		fadeIn.setDuration(2000);
		fadeIn.setFillAfter(true);
		playImage.setLayoutParams(layp);
		playImage.setAlpha(0.0f);
		
 
		pauseImage = new ImageView(this);

		pauseImage.setBackgroundResource(R.drawable.media_playback_pausa);
		fadeOut = new AlphaAnimation(1.0f , 0.0f) ;
		fadeOut.setDuration(3000);
		fadeOut.setFillAfter(true);
		pauseImage.setLayoutParams(layp);
		pauseImage.setAlpha(0.0f);
		
		// playImage is added last, so it draws above pauseImage.
		videoSurfaceContainer.addView(pauseImage);
		videoSurfaceContainer.addView(playImage);

		
		videoSurfaceContainer.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				// Tapping while playing fades the play icon in and pauses; otherwise the play icon
				// is shown, faded out, and playback starts.
				if(v.getVisibility()==View.VISIBLE){
					if(player!=null && player.isPlaying()){
						playImage.startAnimation(fadeIn);
						player.pause();
						
					}else{
						playImage.setAlpha(1.0f);
						pauseImage.setAlpha(0.0f);
						playImage.startAnimation(fadeOut);
						startPlayer();
					}
				}
			}
		});
		
		// surfaceCreated prepares the player, so clips can only start once this surface exists.
		videoSurface.getHolder().addCallback(this);
		
		s1 = (Spinner) findViewById(R.id.filtriVAll1);
		// attende 

		wait = (ProgressBar) findViewById(R.id.progressBar1);
		waitTable = (ProgressBar) findViewById(R.id.progressBar11);
		// lista combo degli impianti sel
		List<String> spinnerArray = new ArrayList<String>();

		// The spinner holds only the "all" entry until onResume's thread replaces its adapter.
		spinnerArray.add(0,getString(R.string.doorAll));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinnerArray);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		s1.setAdapter(adapter);

		s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {

				// The chosen item's text becomes the camera name, so position 0 passes the doorAll
				// label text.
				String Nometel = s1.getSelectedItem().toString();
				renderTable(Nometel,0);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// With no active installation the picker opens and this returns early, leaving
		// progressDialog, accessoryManager, the seek bar and playH unset.
		if(quarara.app.combipad.USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=false;
			Intent nextScreen = new Intent(this, selezionaImpiantoActivity.class);
			startActivity(nextScreen);
			finish();
			return;
		}

		accessoryManager = USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).accessoryManager();
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		chimeDialog = new Dialog(this);
		
		ActivityEx.ActivityCreate(this);
		
		oraI= (TextView) findViewById(R.id.oraIplayer);
		oraF= (TextView) findViewById(R.id.oraFplayer);
		seek = (SeekBar) findViewById(R.id.seekBar1);
		seek.setOnSeekBarChangeListener(this); // stesso listenter se è stato cliccato il seek 
		descr= (TextView) findViewById(R.id.textView6);
		// Created on the main thread, so playRunnable updates the views on that thread.
		playH= new Handler();
		
		
	}

	/**
	 * The first call creates the adapter around the current listAllarm; later calls update the
	 * same adapter's fields and notify it. Any exception is printed and swallowed.
	 */
	private void renderTable(String Nometel,int event) {
		try {

			if (adatAll == null) {
				adatAll = new ListaVmessAdapter(this, listAllarm);
				adatAll.cam=Nometel;
				adatAll.event=event;
				listAllView.setAdapter(adatAll);
				
			} else {
				adatAll.listAllarm = listAllarm;
				adatAll.cam=Nometel;
				adatAll.event=event;
				adatAll.notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Converts the position to a 1-based second: 2500 ms gives 2500/1000 + 1 = 3, so the bar sits
	 * at 3 and the start label shows oraIn plus 3 s.
	 */
	private int setProgress() {
		if(player==null) {
			return 0;
		}
		int media = player.getCurrentPosition();
	    
	    if (seek != null) {
	      int tempo=(int) Math.floor(media/1000)+1;
	      seek.setProgress(tempo);
	      SimpleDateFormat sdfFine = new SimpleDateFormat("HH:mm:ss");
	      oraI.setText(sdfFine.format(new Date(oraIn.getTime()+tempo*1000)));
	    }
	    return media;
	}
	 
	 @Override
	public void onDestroy() {
	        super.onDestroy();
	        // progressDialog is not created when onCreate finishes early
	        if (progressDialog != null) {
	        	progressDialog.dismiss();
	        }
	        // progressDialog2 is created before onCreate's early return, so this needs no null
	        // check.
	        progressDialog2.dismiss();
	        
	        
	     }
	 /**
	  * Field 2 must parse as a date as well as fields 0 and 1; any parse failure logs and returns
	  * before isPlay is set, so nothing opens.
	  */
	 public void launch(int xx) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			try{
				initSeekMarker();
				oraIn= sdf.parse(listAllarm[xx].split("%")[0]);
				oraFin= sdf.parse(listAllarm[xx].split("%")[1]);
				Date dateOra= sdf.parse(listAllarm[xx].split("%")[2]);
				descr.setText(listAllarm[xx].split("%")[2]+":\n"+getString(R.string.doorLive)+": "+listAllarm[xx].split("%")[4]);	
				
				SimpleDateFormat sdfinizio = new SimpleDateFormat("HH:mm:ss");
				oraI.setText(sdfinizio.format(oraIn));
				oraF.setText(sdfinizio.format(oraFin));
			}
			catch(ParseException e){
				e.printStackTrace();
				return;
			}
			isPlay=true;
				
			// The URL is the recorder's host and port followed by field 5 of the record, which
			// supplies the path.
			playLocal("https://"+CamereService.recordiaOption2.get(USBCombiManager.active_imp).ipRecordia + ":" + CamereService.recordiaOption2.get(USBCombiManager.active_imp).portRecordia+ listAllarm[xx].split("%")[5].toString());

		
			
			
		}
	 /**
	  * Creates a fresh player with this activity as its error, prepared and buffering listener and
	  * sets only the data source; preparation waits for surfaceCreated.
	  */
	 private void initPlayer(String location) throws IllegalArgumentException,
		SecurityException, IllegalStateException, IOException{
		 	HttpsURLConnection.setDefaultSSLSocketFactory(SSLCertificateSocketFactory.getInsecure(0, null));
		 	HttpsURLConnection.setDefaultHostnameVerifier(allowAllhostnameVerifier);
	        player  = new MediaPlayer();
	        player.setOnErrorListener(this);
	        player.setOnPreparedListener(this);
	        player.setOnBufferingUpdateListener(this);
	        player.setDataSource(location);
	        
	   }

	/**
	 * playRunnable is posted before start, but it runs 500 ms later on the same thread, so by then
	 * isPlaying is already true and the update chain continues.
	 */
	private void startPlayer() {
	    if(!player.isPlaying()) {
	      playImage.setAlpha(1.0f);
	      pauseImage.setAlpha(0.0f);
	      playImage.startAnimation(fadeOut);
	      playH.postDelayed(playRunnable, 500);
	      player.start();
	
	      
	    }
	}
	 /**
	  * Repeated calls find player null and only reset isPlay.
	  */
	 private void releasePlayer(){
		 if(player!=null){
			 player.stop();
			 player.release();
			 player=null;
		 }
		 
		 isPlay=false;
	 }
	 
	 /**
	  * Clears both the played and buffered markers before a new clip loads.
	  */
	 private void initSeekMarker(){
 		seek.setProgress(0);
	    seek.setSecondaryProgress(0);
	}
	 /**
	  * The maximum is in seconds, matching the units setProgress and onBufferingUpdate write.
	  */
	 private void prepareSeekMarker() {
		 seek.setMax(durata);
	 }
	
	 private void playLocal(String location){
		 Uri uri=Uri.parse(location);
		 boolean pronto=false;
		 try {
			initPlayer(uri.toString());
			pronto=true;
		 } catch (IllegalArgumentException e) {
			e.printStackTrace();
		 } catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 // On failure the half-built player is released and isPlay cleared, so back leaves the
		 // activity instead of closing a player.
		 if(!pronto){
			 if(player!=null){
				 player.release();
				 player=null;
			 }
			 isPlay=false;
			 return;
		 }
		 // Hides the list and shows the player with its wait spinner; onPrepared hides the
		 // spinner.
		 playerLayout.setVisibility(View.VISIBLE);
		 ltable.setVisibility(View.GONE);
		 wait.setVisibility(View.VISIBLE);
		 videoSurface.setVisibility(View.VISIBLE);
		
		
	 }
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Repeats onCreate's installation check, since the activity can resume with none active.
		if(quarara.app.combipad.USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=false;
			Intent nextScreen = new Intent(this, selezionaImpiantoActivity.class);
			startActivity(nextScreen);
			finish();
			return;
		}
	
		int or=getResources().getConfiguration().orientation;
		if( or == Configuration.ORIENTATION_LANDSCAPE){
			descr.setVisibility(View.GONE);
		}else{
			descr.setVisibility(View.VISIBLE);
		}
		
		// Polls every 500 ms until CamereService.init is false, then, for modalitaCam 1 or 2,
		// until the recorder entry and its listDoor exist. An exception ends the waiting early,
		// but the spinner is still rebuilt on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {

					while (CamereService.init) {
						
						Thread.sleep(500);
					}

					while ((USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1|| USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
							&& CamereService.recordiaOption2.get(quarara.app.combipad.USBCombiManager.active_imp) == null) {
						Thread.sleep(500);
					}
					
					
					
						while ((USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1
								|| USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
								&& CamereService.recordiaOption2.get(quarara.app.combipad.USBCombiManager.active_imp).listDoor == null)
							Thread.sleep(500);

				} catch (Exception e) {
					e.printStackTrace();
				}
						
						VideoDoorMessActivity.this.runOnUiThread(new Runnable() {
							public void run() {
					
						List<String> spinnerArray = null;
						if ((USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1
								|| USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2)
								&& CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia >= 0) {
										
								spinnerArray = new ArrayList<String>();
								String label;
								
								// For each non-empty door entry, the text before the first 0x02
								// character becomes a spinner item if it is not empty; split with
								// -1 keeps trailing empty fields.
								for (int i = 0; i < CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.size(); i++) {
								
										if(!CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(i).isEmpty()){
										
											label=CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(i).split(Character.toString((char)0x02), -1)[0];
										
											if(!label.isEmpty()){
												spinnerArray.add(CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(i).split(Character.toString((char)0x02), -1)[0]);
											}
										}
								}
							}
								
								if(spinnerArray==null)
									spinnerArray=new ArrayList<String>();
								// The "all" entry is always at position 0, even when the recorder
								// gave no doors.
								spinnerArray.add(0,getString(R.string.doorAll));
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(VideoDoorMessActivity.this,
										android.R.layout.simple_spinner_item, spinnerArray);
								adapter.setDropDownViewResource(
										android.R.layout.simple_spinner_dropdown_item);
								s1.setAdapter(adapter);

								// carica lista VISITE E CAPTURE
								if (USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).mImpostazioni.modalitaCam > 0) {
									getlistvall tt = new getlistvall();
									tt.execute();
								}
							}
						});
			}
		}, "startService").start();
		
		// Attached here and detached in onPause, so chime and transfer packets reach this activity
		// only while it is in the foreground.
		USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).attach(handler);
		
		// May finish this activity and open code entry.
		checkLogin();
		progressDialog2.dismiss();
	    progressDialog2.setProgress(0);
	   
	}
	
	
	@Override
	public void onPause() {
	
		super.onPause();
		releasePlayer();
		
		// The guard keeps getInstance from being called with -1.
		if(quarara.app.combipad.USBCombiManager.active_imp!=-1) {
			USBCombiManager.getInstance(quarara.app.combipad.USBCombiManager.active_imp).detach();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The 200 ms delay lets the container take its new size before the surface is fitted to
		// it.
		hh.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (videoSurfaceContainer != null) {
					int or=getResources().getConfiguration().orientation;
					if( or == Configuration.ORIENTATION_LANDSCAPE){
						descr.setVisibility(View.GONE);
					}else{
						descr.setVisibility(View.VISIBLE);
					}
					int vidcontWidth = videoSurfaceContainer.getWidth();
					int vidcontheight = videoSurfaceContainer.getHeight();
					ViewGroup.LayoutParams videoSurfaceParams = videoSurface.getLayoutParams();
					// Fits a 4:3 surface: a container wider than tall fills the height, so 900
					// high gives 1200 wide; otherwise it fills the width, so 1080 wide gives 810
					// high.
					if(vidcontWidth > vidcontheight) {
						videoSurfaceParams.height=vidcontheight;
						videoSurfaceParams.width=(int)(1.3333334f*vidcontheight);
					} else {
						videoSurfaceParams.width=vidcontWidth;
						videoSurfaceParams.height=(int)(0.75f*vidcontWidth);			
					}
					videoSurface.setLayoutParams(videoSurfaceParams); 
					if(durata!=0){
						prepareSeekMarker();
					}
					
				}  
			}
		}, 200);
		
		
	}

	@Override
	public void onPrepared(MediaPlayer mPlayer) {
		
		// Converts ms to whole seconds, so 95400 becomes 95; a duration under one second or
		// unknown gives 0, which skips the seek setup and autostart, while the wait spinner is
		// hidden either way.
		durata=player.getDuration()/1000;
		Log.e("COMBI", "durata:" + String.valueOf(durata));
		if(durata!=0){
			prepareSeekMarker();
			startPlayer();
		}
		wait.setVisibility(View.GONE);
	
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		// Returning false reports the error as unhandled; no completion listener is registered
		// here.
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Fits the surface to 4:3 in the same way as onConfigurationChanged, but without delay.
		if (videoSurfaceContainer != null) {
			int vidcontWidth = videoSurfaceContainer.getWidth();
			int vidcontheight = videoSurfaceContainer.getHeight();
			ViewGroup.LayoutParams videoSurfaceParams = videoSurface.getLayoutParams();
			if(vidcontWidth > vidcontheight) {
				videoSurfaceParams.height=vidcontheight;
				videoSurfaceParams.width=(int)(1.3333334f*vidcontheight);
			} else {
				videoSurfaceParams.width=vidcontWidth;
				videoSurfaceParams.height=(int)(0.75f*vidcontWidth);
			}
			videoSurface.setLayoutParams(videoSurfaceParams);   
		}  
	    if (player == null) {
	    	return;
	    }
	    try {
	    	// The display must be set before prepareAsync; preparation then ends in onPrepared.
	    	player.setDisplay(holder);
	    	player.prepareAsync();
	    	
				
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	    
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A new surface needs a new launch, because the player is released here.
		releasePlayer();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mPlayer, int per) {
		// Converts the buffered percentage to seconds: durata 95 at 40% gives 38.
		int secondaryProgress = (int) ((durata / 100.0f) * per);
	    if(durata!=0 && durata != 0){
	    	seek.setSecondaryProgress(secondaryProgress);
	    }

	}
	 /**
	  * True only between touch start and stop, so progress set by setProgress never triggers a
	  * seek.
	  */
	 private boolean seekClic=false;

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser) {
		if (player == null){
			   return;
		   }
		   if(seekClic){
			   int time;
			   // Maps seconds back to ms; the long cast keeps the product from overflowing, so
			   // duration 95400, max 95 and progress 38 give 38160 ms.
			   time = (int) ((player.getDuration() * (long) progress) / seek.getMax());
			   player.seekTo(time);

			   // Resumes playback if the clip was paused when the user dragged.
			   startPlayer();
		   }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		seekClic=true;
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		seekClic=false;
		
	}

	
	
	
}
