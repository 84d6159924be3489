/*
 * Drives the ledger and stock item master forms through their real screens, against the Tally
 * server the base class starts for each test. Each test opens a list from the main screen, fills a
 * form with type() and saves. It then checks the inline error on a field whose value is not in its
 * picker's list, the XML body the server received last, and the list or detail screen shown after
 * going back. The helpers here build on the base class's waitFor and texts polling.
 */
package com.altevik.tallyviewer;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MastersTest extends StandInTest {

    /**
     * Returns the validation error set on the field, or null when none is set. Tests compare it
     * with the message shown for a value that is not in the picker's list.
     */
    static String error(View form, int id) {
        CharSequence error = ((TextView) form.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Waits until the form's pickers have their lists from the stand-in. */
    static void waitForPickers(final View form, final int id) throws Exception {
        // Polls only the picker with this id. An adapter that exists but is still empty does not
        // count as loaded.
        waitFor(() -> ((android.widget.AutoCompleteTextView) form.findViewById(id)).getAdapter() != null
                && ((android.widget.AutoCompleteTextView) form.findViewById(id)).getAdapter().getCount() > 0);
    }

    /** Opens a list from the main screen, taps its New button and waits for the form's pickers. */
    static View newFromList(SelectionActivity main, String screen, String shown, int picker) throws Exception {
        View list = open(main, screen).getView();
        // Waiting for a known row means the list's own fetch has finished before New is tapped.
        // The stock list reuses this create button id.
        waitForText(list, shown);
        list.findViewById(R.id.fab_create_ledger).performClick();
        // Idling lets the fragment transaction run, so the container then holds the new form
        // rather than the list.
        idle();
        View form = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        waitForPickers(form, picker);
        return form;
    }

    /**
     * A group name that is not in the picker is rejected on the device. The field shows an error
     * and no Import Data request reaches the server, so only the corrected save sends the ledger.
     */
    @Test
    public void createLedgerFromTheLedgerListAfterTheGroupIsChecked() throws Exception {
        SelectionActivity main = mainScreen();
        View form = newFromList(main, "Ledgers", "Alpha Stores", R.id.state);
        type(form, R.id.ledgerName, "Delta Traders");
        type(form, R.id.list_group, "Sundry Debitors");
        type(form, R.id.state, "Karnataka");
        type(form, R.id.address_one, "9 Hill Street");
        type(form, R.id.phoneNumber, "080-1234567");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Choose a group from the list", error(form, R.id.list_group));
        assertEquals(0, imports());

        type(form, R.id.list_group, "Sundry Debtors");
        form.findViewById(R.id.btnSave).performClick();
        waitForText(main.getWindow().getDecorView(), "Created Successfully");
        // The last body received is the create request. It must carry the typed name, and the
        // corrected group as its parent.
        String sent = tally.received.get(tally.received.size() - 1);
        assertTrue(sent, sent.contains("<NAME>Delta Traders</NAME>") && sent.contains("<PARENT>Sundry Debtors</PARENT>"));

        // Going back shows the ledger list again. It must now include the new ledger with its
        // phone and two zero balances, each TextView on its own line as texts() joins them.
        main.onBackPressed();
        LedgerDisplay ledgers = (LedgerDisplay) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String shown = waitForText(ledgers.getView(), "Delta Traders");
        assertTrue(shown, shown.contains("Delta Traders\nPhone : \n080-1234567\n0.00 cr\n0.00 cr"));
    }

    /**
     * Alters an existing ledger through its row menu, then reopens the list so its contact details
     * are read again after the change.
     */
    @Test
    public void alterLedgerFromItsMenuShowsInTheContactDetails() throws Exception {
        SelectionActivity main = mainScreen();
        LedgerDisplay ledgers = (LedgerDisplay) open(main, "Ledgers");
        waitForText(ledgers.getView(), "Beta Mart");
        // Position 5 is tapped again after the rename, so this test relies on the renamed ledger
        // keeping that place in the list.
        row(ledgers.getView(), R.id.recyclerview_all_ledgers, 5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alter_ledger).performClick();
        LedgerAlterActivity alter = next(main, LedgerAlterActivity.class);
        View form = alter.findViewById(android.R.id.content);
        waitForPickers(form, R.id.state);
        assertEquals("Beta Mart", ((TextView) form.findViewById(R.id.ledgerName)).getText().toString());
        type(form, R.id.ledgerName, "Beta Megamart");
        type(form, R.id.state, "Maharashtra");
        type(form, R.id.email, "sales@beta.example");
        form.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Altered Successfully".equals(ShadowToast.getTextOfLatestToast()));

        main.onBackPressed();
        ledgers = (LedgerDisplay) open(main, "Ledgers");
        waitForText(ledgers.getView(), "Beta Megamart");
        row(ledgers.getView(), R.id.recyclerview_all_ledgers, 5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.led_context_contact).performClick();
        ContactDetailsActivity contact = next(main, ContactDetailsActivity.class);
        String shown = waitForText(contact.findViewById(R.id.ledger_contact_details), "Beta Megamart");
        // The address line was never typed here, so finding it shows that fields left untouched
        // survive the alteration. The mailing name follows the new ledger name.
        assertTrue(shown, shown.contains("Maharashtra") && shown.contains("4 Lake View"));
        assertEquals("Beta Megamart", ((TextView) contact.findViewById(R.id.con_MailingName_text)).getText().toString());
    }

    @Test
    public void aLedgerThatTallyRefusesShowsItsLineError() throws Exception {
        // createLedger opens the form without going through a list. The server answers a duplicate
        // name with a line error, which the screen shows word for word. Once the server is
        // stopped, the same save can only end in the generic message.
        SelectionActivity main = mainScreen();
        main.createLedger("Create");
        idle();
        View form = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        waitForPickers(form, R.id.state);
        type(form, R.id.ledgerName, "Cash");
        type(form, R.id.list_group, "Cash-in-Hand");
        type(form, R.id.state, "Delhi");
        form.findViewById(R.id.btnSave).performClick();
        waitForText(main.getWindow().getDecorView(), "Ledger 'Cash' already exists!");
        tally.stop();
        form.findViewById(R.id.btnSave).performClick();
        waitForText(main.getWindow().getDecorView(), "Error occured. Try Again");
    }

    /**
     * A unit outside its picker is rejected the same way as a bad group. After creation, tapping
     * row 3 opens the same fragment in alter mode: its button reads Alter and the name is already
     * filled.
     */
    @Test
    public void createAndAlterStockItemFromTheStockList() throws Exception {
        SelectionActivity main = mainScreen();
        View form = newFromList(main, "Stock items", "Calculator", R.id.category);
        type(form, R.id.stock_item_name, "Stapler");
        type(form, R.id.group_list, "Stationery");
        type(form, R.id.unit, "Dozen");
        type(form, R.id.category, "Retail");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Choose an entry from the list", error(form, R.id.unit));
        type(form, R.id.unit, "Box");
        form.findViewById(R.id.btnSave).performClick();
        waitForText(main.getWindow().getDecorView(), "Created Successfully");

        main.onBackPressed();
        StockItemDisplay stock = (StockItemDisplay) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitForText(stock.getView(), "Stapler");
        row(stock.getView(), R.id.recyclerview_all_ledgers, 3).performClick();
        idle();
        StockItemFragment alter = (StockItemFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        form = alter.getView();
        assertEquals("Stapler", ((TextView) form.findViewById(R.id.stock_item_name)).getText().toString());
        assertEquals("Alter", ((TextView) form.findViewById(R.id.btnSave)).getText().toString());
        waitForPickers(form, R.id.category);
        type(form, R.id.stock_item_name, "Heavy Stapler");
        form.findViewById(R.id.btnSave).performClick();
        waitForText(main.getWindow().getDecorView(), "Altered Successfully");
        main.onBackPressed();
        stock = (StockItemDisplay) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String shown = waitForText(stock.getView(), "Heavy Stapler");
        // The list joins the name with the closing balance, which is zero in the chosen unit, and
        // the label is followed by two spaces.
        assertTrue(shown, shown.contains("Heavy Stapler\nClosing Balance  0 Box"));
    }

    /**
     * Counts the received bodies that contain Import Data. Zero after the rejected save shows that
     * the app sent no create request.
     */
    int imports() {
        int n = 0;
        for (String body : tally.received) {
            n += body.contains("Import Data") ? 1 : 0;
        }
        return n;
    }
}
