/*
 * Lists this package's launcher activities, picks the first one, or the first whose class name
 * ends with "." plus the section property, and starts it through AppHost. It then prints the
 * toolbar title, the texts of the laid-out recycler rows and the state of the music controls.
 * Finally it draws the window's decor view into a bitmap and writes it as a PNG under target. The
 * helpers shown and texts only read views.
 */
package com.ElnoBex.djmundur.alonalon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app in its host: the manifest's first MAIN/LAUNCHER activity, or the one named by
 * -Dsection=Audio5438NN, as the Android launcher does. It lets the section settle, prints what
 * the screen shows and writes a picture of it to target/&lt;section&gt;.png. The plain test command
 * does not run it; run it with the stand-in server running:
 * mvn -q test -Dtest=LaunchApp -Dsection=Audio543868
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        // Only activities of this package that declare both MAIN and LAUNCHER come back, so each
        // printed entry is one the home screen would list.
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0);
        // With no property set, wanted is empty and the loop below takes the first entry.
        String wanted = System.getProperty("section", "");
        String name = null;
        for (ResolveInfo entry : entries) {
            System.out.println("launcher entry: " + entry.activityInfo.name);
            // The null check keeps the first match, while the loop still prints every entry.
            // Matching on "." + wanted means wanted "Audio543868" does not pick a class named
            // XAudio543868.
            if ((name == null) && (wanted.isEmpty() || entry.activityInfo.name.endsWith("." + wanted))) {
                name = entry.activityInfo.name;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("no launcher entry " + wanted);
        }
        // Class.forName loads the manifest name from the classpath, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Activity activity = host.launch(Class.forName(name).asSubclass(Activity.class)).get();

        System.out.println("started: " + name);
        // The cast and getTitle assume an AppCompatActivity with a support action bar set;
        // otherwise this line throws.
        System.out.println("toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as children are printed, not every adapter item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("row " + i + ": " + texts(rows.getChildAt(i)));
        }
        View controls = activity.findViewById(R.id.music_controls);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        System.out.println("controls: " + texts(controls) + " | play " + shown(activity, R.id.play) + ", pause "
                + shown(activity, R.id.pause) + ", seek bar " + seekBar.getProgress() + "/" + seekBar.getMax()
                + (seekBar.isEnabled() ? "" : " (disabled)"));

        View screen = activity.getWindow().getDecorView();
        // The size is the decor view's laid-out size, and createBitmap throws
        // IllegalArgumentException if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The simple class name becomes the file name, e.g.
        // com.ElnoBex.djmundur.alonalon.Audio543868 gives target/Audio543868.png. The target
        // directory must already exist.
        File picture = new File("target", name.substring(name.lastIndexOf('.') + 1) + ".png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + picture.getAbsolutePath());
        // If any earlier step throws, shutDown is not reached.
        host.shutDown();
    }

    private static String shown(Activity activity, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both report hidden.
        return (activity.findViewById(id).getVisibility() == View.VISIBLE) ? "shown" : "hidden";
    }

    /** The texts of the shown text views under view, joined by " / ". */
    private static String texts(View view) {
        // A hidden group drops its whole subtree, even children that are themselves marked
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView's own text is returned as it is, empty or not; Buttons are TextViews, so
        // their labels count.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    // The separator goes only between non-empty texts, e.g. children "Play", ""
                    // and "0:00" give "Play / 0:00".
                    text.append((text.length() > 0) ? " / " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
