/*
 * Checks the read-only screens against the company data served by the base class's Tally server:
 * dashboard drill-down, ledger and stock lists with search, receivables and payables, outstanding
 * orders with email, the day book, help pages, the offline copy and the failure paths. Most tests
 * open a screen from the main list and poll with waitForText until the fetch has filled it. They
 * then tap rows with click() or a row menu and follow the started activity with next(). Assertions
 * match substrings of texts(), which puts each TextView's text on its own line, so a row reads as
 * name, newline, amount.
 */
package com.altevik.tallyviewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.altevik.tallyviewer.utility.Util;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportsTest extends StandInTest {

    @Test
    public void dashboardDrillsDownTwoLevelsToTheLedgerMenu() throws Exception {
        SelectionActivity main = mainScreen();
        Fragment dashboard = open(main, "Dashboard");
        String shown = waitForText(dashboard.getView(), "Cash-in-Hand");
        assertTrue(shown, shown.contains("Sundry Debtors\n7125.00 dr") && shown.contains("Bank Accounts\n48500.00 dr")
                && shown.contains("Nett Loss\n500.00") && shown.contains("Gross Profit\n1000.00"));

        // Each tap on a group starts a new DashboardDataActivity for the next level. next() is
        // called on the activity that did the starting: the main screen first, then the previous
        // level.
        click((ListView) dashboard.getView().findViewById(R.id.dashboard_list_view), "Sundry Debtors");
        DashboardDataActivity debtors = next(main, DashboardDataActivity.class);
        shown = waitForText(debtors.list, "Debtors North");
        assertTrue(shown, shown.contains("Debtors North\n3000.00 dr") && shown.contains("Alpha Stores\n4125.00 dr"));

        click(debtors.list, "Debtors North");
        DashboardDataActivity north = next(debtors, DashboardDataActivity.class);
        assertTrue(waitForText(north.list, "Beta Mart").contains("Beta Mart\n3000.00 dr"));

        // Tapping a ledger opens the row menu dialog. Each menu entry starts an activity whose
        // extras carry the order type and the ledger name, read here from the started intent
        // without building it.
        click(north.list, "Beta Mart");
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.led_context_sale_orders).performClick();
        Intent orders = shadowOf(north).getNextStartedActivity();
        assertEquals("sale", orders.getStringExtra("type"));
        assertEquals("Beta Mart", orders.getStringExtra("ledgerName"));
        // The same dialog is used again because tapping an entry leaves it reachable through the
        // reference held here. getNextStartedActivity then returns the purchase-order intent.
        menu.findViewById(R.id.led_context_purc_orders).performClick();
        assertEquals("purc", shadowOf(north).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void ledgerListSearchesAndOpensContactBillsAndOrders() throws Exception {
        SelectionActivity main = mainScreen();
        LedgerDisplay ledgers = (LedgerDisplay) open(main, "Ledgers");
        String shown = waitForText(ledgers.getView(), "Alpha Stores");
        assertTrue(shown, shown.contains("Alpha Stores\nContact : \nRavi Kumar\nPhone : \n020-5550101, \n9800000001\n5000.00 dr\n4125.00 dr"));
        // The lowercase query still matches a capitalised name, so the filter ignores case. It
        // also removes rows that do not match.
        ledgers.editsearch.setText("mart");
        shown = texts(ledgers.getView());
        assertTrue(shown, shown.contains("Beta Mart") && !shown.contains("Alpha Stores"));

        ledgers.editsearch.setText("");
        RecyclerView rows = (RecyclerView) ledgers.getView().findViewById(R.id.recyclerview_all_ledgers);
        // Laying out the list after the search is cleared creates the view holders again, so
        // position 4 has a row to click.
        texts(rows);
        rows.findViewHolderForAdapterPosition(4).itemView.performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.led_context_contact).performClick();
        ContactDetailsActivity contact = next(main, ContactDetailsActivity.class);
        shown = waitForText(contact.findViewById(R.id.ledger_contact_details), "Alpha Stores Pvt Ltd");
        assertTrue(shown, shown.contains("12 Market Road") && shown.contains("Maharashtra") && shown.contains("accounts@alpha.example"));

        // One menu serves three screens in turn. Each next() consumes the intent started most
        // recently, so the menu taps and the next() calls have to alternate.
        menu.findViewById(R.id.led_context_billwise).performClick();
        BillwiseDetails bills = next(main, BillwiseDetails.class);
        shown = waitForText(bills.list, "S-1");
        assertTrue(shown, shown.contains("OB-A1") && shown.contains("3000.00 dr") && shown.contains("1125.00 dr"));

        menu.findViewById(R.id.led_context_sale_orders).performClick();
        ViewLedgerwisePoSo orders = next(main, ViewLedgerwisePoSo.class);
        shown = waitForText(orders.list, "Calculator");
        assertTrue(shown, shown.contains("SO-1") && shown.contains("200 Nos") && shown.contains("10 Nos"));
    }

    @Test
    public void transactionsCoverTheRangeSetFromTheMainScreen() throws Exception {
        SelectionActivity main = mainScreen();
        // The date item opens a range dialog that shares one picker. Tapping the start or end
        // button first decides which bound the next updateDate sets.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_date));
        Dialog range = ShadowDialog.getLatestDialog();
        DatePicker picker = (DatePicker) range.findViewById(R.id.date_picker_custom);
        range.findViewById(R.id.b_start_date).performClick();
        // The month index is zero-based, so 3 is the fourth month. The assertion expects the
        // stored start date in day-month-year form.
        picker.updateDate(2026, 3, 3);
        range.findViewById(R.id.b_end_date).performClick();
        picker.updateDate(2026, 3, 30);
        assertEquals("03-04-2026", Util.getStartDate());

        LedgerDisplay ledgers = (LedgerDisplay) open(main, "Ledgers");
        waitForText(ledgers.getView(), "Alpha Stores");
        RecyclerView rows = (RecyclerView) ledgers.getView().findViewById(R.id.recyclerview_all_ledgers);
        rows.findViewHolderForAdapterPosition(4).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.led_context_transactions).performClick();
        TransactionActivity transactions = next(main, TransactionActivity.class);
        String shown = waitForText(transactions.list, "Receipt");
        // The receipt inside the range is listed and the sales voucher is not, which shows the
        // range is applied to the ledger's transactions.
        assertTrue(shown, shown.contains("Cash") && shown.contains("2000.00 cr") && !shown.contains("Sales"));
    }

    @Test
    public void receivablesAndPayablesListGroupsThenTheirBills() throws Exception {
        SelectionActivity main = mainScreen();
        ReceivableFragment receivable = (ReceivableFragment) open(main, "Receivables");
        waitForText(receivable.getListView(), "Debtors North");
        // A group's bill screen lists the bills of that group's ledgers only, so the supplier bill
        // must be absent. The payables side is checked the other way round.
        click(receivable.getListView(), "Sundry Debtors");
        ReceivableActivity bills = next(main, ReceivableActivity.class);
        String shown = waitForText(bills.list, "OB-A1");
        assertTrue(shown, shown.contains("Alpha Stores") && shown.contains("OB-B1") && shown.contains("Beta Mart") && !shown.contains("OB-G1"));

        main.onBackPressed();
        PayableFragment payable = (PayableFragment) open(main, "Payables");
        waitForText(payable.getListView(), "Suppliers & Agents");
        click(payable.getListView(), "Suppliers & Agents");
        PayableActivity payables = next(main, PayableActivity.class);
        shown = waitForText(payables.list, "OB-G1");
        assertTrue(shown, shown.contains("Gamma Supplies") && shown.contains("8000.00 cr") && !shown.contains("OB-A1"));
    }

    @Test
    public void orderOutstandingListsPendingLinesAndEmailsThem() throws Exception {
        SelectionActivity main = mainScreen();
        SoOutstandingFragment so = (SoOutstandingFragment) open(main, "Sales orders outstanding");
        String shown = waitForText(so.list, "Calculator");
        assertTrue(shown, shown.contains("SO-1") && shown.contains("Alpha Stores") && shown.contains("Pen") && shown.contains("200 Nos"));

        // The email action opens a dialog for the address and the subject. Confirming it starts a
        // chooser whose EXTRA_INTENT holds the mail intent, and its text carries the pending lines
        // as a table.
        so.onOptionsItemSelected(new RoboMenuItem(R.id.action_email));
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.dialog_email_addr)).setText("boss@example.com");
        ((EditText) email.findViewById(R.id.dialog_eml_subject)).setText("Orders");
        ((android.app.AlertDialog) email).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chooser is started after some asynchronous work, so the test polls until an intent
        // has been started.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Orders", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String table = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(table, table.contains("SO-1") && table.contains("Calculator") && table.contains("10 Nos"));

        main.onBackPressed();
        PoOutstandingFragment po = (PoOutstandingFragment) open(main, "Purchase orders outstanding");
        shown = waitForText(po.list, "Notebook");
        assertTrue(shown, shown.contains("PO-1") && shown.contains("Gamma Supplies") && shown.contains("80 Nos"));
    }

    @Test
    public void stockItemsShowClosingBalanceAndSearch() throws Exception {
        StockItemDisplay stock = (StockItemDisplay) open(mainScreen(), "Stock items");
        String shown = waitForText(stock.getView(), "Calculator");
        assertTrue(shown, shown.contains("Pen\nClosing Balance  400 Nos") && shown.contains("Notebook\nClosing Balance  200 Nos"));
        // Search filters the stock list the same way as the ledger list, and clearing it brings
        // every item back.
        stock.editsearch.setText("calc");
        shown = texts(stock.getView());
        assertTrue(shown, shown.contains("Calculator") && !shown.contains("Pen"));
        stock.editsearch.setText("");
        assertTrue(texts(stock.getView()).contains("Pen"));
    }

    @Test
    public void dayBookShowsTheVouchersOfThePickedDate() throws Exception {
        // The controller is kept so the activity can be recreated later, as it would be after a
        // configuration change.
        org.robolectric.android.controller.ActivityController<SelectionActivity> screen = org.robolectric.Robolectric.buildActivity(SelectionActivity.class).setup();
        SelectionActivity main = screen.get();
        Fragment dayBook = open(main, "Day book");
        pickDayBookDate(main, 2026, 3, 3);
        String shown = waitForText(dayBook.getView(), "Voucher Type : Payment");
        assertTrue(shown, shown.contains("Voucher Type : Receipt") && shown.contains("Date : 03 Apr 2026") && !shown.contains("Sales"));

        // After recreation, the voucher must appear exactly once: equal first and last indexes
        // show that no rows were added twice.
        main = screen.recreate().get();
        shown = waitForText(dayBook.getView(), "Voucher Type : Payment");
        assertEquals(shown, shown.indexOf("Voucher Type : Payment"), shown.lastIndexOf("Voucher Type : Payment"));

        pickDayBookDate(main, 2026, 3, 10);
        // A day with no vouchers is picked, and the test waits until the request for that day has
        // reached the server. The short sleep and idle then let the empty reply be applied before
        // the list is checked.
        waitFor(() -> tally.received.stream().anyMatch(body -> body.contains("$$Date:\"20260410\"")));
        Thread.sleep(200);
        idle();
        assertFalse(texts(dayBook.getView()).contains("Voucher Type"));
    }

    @Test
    public void helpPagesShowImportantDatesAndTurnShortcutPages() {
        SelectionActivity main = mainScreen();
        // Help entries start WebDataActivity with a local asset page rather than a fragment, so
        // the loaded URL is read from the WebView's shadow.
        open(main, "Important dates");
        WebDataActivity dates = next(main, WebDataActivity.class);
        assertEquals("File:///android_asset/imp_dates.html", shadowOf((android.webkit.WebView) dates.findViewById(R.id.webDataView)).getLastLoadedUrl());

        open(main, "Keyboard shortcuts");
        WebDataActivity shortcuts = next(main, WebDataActivity.class);
        android.webkit.WebView page = (android.webkit.WebView) shortcuts.findViewById(R.id.webDataView);
        assertEquals("File:///android_asset/shortcut1.html", shadowOf(page).getLastLoadedUrl());
        // Next moves forward one shortcut page and previous moves back one. Two nexts from page 1
        // reach page 3, and one previous returns to page 2.
        shortcuts.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        shortcuts.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        assertEquals("File:///android_asset/shortcut3.html", shadowOf(page).getLastLoadedUrl());
        shortcuts.onOptionsItemSelected(new RoboMenuItem(R.id.action_prev));
        assertEquals("File:///android_asset/shortcut2.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsTheCopySavedByTheLastFetch() throws Exception {
        SelectionActivity main = mainScreen();
        // The online fetch saves a copy under the app's files directory. After switching to
        // offline and stopping the server, the screen can only show that copy, and the file must
        // exist.
        waitForText(open(main, "Sales orders outstanding").getView(), "Calculator");
        main.onBackPressed();
        ((android.widget.RadioGroup) main.findViewById(R.id.data_source)).check(R.id.source_offline);
        tally.stop();
        String shown = texts(open(main, "Sales orders outstanding").getView());
        assertTrue(shown, shown.contains("SO-1") && shown.contains("Calculator") && shown.contains("10 Nos"));
        assertTrue(new java.io.File(main.getFilesDir(), "AlteVik/tallyViewer/so_main").exists());
    }

    @Test
    public void noConnectionSendsNothingAStoppedServerShowsAnErrorAndAnUnknownGroupShowsNoRows() throws Exception {
        SelectionActivity main = mainScreen();
        Intent intent = new Intent(main, DashboardDataActivity.class).putExtra("title", "No Such Group");
        // An unknown group sends exactly one request and shows no rows at all.
        DashboardDataActivity unknown = org.robolectric.Robolectric.buildActivity(DashboardDataActivity.class, intent).setup().get();
        waitFor(() -> tally.received.size() == 1);
        assertEquals("", texts(unknown.list));

        // A request to a stopped server ends in the generic error toast, and it is never counted
        // in received.
        tally.stop();
        org.robolectric.Robolectric.buildActivity(BillwiseDetails.class, new Intent(main, BillwiseDetails.class).putExtra("ledgerName", "Alpha Stores")).setup();
        waitFor(() -> "Error occured. Try Again".equals(ShadowToast.getTextOfLatestToast()));

        // Without an active network, opening the dashboard sends nothing. The count stays at the
        // single request above, even after the sleep gives any request time to arrive.
        shadowOf(main.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        open(main, "Dashboard");
        Thread.sleep(200);
        assertEquals(1, tally.received.size());
    }

    /** Taps the row of a list that shows this text. */
    static void click(ListView list, String text) {
        // Laying the list out first creates the child views that performItemClick is given.
        texts(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // An item matches when its string equals the text or, for a map item printed as
            // {key=X, other=Y}, contains =X, or =X} for its last entry. For example, clicking X on
            // the item {name=X, amount=Y} matches through =X,.
            if (String.valueOf(item).equals(text) || String.valueOf(item).contains("=" + text + ",") || String.valueOf(item).contains("=" + text + "}")) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // Fails with the texts the list shows, so a wrong label is easy to spot.
        throw new AssertionError(text + " not in " + texts(list));
    }
}
