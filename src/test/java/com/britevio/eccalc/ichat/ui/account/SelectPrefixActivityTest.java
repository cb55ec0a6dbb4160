package com.britevio.eccalc.ichat.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Prefix;
import com.britevio.eccalc.ichat.ui.tool.SelectConstantSectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J6: the country-code picker (SelectPrefixActivity) and the region picker (SelectConstantSectionActivity). */
@RunWith(RobolectricTestRunner.class)
public class SelectPrefixActivityTest {

    @Before
    @After
    public void forgetTheLastTest() {
        AccountServer.resetProcess();
    }

    private static int positionOf(ListAdapter adapter, int prefix, String country) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Prefix p = (Prefix) adapter.getItem(i);
            if (p.getPrefix() == prefix && country.equals(p.getCountryCode())) {
                return i;
            }
        }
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
        assertTrue(list.getAdapter().getCount() > 10);
        // Searching narrows the list to the matching countries.
        ((EditText) picker.findViewById(R.id.search_edit)).setText("United Kingdom");
        assertEquals(1, list.getAdapter().getCount());
        int position = positionOf(list.getAdapter(), 44, "GB");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        assertTrue(picker.isFinishing());
        assertEquals(110, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(44, result.getIntExtra("MOBILE_PREFIX", 0));
        shadowOf(login).receiveResult(request.intent, 110, result);
        assertEquals("+44", ((TextView) login.findViewById(R.id.tv_prefix)).getText().toString());
    }

    @Test
    public void theRegionPickerReturnsALeafAndPassesDeeperPicksBack() {
        // From the region field of the register form.
        Intent info = new Intent().putExtra("data", new java.util.HashMap<String, String>());
        RegisterUserInfoActivity form = Robolectric.buildActivity(RegisterUserInfoActivity.class, info).setup().get();
        form.findViewById(R.id.area_edit_view).performClick();
        ShadowActivity.IntentForResult open = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(SelectConstantSectionActivity.class.getName(), open.intent.getComponent().getClassName());

        // The top level: countries as section headers, their provinces as entries.
        SelectConstantSectionActivity top = Robolectric.buildActivity(SelectConstantSectionActivity.class, open.intent).setup().get();
        ListView list = top.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        assertTrue(adapter.getCount() >= 4);
        // A header is not a choice.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        assertTrue(!top.isFinishing());
        // An entry with more levels opens the next level, whose pick comes straight back.
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        ShadowActivity.IntentForResult deeper = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(SelectConstantSectionActivity.class.getName(), deeper.intent.getComponent().getClassName());
        assertEquals(1, deeper.requestCode);
        shadowOf(top).receiveResult(deeper.intent, Activity.RESULT_OK,
                new Intent().putExtra("constant_id", 111).putExtra("constant_name", "东城区"));
        assertTrue(top.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
        shadowOf(form).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(top).getResultIntent());
        assertEquals("东城区", ((EditText) form.findViewById(R.id.area_edit_view)).getText().toString());

        // A level whose entries end there returns the entry picked.
        Intent china = new Intent().putExtra("constant_id", 1);
        SelectConstantSectionActivity level = Robolectric.buildActivity(SelectConstantSectionActivity.class, china).setup().get();
        ListView leaves = level.findViewById(R.id.list_view);
        leaves.performItemClick(leaves.getAdapter().getView(1, null, leaves), 1, 1);
        assertTrue(level.isFinishing());
        assertEquals(111, shadowOf(level).getResultIntent().getIntExtra("constant_id", 0));
        assertEquals("东城区", shadowOf(level).getResultIntent().getStringExtra("constant_name"));
    }
}
