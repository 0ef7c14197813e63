/*
 * Builds a six-item options menu and carries out whichever item the user picks, on behalf of any
 * Activity that forwards its menu callbacks here. An Activity calls onCreateMenu from
 * onCreateOptionsMenu and passes each selection to onOptionsItemSelected together with itself.
 * Each handler then works only through that Activity: it starts an activity, shows a dialog, or
 * opens the search UI. An item id outside the six declared here falls to the default branch and
 * does nothing, so the caller can still handle its own items.
 */
package org.brasazo.ringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

public class MenuManager {
    /**
     * The ids are consecutive offsets from Menu.FIRST, and the same constants are used both when
     * the items are added and in the dispatch switch. Changing one id without the other leaves
     * that item dead.
     */
    private static final int MENU_SETTING = Menu.FIRST;
    private static final int MENU_SEARCH = Menu.FIRST + 1;
    private static final int MENU_WEB = Menu.FIRST + 2;
    private static final int MENU_MORE = Menu.FIRST + 3;
    private static final int MENU_ABOUT = Menu.FIRST + 4;
    private static final int MENU_EXIT = Menu.FIRST + 5;

    /**
     * Every item is added with Menu.NONE as both group and order, so the items appear in the order
     * of these calls.
     */
    public static void onCreateMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTING, Menu.NONE, R.string.setting)
                .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search)
                .setIcon(android.R.drawable.ic_menu_search);
        menu.add(Menu.NONE, MENU_WEB, Menu.NONE, R.string.web)
                .setIcon(android.R.drawable.ic_menu_view);
        menu.add(Menu.NONE, MENU_MORE, Menu.NONE, R.string.more)
                .setIcon(android.R.drawable.ic_menu_more);
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about)
                .setIcon(android.R.drawable.ic_menu_help);
        menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.exit)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    }

    /**
     * Returns nothing, so the calling Activity must still choose its own return value for the
     * framework. Mp3 does this by calling super afterwards.
     */
    public static void onOptionsItemSelected(final Activity context, MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SETTING:
            settingClick(context);
            break;
        case MENU_SEARCH:
            searchClick(context);
            break;
        case MENU_WEB:
            webClick(context);
            break;
        case MENU_MORE:
            moreClick(context);
            break;
        case MENU_ABOUT:
            aboutClick(context);
            break;
        case MENU_EXIT:
            exitClick(context);
            break;
        default:
            break;
        }
    }

    /**
     * Only the positive button acts. Cancel has an empty listener, so the dialog just closes and
     * the Activity keeps running.
     */
    public static void exitClick(final Activity context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.exit)
                .setMessage(R.string.are_you_sure_to_exit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Result code EXIT matches the request code Mp3 uses for child screens, so
                        // a parent receiving it in onActivityResult can close itself too.
                        context.setResult(ExitManager.EXIT);
                        context.finish();
                        // Runs after setResult and finish, and ends the whole process rather than
                        // only this Activity.
                        System.exit(0);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Reads the app label and version name of the app's own package. If either lookup throws,
     * including a failed cast of the label to String, it returns without showing any dialog.
     */
    public static void aboutClick(final Activity context) {
        PackageManager packageManager = context.getPackageManager();
        // Get current version name
        String appName, currentVersionName;
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appName = (String) packInfo.applicationInfo.loadLabel(packageManager);
        } catch (Exception e) {
            return;
        }
        currentVersionName = packInfo.versionName;
        // The about_info string is formatted with two arguments in this order: the app name, then
        // the version name.
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.about).setMessage(
                String.format(context.getString(R.string.about_info), appName, currentVersionName))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Tries the market URI first. If no installed app can handle it, startActivity throws
     * ActivityNotFoundException and the same VIEW action is retried with the web address in the
     * catch block.
     */
    private static void moreClick(Activity context) {
        try {
            Uri uri = Uri.parse("market://search?q=pub:ringtones.example");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("http://ringtones.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the address with whatever app handles an ACTION_VIEW on an http URI, usually the
     * browser.
     */
    private static void webClick(Activity context) {
    	Uri uri = Uri.parse("http://www.musicsite.example/mobile/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
    }

    /**
     * Uses the Activity's own onSearchRequested, so the search button in Mp3 and this menu item
     * behave the same way.
     */
    public static void searchClick(Activity context) {
        context.onSearchRequested();
    }

    /**
     * Starts PreferencePage as a normal child of the calling Activity, with no result expected.
     */
    public static void settingClick(Activity context) {
        Intent intent = new Intent(context, PreferencePage.class);
        context.startActivity(intent);
    }
}
