package com.zaltatro.ringtone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would here: the server stand-in, then the launcher activity; waits
 * for the home screen's data, prints the texts on screen and writes target/home.png.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        RingtoneLauncherActivity activity = Robolectric.buildActivity(RingtoneLauncherActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TestSupport.idleUntil(() -> {
            ListView list = root.findViewById(com.zaltatro.android.R.id.besthot_listview);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 2;
        });
        System.out.println("== home screen ==");
        for (String text : TestSupport.texts(root)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
