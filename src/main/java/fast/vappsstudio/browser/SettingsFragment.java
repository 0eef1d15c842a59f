/*
 * Settings screen that binds each row of its layout to an action. Three toggles (notification,
 * clear-history, confirm-exit) are booleans in the private "pref" file. Their on/off labels are
 * painted from the stored values when the view is created and flipped in place on each tap. Other
 * rows open dialogs or leave the app: clear-data lets the user pick cache, history databases and
 * cookies, text size stores a percentage string, and the privacy and rating rows open pages. The
 * notification toggle either posts through NotificationHelper or cancels id 89, the same id that
 * helper posts with.
 */
package fast.vappsstudio.browser;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.database.EnterUrlDbHelper;
import fast.vappsstudio.browser.database.HistoryDbHelper;

 public class SettingsFragment extends Fragment {

    /**
     * Kept in a field so the click listeners can reach the hosting activity's Context after
     * onCreateView has returned.
     */
    private View rootView;
    private ConstraintLayout backLayout;
    private ConstraintLayout defaultBrowserLayout,textSizeLayout,
            notificationLayout,clearDataLayout,privacyLayout,
            rateLayout,clearHistoryLayout,exitLayout;
    /**
     * Plain TextViews act as switches; their text and colour (green for on, red for off) are the
     * only visible state.
     */
    private TextView notificationSwitch,clearHistorySwitch,exitSwitch;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Static, so it can be called without a fragment instance. Any exception from
     * MySettings.deleteCache is printed and swallowed, so the clear-data dialog still goes on to
     * clear history and cookies.
     */
    public static void clearCache(Context context) {
        try
        {
            MySettings.deleteCache(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empties both the history and entered-URL databases, closing each helper right after its
     * clearAll.
     */
    public void clearDatabases(Context context){
        HistoryDbHelper dbHelper = new HistoryDbHelper(context);
        dbHelper.clearAll();
        dbHelper.close();

        EnterUrlDbHelper urlDbHelper = new EnterUrlDbHelper(context);
        urlDbHelper.clearAll();
        urlDbHelper.close();
    }

    /**
     * Below Lollipop this does nothing. removeAllCookies(null) runs without a completion callback,
     * and flush writes the cookie store to persistent storage.
     */
    @SuppressWarnings("deprecation")
    public void clearCookies (){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookies(null);
            cm.flush();
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =inflater.inflate(R.layout.fragment_my_setting, container, false);
        // The context is cast to MainActivity, so the fragment must be hosted by it or the click
        // throws ClassCastException; the current tab is restored before settings are hidden.
        backLayout = rootView.findViewById(R.id.con_back_mySettings);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)v.getContext()).restoreCurrentTab();
                ((MainActivity)v.getContext()).hideSettings();
            }
        });

        defaultBrowserLayout =rootView.findViewById(R.id.con_settings_br);
        notificationLayout =rootView.findViewById(R.id.con_settings_notificat);
        textSizeLayout =rootView.findViewById(R.id.con_settings_textsize);
        clearDataLayout =rootView.findViewById(R.id.con_settings_cleardata);
        privacyLayout =rootView.findViewById(R.id.con_settings_privacy);
        clearHistoryLayout=rootView.findViewById(R.id.con_clear_history);
        exitLayout=rootView.findViewById(R.id.con_settings_exit);
        rateLayout =rootView.findViewById(R.id.con_settings_rate);

        notificationSwitch=rootView.findViewById(R.id.switch_notification_settings);
        clearHistorySwitch=rootView.findViewById(R.id.switch_clearHistory);
        exitSwitch=rootView.findViewById(R.id.sw_confirm_exit);



        defaultBrowserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap. The OK button dismisses it and fires
                // ACTION_VIEW for the page; if no app can handle the intent, startActivity throws
                // ActivityNotFoundException.
                final Dialog dialog=new Dialog(rootView.getContext());
                dialog.setContentView(R.layout.layout_set_defaultapp);

                Button ok_button=dialog.findViewById(R.id.button_ok_setDefault);
                dialog.show();
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://www.default-app.example"));
                        startActivity(i);
                    }
                });
            }
        });

        // Final so the text-size listener can capture it. Every key read here defaults to false,
        // so on a fresh install all three labels start as "off".
        final SharedPreferences sharedPreferences=rootView.getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("search_on_notification", false)){
            notificationSwitch.setTextColor(getResources().getColor(R.color.light_green));
            notificationSwitch.setText(getResources().getString(R.string.on));
        }else {
            notificationSwitch.setTextColor(getResources().getColor(R.color.red));
            notificationSwitch.setText(getResources().getString(R.string.off));
        }

        if (sharedPreferences.getBoolean("switch_cleardata", false)){
            clearHistorySwitch.setTextColor(getResources().getColor(R.color.light_green));
            clearHistorySwitch.setText(getResources().getString(R.string.on));
        }else {
            clearHistorySwitch.setTextColor(getResources().getColor(R.color.red));
            clearHistorySwitch.setText(getResources().getString(R.string.off));
        }

        if (sharedPreferences.getBoolean("key_confirmexit", false)){
            exitSwitch.setTextColor(getResources().getColor(R.color.light_green));
            exitSwitch.setText(getResources().getString(R.string.on));
        }else {
            exitSwitch.setTextColor(getResources().getColor(R.color.red));
            exitSwitch.setText(getResources().getString(R.string.off));
        }


        // Reads the stored value on each tap and flips it. Turning on writes true before calling
        // showNotification; apply updates the in-memory preferences at once, so the helper's own
        // read sees true and posts.
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences=rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                if (sharedPreferences.getBoolean("search_on_notification",false)){
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putBoolean("search_on_notification",false);
                    editor.apply();//false
                    notificationSwitch.setTextColor(getResources().getColor(R.color.red));
                    notificationSwitch.setText(getResources().getString(R.string.off));
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        // Id 89 matches the id NotificationHelper posts with, so this removes the
                        // ongoing notification.
                        notificationManager.cancel(89);
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }else {
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putBoolean("search_on_notification",true);
                    editor.apply();//true
                    notificationSwitch.setTextColor(getResources().getColor(R.color.light_green));
                    notificationSwitch.setText(getResources().getString(R.string.on));

                    NotificationHelper notificationHelper = new NotificationHelper(getActivity());
                    notificationHelper.showNotification();
                }
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The same policy URL goes through loadInIncognitoTab in incognito mode and through
                // loadInNormalTab otherwise. Settings are hidden in both cases.
                if (((MainActivity)rootView.getContext()).isIncognitoMode()){
                    ((MainActivity)rootView.getContext()).loadInIncognitoTab("https://www.privacy-policy.example/index.md");
                }else {((MainActivity)rootView.getContext()).loadInNormalTab("https://www.privacy-policy.example/index.md");
                }
                ((MainActivity)rootView.getContext()).hideSettings();
            }
        });

        // Same flip pattern as the notification toggle, with put and apply chained in one
        // statement.
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences=rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                if (sharedPreferences.getBoolean("key_confirmexit",false)){
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putBoolean("key_confirmexit",false).apply();
                    exitSwitch.setText(getResources().getString(R.string.off));
                    exitSwitch.setTextColor(getResources().getColor(R.color.red));
                }else {
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putBoolean("key_confirmexit",true).apply();
                    exitSwitch.setText(getResources().getString(R.string.on));
                    exitSwitch.setTextColor(getResources().getColor(R.color.light_green));
                }
            }
        });



        // Opens the app's store listing through ACTION_VIEW; whichever installed app claims the
        // URL handles it.
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=fast.download.privacy.internet.explorer.im"));
                    startActivity(intent);
            }
        });


        // The dialog does nothing until the positive button is pressed. Each checked box then runs
        // its own action in the order cache, history, cookies. With no box checked, nothing is
        // cleared.
        clearDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Get the layout inflater
                LayoutInflater inflater = getActivity().getLayoutInflater();

                // Inflated with a null root because the dialog supplies the parent once setView is
                // called.
                View mainView = inflater.inflate(R.layout.alert_dialog_clear_data, null);

                 final CheckBox historyCheckBox = mainView.findViewById(R.id.c_b_history);
                 final CheckBox cacheCheckBox = mainView.findViewById(R.id.c_b_cache);
                 final CheckBox cookieCheckBox = mainView.findViewById(R.id.c_b_cookie);

                builder.setTitle(getResources().getString(R.string.cleardata));

                builder.setView(mainView);


                builder.setPositiveButton(getResources().getString(R.string.clear),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                if (cacheCheckBox.isChecked()){
                                    clearCache(getActivity());
                                }
                                if (historyCheckBox.isChecked()){
                                    clearDatabases(getActivity());
                                }
                                if (cookieCheckBox.isChecked()){
                                    clearCookies();
                                }

                            }
                        });
                // The listener is empty; AlertDialog dismisses itself when one of its buttons is
                // clicked.
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                // Create the AlertDialog object and show it
                AlertDialog dialog = builder.create();


                dialog.show();
            }
        });

        textSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
                builder.setTitle(getResources().getString(R.string.textsize));


                // The array index maps to 70 + 10 × index percent, stored as a String under
                // "key_text_size". For example, index 3 gives "100" and index 7 gives "140". An
                // index above 7 matches no case and writes nothing.
                builder.setItems(getResources().getStringArray(R.array.pref_text_size), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item

                        switch (which){
                            case 0 :
                                // Uses the preferences captured at view creation, not a fresh
                                // lookup as the toggles do.
                                SharedPreferences.Editor editor1=sharedPreferences.edit();
                                editor1.putString("key_text_size","70");
                                editor1.apply();
                                break;
                            case 1 :
                                SharedPreferences.Editor editor2=sharedPreferences.edit();
                                editor2.putString("key_text_size","80");
                                editor2.apply();
                                break;
                            case 2 :
                                SharedPreferences.Editor editor3=sharedPreferences.edit();
                                editor3.putString("key_text_size","90");
                                editor3.apply();
                                break;
                            case 3 :
                                SharedPreferences.Editor editor4=sharedPreferences.edit();
                                editor4.putString("key_text_size","100");
                                editor4.apply();
                                break;
                            case 4 :
                                SharedPreferences.Editor editor5=sharedPreferences.edit();
                                editor5.putString("key_text_size","110");
                                editor5.apply();
                                break;
                            case 5 :
                                SharedPreferences.Editor editor6=sharedPreferences.edit();
                                editor6.putString("key_text_size","120");
                                editor6.apply();
                                break;
                            case 6 :
                                SharedPreferences.Editor editor7=sharedPreferences.edit();
                                editor7.putString("key_text_size","130");
                                editor7.apply();
                                break;
                            case 7 :
                                SharedPreferences.Editor editor8=sharedPreferences.edit();
                                editor8.putString("key_text_size","140");
                                editor8.apply();
                                break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        // Flips "switch_cleardata" the same way as the other toggles. Here the label is updated
        // before the write, which does not change the stored result.
        clearHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences=rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                if (sharedPreferences.getBoolean("switch_cleardata", false)){
                    clearHistorySwitch.setTextColor(getResources().getColor(R.color.red));
                    clearHistorySwitch.setText(getResources().getString(R.string.off));

                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putBoolean("switch_cleardata",false);
                    editor.apply();

                } else {
                    clearHistorySwitch.setTextColor(getResources().getColor(R.color.light_green));
                    clearHistorySwitch.setText(getResources().getString(R.string.on));

                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putBoolean("switch_cleardata",true);
                    editor.apply();

                }
            }
        });


        // The listeners set above keep rootView and these views reachable for as long as the
        // layout is shown.
        return rootView;
    }

}
