/*
 * Lets the user view and edit the camera settings of the active system, send them to a remote
 * device over the network, and copy the device's answer into the local camera table. onCreate
 * loads up to 16 camera rows from the database into listc, or 8 when modalita is 1. Each row
 * becomes one record string whose fields are joined with character 2. If no loaded row has an IP,
 * onCreate fetches the settings from the device. Each camera button first folds the previous
 * camera's form back into listc and then loads its own record into the form. The save button sends
 * all of listc, and on an unrecognised result code it clicks the read button, which rebuilds the
 * table from the device; worker threads do the network and database work and post to the UI with
 * runOnUiThread while progressDialog2 is shown.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.item.ItemStatoZone;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.database.VideoDatabase;
import quarara.app.combipad.layouts.FlowLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

public class SetCameraSmartActivity extends Activity {
	
	/**
	 * Root view inflated from activity_set_camera and set as the content view.
	 */
	private View wind;	
	/**
	 * Taken from the active system in onCreate; the handler checks isConnected on it before it
	 * acts on a read packet.
	 */
	private DatiManager accessoryManager;
	
	/**
	 * Container for the per-camera form; the click handler shows it only while a camera slot is
	 * selected.
	 */
	private View ZoneCam;
	
	/**
	 * Button view ids for the 16 slots; the index is the camera slot, shared with listc and the
	 * two image arrays. SetTastiCamere fills it, so every performClick on idCams[0] must come
	 * after that call.
	 */
	int[] idCams = new int[16]; 
	/**
	 * Normal image for each slot, restored on every slot that is not the clicked one.
	 */
	int[] idCamsI = new int[16]; 
	/**
	 * Highlighted image for each slot, set on the slot just clicked.
	 */
	int[] idCamsIb = new int[16]; 
	
	/**
	 * Holds the last dialog built by showErr; its OK button dismisses whatever dialog this field
	 * holds at that moment.
	 */
	AlertDialog dialog114;
	/**
	 * Created in onCreate; waitGst and onBackPressed both depend on it existing.
	 */
	ProgressDialog progressDialog2;

	/**
	 * One record per camera slot, indexed like idCams, with fields split on character 2: 0 marker
	 * ("96" with an IP set, else "0"), 1 slot number, 2 IP, 3 and 5 HTTP port, 4 RTSP port, 6
	 * name, 7 inCiclico, 8 bREC, 9 "0", 10 user, 11 password, 12 R_CHAR1, 13 "255,255,255,255", 14
	 * DurataRec, 15 Sensibilita, 16 zone groups, and 17 R_CHAR2 only when modalita is not 1. Both
	 * the UI thread and worker threads read and replace entries.
	 */
	ArrayList<String> listc=new ArrayList<String>();
	/**
	 * myip and myhttps come from columns 4 and 6 of the first network row in onCreate and go to
	 * every device call; with no row they stay empty.
	 */
	String myip="";
	String myhttps="";
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so that view inflation for this activity goes
		// through it.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	public void showErr(String errm)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false);
    	builder.setTitle("");
    	builder.setMessage(errm);
    	// The button dismisses the dialog through the field rather than the dialog argument.
    	builder.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog114.dismiss();
    		}   });                   
    	dialog114 = builder.create();
		dialog114.show();
		// The neutral button is only available once the dialog is shown, so its 16sp text size is
		// applied after show.
		dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing while the wait dialog is visible. Otherwise it opens
		// impostazioniDeviceSmart and then lets the default back handling finish this activity.
		if ((progressDialog2!=null)&&
				(progressDialog2.isShowing()))
			return;
		
		Intent intent=new Intent(this,impostazioniDeviceSmart.class);
		startActivity(intent);
		
		super.onBackPressed();
	}
	
	/**
	 * Needs progressDialog2 from onCreate; the dialog is made non-cancelable each time it is
	 * shown, so only the matching waitGst(false) closes it.
	 */
	public void waitGst(boolean show)
	{
		if (show)
		{
			progressDialog2.setTitle("");
			progressDialog2.setMessage(getString(R.string.PleaseWait2)+"...");
			progressDialog2.setCancelable(false);
			progressDialog2.show();
		}
		else
			progressDialog2.dismiss();
	}
	
	void checkLogin()
	{
		// With enableStartCode on, a login more than 15*60000 = 900000 ms old sends the user to
		// code entry with tipo "login" and closes this screen. For example, a lastLogin 16 minutes
		// ago redirects, and one 10 minutes ago does not.
		if (USBCombiManager.enableStartCode)
		{
			long n=System.currentTimeMillis();
			if ((n-USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin)>(15*60000))
			{
				Intent i1=new Intent(SetCameraSmartActivity.this,InserimentoCodiceInsDisActivity.class);
				i1.putExtra("titolo",getString(R.string.insCode));
				i1.putExtra("tipo","login");
				startActivity(i1);
				SetCameraSmartActivity.this.finish();
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);		
		wind=inflater.inflate(R.layout.activity_set_camera, null);		
		
		setContentView(wind);
		
		progressDialog2 = new ProgressDialog(this);
		
		// With no active system, opens the selection screen with changeImp false and returns
		// before any view lookup; onResume does the same with changeImp true.
		if (USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=false;
			Intent intent=new Intent(this,selezionaImpiantoActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

		ZoneCam=findViewById(R.id.ImpCam_ZoneSettings);
		// Inflates the zone form into ZoneCam, so its ids, such as SetZone_btnLeggi, resolve
		// through findViewById afterwards.
		inflater.inflate(R.layout.set_zone_cam_smartweb, (ViewGroup)ZoneCam);
		
		// Must run before any performClick below because it fills idCams and attaches the button
		// listeners.
		SetTastiCamere();
		
		// zt is 42 "0" entries joined by commas. It replaces a ZoneAssocEx of "0", so field 16
		// always carries zone groups.
		int ic=0;
		int cs=0;
		String zt="";
		String[] ar=new String[42];
		for (ic=0;ic<ar.length;ic++)
			ar[ic]="0";
		zt=this.join(ar, ",");
		
		// Rows past q are still counted by cs but skipped, so listc never holds more than q
		// records.
		int q=16;
		
		if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita==1)
			q=8;
		
		// The database stays open across both cursors and is closed once the camera rows are read.
		CamereService.dbv.open();
		
		Cursor cNet;
		cNet= CamereService.cm.GetNetSmartwebVideo(USBCombiManager.active_imp);
		
		if (cNet.moveToFirst())
		{
		    myip=cNet.getString(4);
		    myhttps=cNet.getString(6);
		}
		cNet.close();	
		
		Cursor c;
		c= CamereService.cm.GetIPCamere(USBCombiManager.active_imp);
		
		String mss="";
		int camereConIp=0;
		while (c.moveToNext())
		{
			cs=cs+1;
			String test=c.getString(c.getColumnIndex("IP"));
			if (cs<=q)
			{
				// A row without an IP starts with "0" and an empty slot number. A row with an IP
				// starts with "96" and its 1-based position, for example "96" and 3 for the third
				// row.
				mss="0"+Character.toString((char)2)+
					Character.toString((char)2);
				
				if ((test!=null) && (!test.isEmpty())&&(!test.equals("0.0.0.0"))) {
					mss = "96" + Character.toString((char) 2) +
							cs + Character.toString((char) 2);
					camereConIp=camereConIp+1;
				}
			
			// A null column concatenates as the text "null". replace and replaceAll run over the
			// whole accumulated string, so they blank it and also remove that text anywhere in the
			// fields added earlier.
			mss=mss+
					c.getString(c.getColumnIndex("IP"))+	Character.toString((char)2);
			mss=mss.replace("null", "");
			
			mss=mss+
					c.getString(c.getColumnIndex("HTTP_PORT"))+Character.toString((char)2);
				mss=mss.replaceAll("null", "");
			mss=mss+
					c.getString(c.getColumnIndex("RTSP_PORT"))+Character.toString((char)2);
				mss=mss.replaceAll("null", "");
			// HTTP_PORT is appended a second time as field 5. The form reads and writes field 5
			// only, so field 3 keeps the database value.
			mss=mss+
					c.getString(c.getColumnIndex("HTTP_PORT"))+Character.toString((char)2);					
				mss=mss.replaceAll("null", "");
			mss=mss+
					c.getString(c.getColumnIndex("CAMERA_NAME"))+Character.toString((char)2);
				mss=mss.replaceAll("null", "");
			mss=mss+
					c.getString(c.getColumnIndex("inCiclico"))+Character.toString((char)2);
				// For the flag columns a null becomes "0", so the parseInt calls in the click
				// handler get a number.
				mss=mss.replaceAll("null", "0");
			mss=mss+
					c.getString(c.getColumnIndex("bREC"))+Character.toString((char)2)+
					"0"+Character.toString((char)2);//bPreRec
				mss=mss.replaceAll("null", "0");
			mss=mss+
					c.getString(c.getColumnIndex("USERNAME"))+Character.toString((char)2);
				mss=mss.replaceAll("null", "");
			mss=mss+
					c.getString(c.getColumnIndex("PASSWORD"))+Character.toString((char)2);
				mss=mss.replaceAll("null", "");
			mss=mss+
					c.getString(c.getColumnIndex("R_CHAR1"))+Character.toString((char)2);
				mss=mss.replaceAll("null", "");
			
			
			// Field 13 is a fixed value that no code here reads or changes.
			mss=mss+"255,255,255,255"+Character.toString((char)2);
			
			
			mss=mss+
					c.getInt(c.getColumnIndex("DurataRec"))+Character.toString((char)2);//DurataRec
				mss=mss.replaceAll("null", "0");
			mss=mss+
					c.getInt(c.getColumnIndex("Sensibilita"))+Character.toString((char)2);//DurataPreRec
				mss=mss.replaceAll("null", "0");
			
			// A stored "0" means no zone groups and is replaced by zt.
			String nft=c.getString(c.getColumnIndex("ZoneAssocEx"));
			if (nft.equals("0"))
				nft=zt;
			mss=mss+	
					nft;//ZoneAssoc
			// Field 17 exists only when modalita is not 1; every reader of index 17 checks
			// modalita the same way.
			if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita!=1)
			{
				mss=mss+Character.toString((char)2);
				mss=mss+
						c.getString(c.getColumnIndex("R_CHAR2"));						
					mss=mss.replaceAll("null", "");
			}
			listc.add(mss);
			}
		}
		c.close();
		CamereService.dbv.close();
		
		// When no camera is configured, the settings are fetched from the device on a worker
		// thread.
		if (camereConIp==0)
		{
			waitGst(true);
			Thread net = new Thread(new Runnable() {
				@Override
				public void run() {
					
					ArrayList<String> list = new ArrayList<String>();
					
					try
					{	
						// A null list is thrown into the catch, which shows noSmartFound. A first
						// entry equal to "accesserror", in any case, shows the credentials message
						// and returns with listc and the database untouched.
						list = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaGetCamIp(myip,myhttps); 
						
						if (list==null)
						{
							throw new Exception();
						}
						else
							if (list.size()>0)
							{
								if (list.get(0).toString().toLowerCase().equals("accesserror"))
								{
									runOnUiThread(new Runnable() {
									    @Override
									    public void run() {
									    	waitGst(false);
									    	showErr(getString(R.string.uspwderrSmart));
									    }
									});
									return;
								}
									
							}
						
						// Clamps the durations the same way the pickers do: m1 = min(DurataRec,
						// 30) and m2 = min(Sensibilita, 30-m1, 10). For example, 28 and 7 become
						// 28 and 2, and 12 and 15 become 12 and 10. Device entry q1 replaces listc
						// slot q1.
						for (int q1=0;q1<list.size();q1++)
						{
							String[] zonelist = list.get(q1).split(Character.toString((char)2), -1);
							int m1 = Integer.parseInt(zonelist[14]);
							if (m1 > 30)
								m1 = 30;																				
							int m2 = Integer.parseInt(zonelist[15]);
							if (m2 > (30 - m1))
								m2 = 30 - m1;
							if (m2 > 10)
								m2 = 10;							
							zonelist[14] = "" + m1;
							zonelist[15] = "" + m2;
							SetCameraSmartActivity.this.listc.set(q1,TextUtils.join(Character.toString((char) 2), zonelist));
						}	

		            	CamereService.dbv.open();
						
		            	int mcs=0;
		            	// Each device entry updates CAMERA_CONFIGURATION row active_imp*16 plus
		            	// its 1-based position; for example, system 2 and entry 3 give 35. The
		            	// entry is split again from the device string, so the database gets the
		            	// durations as sent, not as clamped.
		            	for (String element : list)
		            	{
		            		mcs=mcs+1;
		            		
		            		String[] zonelist = element.split(Character.toString((char)2), -1);
		            		
		            		Hashtable<String, Object> v = new Hashtable<String, Object>();	        		
		                    v.put("CAMERA_NAME",zonelist[6]);
		    				v.put("IP",zonelist[2]);//ip
		    				v.put("HTTP_PORT",zonelist[5]);//Porta http
		    				v.put("RTSP_PORT",zonelist[4]);//Porta rtsp
		    	    		
		    	    		v.put("R_CHAR1",zonelist[12]);
		    	    		
		    				v.put("USERNAME",zonelist[10]);//utente
		    				v.put("PASSWORD",zonelist[11]);//psw
		    				
		    	    		// Flags are stored as 1 for any positive value and 0 otherwise.
		    	    		v.put("inCiclico",Integer.parseInt(zonelist[7])>0 ? 1:0);//inCiclico 							
		    	    		v.put("bREC",Integer.parseInt(zonelist[8 ])>0 ? 1:0);//bREC  
	    				
	    				v.put("DurataRec",Integer.parseInt(zonelist[14]));//DurataRec
	    				v.put("Sensibilita",Integer.parseInt(zonelist[15]));//DurataPreRec
	    				
	    				v.put("ZoneAssocEx",zonelist[16]);//ZoneAssocEx
	    				
	    				if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita!=1)
	    				{
		    				v.put("R_CHAR2",zonelist[17]);
	    				}
	    				
	    				CamereService.dbv.update("CAMERA_CONFIGURATION", "CAMERA_ID", String.valueOf((USBCombiManager.active_imp*16)+mcs), v);
				        }
						
		            	CamereService.dbv.close();
		            	
		            	runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
						    	waitGst(false);
						    	
								// By now camSelected is 0 from onCreate's own click, so this click
								// on the same slot skips the fold and reloads slot 0 from the
								// updated listc.
								findViewById(SetCameraSmartActivity.this.idCams[0]).performClick();

						    }
						});	
					}
					catch(Exception e)
					{
						e.printStackTrace();
						runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
						    	waitGst(false);
						    	showErr(getString(R.string.noSmartFound));
						    }
						});						
					}
				}
			});
			
			net.start();
		}		
	
		ActivityEx.ActivityCreate(SetCameraSmartActivity.this);	
		
		// camSelected is still -1 here, so no fold happens; the click loads slot 0 into the form
		// and builds the zone checks.
		findViewById(SetCameraSmartActivity.this.idCams[0]).performClick();
	}
		
	protected void SetTastiCamere()
	{
		try
		{
			idCams[0]=R.id.ImpCam_cam1;
			idCams[1]=R.id.ImpCam_cam2;
			idCams[2]=R.id.ImpCam_cam3;
			idCams[3]=R.id.ImpCam_cam4;
			idCams[4]=R.id.ImpCam_cam5;
			idCams[5]=R.id.ImpCam_cam6;
			idCams[6]=R.id.ImpCam_cam7;
			idCams[7]=R.id.ImpCam_cam8;
			idCams[8]=R.id.ImpCam_cam9;
			idCams[9]=R.id.ImpCam_cam10;
			idCams[10]=R.id.ImpCam_cam11;
			idCams[11]=R.id.ImpCam_cam12;
			idCams[12]=R.id.ImpCam_cam13;
			idCams[13]=R.id.ImpCam_cam14;
			idCams[14]=R.id.ImpCam_cam15;
			idCams[15]=R.id.ImpCam_cam16;
									
			idCamsI[0]=R.drawable.cam1;
			idCamsI[1]=R.drawable.cam2;
			idCamsI[2]=R.drawable.cam3;
			idCamsI[3]=R.drawable.cam4;
			idCamsI[4]=R.drawable.cam5;
			idCamsI[5]=R.drawable.cam6;
			idCamsI[6]=R.drawable.cam7;
			idCamsI[7]=R.drawable.cam8;
			idCamsI[8]=R.drawable.cam9;
			idCamsI[9]=R.drawable.cam10;
			idCamsI[10]=R.drawable.cam11;
			idCamsI[11]=R.drawable.cam12;
			idCamsI[12]=R.drawable.cam13;
			idCamsI[13]=R.drawable.cam14;
			idCamsI[14]=R.drawable.cam15;
			idCamsI[15]=R.drawable.cam16;
			
			idCamsIb[0]=R.drawable.cam1b;
			idCamsIb[1]=R.drawable.cam2b;
			idCamsIb[2]=R.drawable.cam3b;
			idCamsIb[3]=R.drawable.cam4b;
			idCamsIb[4]=R.drawable.cam5b;
			idCamsIb[5]=R.drawable.cam6b;
			idCamsIb[6]=R.drawable.cam7b;
			idCamsIb[7]=R.drawable.cam8b;
			idCamsIb[8]=R.drawable.cam9b;
			idCamsIb[9]=R.drawable.cam10b;
			idCamsIb[10]=R.drawable.cam11b;
			idCamsIb[11]=R.drawable.cam12b;
			idCamsIb[12]=R.drawable.cam13b;
			idCamsIb[13]=R.drawable.cam14b;
			idCamsIb[14]=R.drawable.cam15b;
			idCamsIb[15]=R.drawable.cam16b;			
									
			// Only slots below 8 (modalita 1) or 16 get the listener; the others are hidden.
			for (int q=0;q<idCams.length;q++)
			{				
				if (q<((CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita==1)? 8:16))
					findViewById(idCams[q]).setOnClickListener(tastiCamereEv);
				else
					findViewById(idCams[q]).setVisibility(View.GONE);
			}
			
			// The second string field is visible only when modalita is not 1, which matches when
			// field 17 exists.
			if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita==1)
			{
				findViewById(R.id.ImpCamStringM_TEXT).setVisibility(View.GONE);
				findViewById(R.id.ImpCamStringM_EDIT).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.ImpCamStringM_TEXT).setVisibility(View.VISIBLE);
				findViewById(R.id.ImpCamStringM_EDIT).setVisibility(View.VISIBLE);
			}
			
			// The read button pulls the device configuration, recreates the system's camera rows,
			// rebuilds listc and writes the device values to the table.
			findViewById(R.id.SetZone_btnLeggi).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					waitGst(true);
					
					Thread a = new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<String> list = new ArrayList<String>();
							
							try
							{								
								list = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaGetCamIp(myip,myhttps);								
								
								if (list==null)
								{
									throw new Exception();
								}								
								else
									if (list.size()>0)
									{
										if (list.get(0).toString().toLowerCase().equals("accesserror"))
										{
											runOnUiThread(new Runnable() {
											    @Override
											    public void run() {
											    	waitGst(false);
											    	showErr(getString(R.string.uspwderrSmart));
											    }
											});
											return;
										}
											
									}

				            	CamereService.dbv.open();
				            	
				            	// These two calls run before listc is rebuilt, so listc comes from
				            	// the rows they leave. Device entries then overwrite its first
				            	// slots.
				            	CamereService.cm.DelCamereImp(USBCombiManager.active_imp);		
				            	CamereService.cm.InitCams(USBCombiManager.active_imp);	
	
				            	// Cleared so the rebuilt records start again at slot 0.
				            	listc.clear();
				            	
								int bs=0;
								String zt="";
								String[] ar=new String[42];
								for (bs=0;bs<ar.length;bs++)
									ar[bs]="0";
								zt=join(ar, ",");										
								
								int q=16;
								
								if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita==1)
									q=8;
								
								Cursor c=CamereService.cm.GetIPCamere(USBCombiManager.active_imp);
								
								String mss="";
								int cs=0;
								while (c.moveToNext())
								{
									cs=cs+1;
									String test=c.getString(c.getColumnIndex("IP"));
									if (cs<=q)
									{
									mss="0"+Character.toString((char)2)+
										Character.toString((char)2);
									
									if ((test!=null) && (!test.isEmpty())&&(!test.equals("0.0.0.0"))) {
										mss = "96" + Character.toString((char) 2) +
												cs + Character.toString((char) 2);
									}
									
									mss=mss+
										c.getString(c.getColumnIndex("IP"))+	Character.toString((char)2);
									mss=mss.replace("null", "");
									
									mss=mss+
											c.getString(c.getColumnIndex("HTTP_PORT"))+Character.toString((char)2);
										mss=mss.replaceAll("null", "");
									mss=mss+
											c.getString(c.getColumnIndex("RTSP_PORT"))+Character.toString((char)2);
										mss=mss.replaceAll("null", "");
									mss=mss+
											c.getString(c.getColumnIndex("HTTP_PORT"))+Character.toString((char)2);					
										mss=mss.replaceAll("null", "");
									mss=mss+
											c.getString(c.getColumnIndex("CAMERA_NAME"))+Character.toString((char)2);
										mss=mss.replaceAll("null", "");
									mss=mss+
											c.getString(c.getColumnIndex("inCiclico"))+Character.toString((char)2);
										mss=mss.replaceAll("null", "0");
									mss=mss+
											c.getString(c.getColumnIndex("bREC"))+Character.toString((char)2)+
											"0"+Character.toString((char)2);//bPreRec
										mss=mss.replaceAll("null", "0");
									mss=mss+
											c.getString(c.getColumnIndex("USERNAME"))+Character.toString((char)2);
										mss=mss.replaceAll("null", "");
									mss=mss+
											c.getString(c.getColumnIndex("PASSWORD"))+Character.toString((char)2);
										mss=mss.replaceAll("null", "");
									mss=mss+
											c.getString(c.getColumnIndex("R_CHAR1"))+Character.toString((char)2);
										mss=mss.replaceAll("null", "");
									
									
									mss=mss+"255,255,255,255"+Character.toString((char)2);

																	
									mss=mss+
											c.getInt(c.getColumnIndex("DurataRec"))+Character.toString((char)2);//DurataRec
										mss=mss.replaceAll("null", "0");
									mss=mss+
											c.getInt(c.getColumnIndex("Sensibilita"))+Character.toString((char)2);//DurataPreRec
										mss=mss.replaceAll("null", "0");
									
									String nft=c.getString(c.getColumnIndex("ZoneAssocEx"));
									if (nft.equals("0"))
										nft=zt;
									
									mss=mss+				
											nft;//ZoneAssoc
									if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita!=1)
									{
										mss=mss+Character.toString((char)2);
										mss=mss+
												c.getString(c.getColumnIndex("R_CHAR2"));						
											mss=mss.replaceAll("null", "");
									}
									listc.add(mss);
									}
								}
								c.close();
								
								CamereService.dbv.close();
								
								// Same clamp as in onCreate: durations at most 30 seconds in
								// total, with pre-recording at most 10.
								for (int q1=0;q1<list.size();q1++)
								{
									String[] zonelist = list.get(q1).split(Character.toString((char)2), -1);
									int m1 = Integer.parseInt(zonelist[14]);
									if (m1 > 30)
										m1 = 30;																				
									int m2 = Integer.parseInt(zonelist[15]);
									if (m2 > (30 - m1))
										m2 = 30 - m1;
									if (m2 > 10)
										m2 = 10;							
									zonelist[14] = "" + m1;
									zonelist[15] = "" + m2;
									SetCameraSmartActivity.this.listc.set(q1,TextUtils.join(Character.toString((char) 2), zonelist));
								}	
								
				            	CamereService.dbv.open();
								
				            	int mcs=0;
				            	for (String element : list)
				            	{
				            		mcs=mcs+1;
				            		
				            		String[] zonelist = element.split(Character.toString((char)2), -1);
				            		
				            		Hashtable<String, Object> v = new Hashtable<String, Object>();	        		
				    							            		
				                    v.put("CAMERA_NAME",zonelist[6]);
				    				v.put("IP",zonelist[2]);//ip
				    				v.put("HTTP_PORT",zonelist[5]);//Porta http
				    				v.put("RTSP_PORT",zonelist[4]);//Porta rtsp
				    	    		
				    	    		v.put("R_CHAR1",zonelist[12]);
				    	    		
				    				v.put("USERNAME",zonelist[10]);//utente
				    				v.put("PASSWORD",zonelist[11]);//psw
				    	    		
				    	    		v.put("inCiclico",Integer.parseInt(zonelist[7])>0 ? 1:0);//inCiclico 
				    	    		v.put("bREC",Integer.parseInt(zonelist[8])>0 ? 1:0);//bREC      
				    					    	    		
				    				v.put("DurataRec",Integer.parseInt(zonelist[14]));//DurataRec
				    				v.put("Sensibilita",Integer.parseInt(zonelist[15]));//DurataPreRec
				    								    				
				    				v.put("ZoneAssocEx",zonelist[16]);//ZoneAssocEx
				    				
				    				if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita!=1)
				    				{
					    				v.put("R_CHAR2",zonelist[17]);
				    				}
				    				
				    				CamereService.dbv.update("CAMERA_CONFIGURATION", "CAMERA_ID", String.valueOf((USBCombiManager.active_imp*16)+mcs), v);
						        }								
				            	
				            	CamereService.dbv.close();
				            	
				    			// Reset so the click that follows does not fold the form, which
				    			// still shows the old values, over the fresh device record.
				    			camSelected=-1;
				            	
				            	runOnUiThread(new Runnable() {
								    @Override
								    public void run() {
								    	waitGst(false);
								    	
										findViewById(SetCameraSmartActivity.this.idCams[0]).performClick();										
								    }
								});			
							}
							catch(Exception e)
							{
								e.printStackTrace();
								runOnUiThread(new Runnable() {
								    @Override
								    public void run() {
								    	waitGst(false);
								    	showErr(getString(R.string.noSmartFound));
								    }
								});
							}
						}
					});

					a.start();
				}
			});								
			
			// The save button folds the form into the selected slot of listc and sends the whole
			// list to the device.
			findViewById(R.id.SetZone_btnSalva).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						// Nothing happens when no slot is selected; any exception here is only
						// printed.
						if (camSelected>-1)
						{
							String[] cams=listc.get(camSelected).split(Character.toString((char)2), -1);

							VideoDatabase dbv=CamereService.dbv;
							Hashtable<String, Object> cv = new Hashtable<String, Object>();
							
							int ic=0;
							String[] ar=new String[42];
							for (ic=0;ic<ar.length;ic++)
								ar[ic]="0";		
							
							// Each checked box's tag is a 1-based zone, stored as bit (zone-1)%8
							// of group (zone-1)/8. For example, zone 11 gives cm 10, group 1 and
							// bit 2, so ar[1] becomes 4 and the field reads "0,4,0,...". Forty-two
							// groups cover zones 1 to 336.
							FlowLayout f=(FlowLayout)findViewById(R.id.SetZone_ElencoZone);
							
							for (ic=0;ic<f.getChildCount();ic++)
							{
								CheckBox ch=(CheckBox)f.getChildAt(ic);
								
								int cm=((Integer)ch.getTag())-1;
								
								if (ch.isChecked())
								{
									int ix=cm/8;
									cm=cm-(ix*8);
									int k=Integer.parseInt(ar[ix]);
									k=k|(1 << cm);							
									ar[ix]=String.valueOf(k);								
								}
							}
							
							cams[16] = join(ar, ",");
							
							cams[14] = ""+((NumberPicker) findViewById(R.id.SetVdCam_DurataRec)).getValue();
						  
							// The slot number is 1-based. The marker is "96" only for an IP that
							// is non-empty and not 0.0.0.0.
							String voipB = "" + (camSelected + 1);

							cams[1] = voipB;

							String test = ((TextView) findViewById(R.id.ImpCamIP)).getText().toString();
							String t2 = "0";

							cams[2] = test;
							if ((!cams[2].isEmpty())&&(!cams[2].equals("0.0.0.0")))
								cams[0] = "96";
							else
								cams[0] = "0";

							String httpPort=""+((TextView) findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
							cams[5] = httpPort;
								
				    		cams[4] = ""+((TextView) findViewById(R.id.ImpCamRTSP_PORT)).getText().toString();				    				

				    		cams[6] = ((TextView) findViewById(R.id.ImpCamCAMERA_NAME)).getText().toString();

							cams[10] =((TextView) findViewById(R.id.ImpCamUSERNAME)).getText().toString();
					    		
							t2 = ((TextView) findViewById(R.id.ImpCamPASSWORD)).getText().toString();
							cams[11] = t2;					    		

							t2 = ((TextView) findViewById(R.id.ImpCamString_EDIT)).getText().toString();
					    		
				    		cams[12] = t2;

				    		t2=((CheckBox) findViewById(R.id.checkPtz)).isChecked() ? "1" : "0";
							cams[7] =t2;
							
							t2=((CheckBox) findViewById(R.id.checkH24)).isChecked() ? "1" : "0";
				    		cams[8] = t2;
							
							cams[15] = ""+((NumberPicker) findViewById(R.id.setVdCam_DurataPre)).getValue();
							
							// Field 17 is written only when it exists, in line with the record
							// layout.
							if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita!=1)
								cams[17] = ((TextView) findViewById(R.id.ImpCamStringM_EDIT)).getText().toString();
							
							// listc is updated before the thread starts, so the send includes this
							// form and any records already folded in from other slots.
							listc.set(camSelected,TextUtils.join(Character.toString((char)2), cams));
							
							waitGst(true);
							
							Thread a1 = new Thread(new Runnable() {
								@Override
								public void run() {		
									
					            	try
									{
										// A result of 3 shows the credentials message, 0 shows
										// noSmartFound and 1 shows errorSmartWebV. Any other value
										// clicks the read button and leaves the wait dialog open,
										// since the read path shows it again and dismisses it when
										// done.
										int r = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaSetCamIp(myip,myhttps,listc);
										
										if (r==3)
											runOnUiThread(new Runnable() {
											    @Override
											    public void run() {
											    	waitGst(false);
											    	showErr(getString(R.string.uspwderrSmart));
											    }
											});
										else
										if (r==0)
											runOnUiThread(new Runnable() {
											    @Override
											    public void run() {
											    	waitGst(false);
											    	showErr(getString(R.string.noSmartFound));
											    }
											});
										else
										if (r==1)
											runOnUiThread(new Runnable() {
											    @Override
											    public void run() {
											    	waitGst(false);
											    	
											    	showErr(getString(R.string.errorSmartWebV));
											    }
											});										
										else
										{											
											runOnUiThread(new Runnable() {
											    @Override
											    public void run() {
											    	ZoneCam.findViewById(R.id.SetZone_btnLeggi).performClick();											    											    	
											    }
											});
										}									
									}
								    catch(Exception e)
									{
								    	e.printStackTrace();
								    	runOnUiThread(new Runnable() {
										    @Override
										    public void run() {
										    	waitGst(false);
										    	showErr(getString(R.string.noSmartFound));
										    }
										});
									}
								}
					            
								});
							
							a1.start();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	int camSelected=-1;
	View.OnClickListener tastiCamereEv=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int q=0;
			int camCliccata=0;
			
			// camCliccata stays 0 when the view is not a camera button.
			for (q=0;q<idCams.length;q++)
			{
				if (v.getId()==idCams[q])
				{
					camCliccata=q;
				}
			}
			
			// Folds the form of the previous camera back into listc before loading the new one.
			// This only changes memory; nothing reaches the database here. Clicking the camera
			// already selected skips this, so the reload below replaces unsaved form edits with
			// the listc values. A slot past the end of listc has no row to fold into.
			if (camSelected>-1)
			{
				if (camCliccata!=camSelected && camSelected<listc.size())
				{
					// Performs the same fold as the save button, field for field, without sending
					// anything.
					String[] cams=listc.get(camSelected).split(Character.toString((char)2), -1);
					
					VideoDatabase dbv=CamereService.dbv;
					Hashtable<String, Object> cv = new Hashtable<String, Object>();
					
					int ic=0;
					String[] ar=new String[42];
					for (ic=0;ic<ar.length;ic++)
						ar[ic]="0";		
					
					FlowLayout f=(FlowLayout)findViewById(R.id.SetZone_ElencoZone);
					
					for (ic=0;ic<f.getChildCount();ic++)
					{
						CheckBox ch=(CheckBox)f.getChildAt(ic);
						
						int cm=((Integer)ch.getTag())-1;					
						
						if (ch.isChecked())
						{
							int ix=cm/8;
							cm=cm-(ix*8);
							int k=Integer.parseInt(ar[ix]);
							k=k|(1 << cm);							
							ar[ix]=String.valueOf(k);							
						}
					}
					
					cams[16]=join(ar, ",");						
					
					cams[14] = ""+((NumberPicker) findViewById(R.id.SetVdCam_DurataRec)).getValue();					  

					String voipB=""+(camSelected+1);

					cams[1] = voipB;

					String test=((TextView)findViewById(R.id.ImpCamIP)).getText().toString();						

					cams[2] = test;
					if ((!cams[2].isEmpty())&&(!cams[2].equals("0.0.0.0")))
						cams[0] = "96";
					else
						cams[0] = "0";

					test=""+((TextView)findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
					cams[5] = test;

					cams[4] = ""+((TextView)findViewById(R.id.ImpCamRTSP_PORT)).getText().toString();

					cams[6] = ((TextView)findViewById(R.id.ImpCamCAMERA_NAME)).getText().toString();
				
					cams[10] =((TextView) findViewById(R.id.ImpCamUSERNAME)).getText().toString();
						
					test = ((TextView) findViewById(R.id.ImpCamPASSWORD)).getText().toString();
					cams[11] = test;

					test = ((TextView) findViewById(R.id.ImpCamString_EDIT)).getText().toString();

					cams[12] = test;
					
					test=((CheckBox)findViewById(R.id.checkPtz)).isChecked() ? "1" : "0";
					cams[7] =test;
				
					test=((CheckBox)findViewById(R.id.checkH24)).isChecked() ? "1" : "0";
					cams[8] = test;

		    		cams[15] = "" + ((NumberPicker)findViewById(R.id.setVdCam_DurataPre)).getValue();

					if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita!=1)
						cams[17] = ((TextView)findViewById(R.id.ImpCamStringM_EDIT)).getText().toString();					  
					
					listc.set(camSelected,TextUtils.join(Character.toString((char)2), cams));
				}				
			}
			
			// camSel stays -1 when v is not a camera button; the zone checks are then skipped and
			// ZoneCam is hidden.
			int camSel=-1;
			
			for (q=0;q<idCams.length;q++)
			{
				if (v.getId()==idCams[q])
				{
					// The clicked slot gets its highlighted image, and the else branch below
					// restores the normal image on every other slot.
					camSelected=q;
					camSel=camSelected;
					((ImageView)findViewById(idCams[camSel])).setImageResource(idCamsIb[q]);
					// A slot with no record in listc is only highlighted, and the form keeps the
					// previous slot's values.
					if (listc.size()>camSel)
					{
					// Fills the form from the record: a blank RTSP port shows 554 and a blank HTTP
					// port shows 80. The pickers are then set up with pre-recording at most 10,
					// recording from 5 up to 30 minus the pre value, and then the stored values.
					// For example, a pre value of 4 allows recording from 5 to 26.
					String[] cams=listc.get(camSel).split(Character.toString((char)2), -1);
					
					String t=cams[4];
				
    					((EditText) findViewById(R.id.ImpCamCAMERA_NAME)).setText(cams[6]);
					
						((EditText) findViewById(R.id.ImpCamIP)).setText(cams[2]);	
						
						String httpPort=cams[5];
						((EditText) findViewById(R.id.ImpCamHTTP_PORT)).setText(httpPort);
							
						((CheckBox) findViewById(R.id.checkPtz)).setChecked((Integer.parseInt(cams[7])>0));	
					    						    			
					    			if ((t!=null)&&(!t.isEmpty()))
					    				((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText(t);
					    			else
					    				((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText("554");
					    								
					    			if (((TextView)findViewById(R.id.ImpCamHTTP_PORT)).getText().toString().isEmpty())
					    				((TextView)findViewById(R.id.ImpCamHTTP_PORT)).setText("80");
					    			
					    			((EditText) findViewById(R.id.ImpCamString_EDIT)).setText(cams[12]);
					    			
					    			if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).modalita!=1)
					    				((EditText) findViewById(R.id.ImpCamStringM_EDIT)).setText(cams[17]);						    			
						    		
						    		t = cams[10];					    		
						    		(((EditText) findViewById(R.id.ImpCamUSERNAME))).setText(t);
					    		
							    	t = cams[11];					    		
						    		(((EditText) findViewById(R.id.ImpCamPASSWORD))).setText(t);
						    			
					    			((CheckBox) findViewById(R.id.checkH24)).setChecked((Integer.parseInt(cams[8])>0));					    			
						    		
						    		// pre-recording and recording together never exceed 30 seconds
						    		((NumberPicker)findViewById(R.id.setVdCam_DurataPre)).setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {													
										@Override
										public void onValueChange(NumberPicker picker, int oldval, int newVal) {
																	
											// A new pre-recording value caps recording; for
											// example, 8 gives a maximum of 22.
											int aa=30-newVal;
											
											((NumberPicker)findViewById(R.id.SetVdCam_DurataRec)).setMaxValue(aa);
										}
									});
						    		
						    		((NumberPicker)findViewById(R.id.SetVdCam_DurataRec)).setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {													
										@Override
										public void onValueChange(NumberPicker picker, int oldval, int newVal) {
																	
											// A new recording value caps pre-recording at min(30
											// minus recording, 10); for example, 25 gives 5 and 12
											// gives 10.
											int aa=30-newVal; 
											if (aa>10)
												aa=10;
											
											((NumberPicker)findViewById(R.id.setVdCam_DurataPre)).setMaxValue(aa);
										}
									});
				    		
						    		((NumberPicker)findViewById(R.id.setVdCam_DurataPre)).setMaxValue(10);
						    		((NumberPicker)findViewById(R.id.SetVdCam_DurataRec)).setMaxValue(30-Integer.parseInt(cams[15]));							    		
						    		((NumberPicker)findViewById(R.id.SetVdCam_DurataRec)).setMinValue(5);
						    		((NumberPicker)findViewById(R.id.SetVdCam_DurataRec)).setValue(Integer.parseInt(cams[14]));
						    		((NumberPicker)findViewById(R.id.setVdCam_DurataPre)).setValue(Integer.parseInt(cams[15]));

					}
					}
					else
						((ImageView)findViewById(idCams[q])).setImageResource(idCamsI[q]);
			}
			
			// Rebuilds the zone checkboxes and sets their states from field 16 of the selected
			// record.
			if (camSel>-1)
				SetZoneCamChecks(true);
			
			ZoneCam.setVisibility(camSel>-1 ? View.VISIBLE : View.GONE);
		}
	};	
	
	/**
	 * Puts the delimiter only between items, so {"0","4","0"} gives "0,4,0" and an empty array
	 * gives "".
	 */
	public String join(String[] input, String delimiter) {
	    StringBuilder sb = new StringBuilder();
	    int posSep=0;
	    
	    for(String item: input) {
	      sb.append(item);
	      
	      posSep++;
	      
	      if (posSep<input.length)
	    	  sb.append(delimiter);
	    }
	    return sb.toString();
	}
	
	/**
	 * Reverses the packing done by the save and fold code for a 1-based zone. Missing groups are
	 * padded with "0", and a group that is not a number, or a zone past group 42, leaves g at 0
	 * and returns false. For example, "0,4" with zone 11 reads group 1 as 4, tests bit 2 and
	 * returns true.
	 */
	public static boolean GetAbZona(String str_zone, int zona) 
	{
		zona--;
		
        try 
        {
        		String[] parts = str_zone.split(",");										
				String[] partsV = new String[42];
			
        		for (int i=0;i<partsV.length;i++)
				{
					if (parts.length>i)
						partsV[i]=parts[i];
					else
						partsV[i]="0";
				}				
			
				int g=0;
				
				if ((zona/8)<partsV.length)
				{
					try
					{
						g=Integer.parseInt(partsV[zona/8]);
						zona=zona-((zona/8)*8);
					}
					catch(NumberFormatException e)
					{
							g=0;	
					}
				}				
				int valora=(1 << zona);
				if ((g&valora)==valora)			
					return true;
				else 
					return false;								
                        
        }catch (Exception e) {e.printStackTrace();}         
        return false;
	}	
	
	/**
	 * With ReadStatus true, the check states are set from the selected record. With false, the
	 * current check states are kept and only the labels, tags and colours are refreshed.
	 */
	protected void SetZoneCamChecks(boolean ReadStatus)
	{
		try
		{
			int chk=this.camSelected;
						
			LinkedList<ItemStatoZone> list = new LinkedList<ItemStatoZone>();
			
			// Fills list with the zone items whose titles and indices drive the checkboxes below.
			USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZone(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ParamTast.Aree,0,list, "Tutte");						
			
			FlowLayout f=(FlowLayout)findViewById(R.id.SetZone_ElencoZone);				
					
			int ic=0;									
			
			for(ItemStatoZone item:list)
			{
				ic=ic+1;
			
				// Existing checkboxes are reused and new ones are added only when the list is
				// longer than the layout's children.
				if (f.getChildCount()<ic)
				{
					CheckBox c=new CheckBox(this);										
					c.setTextAppearance(this,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,18, this.getResources().getDisplayMetrics()));
					c.setWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,260, this.getResources().getDisplayMetrics()));
															
					f.addView(c);
				}		
				
				CheckBox c=(CheckBox)f.getChildAt(ic-1);
				c.setText(item.getTitolo());									
										
				int cm=item.getIndice();
				
				// The tag holds the item's index, which the save and fold code reads as the
				// 1-based zone number.
				if ((c.getTag()==null)||((int)c.getTag()!=cm))
					c.setTag(cm);								
				
				String[] cams=listc.get(chk).split(Character.toString((char)2), -1);
		
				if (ReadStatus)
				{					
					c.setChecked(GetAbZona(cams[16], cm));										
				}	
				
				// Green when ZonaInclusa returns true for the zone, grey otherwise.
				if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaInclusa(cm))
				{		
					c.setTextColor(Color.GREEN);	
				}
				else
				{
					c.setTextColor(Color.GRAY);	
				}
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
		
	/**
	 * Receives the USB messages of the active system between attach in onResume and detach in
	 * onPause.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case 0:
					switch(((USBAccessoryManagerMessage)msg.obj).type)
					{
						case READ:
							// Read packets are ignored while the accessory is disconnected.
							if (!accessoryManager.isConnected()) return;
							byte[] response = (((USBAccessoryManagerMessage)msg.obj).commandPacket);
							// packets 15 and 19 refresh the zone list without reloading the checks
							if ((response[0] == 15) || (response[0] == 19))
							{
								SetZoneCamChecks(false);
							}
							break;
						default:
							break;
					}
					break;
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// With no active system, opens the selection screen with changeImp true and returns before
		// attaching the handler.
		if (USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=true;
			Intent intent=new Intent(this,selezionaImpiantoActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		// Attaches the handler before checkLogin, which may finish the activity; onPause then
		// detaches it.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
		checkLogin();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Detaches only while a system is active, because getInstance is called with active_imp.
		if (USBCombiManager.active_imp!=-1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}

}
