/*
 * Handles the action buttons of an incoming-call notification. When no SIPcloud instance exists it
 * launches that activity with the call details in an Intent; otherwise it drives the running
 * instance and LinphoneService directly. The "accetta", "osserva" and "content" branches first end
 * a different call that is streaming or in early media, so that only the call named by callAddress
 * stays active. Only the "accetta" and "osserva" branches cancel the notification here.
 */
package com.quarara.simplyaandroidcloud.Service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarara.simplyaandroidcloud.SIPcloud;

import org.linphone.core.Call;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Every field is reassigned near the start of each onReceive before it is used, so nothing
     * carries over from one broadcast to the next.
     */
    private LinphoneService serv;
    private int id_imp;
    private String callAddress;
    private String nomcit;
    private int notId;


    @Override
    public void onReceive(Context context, Intent intent) {

        serv = LinphoneService.getInstance();


        Log.e("Message: ", "notificationbroadcast SIP = " + SIPcloud.getInstance());

        // Integer extras fall back to -1 when the sender did not set them.
        id_imp = intent.getIntExtra("id_imp", -1);
        callAddress = intent.getStringExtra("callAddress");
        nomcit = intent.getStringExtra("nomcit");
        notId = intent.getIntExtra("notid", -1);
        Log.e("Message", "notificationbroadcast nomcit = " + nomcit + " addr: " + callAddress + " notId = " + notId);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        Intent in = new Intent(context,
                SIPcloud.class);
        in.putExtra("id_imp",id_imp);
        // In the launch Intent the address travels under the key notifCallAddress, not
        // callAddress.
        in.putExtra("notifCallAddress",callAddress);
        in.putExtra("nomcit",nomcit);
        // A receiver's Context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);




        if (intent.getAction().equals("accetta")) {
            in.setAction("accetta");
            if(SIPcloud.getInstance() == null){
                context.startActivity(in);
            }else{

                // A call counts as another call when it differs from the one Linphone's core finds
                // for callAddress. It is terminated only in the StreamsRunning or
                // IncomingEarlyMedia states. anothercall is raised before terminate(), so the flag
                // is already set when that call starts ending.
                if(SIPcloud.getInstance().getCall() != null  && SIPcloud.getInstance().getCall() != LinphoneService.getCore().findCallFromUri(callAddress) && (SIPcloud.getInstance().getCall().getState() == Call.State.StreamsRunning || SIPcloud.getInstance().getCall().getState() == Call.State.IncomingEarlyMedia )) {
                    LinphoneService.getInstance().anothercall = true;
                    SIPcloud.getInstance().getCall().terminate();
                }
                SIPcloud.getInstance().setNomcit(nomcit,id_imp);
                serv.acceptCall(id_imp,callAddress);

            }

            manager.cancel(notId);
        } else if (intent.getAction().equals("rifiuta")) {
            serv.declineCall(callAddress);
        } else if (intent.getAction().equals("osserva")) {
            in.setAction("osserva");
                if (SIPcloud.getInstance() == null) {
                    context.startActivity(in);
                } else {
                    if (SIPcloud.getInstance().getCall() != null && SIPcloud.getInstance().getCall() != LinphoneService.getCore().findCallFromUri(callAddress) && (SIPcloud.getInstance().getCall().getState() == Call.State.StreamsRunning || SIPcloud.getInstance().getCall().getState() == Call.State.IncomingEarlyMedia )) {
                        LinphoneService.getInstance().anothercall = true;
                        SIPcloud.getInstance().getCall().terminate();
                    }
                    SIPcloud.getInstance().setNomcit(nomcit, id_imp);
                    serv.earlyCall(id_imp,callAddress);
                }

            manager.cancel(notId);
        } else if (intent.getAction().equals("content")) {

            in.setAction("content");
            // Only this branch adds the notification id, and the launched activity receives it
            // under the key notId.
            in.putExtra("notId",notId);

                if (SIPcloud.getInstance() == null) {
                    context.startActivity(in);

                } else {
                    SIPcloud.getInstance().setContentAction("content");
                    SIPcloud.getInstance().setNotifCallAddress(callAddress);
                    SIPcloud.getInstance().setNotId(notId);
                    SIPcloud.getInstance().setNomcit(nomcit, id_imp);
                    SIPcloud.getInstance().setLayoutIncomingCall();
                    // The call is looked up once and reused both in the comparison below and as
                    // the activity's current call.
                    Call mCall = LinphoneService.getCore().findCallFromUri(callAddress);
                    if(SIPcloud.getInstance().getCall() != null && SIPcloud.getInstance().getCall() != mCall && (SIPcloud.getInstance().getCall().getState() == Call.State.StreamsRunning || SIPcloud.getInstance().getCall().getState() == Call.State.IncomingEarlyMedia )) {
                        LinphoneService.getInstance().anothercall = true;
                        SIPcloud.getInstance().getCall().terminate();
                    }
                    SIPcloud.getInstance().setCall(mCall);
                }

        }

    }
}
