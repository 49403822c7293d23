/*
 * Robolectric tests that drive the calculator through its real views. Option views are clicked to
 * switch pages, keypad items are clicked by position to type into whichever field is active, and
 * results are read back from resultView. The helpers below build on one another: key typing feeds
 * a two-field compute, and page switching returns the fragment for that tab. The tests also check
 * the desktop tile, re-creation, rounding and grouping, input limits and deleting.
 */
package app.calc.ui;

import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.oldmanphone.JisuanmainActivity;
import com.example.oldmanphone.MainActivity;
import com.example.oldmanphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalcFragmentTest {

    static JisuanmainActivity start() {
        JisuanmainActivity a = Robolectric.buildActivity(JisuanmainActivity.class).setup().get();
        idle();
        return a;
    }

    static CalcFragment calc(JisuanmainActivity a, int option) {
        // The option index picks the matching tab view to click.
        a.findViewById(new int[]{R.id.option0, R.id.option1, R.id.option2}[option]).performClick();
        idle();
        return (CalcFragment) a.fragments[option];
    }

    /** Presses keys: digits, "." and "<" for delete. */
    static void type(CalcFragment f, String keys) {
        for (char k : keys.toCharArray()) {
            // Keys map to keypad positions: "1" to 0, "0" to 9, "." to 10 and "<" to 11.
            int p = k == '<' ? 11 : "1234567890.".indexOf(k);
            f.keypad.performItemClick(f.keypad.getChildAt(p), p, p);
        }
        idle();
    }

    /** Types into the active field, taps the second and types there; returns the result shown. */
    static String compute(CalcFragment f, String first, String second) {
        type(f, first);
        // Clicking the second field makes it the target of later keys.
        f.secondInput.performClick();
        type(f, second);
        return text(f.resultView);
    }

    static String labels(CalcFragment f) {
        View v = f.getView();
        return text(v, R.id.textView1) + "|" + text(v, R.id.textView2) + "|" + text(v, R.id.textView3);
    }

    static boolean border(TextView v, int res) {
        // Two drawables loaded from the same resource share a ConstantState, which shows which
        // border resource is set.
        return v.getBackground().getConstantState() == v.getResources().getDrawable(res, null).getConstantState();
    }

    @Test
    public void desktopJisuanTileStartsCalculator() {
        new BlacklistDb().close(); // statics outlive a test: start each on its own app database
        MainActivity desk = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DesktopFragment page = (DesktopFragment) desk.getSupportFragmentManager().getFragments().get(0);
        // Finds the position of the calculator tile on the first desktop page.
        int i = 0;
        while (!"jisuan".equals(page.apps.get(i).packageName)) i++;
        page.gridView.performItemClick(page.gridView.getChildAt(i), i, i);
        Intent started = shadowOf(desk).getNextStartedActivity();
        is(JisuanmainActivity.class, started);
    }

    @Test
    public void optionsShowMoneyPriceAndNumberModes() {
        JisuanmainActivity a = start();
        CalcFragment money = (CalcFragment) a.fragments[0];
        assertTrue(money.isVisible());
        assertEquals("单价|重/数量|总价=", labels(money));
        // Total-price mode: 25 × 4 gives "100.00元".
        assertEquals("100.00元", compute(money, "25", "4"));

        CalcFragment price = calc(a, 1);
        assertTrue(price.isVisible());
        assertTrue(money.isHidden());
        assertEquals("总价|重/数量|单价=", labels(price));
        // Unit-price mode: 10 ÷ 4 gives "2.50元".
        assertEquals("2.50元", compute(price, "10", "4"));

        CalcFragment number = calc(a, 2);
        assertTrue(price.isHidden());
        assertEquals("总价|单价|重/数量=", labels(number));
        // Quantity mode: 10 ÷ 4 gives "2.50" with no currency unit.
        assertEquals("2.50", compute(number, "10", "4"));

        calc(a, 0);
        assertTrue(money.isVisible());
        assertTrue(number.isHidden());
        // Hidden pages keep their views, so the earlier result is still shown.
        assertEquals("100.00元", text(money.resultView));
    }

    @Test
    public void recreatedCalculatorKeepsOnePagePerTabAndTheChosenTab() {
        ActivityController<JisuanmainActivity> c = Robolectric.buildActivity(JisuanmainActivity.class).setup();
        calc(c.get(), 1);
        JisuanmainActivity a = c.recreate().get();
        idle();
        // Pages 0 and 1 were added before re-creation and are restored. Page 2 is added only when
        // it is first chosen, which makes 3.
        assertEquals(2, a.getSupportFragmentManager().getFragments().size());
        CalcFragment price = (CalcFragment) a.fragments[1];
        assertTrue(price.isVisible());
        assertTrue(a.fragments[0].isHidden());
        assertEquals("总价|重/数量|单价=", labels(price));
        assertEquals("2.50元", compute(price, "10", "4"));
        CalcFragment money = calc(a, 0);
        assertTrue(money.isVisible());
        assertTrue(price.isHidden());
        assertEquals("单价|重/数量|总价=", labels(money));
        assertEquals("总价|单价|重/数量=", labels(calc(a, 2)));
        assertEquals(3, a.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void typingFillsTappedFieldAndResultIsRoundedGroupedAndSized() {
        JisuanmainActivity a = start();
        CalcFragment f = (CalcFragment) a.fragments[0];
        type(f, "1234567");
        assertEquals("1234567", text(f.firstInput));
        assertEquals("", text(f.resultView));
        f.secondInput.performClick();
        type(f, "2");
        // 1234567 × 2 = 2469134, shown with comma grouping and two decimals. A result this long is
        // drawn at 30 sp.
        assertEquals("2,469,134.00元", text(f.resultView));
        float density = f.resultView.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(30f, f.resultView.getTextSize() / density, 0.01f);
        f.firstInput.performClick();
        // Six deletes leave "1", so the result is 1 × 2 = 2.00, and the shorter text grows to 38
        // sp.
        type(f, "<<<<<<");
        assertEquals("1", text(f.firstInput));
        assertEquals("2.00元", text(f.resultView));
        assertEquals(38f, f.resultView.getTextSize() / density, 0.01f);
        // Each "<" first removes the single digit left in its field. The product is 9999.99 × 123
        // = 1229998.77, so it is exact to the cent.
        assertEquals("1,229,998.77元", compute(f, "<9999.99", "<123")); // to the cent

        CalcFragment p = calc(a, 1);
        // 1 ÷ 8 = 0.125, shown as 0.13.
        assertEquals("0.13元", compute(p, "1", "8")); // 0.125 rounds half up
        // Deletes "8" and types "0", leaving a divisor of 0, for which no result is shown.
        type(p, "<0");
        assertEquals("0", text(p.secondInput));
        assertEquals("", text(p.resultView)); // divisor 0
    }

    @Test
    public void inputRulesDotLeadingZeroLengthAndMarkedKey() {
        JisuanmainActivity a = start();
        CalcFragment f = (CalcFragment) a.fragments[0];
        // A leading zero is dropped, so "05" shows "5".
        type(f, "05");
        assertEquals("5", text(f.firstInput));
        f.secondInput.performClick();
        // A leading "." becomes "0.". The second "." is refused because the field already has a
        // decimal point. 5 × 0.5 = 2.50.
        type(f, ".5.");
        assertEquals("0.5", text(f.secondInput));
        assertEquals("2.50元", text(f.resultView));
        // keys index 4 is the "5" key, the last key that was accepted; after "3" the mark moves to
        // index 2.
        assertEquals(1, f.keys.get(4).selected); // the refused "." is not marked
        type(f, "3");
        assertEquals(1, f.keys.get(2).selected);
        assertEquals(0, f.keys.get(4).selected);
        TextView label = f.keypad.getChildAt(2).findViewById(R.id.button1);
        assertEquals(f.getResources().getColor(R.color.darkred, null), label.getCurrentTextColor());

        // The field holds at most seven characters: "0.53" plus "456" fills it, so "7" is dropped.
        type(f, "4567");
        assertEquals("0.53456", text(f.secondInput));
        type(f, "8");
        assertEquals("0.53456", text(f.secondInput));
        // A refused key turns the border red, and the normal border returns after 500 ms.
        assertTrue(border(f.secondInput, R.drawable.line_red));
        idle(500);
        assertTrue(border(f.secondInput, R.drawable.line));
    }

    @Test
    public void deleteKeyShortensLongPressEmptiesAndNeedsActiveField() {
        JisuanmainActivity a = start();
        CalcFragment f = (CalcFragment) a.fragments[0];
        type(f, "<");
        // With no active field, delete does nothing, the long press returns false, and
        // focusedField stays -1.
        assertFalse(f.keypad.getOnItemLongClickListener().onItemLongClick(f.keypad, null, 11, 11));
        assertEquals(-1, f.focusedField);
        assertEquals("", text(f.firstInput));

        // 12 × 30 = 360, and the second field stays active.
        assertEquals("360.00元", compute(f, "12", "30"));
        // Delete acts on the active second field: "30" becomes "3", giving 12 × 3 = 36.00.
        type(f, "<");
        assertEquals("3", text(f.secondInput));
        assertEquals("36.00元", text(f.resultView));
        // A long press empties only the active field and clears the result; the first field keeps
        // "12".
        f.keypad.getOnItemLongClickListener().onItemLongClick(f.keypad, null, 11, 11);
        assertEquals("", text(f.secondInput));
        assertEquals("", text(f.resultView));
        assertEquals("12", text(f.firstInput));
        // Deleting from an empty field leaves it empty.
        type(f, "<");
        assertEquals("", text(f.secondInput));
    }
}
