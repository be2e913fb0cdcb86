/*
 * A Robolectric test that finds every activity matching this package's launcher intent, expects
 * exactly two, and starts each one through its lifecycle with that intent. It then walks each
 * window's view tree, collects the text of every shown TextView, prints the list, and checks that
 * it includes the three track titles and the Favourites label.
 */
package com.bravato.jaiponggagakmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Starts each launcher activity from the manifest's launcher intent and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void eachLauncherShowsTheTracks() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Two launcher entries are expected, so adding or removing one in the manifest fails here
        // first.
        assertEquals(2, screens.size());
        for (ResolveInfo screen : screens) {
            Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName,
                    screen.activityInfo.name);
            // setup runs create, start, postCreate, resume and visible, so the views exist as a
            // user would see them.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            List<String> texts = new ArrayList<String>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println(screen.activityInfo.name + " shows " + texts);
            assertEquals(true, texts.containsAll(java.util.Arrays.asList(
                    "Jaipong 1", "Jaipong 2", "Gagak 3", "Favourites")));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false for a hidden view or one inside a hidden parent, so only visible text
        // counts, while the recursion still visits every group.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
