/*
 * Holds the app's shared static state and helpers: the current screen and connection type, the
 * chosen TallyNet target, one picked date, a start/end range, a request counter and a single
 * progress dialog. Screens store values through the setters, and getClient and getAsyncClient read
 * the target values when they build an HTTP client, so those setters must run before a client is
 * made. The date helpers share static fields where an all-zero triple means unset and is replaced
 * with today's date on first use. Cached replies are written and read as files under storageDir,
 * named by createFileName from a prefix and an id.
 */
package com.altevik.tallyviewer.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.altevik.tallyviewer.R;
import com.mivalio.tallyauthenticationlibrary.TallyLoginInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Contains all working strings, integers, boolean and static functions
 * used in all screens
 */
public class Util
{
    // source and data source constants
    public static final int DATA_SOURCE_TALLY_NET = 0, DATA_SOURCE_LAN = 1;
    /**
     * Some screens share a value: SALES and OFFLINE are both 2, and DATES and SALES_ORDER are both
     * 3, so isSource and getLoaderColor cannot tell these pairs apart.
     */
    public static final int SOURCE_RECEIPT = 0, SOURCE_PAYMENT = 1, SOURCE_SALES = 2, SOURCE_OFFLINE = 2;
    public static final int SOURCE_DATES = 3, SOURCE_SALES_ORDER = 3;
    public static final int SOURCE_SHORTCUTS = 4;

    // TallyNet request header values
    public static final String TNS_HEADER_TARGET_TNS = "TNS";
    /**
     * Sent as the TARGET header value by getClient and getAsyncClient.
     */
    public static final String TNS_HEADER_TARGET_TALLY = "TALLY";
    /**
     * Sent as the SOURCE header value by getClient and getAsyncClient.
     */
    public static final String TNS_HEADER_SOURCE_SVISION = "SVISION";

    // report file name prefixes
    public static final String DASHBOARD_MAIN = "dash_main";
    /**
     * Prefixes ending in '_' are joined with an id by createFileName; the "_main" names are used
     * as full file names.
     */
    public static final String DASH_GR = "dash_gr_";

    public static final String RECEIVABLE_MAIN = "rec_main";
    public static final String RECEIVABLE_GR = "rec_gr_";

    public static final String PAYABLE_MAIN = "pay_main";
    public static final String PAYABLE_GR = "pay_gr_";

    public static final String LEDGER_MAIN = "led_main";
    public static final String LED_CON = "led_con_";
    public static final String LED_SO = "led_so_";
    public static final String LED_PO = "led_po_";
    public static final String LED_BILLWISE = "led_billwise_";
    public static final String LED_TRANSACTION = "led_transaction_";

    public static final String SO_MAIN = "so_main";
    public static final String STOCK_MAIN = "stock_main";
    public static final String PO_MAIN = "po_main";

    public static final String TALLY_APPLICATION_SERVER = "https://xmlproxy.example/android/xml_proxy.php";
    public static final String TNS_INIT_SERVER = "https://tallynet.tallyenterprise.com";

    /**
     * Same header names as the literals added in getClient and getAsyncClient.
     */
    public static final String TARGET_ACCOUNT_INTERNAL_ID = "TARGETACCOUNTINTERNALID";
    public static final String TARGET_COMPANY_NAME = "TARGETCOMPANYNAME";
    public static final String TARGET_URL = "TRBURL";

    // two-digit month numbers, indexed by Calendar month
    public static final String[] shortMonth = new String[] {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    public static final Boolean IS_DEVELOPER_MODE = false;

    // Defining various variables
    private static int currentDataSource, currentSource;
    private static String tallyServerAddress;
    private static boolean IS_LOGGED_IN_TO_TALLY_NET = false;
    /**
     * Only one progress dialog exists at a time; hideProgressDialog clears it so the next show
     * builds a new one.
     */
    private static ProgressDialog vRingProgressDialog = null;

    // token
    public static int token = 0;
    /**
     * Read by getClient and getAsyncClient when each client is built, so a later change does not
     * affect clients already made.
     */
    public static String targetCompany = "" , targetAccountId = "", targetUrl = "";
    // The app's private folder, set by the main screen; the cached replies are kept under it.
    public static File storageDir;

    /**
     * This function prints all the values of the current session
     */
    public static void printEverything()
    {
        try {
            String sVisionLog = "Company Name: " + Util.getTargetCompanyName();
            sVisionLog += "\nTarget Account ID: " + Util.getTargetAccountId();
            sVisionLog += "\nTarget URL: " + Util.getTargetUrl();
            // The session id is masked as "****" so only whether one exists reaches the log.
            sVisionLog += "\nSessionID: " + (TallyLoginInterface.getSessionID() == null ? "null" : "****");
            sVisionLog += "\nError: " + TallyLoginInterface.getErrorDescription();
            Log.d("TallyViewer", sVisionLog);
        } catch (Exception e) {
            // Any failure while collecting the values is logged and otherwise ignored.
            Log.e("TallyViewer", "printError", e);
        }
    }

    public interface DateCallback {
        void changeDisplayedDates(String dateDisplay);
    }

    /* Date selected through the default date picker */
    private static int setYear = 0, setMonth = 0, setDay = 0;
    /**
     * Opens the system date picker on the shared set* date, filled with today when still unset.
     */
    public static void getDatePicker(final Context context)
    {
        initDate();
        DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The picked date is stored in the shared fields, so getDateForDisplay and
                // getDateForTally return it afterwards.
                setYear = year;
                setMonth = month;
                setDay = day;

                // Only a context that implements DateCallback is told of the new date; other
                // contexts just get the stored value.
                if (context instanceof DateCallback) {
                    ((DateCallback) context).changeDisplayedDates(Util.getDateForDisplay());
                }
            }
        };
        new DatePickerDialog(context, myDateListener, setYear, setMonth, setDay).show();
    }

    public static String getDateForDisplay()
    {
        initDate();
        // Day is not padded but month is: day 5 and month index 2 give "5-03-" followed by the
        // year.
        return setDay+"-"+String.format("%02d", setMonth + 1)+"-"+setYear;
    }

    public static String getDateForTally()
    {
        initDate();
        // Year, then two-digit month and day with no separators; month index 2 and day 5 give the
        // year followed by "0305".
        return setYear+String.format("%02d", setMonth + 1)+String.format("%02d", setDay);
    }

    /**
     * Parses the same "dd MMM yyyy" form that formatTallyDate produces; text that fails to parse
     * leaves the stored date unchanged.
     */
    public static void setDate(String dateFromTally) {
        try {
            SimpleDateFormat defaultFormat = new SimpleDateFormat("dd MMM yyyy");
            Date date = defaultFormat.parse(dateFromTally);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            setYear = cal.get(Calendar.YEAR);
            setMonth = cal.get(Calendar.MONTH);
            setDay = cal.get(Calendar.DATE);

        } catch (Exception e) {
        }
    }

    /**
     * Converts a yyyyMMdd value to "dd MMM yyyy", returning an empty string when the input cannot
     * be parsed.
     */
    public static String formatTallyDate(String pTallyDate) {
        String s = "";
        try {
            SimpleDateFormat defaultFormat1 = new SimpleDateFormat("yyyyMMdd");
            Date date1 = defaultFormat1.parse(pTallyDate);

            SimpleDateFormat defaultFormat2 = new SimpleDateFormat("dd MMM yyyy");
            s = defaultFormat2.format(date1);
        } catch (Exception e) {
        }
        return s;
    }


    // setting tallyNet Server address to be used everywhere
    public static void setTallyServerAddress(String serverAddress)
    {
        tallyServerAddress = serverAddress;
    }

    // set source in which screen the application is at present
    public static void setCurrentSource(int source)
    {
        currentSource = source;
    }

    // set source in which connection type of the application currently working
    public static void setCurrentDataSource(int source)
    {
        currentDataSource = source;
    }

    // is source is set to given value
    public static boolean isSource(int source)
    {
        // Compares with the value last given to setCurrentSource, so a shared constant value
        // matches both of its screens.
        return currentSource == source;
    }

    // is source is set to given value
    public static boolean isDataSource(int source)
    {
        return currentDataSource == source;
    }

    /**
     * True while the range dialog's date picker edits the start date, false while it edits the end
     * date.
     */
    private static boolean isStartDateSelected = true;
    private static int startYear = 0, startMonth = 0, startDay = 0;
    private static int endYear = 0, endMonth = 0, endDay = 0;
    /**
     * Fills the start date with today when all three fields are still 0, then returns it as
     * dd-MM-yyyy.
     */
    public static String getStartDate()
    {
        if (startYear == 0 && startMonth == 0 && startDay == 0) {
            Calendar cal = Calendar.getInstance();
            startDay = cal.get(Calendar.DAY_OF_MONTH);
            startMonth = cal.get(Calendar.MONTH);
            startYear = cal.get(Calendar.YEAR);
        }
        // The day is padded by hand and the month index (0 to 11) is mapped through shortMonth, so
        // day 7 and month index 0 give "07-01-" plus the year.
        String startDate = (startDay<10?"0":"")+startDay;
        startDate += "-"+shortMonth[startMonth]+"-"+startYear;
        Log.d("TallyViewer", "Start Date: "+startDate);
        return startDate;
    }

    /**
     * Same as getStartDate but for the end of the range.
     */
    public static String getEndDate()
    {
        if (endYear == 0 && endMonth == 0 && endDay == 0) {
            Calendar cal = Calendar.getInstance();
            endDay = cal.get(Calendar.DAY_OF_MONTH);
            endMonth = cal.get(Calendar.MONTH);
            endYear = cal.get(Calendar.YEAR);
        }
        String endDate = (endDay<10?"0":"")+endDay;
        endDate += "-"+shortMonth[endMonth]+"-"+endYear;
        Log.d("TallyViewer", "End Date: "+endDate);
        return endDate;
    }

    /**
     * Start and End date is modified here DateRange is highlighted here
     * @param context : Parent activity on which custom pop is to be displayed
     */
    @SuppressLint("InflateParams")
    public static void setDateRange(final AppCompatActivity context)
    {
        // Both ends default to today so the dialog opens on valid values.
        if (startYear == 0 && startMonth == 0 && startDay == 0) {
            Calendar cal = Calendar.getInstance();
            startDay = cal.get(Calendar.DAY_OF_MONTH);
            startMonth = cal.get(Calendar.MONTH);
            startYear = cal.get(Calendar.YEAR);
        }
        if (endYear == 0 && endMonth == 0 && endDay == 0) {
            Calendar cal = Calendar.getInstance();
            endDay = cal.get(Calendar.DAY_OF_MONTH);
            endMonth = cal.get(Calendar.MONTH);
            endYear = cal.get(Calendar.YEAR);
        }

        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_date_picker, null, false);

        // Initialization
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker_custom);
        final Button buttonStartDate = (Button) view.findViewById(R.id.b_start_date);
        final Button buttonEndDate = (Button) view.findViewById(R.id.b_end_date);

        View.OnClickListener buttonListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Choosing start highlights that button and moves the picker to the stored start
                // date.
                if (v.getId() == R.id.b_start_date)
                {
                    buttonStartDate.setBackgroundColor(0xFF5050FF);
                    buttonStartDate.setTextColor(0xFFFFFFFF);
                    buttonEndDate.setBackgroundColor(0xFFFFFF);
                    buttonEndDate.setTextColor(0xFF000000);
                    isStartDateSelected = true;

                    datePicker.updateDate(startYear, startMonth, startDay);
                    // Epoch time 0 lifts the limit set while the end date was chosen.
                    datePicker.setMinDate(0);
                }
                else if (v.getId() == R.id.b_end_date)
                {
                    buttonStartDate.setBackgroundColor(0xFFFFFF);
                    buttonStartDate.setTextColor(0xFF000000);
                    buttonEndDate.setBackgroundColor(0xFF5050FF);
                    buttonEndDate.setTextColor(0xFFFFFFFF);
                    // While the end date is edited, the picker's minimum becomes the start date,
                    // so the end cannot be picked earlier than the start.
                    isStartDateSelected = false;

                    Calendar cal = Calendar.getInstance();
                    // Calendar.getInstance keeps the current time of day, and only year, month and
                    // day are replaced here.
                    cal.set(startYear, startMonth, startDay);

                    datePicker.updateDate(endYear, endMonth, endDay);
                    datePicker.setMinDate(cal.getTimeInMillis());
                }
            }
        };

        buttonStartDate.setOnClickListener(buttonListener);
        buttonEndDate.setOnClickListener(buttonListener);
        // The picker opens on the start date, matching isStartDateSelected being true initially.
        datePicker.init(startYear, startMonth, startDay, new DatePicker.OnDateChangedListener() {

            public void onDateChanged(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth)
            {
                // Each change is written straight into the static fields, so the range is already
                // updated before OK is pressed and there is no step that undoes it.
                if (isStartDateSelected) {

                    startDay = dayOfMonth;
                    startMonth = monthOfYear;
                    startYear = year;

                    Calendar startCal = Calendar.getInstance();
                    startCal.set(startYear, startMonth, startDay);
                    Calendar endCal = Calendar.getInstance();
                    endCal.set(endYear, endMonth, endDay);

                    // Moving the start past the end pulls the end to the same day, so start never
                    // falls after end.
                    if (startCal.after(endCal)) {
                        endDay = startDay;
                        endMonth = startMonth;
                        endYear = startYear;
                    }
                } else {
                    // End changes need no check here because the picker's minimum date keeps them
                    // at or after the start.
                    endDay = dayOfMonth;
                    endMonth = monthOfYear;
                    endYear = year;
                }
            }
        });

        buttonStartDate.setBackgroundColor(0x5050FF); // highlight the start date initially

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // OK only closes the dialog; the chosen dates were stored as the picker changed.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

        // The button colours are set again after the dialog is shown, giving the start button its
        // highlight.
        buttonStartDate.setBackgroundColor(0xFF5050FF);
        buttonStartDate.setTextColor(0xFFFFFFFF);
        buttonEndDate.setBackgroundColor(0xFFFFFF);
        buttonEndDate.setTextColor(0xFF000000);
    }


    /**
     * initialises date
     */
    private static void initDate() {
        // An all-zero triple means no date was picked yet; month 0 and day 0 alone cannot trigger
        // this because year 0 is never set by a picker or parse.
        if(setYear==0 && setMonth==0 && setDay==0)
        {
            Calendar cal = Calendar.getInstance();
            setYear = cal.get(Calendar.YEAR);
            setMonth = cal.get(Calendar.MONTH);
            setDay = cal.get(Calendar.DAY_OF_MONTH);
        }
    }

    // Set login status of user [ False : User did not login to TallyNet SVision App ]
    public static void setLoginToTally(boolean status) {
        IS_LOGGED_IN_TO_TALLY_NET = status;
    }

    // Get login status of user [ True : User already logged in SVision App]
    public static boolean isLoggedInToTallyNet() {
        return IS_LOGGED_IN_TO_TALLY_NET;
    }

    // Returns the next request token
    public static int getToken() {
        // Pre-increment, so the first call returns 1 and each later call returns one more.
        return ++token;
    }

    // Company name is set from here
    public static void setTargetCompanyName(String companyName) {
        targetCompany = companyName;
    }

    public static void setTargetAccountId(String accountId) {
        targetAccountId = accountId;
    }

    // to save and retrieve url
    public static void setTargetUrl(String url) {
        targetUrl = url;
    }

    public static String getTargetCompanyName() {
        // On LAN the company name is a fixed placeholder value instead of the stored target
        // company.
        return (isDataSource(DATA_SOURCE_LAN)) ? "##SVCompanyName" : targetCompany;
    }

    public static String getTargetAccountId() {
        return targetAccountId;
    }

    public static String getTargetUrl() {
        return targetUrl;
    }

    // strips a leading <head/> tag from the XML
    public static String cleanXml(String str)
    {
        // 7 is the length of "<head/>", so exactly that prefix is removed and other text is
        // returned as is.
        return str.startsWith("<head/>") ? str.substring(7) : str;
    }

    // Start progress dialog
    public static void showProgressDialog(Context vAppContext, String pHeadingToBeDisplayed,
                                           String pBodyToBeDisplayed, boolean pIsCancelable)
    {
        // When a dialog already exists it is shown again as it is, with the text from its first
        // call; the new body text and cancel flag are not applied.
        if(vRingProgressDialog == null)
        {
            vRingProgressDialog = ProgressDialog.show(vAppContext, null,
                    pBodyToBeDisplayed, true, pIsCancelable);
        }
        else
        {
            vRingProgressDialog.show();
        }
    }

    // cancel progress dialog
    public static void hideProgressDialog()
    {
        if(vRingProgressDialog != null)
        {
            // Clearing the field after dismiss lets the next showProgressDialog create a fresh
            // dialog for the new context.
            vRingProgressDialog.dismiss();
            vRingProgressDialog = null;
        }
    }

    public static SyncHttpClient getClient(String id)
    {
        SyncHttpClient client = new SyncHttpClient();

        // Only TallyNet requests carry the routing headers; on LAN a plain client with default
        // settings is returned.
        if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET))
        {
            client.addHeader("Accept-Encoding","identity");
            client.addHeader("ID", id);
            client.addHeader("Url", Util.getTargetUrl());
            client.addHeader("SOURCE", TNS_HEADER_SOURCE_SVISION);
            client.addHeader("TARGET", TNS_HEADER_TARGET_TALLY);
            client.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");
            client.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
            client.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
            // Sets the client timeout to 90000 ms.
            client.setTimeout(90000); // 90 seconds
        }

        return client;
    }

    public static AsyncHttpClient getAsyncClient(String id)
    {
        AsyncHttpClient client = new AsyncHttpClient();

        // Same headers and timeout as getClient, but for a client whose requests do not block the
        // calling thread.
        if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET))
        {
            client.addHeader("Accept-Encoding", "identity");
            client.addHeader("ID", id);
            client.addHeader("Url", Util.getTargetUrl());
            client.addHeader("SOURCE", TNS_HEADER_SOURCE_SVISION);
            client.addHeader("TARGET", TNS_HEADER_TARGET_TALLY);
            client.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");
            client.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
            client.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
            client.setTimeout(90000); // 90 seconds
        }

        return client;
    }

    public static int getLoaderColor(int source)
    {
        // Any other source, such as SOURCE_SHORTCUTS, keeps -1.
        int color = -1;
        switch (source)
        {
            case SOURCE_RECEIPT:
                color = Color.RED;
                break;
            case SOURCE_PAYMENT:
                color = Color.BLUE;
                break;
            // Also matches SOURCE_SALES, since both are 2.
            case SOURCE_OFFLINE:
                color = Color.GREEN;
                break;
            // Also matches SOURCE_SALES_ORDER, since both are 3.
            case SOURCE_DATES:
                color = Color.YELLOW;
                break;
        }
        return color;
    }

    public static boolean saveXML(String fileName, String toSave)
    {
        // storageDir must be set before this runs; files go into a fixed subfolder created on
        // demand.
        File dir = new File(storageDir, "AlteVik/tallyViewer/");
        dir.mkdirs();

        File file = new File(dir, fileName);
        FileWriter fwriter;
        boolean success = false;

        try {
            // FileWriter replaces any existing file of the same name.
            fwriter = new FileWriter(file);
            try {
                fwriter.write(toSave);
            } finally {
                fwriter.close();
            }
            // Reached only when both the write and the close succeed; any IOException leaves the
            // result false.
            success = true;
        } catch (IOException e) {
        }

        return success;
    }

    public static String readXML(String fileName)
    {
        // Uses the same subfolder as saveXML so a saved name can be read back.
        File dir = new File(storageDir, "AlteVik/tallyViewer/");
        dir.mkdirs();

        File file = new File(dir, fileName);
        // Stays null when the file is missing or cannot be read, so callers must check for null.
        String str = null;
        try {
            str = loadFileAsString(file.getAbsolutePath());
        } catch (Exception e) {
        }

        return str;
    }

    /**
     * Reads a file as a string, dropping a UTF-8 BOM prefix if present
     * */
    public static String loadFileAsString(String filename) throws IOException
    {
        final int BUFLEN = 1024;
        BufferedInputStream is = new BufferedInputStream
                (new FileInputStream(filename), BUFLEN);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
            byte[] bytes = new byte[BUFLEN];
            boolean isUTF8=false;
            int read,count=0;
            while((read=is.read(bytes)) != -1) {
                // The byte-order mark is looked for only in the first chunk read, at the very
                // start of the file.
                if(count==0 && bytes[0]==(byte)0xEF && bytes[1]==(byte)0xBB && bytes[2]==(byte)0xBF ) {
                    isUTF8=true;
                    baos.write(bytes, 3, read-3); // drop UTF8 bom marker
                }
                else
                    baos.write(bytes, 0, read);
                count+=read;
            }
            // With a mark the bytes are decoded as UTF-8; without one the platform default charset
            // is used.
            return isUTF8 ? new String(baos.toByteArray(), "UTF-8") : new String(baos.toByteArray());
        } finally {
            // Closing failures are ignored so they cannot hide the result or the first exception.
            try{ is.close(); } catch(Exception ignored){}

        }
    }

    // Modify string to be saved as file name
    public static String createFileName(String prefix, String id)
    {
        // Trims id and turns spaces, '#', '&' and '/' into '_', e.g. "led_con_" and " A & B " give
        // "led_con_A___B"; a null id throws.
        String fileName = prefix + id.trim().replace(" ", "_")
                .replace("#", "_").replace("&", "_").replace("/", "_");

        return fileName;
    }


    /**
     * To send email on defined subject and text
     */
    public static void sendEmail(Context context, String email, String strSubject, String strText) {
        try {
            // ACTION_SEND with a chooser lets the user pick the mail app; the text is converted
            // from HTML into styled text first.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(strText));
            context.startActivity(Intent.createChooser(emailIntent, "Send Mail"));
        } catch (Exception e) {
            // A failure, such as no app able to send, is only logged.
            Log.e("TallyViewer", "", e);
        }
    }
}
