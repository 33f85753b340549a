package quarara.app.combipad;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.quarara.simplyaandroidcloud.InserimentoCodiceInsDisActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemStatoImpianto;

import quarara.app.combipad.network.NetworkManager;
import quarara.app.combipad.programmazione.DatiAmbiente;
import quarara.app.combipad.programmazione.DatiImpianto;
import quarara.app.combipad.programmazione.DatiProgrammazione;
import quarara.app.combipad.programmazione.FunzioniUtili;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.ArrayUtils;

/*
 * Manages the link to a control panel: decodes the packets it sends,
 * answers them and raises the user notifications.
 */
public class USBCombiManager {
    private static Context ctx;
    public static boolean enableStartCode = true;
    public static int timeFailState = 10000;
    public static int timeReqState = 800;
    private static LinkedHashMap<Integer, USBCombiManager> um;
    private byte[] lastFail;
    private byte lastTD;
    public timerState reqState;
    public Impostazioni mImpostazioni = null;
    private NetworkManager netManager = null;

    public Handler mainHandler = null;
    public DatiProgrammazione datiprog = null;
    public DatiImpianto datiImpianto = null;
    
    public volatile boolean send = false;
    public volatile boolean isAppForeground = false;

    // drops a pending code check when the panel does not answer in time
    CountDownTimer nullCheckCodeBack = new CountDownTimer(20000, 20000) {

	@Override
	public void onTick(long millisUntilFinished) {
	   
	}

	@Override
	public void onFinish() {
	    mImpostazioni.checkCodeBack = 0;

	}
    };

    private int fail3statecont = 2;
    // resends the last failed packet until fail3statecont runs out
    public CountDownTimer fail3state = new CountDownTimer(
	    USBCombiManager.timeFailState,
	    USBCombiManager.timeFailState) {
	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
	    if (fail3statecont == 0) {
		fail3statecont = 2;
		if (reqState != null)
		    reqState.cancel();
		send = false;
	    } else {

		new Thread(new Runnable() {
		    @Override
		    public void run() {
		    		if (netManager != null)
		    			netManager.write(lastFail);
		    }
		}).start();

		fail3statecont--;
		fail3state.start();
	    }
	}
    };

    private boolean isCamLoaded = false;
    private int DisconnectRetry = 0;
    private int DisconnectStartApp = 0;
    public volatile boolean enterOnresume = false;
    private boolean isPause = false;
    public int notifyId = 0;
    private int retryConn = 0;
    public long last_time_notify = 0;
    private boolean deviceAttached = false;
    Queue<Byte> myQ = new LinkedList<Byte>();
    private byte[] zoneAllarmBack = null;
    private byte[] Troubles = null;
    public boolean InitZoneAllarmBack = false;
    public boolean InitTroubles = false;
    public boolean isPeriodicArrived = false;

    public class timerState extends CountDownTimer {
	public Thread sendth = null;

	public timerState(long millisInFuture, long countDownInterval) {
	    super(millisInFuture, countDownInterval);
	}

	@Override
	public void onFinish() {
	    sendth = new Thread(new Runnable() {
		@Override
		public void run() {
		    try {
		    	 byte[] commandPacket = new byte[4];
		    	 commandPacket[0] = 0x04;
				    commandPacket[1] = (byte) 0x1F;
				    commandPacket[2] = (byte) 0xE6;				    
				    commandPacket[3] = (byte) ((commandPacket[1] & 0xFF) ^ (commandPacket[2] & 0xFF));
				    if(netManager!=null)
					    netManager.write(commandPacket);
		    }catch (Exception e) {
			
		    }
		   
	    	sendth = null;
		}
	    });
	    sendth.start();

	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
    }

    class DatiProgs {
	public List<Byte> progbytes = new ArrayList<Byte>();
	public int count = 0;

	public DatiProgs() {
	}

	public void add(byte b) {
	    this.progbytes.add(b);
	}

	public void addAll(byte[] progxAll) {
	    try {
	    	for (int i = 0; i < progxAll.length; i++) {
		    progbytes.add(progxAll[i]);
		}
	    }catch (Exception e) {}
	    count++;
	}

	public void clear() {
	    count = 0;
	    this.progbytes.clear();
	}
    }

    private Handler handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    final int arg1 = msg.arg1;
	    if (msg.what != 0)
		return;

	    switch (((USBAccessoryManagerMessage) msg.obj).type) {
	    case READ: {
		// set when the next state request has to go out at once
		boolean fastRequest = false;
		// set when the panel reports a configuration that is not allowed
		boolean notAllowed = false;
		// last data byte of the packet, it steers the next state request
		byte flagByte = 0;

		while (true) {
		    int readed = USBCombiManager.this.netManager.available();
		    if (readed < 2 && USBCombiManager.this.myQ.size() == 0)
			break;
		    byte[] buffer = new byte[readed];

		    if (readed > 0)
			USBCombiManager.this.netManager.read(buffer);

		    for (int i = 0; i < buffer.length; i++)
			USBCombiManager.this.myQ.add(buffer[i]);

		    if (USBCombiManager.this.myQ.size() < 3)
			return;
		    int counterPacket = USBCombiManager.this.myQ.size();
		    int packetLeng = (USBCombiManager.this.myQ.remove() & 0xFF);
		    int packetSize;
		    int cks;
		    byte[] ackPacket;

		    if (packetLeng > 2) {
			cks = 0;
			packetSize = 0;
			byte commandCode = 0;
			int theByte = 1;
			ackPacket = null;
			while (!USBCombiManager.this.myQ.isEmpty()) {
			    byte nowByte = USBCombiManager.this.myQ.remove();
			    cks = cks & 0xFF ^ nowByte & 0xFF;

			    if (theByte == 1) {
				if (packetLeng == 0)
				    packetSize = USBCombiManager.this.myQ.size() + 3;
				else
				    packetSize = packetLeng;
				if (packetSize > 2) {
				    buffer = new byte[packetSize - 2];
				    buffer[0] = nowByte;

				} else
				    buffer = new byte[packetSize];
				commandCode = nowByte;

			    } else if (theByte == packetSize - 1) {
				ackPacket = new byte[4];
				if (cks == 0) {
				    ackPacket[0] = 0x04;
				    ackPacket[1] = (byte) 0xE6;
				    ackPacket[2] = commandCode;
				    ackPacket[3] = (byte) ((ackPacket[1] & 0xFF) ^ (ackPacket[2] & 0xFF));
				    
				    lastTD = commandCode;
				} else {
				    ackPacket[0] = 0x04;
				    ackPacket[1] = (byte) 0xF5;
				    ackPacket[2] = lastTD;
				    ackPacket[3] = (byte) ((ackPacket[1] & 0xFF) ^ (ackPacket[2] & 0xFF));
				    Log.e("CombiPad",
						"FALLITO: commandPacket[0]: " + buffer[0] + " cks="
							+ cks + " Lunghezza = " + buffer.length + " " + counterPacket
							+ " " + packetSize + " " + Hex.encodeHex(buffer));
				    if(lastTD == 0x0C || lastTD == 0x07 || lastTD == 0x17 || lastTD == 0x1A){
					final byte[] sendR = ackPacket;

					new Thread(new Runnable() {
					    @Override
					    public void run() {
						if (netManager != null)
						    netManager.write(sendR);
					    }
					}).start();

					lastFail = ackPacket;

					fail3state.start();
					ackPacket = null;
				    }else{
					if(lastTD!=0x30&&reqState!=null)reqState.cancel();
				    }
				}

				USBCombiManager.this.myQ.clear();
			    } else {
				buffer[theByte - 1] = nowByte;
			    }

			    if (theByte > 0 && (buffer.length + 1) <= theByte)
				break;
			    theByte++;
			}
		    } else {

			final byte[] sendR = new byte[4];
			sendR[0] = 0x04;
			sendR[1] = (byte) 0xF5;
			sendR[2] = lastTD;
			sendR[3] = (byte) ((sendR[1] & 0xFF) ^ (sendR[2] & 0xFF));
			    Log.e("CombiPad",
				    "FALLITO: commandPacket[0]: " + buffer[0] + " cks=1 Lunghezza = "
					    + buffer.length + " " + counterPacket + " 0 " + Hex.encodeHex(buffer));
			    if(lastTD == 0x0C || lastTD == 0x07 || lastTD == 0x17 || lastTD == 0x1A){

				new Thread(new Runnable() {
				    @Override
				    public void run() {
					if (netManager != null)
					    netManager.write(sendR);
				    }
				}).start();

				lastFail = sendR;

				fail3state.start();
				ackPacket = null;

				
			    }else{
				if(lastTD!=0x30&&reqState!=null)reqState.cancel();
				ackPacket = sendR;
			    }
			    packetSize = 0;
			    cks = 1;
		    }

		    if (cks != 0) {
			return;
		    }

		    if (reqState != null)
			reqState.cancel();

		    if (buffer.length < 1)
			break;

		    ((USBAccessoryManagerMessage) msg.obj).commandPacket = buffer;

		    Log.w("CombiPad",
			    new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + ": commandPacket[0]: "
				    + Hex.encodeHex(new byte[] { buffer[0] }) + " cks=" + cks
				    + " Lunghezza = " + buffer.length + " " + counterPacket + " "
				    + packetSize + " " + Hex.encodeHex(buffer));

		    int dectU = buffer[0] & 0xFF;

		    try {
			switch (dectU) {
			case 0x02:
			case 0x04:
			case 0x15:
			case 0x30: {
			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;
			    if (buffer1[0] == 0x15 && buffer1[1] == 0 && mImpostazioni.checkCodeBack == 2) {
				nullCheckCodeBack.cancel();
				if (datiImpianto.CodiceInserito.NumeroCodice == -1) {
				    mImpostazioni.checkCodeBack = 0;
				} else if (datiImpianto.CodiceInserito.NumeroCodice != 0
					&& datiImpianto.CodiceInserito.NumeroCodice <= datiprog.Max_Codici + 1) {
				    mImpostazioni.lastLogin = System.currentTimeMillis();
				    mImpostazioni.checkCodeBack = 0;
				} else {
				    if (mainHandler != null) {
					synchronized (mainHandler) {
					    mainHandler
						    .obtainMessage(
							    msg.what,
							    new USBAccessoryManagerMessage(
								    USBAccessoryManagerMessage.MessageType.code_change))
						    .sendToTarget();
					}
				    }
				    mImpostazioni.checkCodeBack = 3;
				}
			    }
			    break;
			}
			case 0x07: {
			    flagByte = 2;
			    if (netManager != null)
				netManager.bRichProgr = false;

			    boolean progSaved = false;
			    try {
				datiprogs.add((byte) (buffer.length + 1));
				datiprogs.addAll(buffer);
				if ((buffer[1] & 0xFF) == 0) {
				    if (buffer[4] == 0x01 && buffer[5] == 0x06) {
					mImpostazioni.SalvaProgrammazione(ArrayUtils.toPrimitive(datiprogs.progbytes
						.toArray(new Byte[datiprogs.progbytes.size()])));
					progSaved = true;
				    } else {
					ackPacket[0] = (byte) 0x04;
					ackPacket[1] = (byte) 0xF5;
					ackPacket[2] = (byte) 0x07;
					ackPacket[3] = (byte) ((ackPacket[1] & 0xFF) ^ (ackPacket[2] & 0xFF));

					final byte[] sendR1 = ackPacket;
					Thread th1 = new Thread(new Runnable() {
					    @Override
					    public void run() {
						netManager.write(sendR1);
					    }
					});
					th1.start();
					try {
					    th1.join();
					} catch (InterruptedException e1) {
					    e1.printStackTrace();
					}
					ackPacket = null;
				    }
				}
			    } catch (Exception e) {
			    }

			    if (progSaved) {
				try {
				    mImpostazioni.SalvaCHK(mImpostazioni.tempchk);
				    datiprogs.count = 0;
				} catch (Exception e) {
				}
				fastRequest = true;
			    }

			    try {
				datiprog.deserialize(buffer);
			    } catch (Exception e2) {
				e2.printStackTrace();
				Log.e("CombiPad", "COMMAND_UPDATE_PROG_DATA - ERRORE!!!!!!!!!!!! "
					+ e2.getMessage());
			    }
			    break;
			}
			case 0x08: {
			    if (zoneAllarmBack != null) {
				try {
					
				    NetworkManager.appendLog(USBCombiManager.this.mImpostazioni.id_impianto,
					    "Imp:"
						    + USBCombiManager.this.mImpostazioni.id_impianto
						    + "-"
						    + new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS").format(new Date())
						    + "\r\n" + ": Dati ricevuti prev: " + Hex.encodeHex(zoneAllarmBack)
						    + "\r\n");
				    datiImpianto.deserialize(zoneAllarmBack);

				} catch (Exception e) {
				    Log.e("CombiPad",
					    "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
						    + e.getMessage());

				}
				zoneAllarmBack = null;
				InitZoneAllarmBack = true;
				NetworkManager.appendLog(USBCombiManager.this.mImpostazioni.id_impianto,
					"Imp:"
						+ USBCombiManager.this.mImpostazioni.id_impianto
						+ "-"
						+ new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS").format(new Date())
						+ "\r\n" + ": SAVENULLVAR: " + (zoneAllarmBack == null) + "\r\n");
			    }

			    final LinkedList<ItemStatoImpianto> areeInserite = new LinkedList<ItemStatoImpianto>();
			    boolean esclusoAree = funzioniUtili.CreaListaAreeInserite(areeInserite);

			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;
			    try {

				datiImpianto.deserialize(buffer1);

				final LinkedList<ItemStatoImpianto> copyAree = new LinkedList<ItemStatoImpianto>();
				boolean esclusoAreeNew = funzioniUtili.CreaListaAreeInserite(copyAree);
				final boolean sameArees = areeInserite.equals(copyAree);
				final boolean showNtf = InitZoneAllarmBack && !sameArees;
				if (showNtf) {
				    String vociDisinserite = "";
				    String vociInserite;
				    if (mImpostazioni.backC && mImpostazioni.insCheck && !esclusoAree && areeInserite.isEmpty() && esclusoAreeNew && !copyAree.isEmpty())
								    			vociInserite = ctx.getString(R.string.insTotale) + " ";
				    else if (	mImpostazioni.backC && mImpostazioni.disCheck && esclusoAree && !areeInserite.isEmpty() && !esclusoAreeNew && copyAree.isEmpty())
									vociInserite = ctx.getString(R.string.disTotale)+" ";
					else{
					    vociInserite = "";
					    if(mImpostazioni.backC && mImpostazioni.disCheck && areeInserite.size()>0){
					    List<Integer> filterStr1 = new ArrayList<Integer>();

					    for (int ii = 0; ii < areeInserite.size(); ii++) {
						boolean isThere = false;
						for (int k = 0; k < copyAree.size(); k++)
						    if (areeInserite.get(ii).equals(copyAree.get(k))) {
							isThere = true;
							break;
						    }

						if ((!isThere)) {
						    filterStr1.add(ii);
						}
					    }
					    if (!filterStr1.isEmpty()) {
						vociDisinserite = ctx.getString(R.string.areeDisNotify)+" ";
						for (int idx = 0; idx < filterStr1.size(); idx++) {
						    ItemStatoImpianto itm = areeInserite.get(filterStr1.get(idx));
						    String label = itm.getLabel();
						    if(datiprog.TipoCentrale == 0x30) label = datiprog.LabelAree[itm.getId()+datiprog.Max_Aree]; 
						    if (idx == filterStr1.size() - 1) {
							 vociDisinserite += label+" ";
						    }else{
							 vociDisinserite += label+", ";
						    }
						}
					    }
				    }
					    
					    
					    if(mImpostazioni.backC && mImpostazioni.insCheck && copyAree.size()>0){
							List<Integer> filterStr1 = new ArrayList<Integer>();

							for (int ii = 0; ii < copyAree.size(); ii++) {
							    boolean isThere = false;
							    for (int k = 0; k < areeInserite.size(); k++)
								if (areeInserite.get(k).equals(copyAree.get(ii))) {
								    isThere = true;
								    break;
								}

							    if ((!isThere)) {
								filterStr1.add(ii);
							    }
							}
							if (!filterStr1.isEmpty()) {
							    vociInserite = ctx.getString(R.string.areeInsNotify);
							    for (int idx = 0; idx < filterStr1.size(); idx++) {
								ItemStatoImpianto itm = copyAree.get(filterStr1.get(idx));
								if (idx == filterStr1.size() - 1) {
								     vociInserite += itm.getLabel()+" ";
								}else{
								     vociInserite += itm.getLabel()+", ";
								}
							    }
							}
						    }

					    if(!vociDisinserite.isEmpty() && !vociInserite.isEmpty() ){
						vociInserite=vociDisinserite+"\n"+vociInserite;
					    }else if(!vociDisinserite.isEmpty()){
						vociInserite=vociDisinserite;
					    }
					}

				    
					if(!vociInserite.isEmpty()){
						    String tipoInserimento = funzioniUtili.SetTipoInserimentoCloud(datiImpianto.EventoAuxNotifica);
						    vociInserite+=tipoInserimento;
							gestioneNotificaAreeInserite(vociInserite);
					    }
					}
			    } catch (Exception e) {
				e.printStackTrace();
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }
			    
			    InitZoneAllarmBack = true;
			    mImpostazioni.SalvaLastStatus(buffer1);
			    break;
			}
			case 0x09:
			case 0x0A:
			case 0x0B:
			case 0x0D:
			case 0x0F:
			case 0x10:
			case 0x11:
			case 0x12:
			case 0x14:
			case 0x16:
			case 0x18:
			case 0x19:
			case 0x1B:
			case 0x1C:
			case 0x1D:
			case 0x1E: {
			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;

			    try {
				datiImpianto.deserialize(buffer1);
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }

			    if (buffer1[0] == 0x12)
				funzioniUtili.AggiornaDatiAmbienti();

			    if (buffer1[0] == 0x19) {
				if (mImpostazioni.checkCodeBackLastVerify == 1) {
				    if ((datiImpianto.CodiceInserito.NumeroCodice == 0
					    || datiImpianto.CodiceInserito.NumeroCodice > datiprog.Max_Codici
						    + 1) && mainHandler != null) {
					synchronized (mainHandler) {
					    mainHandler
						    .obtainMessage(
							    msg.what,
							    new USBAccessoryManagerMessage(
								    USBAccessoryManagerMessage.MessageType.code_change))
						    .sendToTarget();
					}
				    }
				    mImpostazioni.checkCodeBackLastVerify = 0;
				} else if (mImpostazioni.checkCodeBackLastVerify == 0
					&& mImpostazioni.checkCodeBack == 2)
				    mImpostazioni.checkCodeBackLastVerify = 1;
			    }
			    break;
			}
			case 0x0C:
			    flagByte = 2;
			    try {
				datiprogs.clear();
				datiprogs.add((byte) (buffer.length + 1));
				datiprogs.addAll(buffer);
			    } catch (Exception e) {
			    }
			    try {
				datiprog.setMax(buffer);
			    } catch (Exception e) {
				Log.e("CombiPad",
					"COMMAND_UPDATE_PARAM_PANEL - ERRORE!!!!!!!!!!!! "
						+ e.getMessage());
			    }
			    break;
			case 0x0E: {
			    isPeriodicArrived = true;

			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;
			    try {
				datiImpianto.deserialize(buffer1);
				if (buffer1.length > 31) {
				    boolean warnScad = (buffer1[29] & 0xFF) > 0;
				    if (warnScad != mImpostazioni.cloudWarnScad)
					mImpostazioni.setCloudWarnScad(warnScad);
				    if ((buffer1[30] & 0xFF) != mImpostazioni.cloudWarnScadVoce)
					mImpostazioni.setCloudWarnScadVoce(buffer1[30] & 0xFF);
				    if (mImpostazioni.prgTeckTime != (buffer1[31] & 0xFF))
					mImpostazioni.prgTeckTime = buffer1[31] & 0xFF;
				}
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }

			    boolean allarmeJamming = datiImpianto.getAllarmeJamming();
			    if (allarmeJamming != mImpostazioni.jamming) {
				if (allarmeJamming)
				    gestioneNotificaJamming(ctx.getString(R.string.warnAllJamm));
				else
				    gestioneNotificaJamming(ctx.getString(R.string.endAllJamm));
				mImpostazioni.SalvaJamming(allarmeJamming);
			    }
			    if (DatiAmbiente.NuoviDatiAmbiente) {
				DatiAmbiente.NuoviDatiAmbiente = false;
				funzioniUtili.AggiornaDatiAmbienti();
				Log.e("Ambienti", "Aggiorna dati ambienti");
			    }
			    break;
			}
			case 0x13: {
			    if (Troubles != null) {
				try {
				    datiImpianto.deserialize(Troubles);

				} catch (Exception e3) {
				    Log.e("CombiPad",
					    "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
						    + e3.getMessage());
				}

				Troubles = null;
				InitTroubles = true;
			    }
			    final LinkedList<String> anom1Lis1 = new LinkedList<String>();
			    funzioniUtili.ListaAnomalie(anom1Lis1);

			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;

			    try {

				datiImpianto.deserialize(buffer1);
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }

			    final LinkedList<String> anom1Lis2 = new LinkedList<String>();
			    funzioniUtili.ListaAnomalie(anom1Lis2);

			    boolean eguali = anom1Lis1.equals(anom1Lis2);
			    if (InitTroubles && !eguali) {

				String ntfStr = "";
				String ntfStr2 = "";
				if (!anom1Lis2.isEmpty()) {
				    final List<String> filterStr1 = new ArrayList<String>();

				    for (int ii = 0; ii < anom1Lis2.size(); ii++) {
					boolean isThere = false;
					for (int k = 0; k < anom1Lis1.size(); k++)
					    if (anom1Lis2.get(ii).equals(anom1Lis1.get(k))) {
						isThere = true;
						break;
					    }

					if ((!isThere) && !(anom1Lis2.get(ii).toString().toLowerCase()
						.contains("gsm") && mImpostazioni.jamming)) {
					    filterStr1.add(anom1Lis2.get(ii));
					}
				    }
				    if (!filterStr1.isEmpty()) {
					ntfStr = ctx.getString(R.string.warning) + "! "
						+ ctx.getString(R.string.anomDot) + " ";
					int hh = 0;
					int endVal = filterStr1.size() - 1;
					for (String d : filterStr1) {
					    if (hh == endVal)
						ntfStr += d + ".";
					    else
						ntfStr += d + ", ";
					    hh++;
					}
				    }
				}

				if (!anom1Lis1.isEmpty()) {
				    List<String> filterStr1 = new ArrayList<String>();

				    for (int ii = 0; ii < anom1Lis1.size(); ii++) {
					boolean isThere = false;
					for (int k = 0; k < anom1Lis2.size(); k++)
					    if (anom1Lis2.get(k).equals(anom1Lis1.get(ii))) {
						isThere = true;
						break;
					    }

					if ((!isThere) && !(anom1Lis1.get(ii).toString().toLowerCase()
						.contains("gsm") && mImpostazioni.jamming)) {
					    filterStr1.add(anom1Lis1.get(ii));
					}
				    }
				    if (!filterStr1.isEmpty()) {
					ntfStr2 = ctx.getString(R.string.riprAnomDot) + " ";
					int hh = 0;
					int endVal = filterStr1.size() - 1;
					for (String d : filterStr1) {
					    if (hh == endVal)
						ntfStr2 += d + ".";
					    else
						ntfStr2 += d + ", ";
					    hh++;
					}
				    }

				}

				if (ntfStr.isEmpty() && !ntfStr2.isEmpty())
				    ntfStr = ntfStr2;
				else if (!ntfStr.isEmpty() && !ntfStr2.isEmpty())
				    ntfStr += "\n" + ntfStr2;

				if(!ntfStr.isEmpty()){
				gestioneNotificaAnomalie(ntfStr);
				}
			    }

			    InitTroubles = true;
			    mImpostazioni.SalvaLastTroubles(buffer1);
			    break;
			}
			case 0x17:
			case 0x1A:
			    flagByte = 2;
			    if ((buffer[1] & 0xFF) == 0) {
				if (buffer[4] == 0x01 && buffer[5] == 0x06) {
				    fastRequest = true;
				} else {
				    ackPacket[0] = (byte) 0x04;
				    ackPacket[1] = (byte) 0xF5;
				    ackPacket[2] = (byte) 0x07;
				    ackPacket[3] = (byte) ((ackPacket[1] & 0xFF) ^ (ackPacket[2] & 0xFF));

				    final byte[] sendR1 = ackPacket;
				    Thread th1 = new Thread(new Runnable() {
					@Override
					public void run() {
					    netManager.write(sendR1);
					}
				    });
				    th1.start();
				    try {
					th1.join();
				    } catch (InterruptedException e1) {
					e1.printStackTrace();
				    }
				    ackPacket = null;
				}
			    }

			    try {
				datiImpianto.deserialize(buffer);
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }
			    break;
			case 0x35:
			    flagByte = 2;
			    ackPacket = null;
			    break;
			case 0x40: {
			    flagByte = buffer[buffer.length - 1];
			    byte[] buffer1 = ArrayUtils.remove(buffer, buffer.length - 1);
			    try {
				datiImpianto.deserialize(buffer1);
			    } catch (Exception e) {
				Log.e("CombiPad", "COMMAND_UPDATE_... - ERRORE!!!!!!!!!!!! "
					+ e.getMessage());
			    }
			    ackPacket = null;
			    break;
			}
			case 0x50: {
			    long chkHigh = ((0L + (buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF) << 8)
				    + (buffer[4] & 0xFF) << 8;
			    byte chkLow = buffer[5];
			    flagByte = 2;
			    long chkCentrale = chkHigh + (chkLow & 0xFF);
			    if (buffer.length > 6 && (buffer[6] & 0xFF) != 1 && (buffer[6] & 0xFF) != 2) {
				netManager.disable(ctx);
				InitZoneAllarmBack = false;
				InitTroubles = false;
				isPeriodicArrived = false;
				notAllowed = true;
				break;
			    }
			    if (buffer.length > 7 && (buffer[7] & 0xFF) == 1)
				mImpostazioni.isNew = true;

			    boolean sameChk = mImpostazioni.chk == chkCentrale;
			    if (!sameChk)
				mImpostazioni.tempchk = chkCentrale;

			    // byte 5 tells the panel whether the stored checksum matches
			    ackPacket = new byte[8];
			    ackPacket[0] = 0x08;
			    ackPacket[1] = 0x0C;
			    ackPacket[2] = 0x30;
			    ackPacket[3] = 0x01;
			    ackPacket[4] = (byte) 0xFF;
			    ackPacket[5] = (byte) (sameChk ? 1 : 0);
			    ackPacket[6] = (byte) 0x11;
			    ackPacket[7] = (byte) ((ackPacket[1] & 0xFF)
				    ^ (ackPacket[2] & 0xFF) ^ (ackPacket[3] & 0xFF)
				    ^ (ackPacket[4] & 0xFF) ^ (ackPacket[5] & 0xFF) ^ (ackPacket[6] & 0xFF));
			    break;
			}
			case 0x83:
			    flagByte = buffer[buffer.length - 1];
			    ArrayUtils.remove(buffer, buffer.length - 1);
			    ackPacket = null;
			    break;
			case 0x91: {
			    long cloudDateScadH = (buffer[2] & 0xFF) + 0L
				    + (buffer[3] & 0xFF) * 256
				    + (buffer[4] & 0xFF) * 256 * 256
				    + (buffer[5] & 0xFF) * 256 * 256 * 256;
			    long cloudDateScadM = (buffer[6] & 0xFF) + 0L
				    + (buffer[7] & 0xFF) * 256
				    + (buffer[8] & 0xFF) * 256 * 256
				    + (buffer[9] & 0xFF) * 256 * 256 * 256;
			    long cloudDateScadL = (buffer[10] & 0xFF) + 0L
				    + (buffer[11] & 0xFF) * 256
				    + (buffer[12] & 0xFF) * 256 * 256
				    + (buffer[13] & 0xFF) * 256 * 256 * 256;
			    mImpostazioni.setCloudDateScad(cloudDateScadH, cloudDateScadM, cloudDateScadL);
			    mImpostazioni.setCloudWarnScad((buffer[14] & 0xFF) != 0);
			    flagByte = 0;
			    ackPacket = null;
			    break;
			}
			case 0xE6:
			    flagByte = 0;
			    ackPacket = null;
			    break;
			case 0xF5:
			case 0xFF:
			    if ((buffer[0] & 0xFF) == 0xF5 && mImpostazioni.checkCodeBack == 2) {
				nullCheckCodeBack.cancel();
				if (datiImpianto.CodiceInserito.NumeroCodice == -1) {
				    mImpostazioni.checkCodeBack = 0;
				} else if (datiImpianto.CodiceInserito.NumeroCodice == 0
					|| datiImpianto.CodiceInserito.NumeroCodice > datiprog.Max_Codici + 1) {
				    mImpostazioni.checkCodeBack = 3;
				}
				mImpostazioni.checkCodeBackLastVerify = 0;
			    }
			    flagByte = 0;
			    ackPacket = null;
			    break;
			case 0xF6:
			    ackPacket = null;
			    netManager.disable(ctx);
			    InitZoneAllarmBack = false;
			    InitTroubles = false;
			    isPeriodicArrived = false;
			    USBCombiManager.this.handler.obtainMessage(0,
				    new USBAccessoryManagerMessage(
					    USBAccessoryManagerMessage.MessageType.NOT_ALLOWED_CENT))
				    .sendToTarget();
			    return;
			case 0xF8:
			    ackPacket = null;
			    netManager.connectedCent = false;
			    netManager.saveSubPort(0);
			    netManager.handleChange = 1;
			    InitZoneAllarmBack = false;
			    InitTroubles = false;
			    isPeriodicArrived = false;
			    try {
				if (mainHandler != null) {
				    synchronized (mainHandler) {
					mainHandler
						.obtainMessage(msg.what,
							msg.obj)
						.sendToTarget();
				    }
				}
			    } catch (Exception e) {
				e.printStackTrace();
			    }
			    return;
			case 0xF9:
			case 0xFE:
			    ackPacket = null;
			    netManager.connectedCent = false;
			    InitZoneAllarmBack = false;
			    InitTroubles = false;
			    isPeriodicArrived = false;
			    try {
				if (mainHandler != null) {
				    synchronized (mainHandler) {
					mainHandler
						.obtainMessage(msg.what,
							msg.obj)
						.sendToTarget();
				    }
				}
			    } catch (Exception e) {
				e.printStackTrace();
			    }
			    return;
			case 0xFB:
			    ackPacket = null;
			    netManager.disable(ctx);
			    InitZoneAllarmBack = false;
			    InitTroubles = false;
			    isPeriodicArrived = false;
			    USBCombiManager.this.handler.obtainMessage(0,
				    new USBAccessoryManagerMessage(
					    USBAccessoryManagerMessage.MessageType.NOT_ALLOWED))
				    .sendToTarget();
			    return;
			default:
			    break;
			}
		    } catch (Exception e2) {
			Log.e("CombiPad", "errrr");
			e2.printStackTrace();
		    }

		    if (!notAllowed) {
			if (ackPacket != null) {
			    final byte[] sendR = ackPacket;
			    Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
				    netManager.write(sendR);
				}
			    });
			    thread.start();
			    try {
				thread.join();
			    } catch (InterruptedException e1) {
				e1.printStackTrace();
			    }
			}

			if (flagByte != 1 && !fastRequest) {
			    if (flagByte == 0) {
				mImpostazioni.isCloudPrg = false;
				if (reqState != null)
				    reqState.cancel();
				send = false;
				if (isAppForeground) {
				    if (mImpostazioni.checkCodeBack == 0 && !enableStartCode
					    && System.currentTimeMillis() - mImpostazioni.lastLogin > 900000L
					    || mImpostazioni.checkCodeBack == 1) {
					final String cod = InserimentoCodiceInsDisActivity.getCod(ctx);
					if (cod.isEmpty()) {
					    if (mainHandler != null) {
						synchronized (mainHandler) {
						    mainHandler
							    .obtainMessage(
								    msg.what,
								    new USBAccessoryManagerMessage(
									    USBAccessoryManagerMessage.MessageType.code_change))
							    .sendToTarget();
						}
					    }
					    mImpostazioni.checkCodeBack = 3;
					    reqState = new timerState(timeReqState, timeReqState);
					    reqState.start();
					} else {
					    mImpostazioni.checkCodeBack = 2;
					    new Thread(new Runnable() {
						@Override
						public void run() {
						    byte[] bytes = cod.getBytes();
						    byte[] codePacket;
						    if (cod.length() == 4) {
							codePacket = new byte[9];
							codePacket[0] = 0x09;
							codePacket[1] = 0x2A;
							codePacket[2] = (byte) cod.length();
							codePacket[3] = bytes[0];
							codePacket[4] = bytes[1];
							codePacket[5] = bytes[2];
							codePacket[6] = bytes[3];
							codePacket[7] = 0x01;
						    } else {
							codePacket = new byte[11];
							codePacket[0] = 0x0B;
							codePacket[1] = 0x2A;
							codePacket[2] = (byte) cod.length();
							codePacket[3] = bytes[0];
							codePacket[4] = bytes[1];
							codePacket[5] = bytes[2];
							codePacket[6] = bytes[3];
							codePacket[7] = bytes[4];
							codePacket[8] = bytes[5];
							codePacket[9] = 0x01;
						    }
						    // checksum: xor of every byte after the length
						    int last = codePacket.length - 1;
						    codePacket[last] = 0;
						    for (int i = 1; i < last; i++)
							codePacket[last] ^= codePacket[i];
						    if (reqState != null)
							reqState.cancel();
						    netManager.write(codePacket);
						}
					    }).start();
					    nullCheckCodeBack.cancel();
					    nullCheckCodeBack.start();
					}
				    } else {
					reqState = new timerState(timeReqState, timeReqState);
					reqState.start();
				    }
				} else {
				    Log.e("CombiPad", "close3!");
				    netManager.disable(ctx);
				    InitZoneAllarmBack = false;
				    InitTroubles = false;
				    isPeriodicArrived = false;
				    zoneAllarmBack = null;
				    Troubles = null;
				    mImpostazioni.SalvaLastStatus(null);
				    mImpostazioni.SalvaLastTroubles(null);
				    boolean otherActive = false;
				    for (Integer key : um.keySet()) {
					int idImpianto = key;
					if (mImpostazioni.id_impianto != idImpianto
						&& um.get(idImpianto).isAppForeground
						|| um.get(idImpianto).mImpostazioni.isCloudPrg) {
					    otherActive = true;
					}
				    }
				    if (!otherActive) {
					USBCombiManager.setActiveImp(-1);
					mImpostazioni.showFreeMess = false;
					utility.EsciApp();
				    }
				}
			    } else if (flagByte != 2 && reqState != null)
				reqState.cancel();
			} else {
			    if (reqState != null)
				reqState.cancel();
			    send = false;
			    reqState = new timerState(20, 20);
			    reqState.start();
			}

			try {
			    if (mainHandler != null) {
				synchronized (mainHandler) {
				    mainHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
				}
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
			continue;
		    }

		    try {
			if (mainHandler != null) {
			    synchronized (mainHandler) {
				mainHandler
					.obtainMessage(
						msg.what,
						new USBAccessoryManagerMessage(
							USBAccessoryManagerMessage.MessageType.ERROR))
					.sendToTarget();
			    }
			}
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
		break;
	    }

	    case CONNECTED:
		Log.e("CombiPad", "USB CONNECTED!");
		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}
		break;
	    case READY:
		Log.e("CombiPad", "USB READY!");

		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}

		break;
	    case TRYCONNECTION:
		Log.e("CombiPad", "USB READY!");

		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}

		break;
	    case OFFLINE:
		Log.e("CombiPad", "USB DISCONNECTED!");
		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}
		break;
	    case ERROR:
	    case NOT_ALLOWED:
	    case NOT_MULTI_IMP:
	    case NOT_ALLOWED_CENT:
	    case NOT_MULTI_USER:
	    case DISCONNECTED:
		Log.e("CombiPad", "USB DISCONNECTED!");

		if (mainHandler != null) {
		    synchronized (mainHandler) {
			mainHandler
				.obtainMessage(msg.what, msg.obj)
				.sendToTarget();
		    }
		}

		break;
	    default:
		break;
	    }
	}
    };

    public DatiProgs datiprogs;
    public FunzioniUtili funzioniUtili;

    private USBCombiManager(int id_impianto) {
	
	Log.e("CombiPad", "USBManager avviata!");
	if (datiprogs == null)
	    datiprogs = new DatiProgs();

	if (datiprog == null) {
	    datiprog = new DatiProgrammazione();
	    if (datiImpianto == null) {
		datiImpianto = new DatiImpianto();
		datiImpianto.id_impianto = id_impianto;
		datiImpianto.deserializeArch();
		if (funzioniUtili == null) {
		    funzioniUtili = new FunzioniUtili();
		    funzioniUtili.id_impianto = id_impianto;
		}
		datiImpianto.datiprog = datiprog;
		funzioniUtili.datiprog = datiprog;
		funzioniUtili.datiImpianto = datiImpianto;
	    }
	}

	if (mImpostazioni == null)
	    CaricaImpostazioni(id_impianto);

	if (netManager == null) {
	    netManager = new NetworkManager(handler, 0);
	    netManager.id_impianto = id_impianto;
	}

    }

}
