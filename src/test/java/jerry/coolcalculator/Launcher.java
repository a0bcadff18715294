package jerry.coolcalculator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jerry.coolcalculator.view.ButtonGridLayout;

/**
 * The start, not a test: runs the real MainActivity under Robolectric, the app's host here, taps
 * the keypad keys given in -Dkeys, prints the input and the result and saves a picture of the
 * window as target/screen.png. The plain test run leaves it out; -Dtest=Launcher runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String key : System.getProperty("keys", "").trim().split("\\s+"))
            if (!key.isEmpty())
                press(activity, key);
        System.out.println("input:  " + activity.getInputText());
        System.out.println("result: " + ((TextView) activity.findViewById(R.id.text_result)).getText());

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * Taps the keypad key with this label, then lets its calculation finish and the UI show it.
     */
    static void press(MainActivity activity, String label) throws InterruptedException {
        ViewGroup keypad = findKeypad(activity.getWindow().getDecorView());
        for (int i = 0; i < keypad.getChildCount(); i++) {
            if (((TextView) keypad.getChildAt(i)).getText().toString().equals(label)) {
                keypad.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no key " + label);
    }

    /**
     * Waits for the running calculation, then runs what it posted to the main looper.
     */
    static void settle() throws InterruptedException {
        Thread thread = MainActivity.calcThread;
        if (thread != null)
            thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ButtonGridLayout findKeypad(View view) {
        if (view instanceof ButtonGridLayout)
            return (ButtonGridLayout) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ButtonGridLayout found = findKeypad(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
