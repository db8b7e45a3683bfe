package com.lanvovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvovel.forms.BackgroundLocationPrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import fargosystems.otg.R;

/**
 * The start command (see README): launches Main as a host would, answers each screen as a user
 * who declines the system requests would, and writes a PNG of each screen it reaches to
 * target/screens. It stops at the first screen of the app that waits for the user's input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        int shot = 0;
        for (Intent intent = Host.next(main); intent != null; intent = Host.next(main)) {
            if (intent.getComponent() == null) {
                // a system screen (battery optimisation, location settings): declined
                System.out.println("system request " + intent.getAction() + ": declined");
                shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
                continue;
            }
            Activity screen = Host.open(intent);
            File png = save(screen, ++shot);
            System.out.println(screen.getClass().getSimpleName() + " -> " + png);
            if (!(screen instanceof BackgroundLocationPrompt)) {
                break;
            }
            Host.click(screen, R.id.cmdDenyBackgroundLocation);
            Host.returnResult(main, intent, screen);
            if (shadowOf(main).getLastRequestedPermission() != null) {
                String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
                System.out.println("permissions asked: " + String.join(", ", asked) + ": denied");
                int[] denied = new int[asked.length];
                java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
                main.onRequestPermissionsResult(1, asked, denied);
            }
        }
    }

    private static File save(Activity screen, int number) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", number + "-" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
