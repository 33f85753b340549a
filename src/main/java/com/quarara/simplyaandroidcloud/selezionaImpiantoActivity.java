/*
 * Lets the user pick which configured system to open, or sends them on to set one up. onCreate
 * first checks the "privacy" preference and, if it is not set, hands off to InfoPrivacyActivity
 * and stops. Otherwise it reads the systems from MyDatabase into the parallel lists keys and
 * values and shows them through SelImpAdapter. A tapped row opens MainActivity with that system's
 * id. With no rows it opens configuraImpianto instead. The static changeImp flag and
 * USBCombiManager.active_imp decide whether the screen skips itself and forwards straight to
 * MainActivity.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.SelImpAdapter;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class selezionaImpiantoActivity   extends Activity
{
     /**
      * Assigned each time the limit dialog is built, so the OK listener can dismiss the dialog
      * that is currently shown.
      */
     AlertDialog dialog114;
      /**
       * Display strings for the list, kept index-aligned with keys so a list position finds its id
       * in keys.
       */
      ArrayList values = new ArrayList();
     ArrayList keys = new ArrayList();
     /**
      * Static, so it is shared by every instance. While true it stops onCreate from
      * auto-forwarding to the active system, and onCreate clears it after each use.
      */
     static boolean changeImp = false;
     @Override
     protected void attachBaseContext(Context base) {
         super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
     }

	/**
	 * Returns the "privacy" flag from the default preferences, which is false until something
	 * stores true.
	 */
	public boolean getPreferencesData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         return prefs.getBoolean("privacy", false);
    }

	public boolean getPreferencesNewCam() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         return prefs.getBoolean("NewCam", false);
    }

	/**
	 * Uses commit(), which writes synchronously on the calling thread; its boolean result is
	 * ignored.
	 */
	public void savePreferencesNewCam() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        try
        {
            editor.putBoolean("NewCam", true);
            editor.commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // When a system is active, MainActivity is reopened for it before this screen finishes, so
        // back does not simply leave the app.
        if(USBCombiManager.active_imp!=-1)
        {
            Intent prf = new Intent(selezionaImpiantoActivity.this,MainActivity.class);
            prf.putExtra("id_imp",USBCombiManager.active_imp);
            startActivity(prf);
        }
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!this.getPreferencesData())
        {
            Intent prf = new Intent(selezionaImpiantoActivity.this,InfoPrivacyActivity.class);
            prf.putExtra("backp",true);
            startActivity(prf);
            finish();
            return;
        }
        setContentView(R.layout.activity_seleziona_centrale);
        final ListView lv = (ListView) findViewById(R.id.listView1);
        TextView lblElencoImpianti = (TextView) findViewById(R.id.ItemTextView_Lista_impostazioni);
        // The header text is entry 13 of the menuConf string array.
        lblElencoImpianti.setText(getResources().getStringArray(R.array.menuConf)[13]);
        LinearLayout ll = (LinearLayout) findViewById(R.id.ItemLinearLayout_lista_impostazioni);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // at most 50 systems can be configured
                if (USBCombiManager.getIds() != null && USBCombiManager.getIds().length<50) {
                    final Intent prf = new Intent(v.getContext(), configuraImpianto.class);
                    startActivity(prf);
                    selezionaImpiantoActivity.this.finish();
                } else {
                    // Also reached when getIds() returns null, so the limit dialog appears in that
                    // case too.
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(selezionaImpiantoActivity.this);
                    dlgAlert.setCancelable(false);
                    dlgAlert.setTitle(getString(R.string.addImpNot));
                    dlgAlert.setMessage(getString(R.string.addImpNotBody));
                    dlgAlert.setNeutralButton(getString(R.string.okButtonText),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog114.dismiss();
                                }
                            });
                    dialog114 = dlgAlert.create();
                    dialog114.show();
                    // The button is looked up only after show(), because AlertDialog creates its
                    // buttons when it is shown.
                    Button b = dialog114.getButton(DialogInterface.BUTTON_NEUTRAL);
                    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
            }
        });
         MyDatabase dbv;
        dbv = new MyDatabase(this);
        dbv.open();
        Cursor cr = dbv.fetchImpTecn();
        if (cr.getCount()>0){
            while (cr.moveToNext()){
                // The code relies on the query's column order: column 1 holds the id and column 2
                // the description.
                final int id = cr.getInt(1);
                String desc = cr.getString(2);
                if(desc.isEmpty())
                {
                    // Falls back to the label plus the id; for id 4 this gives "<labelImpianto>
                    // 4".
                    desc = getString(R.string.labelImpianto)+" "+String.valueOf(cr.getInt(1));
                }
                keys.add(id);
                // Packs three fields joined by "@@" for the adapter: for a description "Home" and
                // id 7 this is "Home@@<notifyId>@@7".
                values.add( desc+"@@"+ USBCombiManager.getInstance(id).notifyId+"@@"+id);
            }
            cr.close();
            dbv.close();
            lv.setAdapter(
                    new SelImpAdapter(this, R.layout.lista_impianto, R.id.ItemTextView_Lista_impostazioni, values));

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Intent prf = new Intent(selezionaImpiantoActivity.this,MainActivity.class);
                        prf.putExtra("id_imp",(int)keys.get(position));
                        startActivity(prf);
                        selezionaImpiantoActivity.this.finish();
                    }
                });

            // A single system is made active automatically, so the check below forwards straight
            // to it.
            if(keys.size()==1)
            {
                USBCombiManager.active_imp=(int)(keys.get(0));
            }
            if(!changeImp&&USBCombiManager.active_imp!=-1)
            {
                Intent prf = new Intent(selezionaImpiantoActivity.this,MainActivity.class);
                prf.putExtra("id_imp",USBCombiManager.active_imp);
                startActivity(prf);
                finish();
            }
            // Cleared so the flag only suppresses forwarding for this one creation.
            changeImp=false;
         } else {
            cr.close();
            dbv.close();
            // Called when no systems are stored, just before setup is opened.
            USBCombiManager.removeBadges(0);

            Intent prf = new Intent(this,configuraImpianto.class);
            startActivity(prf);
            finish();

        }
    }



}
