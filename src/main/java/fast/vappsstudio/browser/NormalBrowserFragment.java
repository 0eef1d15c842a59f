/*
 * Builds the browser's main menu as a two-page ViewPager with a dot indicator, tints every icon
 * and label from the stored theme position, and connects each tile to a MainActivity action. Page
 * views are built lazily in the adapter's instantiateItem, which fills the fragment's view fields
 * and reads feature flags from the private "pref" file and from the default shared preferences at
 * that moment. A stored mode_mainmenu flag switches a set of page-related tiles to muted colours
 * and makes their clicks do nothing. Most actions end with hideFragmentHost, while the power and
 * close controls finish the activity.
 */
package fast.vappsstudio.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.PageRecord;
import fast.vappsstudio.browser.database.BookmarkDbHelper;

/**
 * Every MainActivity call below casts a Context taken from a view or from the inflated root, so
 * the fragment only works while hosted by MainActivity; any other host throws ClassCastException
 * on the first such call.
 */
public class NormalBrowserFragment extends Fragment {

    /**
     * Pager that holds the two menu pages; its adapter is set once in onCreateView and the dot
     * TabLayout is bound to it afterwards.
     */
    private ViewPager menuPager;
    /**
     * Context of the inflated root view, cast to MainActivity by the helper methods and several
     * listeners, and used to load the status light drawables.
     */
    private Context context;
    /**
     * Handle to the private "pref" file, read on both pages for mode_mainmenu and on page 0 for
     * no_image_status and DESKTOP_MODE.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * The view fields here and on the next lines are assigned only in onCreateView or when the
     * pager builds page 0 or page 1, so each stays null until its page has been instantiated; code
     * outside the matching branch must not assume they are set.
     */
    private AppCompatImageView closeIcon,downloadIcon,settingsIcon,bookmarkIcon,downloadsIcon,historyIcon,offlineIcon,clearDataIcon,addBookmarkIcon,pageIcon,desktopModeIcon,findIcon,adBlockerIcon;
    private ConstraintLayout shareLayout,addBookmarkLayout,findInPageLayout,clearDataLayout,adBlockerLayout,noImageLayout,desktopModeLayout,printLayout,offlineLayout,downloadsLayout,historyLayout,bookmarksLayout,themesLayout;
    private TextView bookmarkText,downloadsText,historyText,adBlockerText,adText,desktopModeText,clearDataText,offlineText,noImageText,addBookmarkText,findText,pageText;
    private ConstraintLayout themeBackgroundLayout,mainMenuLayout,dismissLayout,settingsLayout,powerLayout,arrowDownLayout,mainMenuTwoLayout, savePageLayout;
    private ImageView shareIcon,copyIcon,noImageIcon,fullScreenIcon,fontMinusIcon,fontRegularIcon,fontPlusIcon, translateIcon,themeIcon,sunglassIcon,fullScreenLight,noImageLight,adBlockerLight,desktopModeLight,sunglassLight,savePageIcon;
    private ConstraintLayout addHomepageLayout,sunglassLayout,fullScreenLayout,copyLinkLayout,reduceFontLayout,normalFontLayout, increaseFontLayout,translateLayout;
    private TextView copyText,shareText,fullScreenText, translateText,sunglassText,themeText,themePositionText,screenSizeText,savePageText;

    /**
     * Sends the new text size percentage to the activity; the minus and plus listeners call this
     * before they store the same value under key_text_size, so the visible change comes first and
     * the saved value follows.
     */
    private void applyTextSize(int newSize) {
        ((MainActivity) context).applyTabSetting(newSize);
    }

    /**
     * Uses getContext() rather than the cached context field, so it must run while the fragment is
     * attached; the toast uses the short duration.
     */
    private void showToast(String text) {

        Toast.makeText(getContext(),text,Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands the current page to MainActivity.addPageToFavorites; only the add-to-homepage tile
     * calls this, and that tile gets a listener only when mode_mainmenu was false at page build.
     */
    private void addHomepage() {
       ((MainActivity) context).addPageToFavorites();
    }

    /**
     * Delegates the whole no-image switch to the activity; this fragment does not write
     * no_image_status itself, so the light on page 0 only shows the value read when that page was
     * built.
     */
    private void toggleNoImage() {
        ((MainActivity) context).toggleNoImage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, as a fragment view must be, because the
        // FragmentManager adds the returned root to the container itself.
        final View v = inflater.inflate(R.layout.fragment_menu_main, container, false);
        // The pager id comes from fragment_menu_main; its adapter is attached further down, after
        // the header has been themed.
        menuPager = v.findViewById(R.id.viewpager_menuMain);
        //THEME
        context = v.getContext();
        // Private file "pref" holds theme_position, mode_mainmenu, no_image_status, DESKTOP_MODE
        // and key_text_size, which the tabs and Settings read. The sunglass and ad blocker keys
        // live in the default shared preferences instead, so moving a key between the two stores
        // loses its saved value.
        prefs = v.getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
        // These three header icons and the background layout are resolved first because the theme
        // chain just below tints them and sets the background.
        downloadIcon = v.findViewById(R.id.img_down_menu);
        closeIcon = v.findViewById(R.id.imageView4);
        settingsIcon = v.findViewById(R.id.img_m_main_settings);
        themeBackgroundLayout = v.findViewById(R.id.s);
        // Receives the resolved theme number as text; page 1 later parses it back to pick the font
        // button borders, so it must always hold a plain integer.
        themePositionText = v.findViewById(R.id.theme_positon);
        mainMenuLayout = v.findViewById(R.id.con_main_menu_main);

        // Reads the same "pref" file as prefs; theme_position defaults to 0 when it was never
        // stored.
        SharedPreferences themePrefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        int position = themePrefs.getInt("theme_position", 0);

        // Positions 1 to 4 use white header icons on round_bg_th1 to round_bg_th4, position 5 uses
        // black on round_bg_th5, and every other value, including 0, negatives or numbers above 5,
        // falls to black on round_bg. For example a stored 7 shows round_bg and writes "0" into
        // themePositionText, not "7".
        if (position == 1) {
            int icon_color = getResources().getColor(R.color.white);
            themeBackgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.round_bg_th1));
            closeIcon.setColorFilter(icon_color);
            settingsIcon.setColorFilter(icon_color);
            downloadIcon.setColorFilter(icon_color);
            // Written as text because page 1 reads it back with Integer.parseInt when choosing the
            // border drawables for the font buttons.
            themePositionText.setText("1");
        } else if (position == 2) {
    // Positions 2 to 4 differ from position 1 only in the background drawable; the header icons
    // stay white.
    int icon_color = getResources().getColor(R.color.white);
            themeBackgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.round_bg_th2));
            closeIcon.setColorFilter(icon_color);
            settingsIcon.setColorFilter(icon_color);
            downloadIcon.setColorFilter(icon_color);
            themePositionText.setText("2");
        }

        else if (position == 3) {
    int icon_color = getResources().getColor(R.color.white);
            themeBackgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.round_bg_th3));
            closeIcon.setColorFilter(icon_color);
            settingsIcon.setColorFilter(icon_color);
            downloadIcon.setColorFilter(icon_color);
            themePositionText.setText("3");

        } else if (position == 4) {
    int icon_color = getResources().getColor(R.color.white);
            themeBackgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.round_bg_th4));
            closeIcon.setColorFilter(icon_color);
            settingsIcon.setColorFilter(icon_color);
            downloadIcon.setColorFilter(icon_color);
            themePositionText.setText("4");

        } else if (position == 5) {
    // Theme 5 is the first light background in the chain, so the header icons switch to black.
    int icon_color = getResources().getColor(R.color.black);
            themeBackgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.round_bg_th5));
            closeIcon.setColorFilter(icon_color);
            settingsIcon.setColorFilter(icon_color);
            downloadIcon.setColorFilter(icon_color);
            themePositionText.setText("5");

        } else {
    // Fallback branch: black icons on round_bg, and themePositionText is normalised to "0" so
    // later parsing only ever sees 0 to 5.
    int icon_color = getResources().getColor(R.color.black);
            themeBackgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.round_bg));
            closeIcon.setColorFilter(icon_color);
            settingsIcon.setColorFilter(icon_color);
            downloadIcon.setColorFilter(icon_color);
            themePositionText.setText("0");

        }

        // Anonymous PagerAdapter that builds both menu pages; the ViewPager calls instantiateItem
        // for each page it keeps alive and destroyItem when it drops one.
        menuPager.setAdapter(new PagerAdapter() {
            // Page index maps to layout: 0 inflates menu_one, 1 inflates menu_two; the page count
            // comes from this array's length.
            int [] layouts = {
              R.layout.menu_one,
             R.layout.menu_two
            };
            // Both titles are empty, so the TabLayout bound to this pager shows dots with no text;
            // this array must stay as long as layouts or getPageTitle throws
            // ArrayIndexOutOfBoundsException.
            String [] titles = {"",""};
            @Override
            public int getCount() {
                // Two pages; adding a layout here also needs a matching title entry and a branch
                // in instantiateItem for the new index.
                return layouts.length;
            }

            @Override
            public boolean isViewFromObject(@androidx.annotation.NonNull View view, @androidx.annotation.NonNull Object o) {
                // instantiateItem returns the page view itself as its key object, so plain
                // identity comparison identifies the page.
                return view == o;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @androidx.annotation.NonNull
            @Override
            public Object instantiateItem(@androidx.annotation.NonNull ViewGroup container, int position) {
               // Inflated with attachToRoot false and then added by hand, so the same ViewGroup
               // can be returned as the page key and later removed in destroyItem.
               ViewGroup vg = (ViewGroup) LayoutInflater.from(v.getContext()).inflate(layouts[position], container, false);
               container.addView(vg);
                // Page 1 (menu_two) holds sunglass, full screen, save page, themes, copy link, add
                // to homepage, translate and the three font size buttons; all its fields are
                // filled inside this branch.
                if (position == 1) {
                    // Captured once when the page is built; every listener below that tests
                    // mode_mainmenu sees this snapshot, so a later change to the stored flag only
                    // takes effect after the page is rebuilt.
                    boolean mode_mainmenu = prefs.getBoolean("mode_mainmenu", false);
                    mainMenuTwoLayout = vg.findViewById(R.id.con_main_menu_two);
                    fullScreenLight = vg.findViewById(R.id.light_fullscreen);
                    sunglassLayout = vg.findViewById(R.id.con_sunglass_mode);
                    translateLayout = vg.findViewById(R.id.con_translate_menu_two);
                    savePageLayout = vg.findViewById(R.id.con_save_page);
                    savePageIcon = vg.findViewById(R.id.img_savepage);
                    savePageText = vg.findViewById(R.id.txt_save_page);
                    sunglassLight = vg.findViewById(R.id.light_sunglass);
                    themeIcon = vg.findViewById(R.id.img_theme_menu_two);
                    themeText = vg.findViewById(R.id.tv_theme_con_2);
                    fullScreenIcon = vg.findViewById(R.id.img_fullscreen_con_2);
                    fullScreenText = vg.findViewById(R.id.tv_fullscreen_con_2);
                    fontMinusIcon = vg.findViewById(R.id.a_minus);
                    fontRegularIcon = vg.findViewById(R.id.a_regular);
                    fontPlusIcon = vg.findViewById(R.id.a_plus);
                    themesLayout = vg.findViewById(R.id.con_themes);
                    // The themes tile hides the menu host first, then asks the activity for the
                    // theme dialog; it does not check mode_mainmenu.
                    themesLayout.setOnClickListener(view -> {
                        ((MainActivity) view.getContext()).hideFragmentHost();
                        ((MainActivity) view.getContext()).showThemeDialog();

                    });


                    copyText = vg.findViewById(R.id.men_2_txt_cpy);
                    copyIcon = vg.findViewById(R.id.menu_2_img_cpy);
                    translateIcon = vg.findViewById(R.id.img_translate_menu_two);
                    sunglassIcon = vg.findViewById(R.id.img_sun_con_2);
                    sunglassText = vg.findViewById(R.id.tv_sun_con_2);
                    translateText = vg.findViewById(R.id.txt_translate_menu_two);
                    addHomepageLayout = vg.findViewById(R.id.con_add_homepage);
                    copyLinkLayout = vg.findViewById(R.id.con_cpy_link);
                    reduceFontLayout = vg.findViewById(R.id.con_reduce_font);
                    normalFontLayout = vg.findViewById(R.id.con_normal_font);
                    increaseFontLayout = vg.findViewById(R.id.con_increase_font);

                    // Flips sunglass_mode in the default shared preferences: true becomes false,
                    // and false or missing becomes true. The activity then applies the new value
                    // through updateSunglassMode and the menu closes; the light on this page is
                    // not redrawn here, it is set from the stored value the next time the page is
                    // built.
                    sunglassLayout.setOnClickListener(view -> {
                        // This local prefs shadows the field, so the handler works on the default
                        // shared preferences and not on the private "pref" file.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(vg.getContext());
                        boolean state = prefs.getBoolean("sunglass_mode",false);
                        if (state){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("sunglass_mode",false);
                            editor.apply();
                        }else {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("sunglass_mode",true);
                            editor.apply();
                        }
                        ((MainActivity) view.getContext()).updateSunglassMode();
                        ((MainActivity) view.getContext()).hideFragmentHost();
                    });

                    // Light shows green when sunglass_mode is true and red when it is false or was
                    // never set.
                    boolean sun_glass_mode = PreferenceManager.getDefaultSharedPreferences(vg.getContext()).getBoolean("sunglass_mode",false);
                    if (sun_glass_mode){
                        sunglassLight.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.green_icon));
                    }else{
                        sunglassLight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red_icon));
                    }

                    fullScreenLayout = vg.findViewById(R.id.con_fullScreen);
                    // Full screen hides the system UI, enters full screen and closes the menu, in
                    // that order, only when the captured mode_mainmenu was false; otherwise the
                    // tap does nothing.
                    fullScreenLayout.setOnClickListener(v -> {
                if (mode_mainmenu){

                }else{
                    ((MainActivity) context).hideSystemUi();
                    ((MainActivity) context).enterFullScreen();
                    ((MainActivity) context).hideFragmentHost();

                }
            });
                    // Save page closes the menu before calling savePage, and is ignored when
                    // mode_mainmenu was true at page build.
                    savePageLayout.setOnClickListener(v -> {
                if (mode_mainmenu){

                }else{
                    ((MainActivity) context).hideFragmentHost();
                    ((MainActivity) context).savePage();
                }
            });

                    // Each font button plays the button_click scale animation on the tapped view
                    // before changing the size.
                    reduceFontLayout.setOnClickListener(v -> {
                Animation btnScale = AnimationUtils.loadAnimation(v.getContext(), R.anim.button_click);
                v.startAnimation(btnScale);

                // Reaches the same "pref" file through getActivity(); the size is stored as a
                // String with default "100" and parsed, so a non-numeric stored value makes
                // Integer.parseInt throw NumberFormatException.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                int newSize = Integer.parseInt(sharedPreferences.getString("key_text_size","100"));

                // Steps down by 5 only while the size is above 75. From 100 the taps give 95, 90,
                // 85, 80, 75 and then stop; a stored 78 would step once to 73 and then stop,
                // because 73 is not above 75.
                if(newSize > 75) {
                    newSize = newSize - 5;
                    applyTextSize(newSize);

                    // Saved after applyTextSize, so once apply() writes, the stored size matches
                    // the last size applied.
                    SharedPreferences.Editor preferences = sharedPreferences.edit();
                    preferences.putString("key_text_size",String.valueOf(newSize));
                    preferences.apply();
                }
            });
                    // Resets to exactly 100: the value is stored first and then applied, the
                    // reverse order of the minus and plus buttons, with the same end state.
                    normalFontLayout.setOnClickListener(v -> {
                Animation btnScale = AnimationUtils.loadAnimation(v.getContext(), R.anim.button_click);
                v.startAnimation(btnScale);

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferences = sharedPreferences.edit();
                preferences.putString("key_text_size",String.valueOf(100));
                preferences.apply();
                applyTextSize(100);
            });
                    increaseFontLayout = vg.findViewById(R.id.con_increase_font);
                    increaseFontLayout.setOnClickListener(v -> {
                Animation btnScale = AnimationUtils.loadAnimation(v.getContext(), R.anim.button_click);
                v.startAnimation(btnScale);

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                int newSize = Integer.parseInt(sharedPreferences.getString("key_text_size","100"));

                // Steps up by 5 only while below 180. From 170 the taps give 175 and 180, after
                // which further taps change nothing; a stored 178 would step once to 183.
                if(newSize < 180) {
                    newSize = newSize + 5;
                    applyTextSize(newSize);

                    SharedPreferences.Editor preferences = sharedPreferences.edit();
                    preferences.putString("key_text_size",String.valueOf(newSize));
                    preferences.apply();
                }
            });

                    // Local views for the add-to-homepage tile, used only while this page is being
                    // built.
                    ImageView addToHomeIcon = vg.findViewById(R.id.img_add_home_page);
                    TextView addToHomeTxt = vg.findViewById(R.id.tv_add_to_home);



                   // Same key as mode_mainmenu, read again; when true the add-to-home and copy
                   // tiles get their off drawables and grey text, and no click listener is
                   // attached to them, so taps on them do nothing.
                   boolean mainMenuMode = prefs.getBoolean("mode_mainmenu",false);

                    // The grey text and off images set here are not final: the theme block below
                    // adds its own filters and text colours on top, so the colour shown comes from
                    // the theme case.
                    if (mainMenuMode) {
                        addToHomeIcon.setImageResource(R.drawable.add_to_home_off);
                        addToHomeTxt.setTextColor(getResources().getColor(R.color.grey));
                        copyIcon.setImageResource(R.drawable.copy_off_menu);
                        copyText.setTextColor(getResources().getColor(R.color.grey));
                    }else {

                        addToHomeIcon.setImageResource(R.drawable.add_to_home);
                        addToHomeTxt.setTextColor(getResources().getColor(R.color.black));

                        // Attached only when mainMenuMode is false; a tap adds the current page to
                        // favorites and then closes the menu.
                        addHomepageLayout.setOnClickListener(view -> {
                    if (mode_mainmenu){

                    }else{
                        addHomepage();
                        ((MainActivity) view.getContext()).hideFragmentHost();

                    }
                });
                        // Copy link asks the activity to copy the active page's link, then closes
                        // the menu; like add to homepage it has no listener in main menu mode.
                        copyLinkLayout.setOnClickListener(view -> {
                    ((MainActivity) view.getContext()).copyPageLink();
                    ((MainActivity) view.getContext()).hideFragmentHost();

                });}

                    // Theme tinting for page 1 runs after the drawables above are chosen, so the
                    // colour filters set here are laid over either the off or the normal icons.
                    SharedPreferences themePrefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                    int grey_ads = getResources().getColor(R.color.grey_ads);
                    // Same defaulting as the header: unset gives 0, which lands in the final else
                    // branch together with any value outside 1 to 5.
                    int themePosition = themePrefs.getInt("theme_position", 0);

                    // Set theme colors based on the position
                    if (themePosition == 1) {
                        // Set theme colors for position 1
                        int icon_color = getResources().getColor(R.color.white);

                        // In theme 1 the five page actions (add to home, copy, full screen,
                        // translate, save page) use grey_ads in main menu mode and white
                        // otherwise; clearColorFilter before setColorFilter drops any earlier
                        // tint.
                        if (mainMenuMode) {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(grey_ads);
                            addToHomeTxt.setTextColor(grey_ads);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(grey_ads);
                            copyText.setTextColor(grey_ads);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(grey_ads);
                            fullScreenText.setTextColor(grey_ads);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(grey_ads);
                            translateText.setTextColor(grey_ads);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(grey_ads);
                            savePageText.setTextColor(grey_ads);
                        } else {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(icon_color);
                            addToHomeTxt.setTextColor(icon_color);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(icon_color);
                            copyText.setTextColor(icon_color);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(icon_color);
                            fullScreenText.setTextColor(icon_color);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(icon_color);
                            translateText.setTextColor(icon_color);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(icon_color);
                            savePageText.setTextColor(icon_color);
                         }

                        // Theme, sunglass and the three font icons get the same colour whether or
                        // not main menu mode is on.
                        themeIcon.setColorFilter(icon_color);
                        themeText.setTextColor(icon_color);

                        sunglassIcon.setColorFilter(icon_color);
                        sunglassText.setTextColor(icon_color);

                        fontMinusIcon.setColorFilter(icon_color);
                        fontRegularIcon.setColorFilter(icon_color);
                        fontPlusIcon.setColorFilter(icon_color);

                    } else if (themePosition == 2) {
                        // Set theme colors for position 2
                        int icon_color = getResources().getColor(R.color.icon_color);
                        // Themes 2 and 3 share this pattern: the five page actions take icon_color
                        // in main menu mode and white otherwise, and the always-active items are
                        // white.
                        int white = getResources().getColor(R.color.white);
                        if (mainMenuMode) {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(icon_color);
                            addToHomeTxt.setTextColor(icon_color);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(icon_color);
                            copyText.setTextColor(icon_color);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(icon_color);
                            fullScreenText.setTextColor(icon_color);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(icon_color);
                            translateText.setTextColor(icon_color);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(icon_color);
                            savePageText.setTextColor(icon_color);
                        } else {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(white);
                            addToHomeTxt.setTextColor(white);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(white);
                            copyText.setTextColor(white);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(white);
                            fullScreenText.setTextColor(white);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(white);
                            translateText.setTextColor(white);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(white);
                            savePageText.setTextColor(white);
                        }

                        themeIcon.setColorFilter(white);
                        themeText.setTextColor(white);

                        sunglassIcon.setColorFilter(white);
                        sunglassText.setTextColor(white);

                        fontMinusIcon.setColorFilter(white);
                        fontRegularIcon.setColorFilter(white);
                        fontPlusIcon.setColorFilter(white);
                    } else if (themePosition == 3) {
                        // Set theme colors for position 3
                        int icon_color = getResources().getColor(R.color.icon_color);
                        int white = getResources().getColor(R.color.white);
                        // Identical colours to theme 2; only the header background chosen earlier
                        // differs between the two positions.
                        if (mainMenuMode) {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(icon_color);
                            addToHomeTxt.setTextColor(icon_color);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(icon_color);
                            copyText.setTextColor(icon_color);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(icon_color);
                            fullScreenText.setTextColor(icon_color);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(icon_color);
                            translateText.setTextColor(icon_color);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(icon_color);
                            savePageText.setTextColor(icon_color);
                        } else {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(white);
                            addToHomeTxt.setTextColor(white);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(white);
                            copyText.setTextColor(white);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(white);
                            fullScreenText.setTextColor(white);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(white);
                            translateText.setTextColor(white);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(white);
                            savePageText.setTextColor(white);
                    }
                        themeIcon.setColorFilter(white);
                        themeText.setTextColor(white);

                        sunglassIcon.setColorFilter(white);
                        sunglassText.setTextColor(white);

                        fontMinusIcon.setColorFilter(white);
                        fontRegularIcon.setColorFilter(white);
                        fontPlusIcon.setColorFilter(white);

                    } else if (themePosition == 4) {
                        // Set theme colors for position 4
                        int icon_color = getResources().getColor(R.color.black);
                        int white = getResources().getColor(R.color.white);
                        // Theme 4 mutes the five page actions to black in main menu mode and uses
                        // white everywhere else.
                        if (mainMenuMode) {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(icon_color);
                            addToHomeTxt.setTextColor(icon_color);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(icon_color);
                            copyText.setTextColor(icon_color);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(icon_color);
                            fullScreenText.setTextColor(icon_color);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(icon_color);
                            translateText.setTextColor(icon_color);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(icon_color);
                            savePageText.setTextColor(icon_color);
                        } else {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(white);
                            addToHomeTxt.setTextColor(white);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(white);
                            copyText.setTextColor(white);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(white);
                            fullScreenText.setTextColor(white);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(white);
                            translateText.setTextColor(white);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(white);
                            savePageText.setTextColor(white);
                        }

                        themeIcon.setColorFilter(white);
                        themeText.setTextColor(white);

                        sunglassIcon.setColorFilter(white);
                        sunglassText.setTextColor(white);

                        fontMinusIcon.setColorFilter(white);
                        fontRegularIcon.setColorFilter(white);
                        fontPlusIcon.setColorFilter(white);
                    } else if (themePosition == 5) {
                        // Set theme colors for position 5
                        int icon_color = getResources().getColor(R.color.black);
                        int grey_btn = getResources().getColor(R.color.grey_btn);
                        // Theme 5 is dark on light: grey_btn marks the muted page actions and
                        // black everything else.
                        if (mainMenuMode) {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(grey_btn);
                            addToHomeTxt.setTextColor(grey_btn);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(grey_btn);
                            copyText.setTextColor(grey_btn);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(grey_btn);
                            fullScreenText.setTextColor(grey_btn);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(grey_btn);
                            translateText.setTextColor(grey_btn);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(grey_btn);
                            savePageText.setTextColor(grey_btn);
                        } else {
                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(icon_color);
                            addToHomeTxt.setTextColor(icon_color);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(icon_color);
                            copyText.setTextColor(icon_color);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(icon_color);
                            fullScreenText.setTextColor(icon_color);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(icon_color);
                            translateText.setTextColor(icon_color);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(icon_color);
                            savePageText.setTextColor(icon_color);
                        }

                        // In theme 5 the theme, sunglass and font icons are black, unlike themes 1
                        // to 4 where they are white.
                        themeIcon.setColorFilter(icon_color);
                        themeText.setTextColor(icon_color);

                        sunglassIcon.setColorFilter(icon_color);
                        sunglassText.setTextColor(icon_color);

                        fontMinusIcon.setColorFilter(icon_color);
                        fontRegularIcon.setColorFilter(icon_color);
                        fontPlusIcon.setColorFilter(icon_color);
                    }
                    else{
                        // Default theme, used for 0 and any unknown position, matches theme 5:
                        // grey_btn for muted actions in main menu mode, black otherwise.
                        int icon_color = getResources().getColor(R.color.black);
                        int grey_btn = getResources().getColor(R.color.grey_btn);
                        if (mainMenuMode){

                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(grey_btn);
                            addToHomeTxt.setTextColor(grey_btn);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(grey_btn);
                            copyText.setTextColor(grey_btn);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(grey_btn);
                            fullScreenText.setTextColor(grey_btn);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(grey_btn);
                            translateText.setTextColor(grey_btn);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(grey_btn);
                            savePageText.setTextColor(grey_btn);
                        }else{

                            addToHomeIcon.clearColorFilter();
                            addToHomeIcon.setColorFilter(icon_color);
                            addToHomeTxt.setTextColor(icon_color);

                            copyIcon.clearColorFilter();
                            copyIcon.setColorFilter(icon_color);
                            copyText.setTextColor(icon_color);

                            fullScreenIcon.clearColorFilter();
                            fullScreenIcon.setColorFilter(icon_color);
                            fullScreenText.setTextColor(icon_color);

                            translateIcon.clearColorFilter();
                            translateIcon.setColorFilter(icon_color);
                            translateText.setTextColor(icon_color);

                            savePageIcon.clearColorFilter();
                            savePageIcon.setColorFilter(icon_color);
                            savePageText.setTextColor(icon_color);

                        }

                        themeIcon.setColorFilter(icon_color);
                        themeText.setTextColor(icon_color);

                        sunglassIcon.setColorFilter(icon_color);
                        sunglassText.setTextColor(icon_color);

                        fontMinusIcon.setColorFilter(icon_color);
                        fontRegularIcon.setColorFilter(icon_color);
                        fontPlusIcon.setColorFilter(icon_color);

                    }

                    // Translate opens the activity's translate dialog before closing the menu, and
                    // does nothing in main menu mode.
                    translateLayout.setOnClickListener(v -> {
                if (mode_mainmenu){

                }else {
                    ((MainActivity) context).showTranslateDialog();
                    ((MainActivity) context).hideFragmentHost();
                }
            });

                    // Looked up in the fragment root v rather than in vg; its text is parsed as an
                    // integer, so it must hold digits only or parseInt throws
                    // NumberFormatException.
                    screenSizeText = v.findViewById(R.id.tv_men_2_screen_si);
                    // Check the screen size text
                    int screenSize = Integer.parseInt(screenSizeText.getText().toString());

                    // Switch statement to determine screen size category
                    switch (screenSize) {
                        // Recognised sizes are 720, 600 and 480; any other number uses the default
                        // border set. Each case parses themePositionText again to choose between
                        // plain and white borders.
                        case 720:
                            // themePositionText was set in the header from the same
                            // theme_position, so it holds a number from 0 to 5 here.
                            int themePos = Integer.parseInt(themePositionText.getText().toString());
                            // Themes 0 and 5 have black icons, so they take the plain border
                            // drawables; themes 1 to 4 have white icons and take the white
                            // variants. For example size 600 with theme 3 picks
                            // border_font_lefhand_600_white and its centre and right partners.
                            if (themePos == 0 || themePos == 5) {
                                reduceFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_lefhand_720));
                                normalFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_center_700));
                                increaseFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_righthand_700));
                            } else {
                                reduceFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_lefhand_720_white));
                                normalFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_center_700_white));
                                increaseFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_righthand_700_white));
                            }
                            break;

                        // Same rule as 720, using the 600 border set for the left, centre and
                        // right font buttons.
                        case 600:
                            int themePos2 = Integer.parseInt(themePositionText.getText().toString());
                            if (themePos2 == 0 || themePos2 == 5) {
                                reduceFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_lefhand_600));
                                normalFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_center_600));
                                increaseFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_righthand_600));
                            } else {
                                reduceFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_lefhand_600_white));
                                normalFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_center_600_white));
                                increaseFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_righthand_600_white));
                            }
                            break;

                        // Same rule again with the 480 set; each resource name here must match its
                        // drawable exactly, since the sets are not named alike.
                        case 480:
                            int themePos3 = Integer.parseInt(themePositionText.getText().toString());
                            if (themePos3 == 0 || themePos3 == 5) {
                                reduceFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_lefthand_480));
                                normalFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_center_480p));
                                increaseFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_righthand_480p));
                            } else {
                                reduceFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_lefthand_480_white));
                                normalFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_center_white_480));
                                increaseFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_righthand_white_480));
                            }
                            break;

                        // Any size not listed, such as 0 or 1080, falls back to the unsized border
                        // drawables.
                        default:
                            int themePos4 = Integer.parseInt(themePositionText.getText().toString());
                            if (themePos4 == 0 || themePos4 == 5) {
                                reduceFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_lefhand));
                                normalFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_center));
                                increaseFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_righthand));
                            } else {
                                reduceFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_lefhand_white));
                                normalFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_center_white));
                                increaseFontLayout.setBackground(getResources().getDrawable(R.drawable.border_font_righthand_white));
                            }
                            break;
                    }
                }

                // Page 0 (menu_one) holds bookmarks, downloads, history, offline pages, clear
                // data, ad blocker, desktop mode, no image, share, add bookmark, find in page and
                // print; its fields are filled only in this branch.
                if (position ==0){

                    bookmarkIcon = vg.findViewById(R.id.img_bookmark_con_1);
                    bookmarkText = vg.findViewById(R.id.tv_bookmark_con_1);
                    downloadsIcon = vg.findViewById(R.id.img_download_menu_one);
                    downloadsText = vg.findViewById(R.id.tv_downloads_menu_1);
                    historyIcon = vg.findViewById(R.id.img_history_menu_one);
                    historyText = vg.findViewById(R.id.tv_history_menu_one);
                    offlineIcon = vg.findViewById(R.id.img_offline_menu_one);
                    offlineText = vg.findViewById(R.id.txt_off_menu);
                    clearDataIcon = vg.findViewById(R.id.img_trash_menu_one);
                    clearDataText = vg.findViewById(R.id.tv_trash_menu_one);
                    adBlockerText = vg.findViewById(R.id.tv_adbloker);
                    desktopModeText = vg.findViewById(R.id.tv_deskopmode_menu_one);
                    adText = vg.findViewById(R.id.txt_ad_menu);
                    // The ad blocker label text is set in code to "Ad" each time the page is
                    // built.
                    adText.setText("Ad");
                    findText = vg.findViewById(R.id.tv_find_menu_one);
                    addBookmarkText = vg.findViewById(R.id.textView2);
                    pageText = vg.findViewById(R.id.textView11);
                    noImageIcon = vg.findViewById(R.id.img_no_image_menu_one);
                    noImageText = vg.findViewById(R.id.tv_no_image);

                    shareIcon = vg.findViewById(R.id.img_m_1_share);
                    // This black tint is temporary: the theme switch at the end of this branch
                    // clears it and applies the theme colour.
                    shareIcon.setColorFilter(getResources().getColor(R.color.black));
                    shareText = vg.findViewById(R.id.txt_m_1_share);
                    // The ad blocker icon and its tile use the ids inco_immg and con_inco; the
                    // tint and the toggle listener below rely on these lookups.
                    adBlockerIcon = vg.findViewById(R.id.inco_immg);
                    bookmarkIcon = vg.findViewById(R.id.img_bookmark_con_1);
                    bookmarkText = vg.findViewById(R.id.tv_bookmark_con_1);



                    // Three status lights: green means the feature is on, red means off, each set
                    // once from its stored flag when the page is built.
                    noImageLight = vg.findViewById(R.id.light_no_image);
                    adBlockerLight = vg.findViewById(R.id.light_ad_blocker);
                    desktopModeLight = vg.findViewById(R.id.light_desktopmode);

                    // Ad blocker state lives in the default shared preferences under
                    // ad_blocker_status, not in the "pref" file, matching where its click listener
                    // writes.
                    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(vg.getContext());
                    boolean status = defaultPrefs.getBoolean("ad_blocker_status",false);
                    if (status){
                        adBlockerLight.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.green_icon));
                    }else{
                        adBlockerLight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red_icon));
                    }

                    // no_image_status is read from the private "pref" file; a missing key counts
                    // as off.
                    boolean status2 = prefs.getBoolean("no_image_status",false);
                    if (status2){
                        noImageLight.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.green_icon));
                    }else{
                        noImageLight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red_icon));
                    }


                    // Snapshot for page 0's listeners, taken separately from page 1's, so the two
                    // pages can hold different values if the flag changes between their builds.
                    boolean mode_mainmenu = prefs.getBoolean("mode_mainmenu", false);
                    addBookmarkIcon = vg.findViewById(R.id.img_add_bookmark_menu_one);
                    pageIcon = vg.findViewById(R.id.imageView10);
                    // Like shareIcon, pageIcon gets a black filter here that the theme switch
                    // later replaces.
                    pageIcon.setColorFilter(getResources().getColor(R.color.black));
                    findIcon = vg.findViewById(R.id.img_find_menu_one);
                    // The find icon image is replaced before tinting, so the drawable given to
                    // this view in the layout is never shown.
                    findIcon.setImageResource(R.drawable.findinpage_vector);
                    desktopModeIcon = vg.findViewById(R.id.img_desktop_mode);
                    shareLayout = vg.findViewById(R.id.con_share);
                    // Share and the other guarded tiles below (add bookmark, find in page, print)
                    // do nothing while mode_mainmenu was true at build time; bookmarks, downloads,
                    // history, offline, clear data, ad blocker, desktop mode and no image always
                    // respond.
                    shareLayout.setOnClickListener(view -> {
                if (mode_mainmenu){

                }else{
                    ((MainActivity) view.getContext()).sharePage();
                    ((MainActivity) view.getContext()).hideFragmentHost();
                }
            });
                    noImageLayout = vg.findViewById(R.id.con_no_image);

                    adBlockerLayout = vg.findViewById(R.id.con_inco);
                    adBlockerLayout.setOnClickListener(view -> {
                // Toggle for ad_blocker_status in the default shared preferences. Unlike the
                // sunglass switch, the light is updated at once in both branches and a short toast
                // reports the new state before the menu closes.
                SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(vg.getContext());
                boolean blocked = preferences.getBoolean("ad_blocker_status",false);
                // When the blocker was on, the light turns red before the preference is cleared;
                // in the other branch the write comes first. Either order leaves the same stored
                // value and light.
                if (blocked){
                    adBlockerLight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red_icon));
                    SharedPreferences.Editor edit =preferences.edit();
                    edit.putBoolean("ad_blocker_status",false);
                    edit.apply();
                    showToast("Ad blocker disabled");
                    ((MainActivity) view.getContext()).hideFragmentHost();
                }else {
                    SharedPreferences.Editor edit =preferences.edit();
                    edit.putBoolean("ad_blocker_status",true);
                    edit.apply();
                    showToast("Ad blocker enabled");
                    adBlockerLight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.green_icon));
                    ((MainActivity) view.getContext()).hideFragmentHost();
                }
            });

                    // Clear data closes the menu first and then asks the activity for its clear
                    // data dialog.
                    clearDataLayout = vg.findViewById(R.id.con_clear_data);
                    clearDataLayout.setOnClickListener(view -> {
                ((MainActivity) view.getContext()).hideFragmentHost();
                ((MainActivity) view.getContext()).showClearDataDialog();
            });

                    addBookmarkIcon = vg.findViewById(R.id.img_add_bookmark_menu_one);
                    addBookmarkLayout = vg.findViewById(R.id.con_addbookmark);
                    // Adds a bookmark for the active tab: title, URL and favicon bytes are read
                    // from the activity before the menu is hidden, then a new BookmarkDbHelper is
                    // opened, one PageRecord inserted and the helper closed, on every tap. The
                    // toast shows the R.string.ok text.
                    addBookmarkLayout.setOnClickListener(view -> {
                        if (mode_mainmenu){

                        }else{
                            String title = ((MainActivity) view.getContext()).getCurrentPageTitle();
                            String link = ((MainActivity) view.getContext()).getActiveTabUrl();
                            ((MainActivity) view.getContext()).hideFragmentHost();
                            // The helper is created per tap and closed right after its single
                            // insert, so the fragment keeps no database handle between taps.
                            BookmarkDbHelper helper = new BookmarkDbHelper(view.getContext());
                            PageRecord item = new PageRecord(title, link, ((MainActivity) view.getContext()).getCurrentFaviconBytes());
                            helper.insert(item);
                            helper.close();
                            showToast(getResources().getString(R.string.ok));
                        }

                    });
                    findInPageLayout = vg.findViewById(R.id.con_find_in_page);
                    bookmarksLayout = vg.findViewById(R.id.con_bookmarks);
                    // Bookmarks, downloads, offline pages and history each hide the menu and then
                    // open their screen through the activity, with no main menu mode check.
                    bookmarksLayout.setOnClickListener(view -> {
                ((MainActivity) view.getContext()).hideFragmentHost();
                ((MainActivity) view.getContext()).showBookmarks();
            });
                    desktopModeLayout = vg.findViewById(R.id.con_desktop_mode);
                    printLayout = vg.findViewById(R.id.con_print_page);
                    offlineLayout = vg.findViewById(R.id.con_offline);
                    downloadsLayout = vg.findViewById(R.id.con_downoads);
                    downloadsLayout.setOnClickListener(view -> {
                ((MainActivity) view.getContext()).hideFragmentHost();
                ((MainActivity) view.getContext()).showDownloads();
            });

                    // Find in page shows the find bar before hiding the menu, the reverse of the
                    // order most tiles use.
                    findInPageLayout.setOnClickListener(view -> {
                if (mode_mainmenu){

                }else{
                    ((MainActivity) view.getContext()).showFindInPage();
                    ((MainActivity) view.getContext()).hideFragmentHost();
                }
            });
                    offlineLayout.setOnClickListener(view -> {
                ((MainActivity) view.getContext()).hideFragmentHost();
                ((MainActivity) view.getContext()).showOfflinePages();
            });
                    historyLayout = vg.findViewById(R.id.con_history);
                    historyLayout.setOnClickListener(view -> {
                ((MainActivity) view.getContext()).hideFragmentHost();
                ((MainActivity) view.getContext()).showHistory();
            });
                    // Print is guarded by main menu mode like share; otherwise the menu hides and
                    // then printCurrentPage runs.
                    printLayout.setOnClickListener(view -> {
                if (mode_mainmenu) {
                } else {
                    ((MainActivity) view.getContext()).hideFragmentHost();
                    ((MainActivity) view.getContext()).printCurrentPage();
                }
            });

                    boolean speed_enable = prefs.getBoolean("SPEEDMODE", false);
                    boolean no_image_enable = prefs.getBoolean("NOIMAGE", false);
                    boolean night_mode = prefs.getBoolean("NIGHTMODE", false);
                    boolean desktop_mode = prefs.getBoolean("DESKTOP_MODE", false);

                    // Light reflects DESKTOP_MODE from "pref". When off, the icon is also set to
                    // desktop_vector; when on, the icon keeps the drawable from the layout.
                    if (desktop_mode) {
                        desktopModeLight.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.green_icon));
                    } else {
                        desktopModeIcon.setImageResource(R.drawable.desktop_vector);
                        desktopModeLight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red_icon));
                    }
                    prefsEditor = prefs.edit();
                    prefsEditor.apply();
                    // Reads DESKTOP_MODE fresh from "pref" on every tap rather than from a
                    // snapshot, so repeated taps alternate between the two modes without the page
                    // being rebuilt.
                    desktopModeLayout.setOnClickListener(view1 -> {
                // Context of the tapped view, used for the preferences and, inside the delayed
                // tasks, for the MainActivity casts.
                Context mContext = view1.getContext();
                SharedPreferences preferences = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
                boolean isDesktopModeEnabled = preferences.getBoolean("DESKTOP_MODE", false);
                SharedPreferences.Editor editor = preferences.edit();

                // Exactly one of the two blocks runs, because the second tests the negation of the
                // same local value, which was read before either block writes the preference.
                if (isDesktopModeEnabled) {
                    desktopModeIcon.setImageResource(R.drawable.desktop_vector);
                    desktopModeLight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red_icon));
                    editor.putBoolean("DESKTOP_MODE", false);
                    editor.apply();
                    // The user agent switch and menu hide are posted to the main looper with a 90
                    // ms delay, so the light and stored flag change first and the activity work
                    // runs on a later main-thread pass.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        ((MainActivity) view1.getContext()).useMobileUserAgent();
                        ((MainActivity) view1.getContext()).hideFragmentHost();
                    }, 90);
                }

                // Turning desktop mode on stores true and shows the green light; the icon image is
                // left as it is, while the off branch resets it to desktop_vector.
                if (!isDesktopModeEnabled) {
                    desktopModeLight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.green_icon));
                    editor.putBoolean("DESKTOP_MODE", true);
                    editor.apply();
                    // Same 90 ms delayed post as the off branch, on a new Handler bound to the
                    // main looper, this time switching to the desktop user agent.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        ((MainActivity) view1.getContext()).useDesktopUserAgent();
                        ((MainActivity) view1.getContext()).hideFragmentHost();
                    }, 90);
                }
            });

                    // No image always calls the activity toggle and closes the menu; this click
                    // neither reads nor writes a flag in the fragment.
                    noImageLayout.setOnClickListener(view -> {
                toggleNoImage();
                ((MainActivity) view.getContext()).hideFragmentHost();
            });

                    // Get the current theme position from SharedPreferences
                    SharedPreferences themePrefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                    // Theme tinting for page 0 runs last in this branch, so it overrides the
                    // temporary black filters set on shareIcon and pageIcon above.
                    int themePosition = themePrefs.getInt("theme_position", 0);

                    // Colors to be applied based on the theme position
                    int grey_ads = getResources().getColor(R.color.grey_ads);
                    // All five colours are resolved once up front, though each theme case uses
                    // only some of them.
                    int white = getResources().getColor(R.color.white);
                    int black = getResources().getColor(R.color.black);
                    int icon_color = getResources().getColor(R.color.icon_color);
                    int grey_btn = getResources().getColor(R.color.grey_btn);

                    // Colour scheme per case: 1 uses grey_ads for muted items and white elsewhere;
                    // 2 and 3 use icon_color and white; 4 uses black and white; 5 and default use
                    // grey_btn and black. Muted items are pageIcon, shareIcon, findIcon and
                    // addBookmarkIcon with their labels, and only while mode_mainmenu is true.
                    switch (themePosition) {
                        case 1:
                            // Theme position 1
                            if (mode_mainmenu) {
                                // clearColorFilter before each setColorFilter removes the earlier
                                // black filter on pageIcon and shareIcon before the theme colour
                                // goes on.
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(grey_ads);
                                pageText.setTextColor(grey_ads);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(grey_ads);
                                shareText.setTextColor(grey_ads);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(grey_ads);
                                findText.setTextColor(grey_ads);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(grey_ads);
                                addBookmarkText.setTextColor(grey_ads);
                            } else {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(white);
                                pageText.setTextColor(white);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(white);
                                shareText.setTextColor(white);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(white);
                                findText.setTextColor(white);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(white);
                                addBookmarkText.setTextColor(white);
                            }
                            // Items that stay active in main menu mode get one colour regardless
                            // of the mode flag.
                            bookmarkIcon.setColorFilter(white);
                            bookmarkText.setTextColor(white);
                            historyIcon.setColorFilter(white);
                            historyText.setTextColor(white);
                            downloadsIcon.setColorFilter(white);
                            downloadsText.setTextColor(white);
                            adBlockerIcon.setColorFilter(white);
                            adBlockerText.setTextColor(white);
                            adText.setTextColor(white);
                            desktopModeIcon.setColorFilter(white);
                            desktopModeText.setTextColor(white);
                            clearDataIcon.setColorFilter(white);
                            clearDataText.setTextColor(white);
                            offlineIcon.setColorFilter(white);
                            offlineText.setTextColor(white);
                            noImageIcon.setColorFilter(white);
                            noImageText.setTextColor(white);
                            break;

                        // Themes 2 and 3 produce the same colours on this page, as they do on page
                        // 1.
                        case 2:
                            // Theme position 2
                            if (mode_mainmenu) {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(icon_color);
                                pageText.setTextColor(icon_color);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(icon_color);
                                shareText.setTextColor(icon_color);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(icon_color);
                                findText.setTextColor(icon_color);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(icon_color);
                                addBookmarkText.setTextColor(icon_color);
                            } else {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(white);
                                pageText.setTextColor(white);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(white);
                                shareText.setTextColor(white);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(white);
                                findText.setTextColor(white);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(white);
                                addBookmarkText.setTextColor(white);
                            }
                            bookmarkIcon.setColorFilter(white);
                            bookmarkText.setTextColor(white);
                            historyIcon.setColorFilter(white);
                            historyText.setTextColor(white);
                            downloadsIcon.setColorFilter(white);
                            downloadsText.setTextColor(white);
                            adBlockerIcon.setColorFilter(white);
                            adBlockerText.setTextColor(white);
                            adText.setTextColor(white);
                            desktopModeIcon.setColorFilter(white);
                            desktopModeText.setTextColor(white);
                            clearDataIcon.setColorFilter(white);
                            clearDataText.setTextColor(white);
                            offlineIcon.setColorFilter(white);
                            offlineText.setTextColor(white);
                            noImageIcon.setColorFilter(white);
                            noImageText.setTextColor(white);
                            break;

                        case 3:
                            // Theme position 3
                            if (mode_mainmenu) {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(icon_color);
                                pageText.setTextColor(icon_color);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(icon_color);
                                shareText.setTextColor(icon_color);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(icon_color);
                                findText.setTextColor(icon_color);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(icon_color);
                                addBookmarkText.setTextColor(icon_color);
                            } else {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(white);
                                pageText.setTextColor(white);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(white);
                                shareText.setTextColor(white);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(white);
                                findText.setTextColor(white);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(white);
                                addBookmarkText.setTextColor(white);
                            }
                            bookmarkIcon.setColorFilter(white);
                            bookmarkText.setTextColor(white);
                            historyIcon.setColorFilter(white);
                            historyText.setTextColor(white);
                            downloadsIcon.setColorFilter(white);
                            downloadsText.setTextColor(white);
                            adBlockerIcon.setColorFilter(white);
                            adBlockerText.setTextColor(white);
                            adText.setTextColor(white);
                            desktopModeIcon.setColorFilter(white);
                            desktopModeText.setTextColor(white);
                            clearDataIcon.setColorFilter(white);
                            clearDataText.setTextColor(white);
                            offlineIcon.setColorFilter(white);
                            offlineText.setTextColor(white);
                            noImageIcon.setColorFilter(white);
                            noImageText.setTextColor(white);
                            break;

                        // Theme 4 uses black as its muted colour on page 0, matching page 1.
                        case 4:
                            // Theme position 4
                            if (mode_mainmenu) {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(black);
                                pageText.setTextColor(black);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(black);
                                shareText.setTextColor(black);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(black);
                                findText.setTextColor(black);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(black);
                                addBookmarkText.setTextColor(black);
                            } else {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(white);
                                pageText.setTextColor(white);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(white);
                                shareText.setTextColor(white);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(white);
                                findText.setTextColor(white);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(white);
                                addBookmarkText.setTextColor(white);
                            }
                            bookmarkIcon.setColorFilter(white);
                            bookmarkText.setTextColor(white);
                            historyIcon.setColorFilter(white);
                            historyText.setTextColor(white);
                            downloadsIcon.setColorFilter(white);
                            downloadsText.setTextColor(white);
                            adBlockerIcon.setColorFilter(white);
                            adBlockerText.setTextColor(white);
                            adText.setTextColor(white);
                            desktopModeIcon.setColorFilter(white);
                            desktopModeText.setTextColor(white);
                            clearDataIcon.setColorFilter(white);
                            clearDataText.setTextColor(white);
                            offlineIcon.setColorFilter(white);
                            offlineText.setTextColor(white);
                            noImageIcon.setColorFilter(white);
                            noImageText.setTextColor(white);
                            break;

                        // Theme 5 matches the default case colour for colour: grey_btn for the
                        // muted items and black for the rest.
                        case 5:
                            // Theme position 5
                            if (mode_mainmenu) {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(grey_btn);
                                pageText.setTextColor(grey_btn);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(grey_btn);
                                shareText.setTextColor(grey_btn);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(grey_btn);
                                findText.setTextColor(grey_btn);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(grey_btn);
                                addBookmarkText.setTextColor(grey_btn);
                            } else {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(black);
                                pageText.setTextColor(black);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(black);
                                shareText.setTextColor(black);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(black);
                                findText.setTextColor(black);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(black);
                                addBookmarkText.setTextColor(black);
                            }
                            bookmarkIcon.setColorFilter(black);
                            bookmarkText.setTextColor(black);
                            historyIcon.setColorFilter(black);
                            historyText.setTextColor(black);
                            downloadsIcon.setColorFilter(black);
                            downloadsText.setTextColor(black);
                            adBlockerIcon.setColorFilter(black);
                            adBlockerText.setTextColor(black);
                            adText.setTextColor(black);
                            desktopModeIcon.setColorFilter(black);
                            desktopModeText.setTextColor(black);
                            clearDataIcon.setColorFilter(black);
                            clearDataText.setTextColor(black);
                            offlineIcon.setColorFilter(black);
                            offlineText.setTextColor(black);
                            noImageIcon.setColorFilter(black);
                            noImageText.setTextColor(black);
                            break;

                        // Covers 0 and any stored number outside 1 to 5, the same set that the
                        // header draws with round_bg.
                        default:
                            // Default theme
                            if (mode_mainmenu) {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(grey_btn);
                                pageText.setTextColor(grey_btn);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(grey_btn);
                                shareText.setTextColor(grey_btn);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(grey_btn);
                                findText.setTextColor(grey_btn);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(grey_btn);
                                addBookmarkText.setTextColor(grey_btn);
                            } else {
                                pageIcon.clearColorFilter();
                                pageIcon.setColorFilter(black);
                                pageText.setTextColor(black);
                                shareIcon.clearColorFilter();
                                shareIcon.setColorFilter(black);
                                shareText.setTextColor(black);
                                findIcon.clearColorFilter();
                                findIcon.setColorFilter(black);
                                findText.setTextColor(black);
                                addBookmarkIcon.clearColorFilter();
                                addBookmarkIcon.setColorFilter(black);
                                addBookmarkText.setTextColor(black);
                            }
                            bookmarkIcon.setColorFilter(black);
                            bookmarkText.setTextColor(black);
                            historyIcon.setColorFilter(black);
                            historyText.setTextColor(black);
                            downloadsIcon.setColorFilter(black);
                            downloadsText.setTextColor(black);
                            adBlockerIcon.setColorFilter(black);
                            adBlockerText.setTextColor(black);
                            adText.setTextColor(black);
                            desktopModeIcon.setColorFilter(black);
                            desktopModeText.setTextColor(black);
                            clearDataIcon.setColorFilter(black);
                            clearDataText.setTextColor(black);
                            offlineIcon.setColorFilter(black);
                            offlineText.setTextColor(black);
                            noImageIcon.setColorFilter(black);
                            noImageText.setTextColor(black);
                            break;
                    }
                }


                // The inflated page is returned as the key object that isViewFromObject compares
                // and destroyItem removes.
                return vg;
            }

            @Override
            public void destroyItem(@androidx.annotation.NonNull ViewGroup container, int position,@androidx.annotation.NonNull  Object object) {
                // Removes the page view passed back as the key object; the fragment's fields keep
                // pointing at the detached views until the page is built again.
                container.removeView((View)object);
            }
        });
        // Dot indicator under the pager; passing true for autoRefresh makes the TabLayout rebuild
        // its tabs when the adapter's data changes.
        TabLayout tabLayout = v.findViewById(R.id.dots);
         tabLayout.setupWithViewPager(menuPager,true);

       // The arrow down control only closes the menu.
       arrowDownLayout = v.findViewById(R.id.con_arrowdown);
        arrowDownLayout.setOnClickListener(view -> {
            ((MainActivity) view.getContext()).hideFragmentHost();
        });
        settingsLayout = v.findViewById(R.id.con_settings);
        powerLayout = v.findViewById(R.id.con_power);
        // Power ends the activity with finish rather than just hiding the menu.
        powerLayout.setOnClickListener(v2 -> {
            ((MainActivity) v2.getContext()).finish();
        });
        // The header close icon does the same as power and finishes the activity.
        closeIcon.setOnClickListener(v2 -> {
            ((MainActivity)v2.getContext()).finish();
        });
        // Settings closes the menu before opening the settings screen through the activity.
        settingsLayout.setOnClickListener(view -> {
            ((MainActivity) view.getContext()).hideFragmentHost();
            ((MainActivity) view.getContext()).showSettings();
        });

        // dismissLayout and the main menu container both only hide the menu host when tapped.
        dismissLayout = v.findViewById(R.id.rel_dismiss);

        mainMenuLayout.setOnClickListener(v2 -> {
            ((MainActivity) v2.getContext()).hideFragmentHost();
        });


        dismissLayout.setOnClickListener(v2 -> {
            ((MainActivity) v2.getContext()).hideFragmentHost();
        });
        // The root goes back to the FragmentManager; page fields are filled only once the
        // ViewPager builds its pages, so code run right after this return should not rely on them.
        return v;
    }
}
