/*
 * Robolectric tests that drive the app's voucher forms (receipt, payment, sales invoice and sales
 * order) from SelectionActivity, then check what reached the server and what the app shows
 * afterwards. The static helpers open a form in FragmentDetailActivity and wait until its
 * voucher-type list has items. They then fill fields, list rows and the date the way a user would,
 * and fill and pickDate call idle() after each change. Each test presses the create or alter
 * button, waits for the result text and reads the last request body from tally.received to look
 * for XML fragments. Most tests then check the day book, the dashboard or the outstanding sales
 * orders. Dates use a zero-based month, so month 3 is April.
 */
package com.altevik.tallyviewer;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VouchersTest extends StandInTest {

    /** Opens a voucher form from the main screen and waits for its lists from the stand-in. */
    static FragmentDetailActivity form(SelectionActivity main, String title) throws Exception {
        return formController(main, title).get();
    }

    /** As form, returning the form's controller. */
    static ActivityController<FragmentDetailActivity> formController(SelectionActivity main, String title) throws Exception {
        open(main, title);
        ActivityController<FragmentDetailActivity> detail = started(main, FragmentDetailActivity.class);
        final AutoCompleteTextView type = (AutoCompleteTextView) detail.get().findViewById(R.id.voucher_type);
        // The adapter is tested for null before its count is read, because it may not be set yet.
        // The wait ends once at least one voucher type is listed.
        waitFor(() -> type.getAdapter() != null && type.getAdapter().getCount() > 0);
        // The controller is returned, not only the activity, so that a test can call recreate() on
        // it.
        return detail;
    }

    /** Picks the voucher date with the form's date button. */
    static void pickDate(View form, int year, int month, int day) {
        // The month is zero-based. In the tests, pickDate(form, 2026, 3, 5) makes the button read
        // 5-04-2026, and the saved voucher carries <DATE>20260405</DATE>.
        form.findViewById(R.id.change_date).performClick();
        answerDatePicker(year, month, day);
        idle();
    }

    /** Fills a row of a form's list; focus first, as a user's tap gives it. */
    static void fill(View form, int list, int position, int field, String text) {
        // The row at this adapter position must already exist in the list, so the tests click
        // add_particular before they fill a second row.
        View view = row(form, list, position).findViewById(field);
        view.requestFocus();
        ((TextView) view).setText(text);
        idle();
    }

    static View content(FragmentDetailActivity detail) {
        // After recreate() the activity is a new object. Callers therefore look up the container
        // again from the new activity instead of keeping views from the old one.
        return detail.findViewById(R.id.fragment_container);
    }

    String lastImport() {
        // This is the newest body that tally recorded. If none has been recorded, the index asked
        // for is -1.
        return tally.received.get(tally.received.size() - 1);
    }

    /** Shows the day book of a date from the main screen and returns what it shows. */
    static String dayBook(SelectionActivity main, int year, int month, int day, String expected) throws Exception {
        Fragment dayBook = open(main, "Day book");
        // This uses the same zero-based month as pickDate; the text returned is what waitForText
        // gives once expected appears.
        pickDayBookDate(main, year, month, day);
        return waitForText(dayBook.getView(), expected);
    }

    @Test
    public void aRecreatedReceiptFormStillWorksAndTellsOfAFailedSave() throws Exception {
        ActivityController<FragmentDetailActivity> detail = formController(mainScreen(), "Create receipt");
        // Voucher type and account are typed before the recreate and never again. The save further
        // down reaches the network error only if the form kept them through recreation.
        type(content(detail.get()), R.id.voucher_type, "Receipt");
        type(content(detail.get()), R.id.account, "Cash");
        // recreate() hands back the same controller holding a new activity. The label check
        // confirms that the new activity still shows the receipt form.
        View receipt = content(detail.recreate().get());
        assertEquals("Create Receipt", ((TextView) receipt.findViewById(R.id.create_receipt)).getText().toString());
        pickDate(receipt, 2026, 3, 7);
        assertEquals("7-04-2026", ((TextView) receipt.findViewById(R.id.change_date)).getText().toString());
        fill(receipt, R.id.particulars_list, 0, R.id.particulars, "Alpha Stores");
        fill(receipt, R.id.particulars_list, 0, R.id.amount, "1000");
        receipt.findViewById(R.id.add_particular).performClick();
        fill(receipt, R.id.particulars_list, 1, R.id.particulars, "Beta Mart");
        fill(receipt, R.id.particulars_list, 1, R.id.amount, "500");
        // With tally stopped, the save gets no answer, and the form must show its error text
        // instead of a success message.
        tally.stop();
        receipt.findViewById(R.id.create_receipt).performClick();
        waitForText(receipt.getRootView(), "Error occured. Try Again");
    }

    @Test
    public void aRecreatedSalesFormStillWorksAndTellsOfAFailedSave() throws Exception {
        ActivityController<FragmentDetailActivity> detail = formController(mainScreen(), "Create sales invoice");
        // Here the activity is recreated before anything is typed, so fillSales works only on the
        // new activity's views.
        View sales = content(detail.recreate().get());
        fillSales(sales, "Sales", "3");
        // This is the same total as in salesInvoiceSendsTheAmountsTheScreenComputed, whose
        // assertions trace how 720 is made.
        assertEquals("720.0", ((TextView) sales.findViewById(R.id.total_amount)).getText().toString());
        tally.stop();
        sales.findViewById(R.id.create_sale).performClick();
        waitForText(sales.getRootView(), "Error occured. Try Again");
    }

    @Test
    public void receiptAndPaymentWithTwoParticularsOnThePickedDate() throws Exception {
        SelectionActivity main = mainScreen();
        View receipt = content(form(main, "Create receipt"));
        assertEquals("Create Receipt", ((TextView) receipt.findViewById(R.id.create_receipt)).getText().toString());
        type(receipt, R.id.voucher_type, "Receipt");
        type(receipt, R.id.account, "Cash");
        pickDate(receipt, 2026, 3, 5);
        assertEquals("5-04-2026", ((TextView) receipt.findViewById(R.id.change_date)).getText().toString());
        fill(receipt, R.id.particulars_list, 0, R.id.particulars, "Alpha Stores");
        fill(receipt, R.id.particulars_list, 0, R.id.amount, "1000");
        receipt.findViewById(R.id.add_particular).performClick();
        fill(receipt, R.id.particulars_list, 1, R.id.particulars, "Beta Mart");
        fill(receipt, R.id.particulars_list, 1, R.id.amount, "500");
        receipt.findViewById(R.id.create_receipt).performClick();
        waitForText(receipt.getRootView(), "Created Successfully");
        String sent = lastImport();
        // Two particulars of 1000 and 500 make the account line -1500.0. Each particular carries
        // ISDEEMEDPOSITIVE No and a positive amount, and Cash carries Yes with the negated sum, so
        // the voucher balances to zero.
        assertTrue(sent, sent.contains("<DATE>20260405</DATE>") && sent.contains("<LEDGERNAME>Alpha Stores</LEDGERNAME><ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><AMOUNT>1000</AMOUNT>")
                && sent.contains("<LEDGERNAME>Cash</LEDGERNAME><ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE><ISLASTDEEMEDPOSITIVE>Yes</ISLASTDEEMEDPOSITIVE><AMOUNT>-1500.0</AMOUNT>"));

        // The payment form is opened fresh from the same main screen. The last check on the sent
        // body makes sure the receipt's Alpha Stores row did not carry over.
        View payment = content(form(main, "Create payment"));
        type(payment, R.id.voucher_type, "Payment");
        type(payment, R.id.account, "City Bank");
        fill(payment, R.id.particulars_list, 0, R.id.particulars, "Rent");
        fill(payment, R.id.particulars_list, 0, R.id.amount, "700");
        // No click on add_particular was made, so the list must hold only the one row filled
        // above.
        assertEquals(1, ((android.support.v7.widget.RecyclerView) payment.findViewById(R.id.particulars_list)).getAdapter().getItemCount());
        payment.findViewById(R.id.create_receipt).performClick();
        waitForText(payment.getRootView(), "Created Successfully");
        sent = lastImport();
        // For a payment the signs swap: the particular Rent is Yes with -700.0, and the account
        // City Bank is No with 700.0.
        assertTrue(sent, sent.contains("<LEDGERNAME>Rent</LEDGERNAME><ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE><AMOUNT>-700.0</AMOUNT>")
                && sent.contains("<LEDGERNAME>City Bank</LEDGERNAME><ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><ISLASTDEEMEDPOSITIVE>No</ISLASTDEEMEDPOSITIVE><AMOUNT>700.0</AMOUNT>")
                && !sent.contains("Alpha Stores"));

        // Day 5 of month 3 is shown as 05 Apr 2026. The day book must list the receipt with a
        // credit amount of 1000.
        String shown = dayBook(main, 2026, 3, 5, "Voucher Type : Receipt");
        assertTrue(shown, shown.contains("Date : 05 Apr 2026") && shown.contains("Credit Amount : 1000"));
        // This leaves the day book, so the dashboard is opened from the main screen.
        main.onBackPressed();
        Fragment dashboard = open(main, "Dashboard");
        shown = waitForText(dashboard.getView(), "Cash-in-Hand");
        assertTrue(shown, shown.contains("Cash-in-Hand\n23500.00 dr") && shown.contains("Bank Accounts\n47800.00 dr"));
    }

    @Test
    public void voucherFormsShowTheirOwnValidationMessages() throws Exception {
        SelectionActivity main = mainScreen();
        View payment = content(form(main, "Create payment"));
        // Per the assertions below, Petty Cash is rejected as an account that is not in the list.
        // The voucher number is left empty and the particular row gets no amount, so three
        // separate messages are expected.
        type(payment, R.id.voucher_type, "Bank Payment");
        type(payment, R.id.account, "Petty Cash");
        fill(payment, R.id.particulars_list, 0, R.id.particulars, "Nobody");
        payment.findViewById(R.id.create_receipt).performClick();
        assertEquals("Choose an account from the list", ((TextView) payment.findViewById(R.id.account)).getError().toString());
        assertEquals("Enter the voucher number", ((TextView) payment.findViewById(R.id.voucher_number)).getError().toString());
        waitForText(payment.getRootView(), "Check the particulars: each row needs a name from the list and an amount");

        View sales = content(form(main, "Create sales invoice"));
        type(sales, R.id.voucher_type, "Journal");
        sales.findViewById(R.id.create_sale).performClick();
        assertEquals("Choose a voucher type from the list", ((TextView) sales.findViewById(R.id.voucher_type)).getError().toString());
        assertEquals("Choose an account from the list", ((TextView) sales.findViewById(R.id.account)).getError().toString());
        // This runs after both forms were submitted, so it checks that neither invalid form sent
        // an Import Data request.
        assertTrue(tally.received.stream().noneMatch(body -> body.contains("Import Data")));
        // No quantity is entered on this row, and a discount amount of 5 must still leave the
        // percentage field at 0.0.
        fill(sales, R.id.particulars_list, 0, R.id.particulars, "Pen");
        fill(sales, R.id.particulars_list, 0, R.id.discount_amount, "5");
        assertEquals("0.0", ((TextView) row(sales, R.id.particulars_list, 0).findViewById(R.id.discount_percentage)).getText().toString());
    }

    /** Fills a sales form: party, godown, a VAT row, and items Pen x10 and Notebook x5. */
    static void fillSales(View sales, String type, String number) {
        // The number is typed by hand: the invoice test passes 2 and the order test passes SO-2,
        // and both later look for that number.
        type(sales, R.id.voucher_type, type);
        type(sales, R.id.voucher_number, number);
        type(sales, R.id.account, "Beta Mart");
        type(sales, R.id.godown, "Main Location");
        fill(sales, R.id.otherSalesLedgers, 0, R.id.other_sales_ledgers, "VAT Output");
        fill(sales, R.id.particulars_list, 0, R.id.particulars, "Pen");
        fill(sales, R.id.particulars_list, 0, R.id.quantity, "10");
        fill(sales, R.id.particulars_list, 0, R.id.sales_ledgers, "Sales");
        // A second particulars row exists only after add_particular is clicked. The row below is
        // Calculator, 2 units with a discount amount of 60, posted to Sales.
        sales.findViewById(R.id.add_particular).performClick();
        fill(sales, R.id.particulars_list, 1, R.id.particulars, "Calculator");
        fill(sales, R.id.particulars_list, 1, R.id.quantity, "2");
        fill(sales, R.id.particulars_list, 1, R.id.discount_amount, "60");
        fill(sales, R.id.particulars_list, 1, R.id.sales_ledgers, "Sales");
    }

    @Test
    public void salesInvoiceSendsTheAmountsTheScreenComputed() throws Exception {
        SelectionActivity main = mainScreen();
        View sales = content(form(main, "Create sales invoice"));
        pickDate(sales, 2026, 3, 6);
        fillSales(sales, "Sales", "2");
        // The asserted figures fit together. The Calculator line is 540.0 after its 60 discount,
        // which leaves 100 for the Pen line. VAT Output at 12.5% of 640 is 80.0, and 640 + 80
        // gives the 720.0 shown.
        assertEquals("720.0", ((TextView) sales.findViewById(R.id.total_amount)).getText().toString());
        sales.findViewById(R.id.create_sale).performClick();
        waitForText(sales.getRootView(), "Created Successfully");
        String sent = lastImport();
        // The party Beta Mart takes the negated total, -720.0. The VAT line sends its 12.5 rate
        // just before its ledger name.
        assertTrue(sent, sent.contains("<LEDGERNAME>Beta Mart</LEDGERNAME><ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE><ISPARTYLEDGER>Yes</ISPARTYLEDGER><ISLASTDEEMEDPOSITIVE>Yes</ISLASTDEEMEDPOSITIVE><AMOUNT>-720.0</AMOUNT>")
                && sent.contains("<BASICRATEOFINVOICETAX>12.5</BASICRATEOFINVOICETAX></BASICRATEOFINVOICETAX.LIST><LEDGERNAME>VAT Output</LEDGERNAME><ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><ISPARTYLEDGER>No</ISPARTYLEDGER><AMOUNT>80.0</AMOUNT>")
                && sent.contains("<STOCKITEMNAME>Calculator</STOCKITEMNAME>") && sent.contains("<AMOUNT>540.0</AMOUNT><ACTUALQTY>2 Nos</ACTUALQTY>")
                && sent.contains("<DATE>20260406</DATE>"));
        String shown = dayBook(main, 2026, 3, 6, "Voucher Type : Sales");
        // Voucher number 2 is the number that fillSales typed, and the day book shows the invoice
        // total as a debit.
        assertTrue(shown, shown.contains("Voucher Number : 2") && shown.contains("Debit Amount : 720.0 dr"));
    }

    @Test
    public void salesOrderShowsInTheOutstandingOrders() throws Exception {
        SelectionActivity main = mainScreen();
        View order = content(form(main, "Create sales order"));
        assertEquals("Create", ((TextView) order.findViewById(R.id.create_sale)).getText().toString());
        fillSales(order, "Sales Order", "SO-2");
        order.findViewById(R.id.create_sale).performClick();
        waitForText(order.getRootView(), "Created Successfully");
        SoOutstandingFragment so = (SoOutstandingFragment) open(main, "Sales orders outstanding");
        // No invoice is raised against SO-2, so both item lines must still be listed at their
        // ordered quantities, 10 Nos and 2 Nos.
        String shown = waitForText(so.list, "SO-2");
        assertTrue(shown, shown.contains("Beta Mart") && shown.contains("10 Nos") && shown.contains("2 Nos"));
    }

    /**
     * Taps the first day-book row of a day of April 2026, once the day book has the voucher type
     * lists, and returns the form that it opens, filled.
     */
    static View alterFirstVoucher(final SelectionActivity main, int day, String type, String button) throws Exception {
        // dayBook returns only once the given voucher type is shown, so the day's rows are loaded
        // before one is tapped.
        dayBook(main, 2026, 3, day, "Voucher Type : " + type);
        waitFor(() -> !main.receiptTypesNames.isEmpty() && !main.paymentTypesNames.isEmpty()
                && !main.salesTypesNames.isEmpty() && !main.salesOrderTypesNames.isEmpty());
        // The fragment in main's container is the day book just opened, and row 0 is the first
        // voucher of that day.
        row(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView(), R.id.day_book_view, 0).performClick();
        View form = content(next(main, FragmentDetailActivity.class));
        // The form was opened for an existing voucher, so its button reads Alter Receipt or Alter
        // instead of a Create label.
        waitForText(form, button);
        return form;
    }

    @Test
    public void alterAReceiptFromItsDayBookRow() throws Exception {
        SelectionActivity main = mainScreen();
        View receipt = alterFirstVoucher(main, 3, "Receipt", "Alter Receipt");
        assertEquals("Cash", ((TextView) receipt.findViewById(R.id.account)).getText().toString());
        assertEquals("Alpha Stores", ((TextView) row(receipt, R.id.particulars_list, 0).findViewById(R.id.particulars)).getText().toString());
        fill(receipt, R.id.particulars_list, 0, R.id.amount, "2500");
        // The date is kept at 3 April, so the altered voucher stays in the day book that is
        // checked below.
        pickDate(receipt, 2026, 3, 3);
        receipt.findViewById(R.id.create_receipt).performClick();
        waitForText(receipt.getRootView(), "Altered Successfully");
        String sent = lastImport();
        // An alter request names the voucher by MASTER ID with ACTION Alter. The body carries
        // -2500.0, which is the negation of the new amount.
        assertTrue(sent, sent.contains("TAGNAME=\"MASTER ID\" TAGVALUE=\"2\" ACTION=\"Alter\"") && sent.contains("<AMOUNT>-2500.0</AMOUNT>"));
        String shown = dayBook(main, 2026, 3, 3, "Credit Amount : 2500");
        assertTrue(shown, !shown.contains("2000"));
    }

    @Test
    public void alterASalesVoucherFromItsDayBookRow() throws Exception {
        SelectionActivity main = mainScreen();
        View sales = alterFirstVoucher(main, 2, "Sales", "Alter");
        assertEquals("Alpha Stores", ((TextView) sales.findViewById(R.id.account)).getText().toString());
        assertEquals("Pen", ((TextView) row(sales, R.id.particulars_list, 0).findViewById(R.id.particulars)).getText().toString());
        fill(sales, R.id.particulars_list, 0, R.id.quantity, "20");
        pickDate(sales, 2026, 3, 2);
        sales.findViewById(R.id.create_sale).performClick();
        waitForText(sales.getRootView(), "Altered Successfully");
        String sent = lastImport();
        // This voucher has Master ID 1, while the receipt above has 2. The quantity 20 typed into
        // the first row goes out as 20 Nos.
        assertTrue(sent, sent.contains("TAGVALUE=\"1\" ACTION=\"Alter\"") && sent.contains("<ACTUALQTY>20 Nos</ACTUALQTY>"));
    }
}
