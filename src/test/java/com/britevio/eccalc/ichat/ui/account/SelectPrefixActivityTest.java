/*
 * Checks that the country-code picker opened from the login screen narrows its list as a name is
 * typed, returns the picked prefix and shows it on the login screen. The test clicks the flag on
 * the login screen and builds the picker from the intent the login screen started. It selects a
 * row and hands the picker's result back to the login screen. Both the test and positionOf read
 * the picker's adapter, whose items are Prefix beans.
 */
package com.britevio.eccalc.ichat.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Prefix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The country-code picker (SelectPrefixActivity); the region picker is gone through in RegisterActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class SelectPrefixActivityTest {

    /**
     * Runs both before and after each test, so nothing left in AccountServer by one test reaches
     * the next.
     */
    @Before
    @After
    public void forgetTheLastTest() {
        AccountServer.resetProcess();
    }

    /**
     * Matches on both the number and the country code, so a prefix that belongs to more than one
     * country still finds the one wanted.
     */
    private static int positionOf(ListAdapter adapter, int prefix, String country) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Prefix p = (Prefix) adapter.getItem(i);
            if (p.getPrefix() == prefix && country.equals(p.getCountryCode())) {
                return i;
            }
        }
        // Fails with a message naming the missing entry rather than returning a position that
        // would click the wrong row.
        throw new AssertionError("no +" + prefix + " " + country + " in the list");
    }

    @Test
    public void theLogInScreenTakesTheCountryCodePicked() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.imge_national_flag).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SelectPrefixActivity.class.getName(), request.intent.getComponent().getClassName());

        SelectPrefixActivity picker = Robolectric.buildActivity(SelectPrefixActivity.class, request.intent).setup().get();
        ListView list = picker.findViewById(R.id.lv_addr);
        // Before any search the full list is shown, so it holds many more entries than the one
        // filtered row below.
        assertTrue(list.getAdapter().getCount() > 10);
        // Searching narrows the list to the matching countries.
        ((EditText) picker.findViewById(R.id.search_edit)).setText("United Kingdom");
        assertEquals(1, list.getAdapter().getCount());
        int position = positionOf(list.getAdapter(), 44, "GB");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        assertTrue(picker.isFinishing());
        // The login screen is handed the same result code, 110, below, along with the picker's
        // intent.
        assertEquals(110, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(44, result.getIntExtra("MOBILE_PREFIX", 0));
        // Delivers the picker's answer to the login screen as if the picker had just closed; its
        // prefix label then reads "+44".
        shadowOf(login).receiveResult(request.intent, 110, result);
        assertEquals("+44", ((TextView) login.findViewById(R.id.tv_prefix)).getText().toString());
    }
}
