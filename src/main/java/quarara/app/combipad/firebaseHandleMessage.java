/*
 * Receives Firebase Cloud Messaging events and routes them to one USB combi instance held by
 * USBCombiManager. A new token is stored in CombiTablet.fbtoken, and then each known instance is
 * either disabled on its accessory link or flagged with isCloudPrg. An incoming data message is
 * matched to an instance by comparing its "sn" field with each instance's snc, ignoring case. Its
 * "t" field then picks the handler, and types 0 to 7 act only when that instance's app is in the
 * background and its accessory is not connected. The two parsers at the end turn bracketed comma
 * lists from the payload into arrays.
 */
package quarara.app.combipad;

import android.content.Intent;
import android.util.Log;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.Service.LinphoneService;
import com.quarara.simplyaandroidcloud.impostazioniDoorActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class firebaseHandleMessage extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Log.e("simplyaSmartCloud", "Refreshed token: " + token);
        CombiTablet.fbtoken=token;
        sendRegistrationToServer(token);
    }
    /**
     * RimaniAttivo is started first if its static reference is null. Then each id from
     * USBCombiManager is visited: an instance whose app is in the foreground or whose accessory is
     * connected gets its accessory disabled, and any other instance gets isCloudPrg set to true.
     */
    private void sendRegistrationToServer(String token) {

        Integer[] USBCombis= USBCombiManager.getIds();
        if(RimaniAttivo.srvRimAttivo==null){
            CombiTablet.getAppContext().startService(new Intent(CombiTablet.getAppContext(),RimaniAttivo.class));
        }
        for (int id : USBCombis) {
            if(USBCombiManager.getInstance(id).isAppForeground || USBCombiManager.getInstance(id).accessoryManager().isConnected()){
                USBCombiManager.getInstance(id).accessoryManager().disable(CombiTablet.getAppContext());
            }
            else {
                USBCombiManager.getInstance(id).mImpostazioni.isCloudPrg=true;
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("simplyaSmartCloud", "From: " + remoteMessage.getFrom());
        Log.e("simplyaSmartCloud", "Notification Message Body: " + remoteMessage.getData());
        // Any failure below, such as a missing "sn" or "t", a non-numeric "t" or a malformed list,
        // ends in the catch at the bottom, which logs it and drops the message.
        try {
            Map<String, String> params = remoteMessage.getData();
            Date datetimeMessage = new Date(remoteMessage.getSentTime());
            String cloudID = params.get("sn");
            int type = Integer.parseInt(params.get("t"));
            Integer[] USBCombis = USBCombiManager.getIds();
            // Stays -1 when no instance's snc matches. The match ignores case, so sn "ABC1"
            // selects an instance whose snc is "abc1".
            Integer idmsg = -1;
            for (int id : USBCombis) {
                if (USBCombiManager.getInstance(id).mImpostazioni.snc.toLowerCase().equals(cloudID.toLowerCase())) {
                    idmsg = id;
                    break;
                }
            }
            // IF CLOUD ID is not found for the current TAB
            if (idmsg == -1) return;

            // A type with no case here, such as 8 or 15, falls through the switch and does
            // nothing.
            switch (type) {
                case 0: {//aree inserite
                    byte[] ai;
                    byte[] ad;
                    byte[] e = null;
                    ai = stringtobytearray(params.get("ai"));
                    ad = stringtobytearray(params.get("ad"));
                    // When a code is entered (NumeroCodice above zero), both area lists are masked
                    // byte by byte with that code's Aree, so only its areas stay set. For example,
                    // ai byte 0x0F with Aree byte 0x05 becomes 0x05. Aree must be at least as long
                    // as ai and ad.
                    if (USBCombiManager.getInstance(idmsg).datiImpianto.CodiceInserito.NumeroCodice > 0) {
                        for (int i = 0; i < ai.length; i++) {
                            ai[i] &= USBCombiManager.getInstance(idmsg).datiImpianto.CodiceInserito.Aree[i];
                        }
                        for (int i = 0; i < ad.length; i++) {
                            ad[i] &= USBCombiManager.getInstance(idmsg).datiImpianto.CodiceInserito.Aree[i];
                        }
                    }
                    // "e" is optional: a missing key makes the parser throw on null, and that is
                    // swallowed here so e stays null.
                    try {
                        e = stringtobytearray(params.get("e"));
                    } catch (Exception ex) {

                    }
                    if (!USBCombiManager.getInstance(idmsg).isAppForeground && !USBCombiManager.getInstance(idmsg).accessoryManager().isConnected())
                        USBCombiManager.getInstance(idmsg).gestioneNotificaAreeInseriteCloud(false, false, ai, ad, datetimeMessage, e);
                }//not totalonly
                break;

                case 1: //anom
                    // A missing key throws and drops the message, while an empty "[]" yields null,
                    // which is passed on as is.
                    byte[] tt = stringtobytearray(params.get("tt"));
                    int[] ta = stringtointarray(params.get("ta"));
                    int[] tr = stringtointarray(params.get("tr"));
                    if (!USBCombiManager.getInstance(idmsg).isAppForeground && !USBCombiManager.getInstance(idmsg).accessoryManager().isConnected())
                        USBCombiManager.getInstance(idmsg).gestioneNotificaAnomalieCloud(tt, ta, tr, datetimeMessage);
                    break;

                case 2: //segn
                    int[] za = stringtointarray(params.get("za"));
                    if (!USBCombiManager.getInstance(idmsg).isAppForeground && !USBCombiManager.getInstance(idmsg).accessoryManager().isConnected())
                        USBCombiManager.getInstance(idmsg).datiImpianto.VerEventoCentraleCloud(za, datetimeMessage);
                    break;

                // A test push only makes sure RimaniAttivo is running and sets isCloudPrg; it
                // calls no notification method.
                case 3://testpush
                    if (!USBCombiManager.getInstance(idmsg).isAppForeground && !USBCombiManager.getInstance(idmsg).accessoryManager().isConnected()) {
                        if (RimaniAttivo.srvRimAttivo == null) {
                            CombiTablet.getAppContext().startService(new Intent(CombiTablet.getAppContext(), RimaniAttivo.class));
                        }
                        USBCombiManager.getInstance(idmsg).mImpostazioni.isCloudPrg = true;
                    }
                    break;
                case 4://connesso
                    // Types 4 and 5 call the same method and differ only in the first argument: 3
                    // here and 2 for type 5.
                    if (!USBCombiManager.getInstance(idmsg).isAppForeground && !USBCombiManager.getInstance(idmsg).accessoryManager().isConnected())
                        USBCombiManager.getInstance(idmsg).invioNotificaAnomalieConnessione(3, datetimeMessage.getTime()); //riconnessione take date message
                    break;
                case 5://disconnesso
                    if (!USBCombiManager.getInstance(idmsg).isAppForeground && !USBCombiManager.getInstance(idmsg).accessoryManager().isConnected())
                        USBCombiManager.getInstance(idmsg).invioNotificaAnomalieConnessione(2, datetimeMessage.getTime()); //disconnessione take date message
                    break;

                // Types 6 and 7 pass no area lists and differ only in which leading flag is true:
                // the first for type 6, the second for type 7. A missing or empty "e" becomes
                // null.
                case 6://totalonly
                    byte[] ibb;
                    try {
                        ibb = stringtobytearray(params.get("e"));
                    } catch (Exception ex) {
                        ibb = null;
                    }
                    if (!USBCombiManager.getInstance(idmsg).isAppForeground && !USBCombiManager.getInstance(idmsg).accessoryManager().isConnected())
                        USBCombiManager.getInstance(idmsg).gestioneNotificaAreeInseriteCloud(true, false, null, null, datetimeMessage, ibb);
                    //repeat notification only
                    break;

                case 7://totalonlyperiodic
                    byte[] ibbp;
                    try {
                        ibbp = stringtobytearray(params.get("e"));
                    } catch (Exception ex) {
                        ibbp = null;
                    }
                    if (!USBCombiManager.getInstance(idmsg).isAppForeground && !USBCombiManager.getInstance(idmsg).accessoryManager().isConnected())
                        USBCombiManager.getInstance(idmsg).gestioneNotificaAreeInseriteCloud(false, true, null, null, datetimeMessage, ibbp);
                    //repeat notification only
                    break;

                // Types 14 to 20 run whatever the app's foreground or accessory state.
                case 14: //Scadenza del servizio Cloud
                    USBCombiManager.getInstance(idmsg).invioNotificaScadenzaCloud(datetimeMessage.getTime());
                    break;

                case 16: //carichi overload
                    USBCombiManager.getInstance(idmsg).invioNotificaCarichiLoadOver(datetimeMessage.getTime());
                    break;

                case 17: //anomalie cloudSMV
                case 18: //anomalie cloudSMV
                case 19: //anomalie cloudSMV
                    // Types 17, 18 and 19 are handled alike, passing the raw "message_body" text
                    // on.
                    String NotificationText = params.get(("message_body"));
                    USBCombiManager.getInstance(idmsg).gestioneNotificaAnomalieCloudSMV(NotificationText, datetimeMessage);
                    break;

                case 20: //Manca Chiamata
                    // numcit arrives 1-based and selects entry numcit-1 of the stored door
                    // addresses. A value of 0, or one past the end, throws and the message is
                    // dropped.
                    int numcit = Integer.parseInt(params.get("numcit"));
                    String nomcit = params.get("nomcit");
                    long dataMessage = datetimeMessage.getTime();
                    long dataNow = new Date().getTime();
                    // Only a call sent less than 60000 ms ago is rung. One sent 45 s ago gives
                    // 45000 and rings; one sent 90 s ago gives 90000 and is reported as a missed
                    // call instead.
                    if ((dataNow - dataMessage) < 1 * 60 * 1000) { // check is not too RETARD notification
                        String citaddr = impostazioniDoorActivity.getAddressFromShared(impostazioniDoorActivity.getSharedCitAddress(idmsg, this))[numcit-1];
                        // A running LinphoneService gets the address and call details directly.
                        // Otherwise the same details go as Intent extras that start it, with the
                        // door index again 0-based.
                        if (LinphoneService.isReady()) { // se linphone services è già acceso
                            LinphoneService.getInstance().setNotifContent(citaddr, new Object[]{idmsg, numcit - 1, nomcit, datetimeMessage});
                        } else {
                            Intent i = new Intent(this, LinphoneService.class);
                            i.putExtra("id", idmsg);
                            i.putExtra("citAddress", citaddr);
                            i.putExtra("nomcit", nomcit);
                            i.putExtra("datetime", datetimeMessage);
                            i.putExtra("ndoor", numcit - 1);
                            startService(i);
                        }
                    } else { // is too RETARD notification
                        // The door is passed 0-based, as on the SIP path, for SIPcloud's spinner.
                        USBCombiManager.getInstance(idmsg).CallLostNotif(nomcit, dataNow, numcit - 1);
                    }
                    break;
            }
        }catch (Exception ex){
            Log.d("simplyaSmartCloud","ex: "+ex.toString());
        }
    }

    /**
     * Strips every bracket and splits on commas, and each value is cast to a byte, so "[1,2,200]"
     * gives {1, 2, -56}. Empty brackets give null and a null argument throws. Entries with spaces,
     * such as "1, 2", also throw, because parseInt rejects the space.
     */
    byte[] stringtobytearray(String arr){
        arr = arr.replace("[","");
        arr = arr.replace("]","");
        String[] castarray;
        byte[] bytearray=null;
        if(arr.length()>0) {
            castarray = arr.split(",", -1);
            bytearray = new byte[castarray.length];
            for(int l=0;l<castarray.length;l++){
                bytearray[l] = (byte) Integer.parseInt(castarray[l]);
            }
        }
        return bytearray;
    }

    /**
     * Parses the same way as stringtobytearray but keeps full int values, so "[300,4]" gives {300,
     * 4}, and "[]" again gives null.
     */
    int[] stringtointarray(String arr){
        arr = arr.replace("[","");
        arr = arr.replace("]","");
        String[] castarray;
        int[] intarray=null;
        if(arr.length()>0) {
            castarray = arr.split(",", -1);
            intarray = new int[castarray.length];
            for(int l=0;l<castarray.length;l++){
                intarray[l] = Integer.parseInt(castarray[l]);
            }
        }
        return intarray;
    }
}
