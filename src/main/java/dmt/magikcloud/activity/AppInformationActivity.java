/*
 * Shows an information page for one of two apps, chosen by the intent's int extra "type". BURP
 * selects the Burp Sync logo, text, icon and title. Any other value, including a missing extra,
 * which defaults to CALL_BLOCKER, selects Call Blocker. One onClick serves two views: the download
 * button opens the Play Store page for the chosen app, and the developer logo opens a website,
 * each through an ACTION_VIEW intent. finish adds a fade-out transition.
 */
package dmt.magikcloud.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dmt.magikcloud.R;

public class AppInformationActivity extends Activity implements View.OnClickListener {
    /**
     * These are the values of the "type" extra. Only BURP is tested, so any other number behaves
     * as CALL_BLOCKER.
     */
    public static final int CALL_BLOCKER = 0;
    public static final int BURP = 1;
    
    private int type;
    
    private LayoutInflater inflater;
    
    private Button downloadBtn;

    private ImageView logo;

    private ImageView dmtLogo;
    
    private TextView textView;

    private AppInformationActivity activity;

    private long back_pressed;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_app_information);

        ActionBar actionbar = getActionBar();
        type = getIntent().getIntExtra("type", CALL_BLOCKER);
        logo = (ImageView) findViewById(R.id.logo);
        dmtLogo = (ImageView) findViewById(R.id.dmt_logo);
        // This activity listens for clicks on both views, and onClick tells them apart by
        // reference.
        dmtLogo.setOnClickListener(this);
        downloadBtn = (Button) findViewById(R.id.download_button);
        downloadBtn.setOnClickListener(this);
        textView = (TextView) findViewById(R.id.textView);
        
        if(type == BURP){
            logo.setImageResource(R.drawable.burp);
            textView.setText(getResources().getString(R.string.burp));
            actionbar.setIcon(R.drawable.burp);
            actionbar.setTitle("Burp Sync");
        }else{
            logo.setImageResource(R.drawable.call_blocker);
            textView.setText(getResources().getString(R.string.call_blocker));
            actionbar.setIcon(R.drawable.call_blocker);
            actionbar.setTitle("Call Blocker");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // It must follow super.finish() directly so the fade applies to this activity's exit.
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    public void onClick(View view) {
        // The comparison is by identity against the stored views, so a click from any other view
        // does nothing.
        if (view == downloadBtn) {
            if(type == BURP){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=BURP_SYNC_APP_ID"));
                // startActivity throws ActivityNotFoundException if no installed app can handle
                // the view intent.
                startActivity(i);
            }else{
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=CALL_BLOCKER_APP_ID"));
                startActivity(i);
            }
        } else if (view == dmtLogo) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://developer.example/"));
            startActivity(i);
        }
    }
}
