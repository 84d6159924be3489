/*
 * Runs the app with the Tally.NET source chosen, through a relay started for each test with the
 * address of the base class's Tally server and an accounts file for sign-in. One test signs in,
 * picks a company, reads reports and creates a voucher through the relay. The other covers a wrong
 * password and an unreachable relay. Helpers from the base class, ReportsTest and VouchersTest do
 * the screen work.
 */
package com.altevik.tallyviewer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.altevik.tallyviewer.utility.Util;
import com.mivalio.tallyauthenticationlibrary.TallyLoginInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import tallynet.TallyNetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnlineTest extends StandInTest {

    TallyNetServer tallyNet;

    @Before
    public void startTallyNet() throws Exception {
        Util.setLoginToTally(false);
        tallyNet = TallyNetServer.start("http://127.0.0.1:" + tally.port(), new File("stubs/tallynet/accounts.xml"));
    }

    @After
    public void stopTallyNet() {
        tallyNet.stop();
    }

    /** Chooses Tally.NET on the main screen and submits the sign-in view. */
    static void signIn(SelectionActivity main, String id, String password) {
        // The sign-in view is looked up by the plain ids 1 and 2 for its ID and password fields,
        // and 3 for its submit control.
        main.findViewById(R.id.source_tally_net).performClick();
        ((EditText) main.findViewById(1)).setText(id);
        ((EditText) main.findViewById(2)).setText(password);
        main.findViewById(3).performClick();
    }

    @Test
    public void signInPickACompanyThenReportsAndVouchersGoThroughTheRelay() throws Exception {
        final SelectionActivity main = mainScreen();
        signIn(main, "owner@demotraders.example", "demo123");
        // The company list is ready once the sign-in view is gone and the latest dialog is an
        // AlertDialog. ProgressDialog subclasses AlertDialog, so the progress dialog shown during
        // sign-in has to be excluded.
        waitFor(() -> main.findViewById(1) == null && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        AlertDialog companies = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Demo Traders & Co", companies.getListView().getAdapter().getItem(0));
        // Picking the company switches the data source and sets the target URL to the address the
        // relay was given.
        shadowOf(companies).clickOnItem(0);
        assertTrue(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET));
        assertEquals("http://127.0.0.1:" + tally.port(), Util.getTargetUrl());

        String shown = waitForText(open(main, "Dashboard").getView(), "Cash-in-Hand");
        assertTrue(shown, shown.contains("Sundry Debtors\n7125.00 dr"));
        main.onBackPressed();
        ReceivableFragment receivable = (ReceivableFragment) open(main, "Receivables");
        waitForText(receivable.getListView(), "Sundry Debtors");
        ReportsTest.click(receivable.getListView(), "Sundry Debtors");
        waitForText(next(main, ReceivableActivity.class).list, "OB-A1");
        main.onBackPressed();

        View receipt = VouchersTest.content(VouchersTest.form(main, "Create receipt"));
        type(receipt, R.id.voucher_type, "Receipt");
        type(receipt, R.id.account, "Cash");
        VouchersTest.fill(receipt, R.id.particulars_list, 0, R.id.particulars, "Beta Mart");
        VouchersTest.fill(receipt, R.id.particulars_list, 0, R.id.amount, "250");
        receipt.findViewById(R.id.create_receipt).performClick();
        waitForText(receipt.getRootView(), "Created Successfully");
        String sent = tally.received.get(tally.received.size() - 1);
        // The voucher request must carry the session id that the authentication library holds
        // after sign-in, as well as the typed amount.
        assertTrue(sent, sent.contains("<SESSIONID>" + TallyLoginInterface.getSessionID() + "</SESSIONID>") && sent.contains("<AMOUNT>250</AMOUNT>"));
    }

    @Test
    public void aWrongPasswordOrAnUnreachableServerShowsTheLibrarysMessage() throws Exception {
        SelectionActivity main = mainScreen();
        // A wrong password leaves no session, clears the password field and keeps the sign-in view
        // open.
        signIn(main, "owner@demotraders.example", "wrong");
        waitFor(() -> "Incorrect Tally.NET ID or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) main.findViewById(2)).getText().toString());
        assertNull(TallyLoginInterface.getSessionID());
        assertNotNull(main.findViewById(1));

        // With the relay stopped, the retry fails with a different message and the data source
        // falls back to LAN. The relay is then started again so the @After method has a running
        // one to stop.
        tallyNet.stop();
        ((EditText) main.findViewById(2)).setText("demo123");
        main.findViewById(3).performClick();
        waitFor(() -> "Server unavailable".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Util.isDataSource(Util.DATA_SOURCE_LAN));
        tallyNet = TallyNetServer.start("http://127.0.0.1:" + tally.port(), new File("stubs/tallynet/accounts.xml"));
    }
}
