/*
 * Runs the app's main screen. onCreate connects the data-source radio group to Util and the screen
 * list to openScreen. openScreen either pushes a fragment onto this activity's back stack or sets
 * a source code in Util and starts another activity. A back-stack listener hides the home panel
 * while any fragment is shown. For Tally.NET, signIn leads to pickCompany, and only a choice in
 * the company dialog switches Util to that source. The date menu and the create and alter
 * callbacks from hosted fragments and adapters come back here and are routed to the fragment in
 * the container or to FragmentDetailActivity.
 */
package com.altevik.tallyviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.altevik.tallyviewer.adapters.DayBookAdapter;
import com.altevik.tallyviewer.adapters.StockItemDisplayAdapter;
import com.altevik.tallyviewer.utility.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mivalio.tallyauthenticationlibrary.TallyLoginInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: the data source (LAN, Tally.NET or offline), and a list of every report and entry screen. Reports open in
 * this screen's container, vouchers in FragmentDetailActivity and the help pages in
 * WebDataActivity.
 */
public class SelectionActivity extends AppCompatActivity implements LedgerDisplay.CreateLedger,
        StockItemDisplay.CreateStockItem, StockItemDisplayAdapter.AlterStockItem, DayBookAdapter.AlterVoucher,
        Util.DateCallback {

    /**
     * The order is what openScreen switches on: a row's position is its case number. Rows 8 to 11
     * must stay in the order of sources 0 to 3, since openScreen subtracts 8; for example, row 10,
     * "Create sales invoice", becomes source 2. The test expects 14 rows.
     */
    static final String[] SCREENS = {"Dashboard", "Ledgers", "Receivables", "Payables",
            "Sales orders outstanding", "Purchase orders outstanding", "Stock items", "Day book",
            "Create receipt", "Create payment", "Create sales invoice", "Create sales order",
            "Important dates", "Keyboard shortcuts"};

    /**
     * Filled by the day book with the voucher type names of each kind, to tell a tapped voucher's
     * kind.
     */
    ArrayList<String> receiptTypesNames = new ArrayList<>(), paymentTypesNames = new ArrayList<>(),
            salesTypesNames = new ArrayList<>(), salesOrderTypesNames = new ArrayList<>();

    /**
     * Panel under the screen list; it is visible only while the back stack is empty.
     */
    private View home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_activity);
        home = findViewById(R.id.selection_home);
        // Util.storageDir is set before any screen can be opened from this activity.
        Util.storageDir = getFilesDir();

        RadioGroup dataSource = (RadioGroup) findViewById(R.id.data_source);
        dataSource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Picking Tally.NET does not switch the source here; that happens only after
                // sign-in and a company choice in pickCompany.
                if (checkedId == R.id.source_tally_net) {
                    signIn();
                } else {
                    // Any other button: source_lan gives LAN, and every other id gives offline.
                    Util.setCurrentDataSource(checkedId == R.id.source_lan ? Util.DATA_SOURCE_LAN : Util.SOURCE_OFFLINE);
                }
            }
        });
        // The check is made only after the listener is attached, so a change of check made here
        // goes through the listener into Util. The test expects LAN to be the source right after
        // start.
        dataSource.check(R.id.source_lan);

        ListView screens = (ListView) findViewById(R.id.screen_list);
        screens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SCREENS));
        screens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position goes unchanged into openScreen, which ties it to the SCREENS
                // order.
                openScreen(position);
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // With zero entries no fragment covers the list, so home is shown; pushing one
                // through show hides it, and popping the last shows it again.
                home.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Tally.NET: signs in with the login library unless signed in already, then the user picks a
     * company, which makes Tally.NET the data source.
     */
    void signIn() {
        // A previous sign-in skips the login view and goes straight to the company list.
        if (Util.isLoggedInToTallyNet()) {
            pickCompany();
            return;
        }
        // The login library lays its view over this activity and calls onLoginSuccess only after
        // it has a session id.
        TallyLoginInterface.showLoginView(this, Util.TNS_INIT_SERVER, new TallyLoginInterface.LoginListener() {
            @Override
            public void onLoginSuccess() {
                // The flag is recorded so the next Tally.NET choice skips the login view.
                Util.setLoginToTally(true);
                pickCompany();
            }
        });
    }

    void pickCompany() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("SOURCE", Util.TNS_HEADER_SOURCE_SVISION);
        client.addHeader("TARGET", Util.TNS_HEADER_TARGET_TNS);
        // The request asks for RemoteCompanies with the session id from the login library placed
        // in the XML as it is.
        String request = "<ENVELOPE><HEADER><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Data</TYPE><ID>RemoteCompanies</ID>"
                + "<SESSIONID>" + TallyLoginInterface.getSessionID() + "</SESSIONID></HEADER></ENVELOPE>";
        client.post(this, Util.TALLY_APPLICATION_SERVER, new StringEntity(request, "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The reply is cleaned by Util.cleanXml and then parsed into Envelop. A parse
                    // error, or a null body, data or company list along the chain, throws into the
                    // catch and ends in the failure toast.
                    final List<RemoteCompany> companies = new Persister().read(Envelop.class, Util.cleanXml(new String(responseBody)))
                            .getBody().getData().getCompanyList().getRemoteCompany();
                    // The names array is built in the same order as companies, so the dialog's
                    // index maps straight back to its company.
                    String[] names = new String[companies.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = companies.get(i).getCompanyConnectedName();
                    }
                    new AlertDialog.Builder(SelectionActivity.this).setTitle("Company").setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RemoteCompany company = companies.get(which);
                            Util.setTargetUrl(company.getTrbUrl());
                            Util.setTargetCompanyName(company.getCompanyConnectedName());
                            Util.setTargetAccountId(company.getAccountInternalId());
                            // The data source is switched last, once the URL, company name and
                            // account id of the target are in place.
                            Util.setCurrentDataSource(Util.DATA_SOURCE_TALLY_NET);
                        }
                    }).show();
                } catch (Exception e) {
                    // Parse failures take the same path as HTTP failures, so the user sees one
                    // message for both.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(SelectionActivity.this, "Could not list the Tally.NET companies", Toast.LENGTH_LONG).show();
            }
        });
    }

    void openScreen(int position) {
        switch (position) {
            case 0: show(new DashboardFragment()); break;
            case 1: show(new LedgerDisplay()); break;
            case 2: show(new ReceivableFragment()); break;
            case 3: show(new PayableFragment()); break;
            case 4: show(new SoOutstandingFragment()); break;
            case 5: show(new PoOutstandingFragment()); break;
            case 6: show(new StockItemDisplay()); break;
            case 7:
                // The day book gets this activity's four lists of voucher type names, which
                // alterVoucher checks later.
                show(DayBookFragment.newInstance(receiptTypesNames, paymentTypesNames, salesTypesNames, salesOrderTypesNames));
                break;
            case 12:
            case 13:
                // Row 12 sets SOURCE_DATES and row 13 sets SOURCE_SHORTCUTS before WebDataActivity
                // starts.
                Util.setCurrentSource(position == 12 ? Util.SOURCE_DATES : Util.SOURCE_SHORTCUTS);
                startActivity(new Intent(this, WebDataActivity.class));
                break;
            default:
                // Receipt, payment, sales invoice and sales order are sources 0 to 3.
                Util.setCurrentSource(position - 8);
                // The source is set before the start, so FragmentDetailActivity is opened with the
                // matching form already chosen in Util.
                startActivity(new Intent(this, FragmentDetailActivity.class));
        }
    }

    private void show(Fragment fragment) {
        // replace plus addToBackStack means Back restores the previous fragment, or the home panel
        // once the stack is empty.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_date:
                // The day book takes one date; the ledger transactions take a range.
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DayBookFragment) {
                    Util.getDatePicker(this);
                } else {
                    Util.setDateRange(this);
                }
                return true;
            case R.id.action_settings:
                SettingsActivity.open(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void changeDisplayedDates(String dateDisplay) {
        // The dates go only to the fragment now in the container, and only if it implements
        // DateCallback; otherwise the change is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof Util.DateCallback) {
            ((Util.DateCallback) fragment).changeDisplayedDates(dateDisplay);
        }
    }

    @Override
    public void createLedger(String text) {
        // The new form is pushed onto the back stack like a report, so Back returns to the ledger
        // list.
        show(LedgerFragment.newInstance());
    }

    @Override
    public void createStockItem(String action) {
        show(StockItemFragment.newInstance());
    }

    @Override
    public void alterStockItem(HashMap<String, String> map) {
        // The tapped item's values are passed with "Alter", so the same fragment opens in alter
        // mode.
        show(StockItemFragment.newInstance(map, "Alter"));
    }

    @Override
    public void alterVoucher(HashMap<String, String> map, ArrayList<HashMap<String, String>> outstanding,
                             ArrayList<HashMap<String, String>> inventory, ArrayList<HashMap<String, String>> ledger) {
        // The voucher type name alone decides which form opens, by matching it against the four
        // lists.
        String type = map.get(DayBookAdapter.VOUCHER_TYPE);
        Intent intent = new Intent(this, FragmentDetailActivity.class);
        intent.putExtra("voucherNumber", map.get(DayBookAdapter.VOUCHER_NUMBER));
        intent.putExtra("voucherType", type);
        intent.putExtra("masterId", map.get(DayBookAdapter.MASTERID));
        // Receipt is checked first, so a type name found in both the receipt and payment lists
        // opens as a receipt.
        if (receiptTypesNames.contains(type) || paymentTypesNames.contains(type)) {
            Util.setCurrentSource(receiptTypesNames.contains(type) ? Util.SOURCE_RECEIPT : Util.SOURCE_PAYMENT);
            intent.putExtra("accountName", map.get(DayBookAdapter.ACCOUNT_NAME));
            intent.putExtra("narration", map.get(DayBookAdapter.NARRATION));
            // A null list is replaced by an empty one, so the detail activity always receives this
            // extra.
            intent.putExtra("particularNamelist", outstanding == null ? new ArrayList<HashMap<String, String>>() : outstanding);
        } else if (salesTypesNames.contains(type) || salesOrderTypesNames.contains(type)) {
            Util.setCurrentSource(salesTypesNames.contains(type) ? Util.SOURCE_SALES : Util.SOURCE_SALES_ORDER);
            intent.putExtra("accountName", map.get(DayBookAdapter.PARTYNAME));
            intent.putExtra("godown", map.get(DayBookAdapter.GODOWN_NAME));
            intent.putExtra("stockItemList", inventory == null ? new ArrayList<HashMap<String, String>>() : inventory);
            intent.putExtra("ledgerItemList", ledger == null ? new ArrayList<HashMap<String, String>>() : ledger);
        } else {
            // A type found in none of the lists opens nothing.
            return;
        }
        startActivity(intent);
    }
}
