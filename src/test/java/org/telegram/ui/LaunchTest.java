/*
 * Launches the default test app and checks that the chat list shows the name of each dialog the
 * messages controller holds, followed by the entry rows in a fixed order; it then lays the window
 * out at a fixed size and writes a PNG of it.
 */
package org.telegram.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.TestWorld;
import org.telegram.tgnet.TLRPC;

/** The start: the chat list with the entry rows; also what the README's start command runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void startShowsChatsAndEntries() throws Exception {
        LaunchActivity activity = TestWorld.launchDefault();
        View root = activity.getWindow().getDecorView();
        String shown = TestWorld.texts(root);
        System.out.println("screen>\n" + shown);
        for (TLRPC.Dialog dialog : MessagesController.getInstance(0).getAllDialogs()) {
            // The name must be followed by a newline, so a name that only begins a longer line of
            // text does not count as shown.
            assertTrue(shown, shown.contains(DialogObject.getName(0, dialog.id) + "\n"));
        }
        // The entry rows must appear one after another in exactly this order.
        assertTrue(shown, shown.contains("Modules\nProxy hub\nPrivacy locks\nMessage requests\nProtected notifications\n"
                + "Typing privacy\nReminders\nAutomation rules\nTwo-step verification"));
        // Measuring and laying out with exact sizes before drawing makes the window paint at
        // 1080×2200; without this, draw would use whatever size the views last had.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target directory does not exist.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot> " + file.getAbsolutePath());
    }
}
