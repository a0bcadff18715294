/*
 * Drives the real MainActivity under Robolectric by tapping keypad keys, grid items, menu items
 * and dialog buttons, then checks the input, the result text and its colour, snackbars, dialogs,
 * stored preferences and started intents. Each test gets a fresh activity from start(), with the
 * output base reset to 10. Key taps go through Launcher.press, which joins MainActivity.calcThread
 * and idles the main looper, so assertions see finished results; direct edits of editText call
 * settle() for the same reason. AboutActivity is built from the intents that the menu starts.
 */
package jerry.coolcalculator;

import static jerry.coolcalculator.Launcher.findKeypad;
import static jerry.coolcalculator.Launcher.press;
import static jerry.coolcalculator.Launcher.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jerry.coolcalculator.engine.Constants;
import jerry.coolcalculator.engine.NumericValue;
import jerry.coolcalculator.fragment.ConstantsFragment;
import jerry.coolcalculator.fragment.FunctionsFragment;
import jerry.coolcalculator.view.TabGroup;

/**
 * Jobs 1 to 9 through MainActivity and AboutActivity as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private TextView result;

    @Before
    public void start() {
        // NumericValue's base is static and outlives each activity, so it is reset before the
        // activity shows its first result.
        NumericValue.setBase(10);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        result = activity.findViewById(R.id.text_result);
    }

    /**
     * Each press settles its calculation before the next key, so every intermediate result is
     * ready.
     */
    private void type(String... keys) throws InterruptedException {
        for (String key : keys)
            press(activity, key);
    }

    /**
     * Keys are found by their position among the keypad's children, so the tests depend on the
     * keypad's layout order.
     */
    private View key(int index) {
        return findKeypad(activity.getWindow().getDecorView()).getChildAt(index);
    }

    /**
     * The page's root view is its GridView; an AssertionError names the class when no such
     * fragment is attached.
     */
    private GridView grid(Class<? extends Fragment> page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (page.isInstance(fragment))
                return (GridView) fragment.getView();
        throw new AssertionError(page);
    }

    /**
     * Idling first lets a dialog posted by a long click be shown before ShadowDialog is asked for
     * the latest one.
     */
    private static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void startShowsInputResultTabsAndPager() {
        // the toolbar is the action bar: it holds the options menu
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        assertEquals("关于", toolbar.getMenu().findItem(R.id.menu_about).getTitle().toString());
        assertEquals("", activity.getInputText());
        assertEquals("0", result.getText().toString());
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getItemCount());
        TabGroup tabs = activity.findViewById(R.id.tag_group);
        assertEquals(3, tabs.getChildCount());
        // Tapping the third tab moves the pager to index 2, so tabs and pages share positions.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void keysInsertAndShowLiveResult() throws InterruptedException {
        // The result updates after every key, without '=': 2×3 shows =6 in the success colour.
        type("2", "×", "3");
        assertEquals("2×3", activity.getInputText());
        assertEquals("=6", result.getText().toString());
        assertEquals(color(R.color.success), result.getCurrentTextColor());
        // The '·' key inserts '.', so the input becomes 2×3.5 and 2×3.5 = 7.
        type("·", "5");
        assertEquals("2×3.5", activity.getInputText());
        assertEquals("=7", result.getText().toString());
        // Each 'c' deletes one character: 2×3.5 loses '5', '.' and '3'.
        type("c", "c", "c");
        assertEquals("2×", activity.getInputText());
        // an error shows nothing until '='
        assertEquals("", result.getText().toString());
        // Deleting the last two characters leaves empty input, which shows 0 again.
        type("c", "c");
        assertEquals("0", result.getText().toString());
    }

    @Test
    public void equalsShowsErrorsAndLongResults() throws InterruptedException {
        type("=");
        assertEquals("0", result.getText().toString());
        // The unclosed bracket is reported only on '=', in the error colour.
        type("(", "1", "+", "2", "=");
        assertEquals("括号不匹配", result.getText().toString());
        assertEquals(color(R.color.error), result.getCurrentTextColor());
        // Setting the text starts a calculation just as typing does; settle() waits for it before
        // the message is checked.
        activity.editText.setText("fact(200)");
        settle();
        assertEquals("数值太大，不能显示", result.getText().toString());
    }

    @Test
    public void editWhileBusyOffersStop() throws InterruptedException {
        // prime(1000000) is a calculation long enough to still be running when key 29 is pressed.
        activity.editText.setText("prime(1000000)");
        stopFromSnackbar();
        assertEquals("", result.getText().toString());
        // Stopping the live calculation above left the result empty; stopping the run that key 29
        // starts shows a message instead.
        key(29).performClick();
        stopFromSnackbar();
        assertEquals("已强制停止运算", result.getText().toString());

        // a calculation that ends after a newer one started leaves the busy flag and result to it
        MainActivity.CalculationThread older = activity.new CalculationThread("1+1");
        activity.editText.setText("2+2");
        Thread newer = MainActivity.calcThread;
        // The older run ending must not clear calcThread or overwrite the result, so the newer =4
        // remains.
        older.run();
        assertEquals(newer, MainActivity.calcThread);
        settle();
        assertEquals("=4", result.getText().toString());
    }

    /**
     * Presses key 29 during a calculation, checks the snackbar and its stop action, taps stop and
     * waits for the thread to end.
     */
    private void stopFromSnackbar() throws InterruptedException {
        // Kept so the join below waits on the thread that was running at the press.
        Thread running = MainActivity.calcThread;
        Thread.sleep(100); // lets the calculation begin, so that stopping reaches it
        key(29).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        assertEquals("请等待当前运算完成",
                ((TextView) decor.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        TextView action = decor.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("停止运算", action.getText().toString());
        action.performClick();
        // The join is bounded, so a stop that never reaches the evaluator fails the assertion
        // instead of hanging the test.
        running.join(10000);
        assertFalse(running.isAlive());
        settle();
    }

    @Test
    public void longPressShowsHelpClearsAndChoosesSymbols() throws InterruptedException {
        // Keypad positions whose long press opens a help dialog, paired by index with the expected
        // titles.
        int[] helpKeys = {3, 10, 15, 26};
        String[] titles = {"未知数x", "角度°", "虚数i", "无穷∞"};
        for (int i = 0; i < helpKeys.length; i++) {
            key(helpKeys[i]).performLongClick();
            assertEquals(titles[i], dialogText(latestDialog(), R.id.alertTitle));
        }

        type("1", "2");
        // Long-pressing key 4 clears input and result; idleFor moves the looper clock a second
        // ahead so delayed work it posts has run.
        key(4).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", activity.getInputText());
        assertEquals("0", result.getText().toString());

        key(9).performLongClick();
        AlertDialog times = (AlertDialog) latestDialog();
        // Choosing list item 1 relabels key 9 at once, before the positive button is pressed.
        times.getListView().performItemClick(null, 1, 1);
        assertEquals("*", ((TextView) key(9)).getText().toString());
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        key(14).performLongClick();
        AlertDialog divide = (AlertDialog) latestDialog();
        divide.getListView().performItemClick(null, 1, 1);
        assertEquals("/", ((TextView) key(14)).getText().toString());
        divide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The multiplication choice is stored as index 1 in the config preferences.
        assertEquals(1, activity.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("MULTIPLICATION_INDEX", 0));
        // A new activity reads the stored choices, so both keys keep their symbols and 6/4*2 still
        // gives 3.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("*", ((TextView) key(9)).getText().toString());
        assertEquals("/", ((TextView) key(14)).getText().toString());
        type("6", "/", "4", "*", "2");
        // The result field still points at the first activity's view, hence the fresh lookup.
        assertEquals("=3", ((TextView) activity.findViewById(R.id.text_result)).getText().toString());
    }

    @Test
    public void functionsPageInsertsAndExplains() throws InterruptedException {
        GridView grid = grid(FunctionsFragment.class);
        // One grid item per registered function, 55 of them, in four columns.
        assertEquals(4, grid.getNumColumns());
        assertEquals(55, grid.getAdapter().getCount());
        View pow = grid.getAdapter().getView(0, null, grid);
        assertEquals("乘方", ((TextView) pow.findViewById(R.id.describe)).getText().toString());
        // Tapping pow inserts pow(,) with the cursor at 4, just inside the parenthesis.
        grid.performItemClick(pow, 0, 0);
        settle();
        assertEquals("pow(,)", activity.getInputText());
        assertEquals(4, activity.editText.getSelectionStart());

        // The help title is the name with empty parentheses, and the message holds a worked
        // example.
        grid.getOnItemLongClickListener().onItemLongClick(grid, pow, 0, 0);
        Dialog help = latestDialog();
        assertEquals("pow()", dialogText(help, R.id.alertTitle));
        assertTrue(dialogText(help, android.R.id.message).contains("pow(2,3)=8"));
    }

    @Test
    public void constantsPageInsertsAndExplains() throws InterruptedException {
        GridView grid = grid(ConstantsFragment.class);
        assertEquals(4, grid.getNumColumns());
        // The count equals Constants.SYMBOLS.length because ConstantAdapter shows that array.
        assertEquals(Constants.SYMBOLS.length, grid.getAdapter().getCount());
        View ans = grid.getAdapter().getView(0, null, grid);
        View reg = grid.getAdapter().getView(1, null, grid);
        View pi = grid.getAdapter().getView(2, null, grid);
        assertEquals("ans", ((TextView) ans.findViewById(R.id.con)).getText().toString());
        // Symbols go in at the cursor: π, then '+' from the keypad, then reg, giving π+reg.
        grid.performItemClick(pi, 2, 2);
        settle();
        type("+");
        grid.performItemClick(reg, 1, 1);
        settle();
        assertEquals("π+reg", activity.getInputText());

        AdapterView.OnItemLongClickListener longClick = grid.getOnItemLongClickListener();
        // Only ans and reg have long-press help; for π the listener returns false, so the long
        // press is not consumed.
        assertTrue(longClick.onItemLongClick(grid, reg, 1, 1));
        assertEquals("reg", dialogText(latestDialog(), R.id.alertTitle));
        assertTrue(longClick.onItemLongClick(grid, ans, 0, 0));
        assertEquals("ans", dialogText(latestDialog(), R.id.alertTitle));
        assertFalse(longClick.onItemLongClick(grid, pi, 2, 2));
    }

    @Test
    public void menuOpensAboutAndHelp() {
        // The about item starts AboutActivity without the from extra, and that page shows its info
        // view.
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(View.VISIBLE, Robolectric.buildActivity(AboutActivity.class, about).setup().get()
                .findViewById(R.id.tv_info).getVisibility());

        // The help item adds from=help; AboutActivity then hides the info view, sets its own title
        // and finishes on the home button.
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals("help", help.getStringExtra("from"));
        AboutActivity helpPage = Robolectric.buildActivity(AboutActivity.class, help).setup().get();
        assertEquals(View.GONE, helpPage.findViewById(R.id.tv_info).getVisibility());
        assertEquals("帮助", helpPage.getSupportActionBar().getTitle().toString());
        shadowOf(helpPage).clickMenuItem(android.R.id.home);
        assertTrue(helpPage.isFinishing());
    }

    @Test
    public void aboutLinksChatMailAndOpenUrls() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView contact = about.findViewById(R.id.tv_contact);
        // The contact text holds three clickable spans: chat, mail and a web page, in that order.
        ClickableSpan[] spans = spans(contact);
        assertEquals(3, spans.length);

        // With nothing resolving the chat intent, the first span only shows a toast and starts no
        // activity.
        spans[0].onClick(contact);
        assertEquals("未安装QQ，联系失败！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());
        // Registering a resolver for the chat URI makes the same span start that view intent.
        Intent chat = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789"));
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "qq";
        qq.activityInfo.name = "qq.Chat";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(chat, qq);
        spans[0].onClick(contact);
        assertEquals("mqqwpa", shadowOf(about).getNextStartedActivity().getData().getScheme());

        // The mail span copies the address to the clipboard, opens a chooser around a send intent
        // and shows a toast.
        spans[1].onClick(contact);
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("contact@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("已复制邮箱地址到剪切板", ShadowToast.getTextOfLatestToast());

        spans[2].onClick(contact);
        assertEquals("https://github.com/exampleuser", shadowOf(about).getNextStartedActivity().getDataString());
        TextView update = about.findViewById(R.id.tv_update);
        // The update span opens a view intent whose id query parameter is the app's package name.
        spans(update)[0].onClick(update);
        Intent latest = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, latest.getAction());
        assertEquals("jerry.coolcalculator", latest.getData().getQueryParameter("id"));
    }

    /**
     * Collects every ClickableSpan over the whole text; the view must hold Spanned text or the
     * cast fails.
     */
    private static ClickableSpan[] spans(TextView view) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }
}
