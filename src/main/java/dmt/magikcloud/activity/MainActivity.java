package dmt.magikcloud.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

import dmt.magikcloud.R;
import dmt.magikcloud.engine.Handler;
import dmt.magikcloud.fragment.MyPhoneFragment;

import java.util.ArrayList;

/**
 * The main screen after login: the action-bar tabs My Phone and My Cloud over
 * fragment_container. The selected tab is kept across a re-creation as "tab".
 */
public class MainActivity extends Activity {
    public static Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        appContext = this.getApplicationContext();

        ActionBar action = getActionBar();
        action.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        action.addTab(action.newTab().setText("My Phone").setTabListener(new MyTabsListener(new MyPhoneFragment())));
        action.addTab(action.newTab().setText("My Cloud").setTabListener(new MyTabsListener(null)));

        if (savedInstanceState != null)
            action.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
    }

    /**
     * A tab with a fragment shows it. The My Cloud tab has none: it loads the root listing, and
     * Handler.showServerList swaps MyCloudFragment in once the listing has come.
     */
    private class MyTabsListener implements ActionBar.TabListener {
        public Fragment fragment;

        public MyTabsListener(Fragment fragment) {
            this.fragment = fragment;
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null)
                ft.replace(R.id.fragment_container, fragment);
            else
                Handler.showServerList(MainActivity.this, "", new ArrayList(), "", Handler.DOWNLOAD);
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null)
                ft.remove(fragment);
        }
    }
}
