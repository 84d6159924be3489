/*
 * Builds XML request strings for the accounting server's XML interface. Export requests fetch
 * masters, voucher types and the day book; import requests create or alter receipt, payment and
 * sales vouchers, stock items and ledgers. Every builder except the FETCH_LEDGERS constant gets
 * its HEADER from getXMLHeader. That method reads the selected data source from Util and, for the
 * TallyNet source, adds the session id from TallyLoginInterface and the token from Util. Import
 * builders pass caller text through escapeXml before putting it in element text or double-quoted
 * attributes. The class keeps no state, and each call builds a new string.
 */
package com.altevik.tallyviewer;

import android.support.annotation.Nullable;
import android.util.Log;

import com.altevik.tallyviewer.utility.Util;
import com.mivalio.tallyauthenticationlibrary.TallyLoginInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class TallyXMLS  {


    /**
     * A fixed export request with its header written inline rather than built by getXMLHeader, so
     * it has the LAN export header shape and never carries SESSIONID or TOKEN. The header ID
     * 'FilteredLedgers' names the collection that the TDL block defines below it, so the two names
     * must change together.
     */
    public static final String FETCH_LEDGERS= "<ENVELOPE>" +
            "<HEADER>" +
            "<VERSION>1</VERSION>" +
            "<TALLYREQUEST>Export</TALLYREQUEST>" +
            "<TYPE>Collection</TYPE>" +
            "<ID>FilteredLedgers</ID>" +
            "</HEADER>" +
            "<BODY>" +
            "<DESC>" +
            "<TDL>" +
            "<TDLMESSAGE>" +
            "<COLLECTION NAME='FilteredLedgers' ISMODIFY='No'>" +
            "<SOURCECOLLECTION>Ledger</SOURCECOLLECTION>" +
            "<FETCH>Name</FETCH>" +
            "<FETCH>ClosingBalance</FETCH>" +
            "<FETCH>OpeningBalance</FETCH>" +
            "<FETCH>LedgerContact</FETCH>" +
            "<FETCH>LedgerPhone</FETCH>" +
            "<FETCH>LedgerMobile</FETCH>" +
            "<FETCH>Email</FETCH>" +
            "</COLLECTION>" +
            "</TDLMESSAGE>" +
            "</TDL>" +
            "</DESC>" +
            "</BODY>" +
            "</ENVELOPE>";


    // ================================================================================
    // Export (fetch) requests for ledgers, stock items and other masters
    // ================================================================================

    public static String fetchStockItem(String date){
        // Exports all stock items through a collection named 'FilteredItem', which matches the ID
        // passed to getXMLHeader. Each field the reply should hold needs its own FETCH element
        // here, so a new column needs a new FETCH line.
        String stockItem= "<ENVELOPE>" +
                getXMLHeader(false,"Collection","FilteredItem") +
                "<BODY> <DESC> <TDL> <TDLMESSAGE>" +
                " <COLLECTION NAME='FilteredItem' ISMODIFY='No'>" +
                " <Type>StockItem</Type> " +
                "<FETCH>Name</FETCH> " +
                "<FETCH>Category</FETCH>" +
                "<FETCH>Parent</FETCH>" +
                "<FETCH>BASEUNITS</FETCH> " +
                "<FETCH>ClosingBalance</FETCH> " +
                "<FETCH>OpeningBalance</FETCH> " +
                "</COLLECTION> </TDLMESSAGE> </TDL> </DESC> </BODY> </ENVELOPE>";
        return stockItem;

    }
    public static String fetchLedger(String date){
        // Unlike FETCH_LEDGERS, this version lists every field in a single comma-separated FETCH.
        // It also takes its header from getXMLHeader, so on the TallyNet source the request
        // carries the session id and token.
        String ledger = "<ENVELOPE>" +
                getXMLHeader(false,"Collection","FilteredLedgers") +
                "<BODY> <DESC> <TDL> <TDLMESSAGE>" +
                " <COLLECTION NAME='FilteredLedgers' ISMODIFY='No'>" +
                " <SOURCECOLLECTION>Ledger</SOURCECOLLECTION> " +
                "<FETCH>Name, Parent, ClosingBalance, OpeningBalance, Address, LedgerContact, LedgerPhone, LedgerMobile, Email,Fax,Statename,pincode" +
                "</FETCH> "+
                "</COLLECTION> </TDLMESSAGE> </TDL> </DESC> </BODY> </ENVELOPE>";
        return ledger;
    }


    public static String fetchDayBook(String date){

        // Uses the built-in Daybook report under the name SCDayBook. Both SVFromDate and SVToDate
        // receive the same date, so the export covers that single day; for example, a date of
        // "20240105" would set both bounds to that day. EXPLODEFLAG No and the XML export format
        // are set as static variables.
        String daybook="<ENVELOPE>" +getXMLHeader(false,"Data","SCDayBook")+"<BODY><DESC><STATICVARIABLES><EXPLODEFLAG>No</EXPLODEFLAG><SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT></STATICVARIABLES><TDL><TDLMESSAGE><REPORT NAME=\"SCDayBook\"><Use>Daybook</Use><ADD>Set : SVFromDate : $$Date:\""+date+"\"</ADD><ADD>Set : SVToDate : $$Date:\""+date+"\"</ADD></REPORT></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
        return daybook;



    }

    public static String fetchReceiptPaymentAccounts(){

        // SCCashBankLedgers is a union of three sub-collections defined in the same message, one
        // per group (cash, bank, bank overdraft), each fetching only Name. The result is the set
        // of accounts that can be the balancing side of a receipt or payment.
        String accounts = "<ENVELOPE>" +getXMLHeader(false,"Collection","SCCashBankLedgers")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCCashBankLedgers' ISMODIFY='No'><Collection>SCCashLedger, SCBankLedger, SCBankODLedger</Collection></COLLECTION><COLLECTION NAME='SCCashLedger' ISMODIFY='No'><Type>Ledger</Type><Childof>$$GroupCash</Childof><FETCH>Name</FETCH></COLLECTION><COLLECTION NAME='SCBankLedger' ISMODIFY='No'><Type>Ledger</Type><Childof>$$GroupBank</Childof><FETCH>Name</FETCH></COLLECTION><COLLECTION NAME='SCBankODLedger' ISMODIFY='No'><Type>Ledger</Type><Childof>$$GroupBankOD</Childof><FETCH>Name</FETCH></COLLECTION> </TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
        return accounts;
    }

    public static String fetchReceiptPaymentParticulars(){

        // The formula SCNonCashBank is the complement of fetchReceiptPaymentAccounts. It keeps
        // only ledgers whose Parent is not in the cash, bank or bank overdraft groups, so the two
        // lists do not overlap.
        String particulars ="<ENVELOPE>"+getXMLHeader(false,"Collection","SCOtherLedgers")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCOtherLedgers' ISMODIFY='No'><Type>Ledger</Type><FETCH>Name, Parent</FETCH><Filter>SCNonCashBank</Filter></COLLECTION> <SYSTEM TYPE='Formulae' NAME='SCNonCashBank' ISMODIFY='No'>not $$isGroupCash:$Parent and not $$isGroupBank:$Parent and not $$isGroupBankOD:$Parent </SYSTEM></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return particulars;
    }
    public static String fetchReceiptTypes(){
        // Voucher types under the receipt base type, with their numbering method and last number.
        // The four voucher-type fetchers below reuse the collection name SCReceiptVT and differ
        // only in the Childof value.
        String type ="<ENVELOPE>"+getXMLHeader(false,"Collection","SCReceiptVT")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCReceiptVT' ISMODIFY='No'><Type>VoucherType</Type><Childof>$$VchTypeReceipt</Childof><Belongsto>Yes</Belongsto><FETCH>Name,NumberingMethod,LastNumber</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return type;

    }
    public static String fetchPaymentTypes(){
        // Same shape as fetchReceiptTypes, with Childof set to the payment base type. The
        // collection name stays SCReceiptVT because the header ID and the COLLECTION NAME only
        // need to agree with each other.
        String type ="<ENVELOPE>"+getXMLHeader(false,"Collection","SCReceiptVT")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCReceiptVT' ISMODIFY='No'><Type>VoucherType</Type><Childof>$$VchTypePayment</Childof><Belongsto>Yes</Belongsto><FETCH>Name,NumberingMethod,LastNumber</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return type;

    }

    public static String fetchSoTypes(){

        // Same as fetchReceiptTypes but scoped to sales order voucher types.
        String type ="<ENVELOPE>"+getXMLHeader(false,"Collection","SCReceiptVT")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCReceiptVT' ISMODIFY='No'><Type>VoucherType</Type><Childof>$$VchTypeSalesOrder</Childof><Belongsto>Yes</Belongsto><FETCH>Name,NumberingMethod,LastNumber</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return type;

    }

    public static String fetchSalesTypes(){

        // Same as fetchReceiptTypes but scoped to sales voucher types.
        String type ="<ENVELOPE>"+getXMLHeader(false,"Collection","SCReceiptVT")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCReceiptVT' ISMODIFY='No'><Type>VoucherType</Type><Childof>$$VchTypeSales</Childof><Belongsto>Yes</Belongsto><FETCH>Name,NumberingMethod,LastNumber</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return type;

    }

    public static String fetchStockItemTypes(){

        // Fetches every stock item with its parent group, base unit and last sale price.
        // VATDetails[Last].Rateofvat reads the VAT rate from the last entry of the item's VAT
        // details list.
        String type ="<ENVELOPE>"+getXMLHeader(false,"Collection","SCItems")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCItems' ISMODIFY='No'><Type>StockItem</Type><FETCH>Name,Parent, BASEUNITS, LastSalePrice,VATDetails[Last].Rateofvat</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return type;

    }

    public static String fetchGodowns(){

        // Lists godown names only. createSalesOrder writes one of these names into its batch
        // allocations.
        String godowns="<ENVELOPE>"+getXMLHeader(false,"Collection","SCGodown")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCGodown' ISMODIFY='No'><Type>Godown</Type><Fetch>Name</Fetch></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return godowns;
    }


    public static String fetchSalesLedgers(){

        // Limits the ledger list to children of the sales group, fetching name and parent.
        String ledgers = "<ENVELOPE>"+getXMLHeader(false,"Collection","SCOtherLedgers")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCOtherLedgers' ISMODIFY='No'><Type>Ledger</Type><Childof>$$GroupSales</Childof><FETCH>Name, Parent</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return ledgers;


    }

    public static String fetchPartyName(){
        // Reuses a built-in collection through Use instead of defining Type and FETCH here, so the
        // fields returned are the ones that built-in collection supplies.
        String party="<ENVELOPE>" +getXMLHeader(false,"Collection","SCPartyLedger")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCPartyLedger' ISMODIFY='No'><Use>Party Cash Ledgers Extract</Use></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
        return party;
    }

    public static String fetchOtherSalesLedgers(){
        // Builds on a built-in collection through Use and adds the tax type and tax-rate fields.
        // createSalesOrder uses those fields for its other ledger entries.
        String otherLedgers = "<ENVELOPE>" +getXMLHeader(false,"Collection","SCOtherPartyLedger")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCOtherPartyLedger' ISMODIFY='No'><Use>Expense Ledgers Extract</Use><Fetch>Name, Parent, TaxType,RateOfTaxCalculation</Fetch></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
        return otherLedgers;
    }

    public static String fetchUnderWhichGroup(){
        // Returns the name of every group. The SCOnlyDrs formula is defined in the same message
        // but is not referenced as a Filter on SCGroup, so the group list is unfiltered.
        String group = "<ENVELOPE>" +getXMLHeader(false,"Collection","SCGroup")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCGroup' ISMODIFY='No'>" +
                "<Type>Group</Type>" +
                "<FETCH>name</FETCH>" +
                "</COLLECTION>" +
                "<SYSTEM TYPE='Formulae' NAME='SCOnlyDrs' ISMODIFY='No'>$$isGroupSundryDebtors:$Parent </SYSTEM></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return group;
    }
    public static String fetchState(){
        // Fetches state names with the collection filtered by IsStateFilter, a name defined
        // outside this request.
        String state = "<ENVELOPE>" +getXMLHeader(false,"Collection","SCState")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCState' ISMODIFY='No'>" +
                "<Type>State</Type>" +
                "<FETCH>name</FETCH>" +
                "<Filter>IsStateFilter</Filter>" +
                "</COLLECTION>" +
                "</TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";

        return state;

    }

    public static String fetchStockGroup(){
        // Plain list of stock group names. createStockItem places one of them in PARENT.
        String stockGroup = "<ENVELOPE>" +getXMLHeader(false,"Collection","SCStockGroup")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCStockGroup' ISMODIFY='No'>" +
                "<Type>StockGroup</Type>" +
                "<FETCH>name</FETCH>" +
                "</COLLECTION>" +
                "</TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
        return stockGroup;
    }


    public static String fetchStockCategory(){
        // Plain list of stock category names. createStockItem places one of them in CATEGORY.
        String stockCategory = "<ENVELOPE>" +getXMLHeader(false,"Collection","SCStockCategory")+"<BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCStockCategory' ISMODIFY='No'>" +
                "<Type>StockCategory</Type>" +
                "<FETCH>name</FETCH>" +
                "</COLLECTION>" +
                "</TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
        return stockCategory;
    }

    public static String fetchStockUnit(){
        // Takes units from the built-in Unit collection. The name is what createStockItem writes
        // into BASEUNITS.
        String stockUnit = "<ENVELOPE>" +getXMLHeader(false,"Collection","SCStockUnit")+"<BODY><DESC><TDL><TDLMESSAGE> <COLLECTION NAME='SCStockUnit' ISMODIFY='No'><Use>Unit</Use><FETCH>name</FETCH></COLLECTION></TDLMESSAGE></TDL> </DESC></BODY></ENVELOPE>";
        return stockUnit;
    }

    public static String createReceipt(String date,String voucherType,@Nullable String voucherNum, String from, ArrayList<HashMap<String,String>> particulars, String masterId,String createReceiptText,String details ){

        // Running sum of the parsed amounts of accepted particulars. It becomes the amount of the
        // balancing entry.
        double totalAmount =0;

        StringBuilder xml = new StringBuilder();
        xml.append("<ENVELOPE>");

        // For imports getXMLHeader ignores the type and id arguments, so "DATA" and "Vouchers"
        // have no effect here.
        xml.append(getXMLHeader(true,"DATA","Vouchers"));

        // SVCURRENTCOMPANY directs the import to the company Util reports as the target. The name
        // is escaped because a company name may contain '&' or '<'.
        xml.append("<BODY>"
                + "<IMPORTDATA>"
                + "<REQUESTDESC>"
                + "<REPORTNAME>Vouchers</REPORTNAME>"
                + "<STATICVARIABLES>"
                + "<SVCURRENTCOMPANY>"+escapeXml(Util.getTargetCompanyName())+"</SVCURRENTCOMPANY>"
                + "</STATICVARIABLES>"
                + "</REQUESTDESC>"
                + "<REQUESTDATA>"
                + "<TALLYMESSAGE xmlns:UDF=\"TallyUDF\">");

        // The mode text must match exactly and is case-sensitive. Alter finds the existing voucher
        // by the MASTER ID tag with masterId as its value. Create leaves masterId out and opens
        // the voucher in accounting view.
        if (createReceiptText.equals("Alter Receipt")) {
            xml.append("<VOUCHER  DATE=\"" + escapeXml(date) + "\"" + " TAGNAME=\"MASTER ID\"" + " TAGVALUE=\""+escapeXml(masterId)+"\"" + " ACTION=\"Alter\""
                    + " VCHTYPE=\"Receipt\">");

        }else if (createReceiptText.equals("Create Receipt")){

            xml.append("<VOUCHER VCHTYPE=\"Receipt\" ACTION=\"Create\" OBJVIEW=\"Accounting Voucher View\">");
        }


        // The date fills DATE, the DATE attribute in alter mode and EFFECTIVEDATE, so all three
        // always agree.
        xml.append("<DATE>"+escapeXml(date)+"</DATE>"
                +"<NARRATION>"+escapeXml(details)+"</NARRATION>"
        );

        xml.append("<VOUCHERTYPENAME>"+escapeXml(voucherType)+"</VOUCHERTYPENAME>"
                +"<PARTYLEDGERNAME>"+"</PARTYLEDGERNAME>");

        // A null or empty voucher number leaves out the VOUCHERNUMBER element entirely instead of
        // sending an empty one.
        if (!(voucherNum == null || voucherNum.equals(""))) {
            xml.append("<VOUCHERNUMBER>"+escapeXml(voucherNum)+"</VOUCHERNUMBER>");
        }
        xml.append("<PERSISTEDVIEW>Accounting Voucher View</PERSISTEDVIEW>"
                +"<ISOPTIONAL>No</ISOPTIONAL>"
                +"<EFFECTIVEDATE>"+escapeXml(date)+"</EFFECTIVEDATE>"
                +"<ISINVOICE>No</ISINVOICE>");
        // A row is written only when both "particular" and "amount" are present and non-empty, so
        // blank form rows are skipped and do not count toward the total.
        for(HashMap<String,String> map : particulars){
            // Each accepted row is a credit line with ISDEEMEDPOSITIVE No and the amount text sent
            // exactly as the caller gave it.
            if( (map.get("particular")!= null && map.get("amount")!= null) && (!map.get("particular").equals("") && !map.get("amount").equals(""))) {
                xml.append("<ALLLEDGERENTRIES.LIST>"
                        + "<LEDGERNAME>" + escapeXml(map.get("particular")) + "</LEDGERNAME>"
                        + "<ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE>"
                        + "<AMOUNT>" + escapeXml(map.get("amount")) + "</AMOUNT>"
                        + "</ALLLEDGERENTRIES.LIST>"
                );

                // Parses the same text that was just written. A non-numeric amount throws
                // NumberFormatException here, after part of the XML has been built, and the method
                // returns nothing.
                totalAmount += Double.parseDouble(map.get("amount"));

            }
        }


        // balancing entry for the receiving account
        xml.append("<ALLLEDGERENTRIES.LIST>"
                +"<LEDGERNAME>"+escapeXml(from)+"</LEDGERNAME>"
                +"<ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE>"
                +"<ISLASTDEEMEDPOSITIVE>Yes</ISLASTDEEMEDPOSITIVE>"
                +"<AMOUNT>"+(-1.0*totalAmount)+"</AMOUNT>"
                +"</ALLLEDGERENTRIES.LIST>");

        // Worked example: rows of 100 and 50.5 give totalAmount 150.5, so the entry for the from
        // ledger above carries -150.5. The balancing entry always follows every particular and
        // sits just before the voucher closes.
        xml.append("</VOUCHER>"
                + "</TALLYMESSAGE>"
                + "</REQUESTDATA>"
                + "</IMPORTDATA>"
                + "</BODY>");
        xml.append("</ENVELOPE>");

        // session id and token are masked before logging
        Log.d("VoucherXml",xml.toString().replaceAll("<SESSIONID>.*?</SESSIONID>","<SESSIONID>***</SESSIONID>").replaceAll("<TOKEN>.*?</TOKEN>","<TOKEN>***</TOKEN>"));
        // The returned string is the unmasked XML. Only the logged copy had its session id and
        // token replaced. The non-greedy .*? stops each match at the first closing tag.
        return xml.toString();
    }


    public static String createPayment(String date,String voucherType,@Nullable String voucherNum, String from, ArrayList<HashMap<String,String>> particulars, String masterId,String createPaymentText, String details ){

        // Same role as in createReceipt, but the signs are reversed. The particulars are written
        // negated and the balancing entry is written positive.
        double totalAmount =0;

        StringBuilder xml = new StringBuilder();
        xml.append("<ENVELOPE>");

        xml.append(getXMLHeader(true,"DATA","Vouchers"));

        xml.append("<BODY>"
                + "<IMPORTDATA>"
                + "<REQUESTDESC>"
                + "<REPORTNAME>Vouchers</REPORTNAME>"
                + "<STATICVARIABLES>"
                + "<SVCURRENTCOMPANY>"+escapeXml(Util.getTargetCompanyName())+"</SVCURRENTCOMPANY>"
                + "</STATICVARIABLES>"
                + "</REQUESTDESC>"
                + "<REQUESTDATA>"
                + "<TALLYMESSAGE xmlns:UDF=\"TallyUDF\">");


        // Logs the mode text and master id before branching, which helps when neither branch
        // matches the text.
        Log.d("PaymentXml", "createPaymentText :"+createPaymentText+" master id :"+masterId);
        // Unlike createReceipt, the expected texts use a lowercase 'payment': "Alter payment" and
        // "Create payment". The match is exact, so any other casing selects neither branch.
        if (createPaymentText.equals("Alter payment")) {
            xml.append("<VOUCHER  DATE=\"" + escapeXml(date) + "\"" + " TAGNAME=\"MASTER ID\"" + " TAGVALUE=\""+escapeXml(masterId)+"\"" + " ACTION=\"Alter\""
                    + " VCHTYPE=\"Payment\">");

        }else if (createPaymentText.equals("Create payment")){

            xml.append("<VOUCHER VCHTYPE=\"Payment\" ACTION=\"Create\" OBJVIEW=\"Accounting Voucher View\">");
        }


        xml.append("<DATE>"+escapeXml(date)+"</DATE>"
                +"<NARRATION>"+escapeXml(details)+"</NARRATION>"
        );

        xml.append("<VOUCHERTYPENAME>"+escapeXml(voucherType)+"</VOUCHERTYPENAME>"
                +"<PARTYLEDGERNAME>"+"</PARTYLEDGERNAME>");

        if (!(voucherNum == null || voucherNum.equals(""))) {
            xml.append("<VOUCHERNUMBER>"+escapeXml(voucherNum)+"</VOUCHERNUMBER>");
        }
        xml.append("<PERSISTEDVIEW>Accounting Voucher View</PERSISTEDVIEW>"
                +"<ISOPTIONAL>No</ISOPTIONAL>"
                +"<EFFECTIVEDATE>"+escapeXml(date)+"</EFFECTIVEDATE>"
                +"<ISINVOICE>No</ISINVOICE>");
        for(HashMap<String,String> map : particulars){
            // Rows are filtered as in createReceipt. Each accepted row becomes a debit line with
            // ISDEEMEDPOSITIVE Yes and the parsed amount negated. For example, "200" is written as
            // -200.0, the double's text form and not the caller's original text.
            if( (map.get("particular")!= null && map.get("amount")!= null) && (!map.get("particular").equals("") && !map.get("amount").equals(""))) {
                xml.append("<ALLLEDGERENTRIES.LIST>"
                        + "<LEDGERNAME>" + escapeXml(map.get("particular")) + "</LEDGERNAME>"
                        + "<ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE>"
                        + "<AMOUNT>" + (-1.0*Double.parseDouble(map.get("amount"))) + "</AMOUNT>"
                        + "</ALLLEDGERENTRIES.LIST>"
                );

                // Parses the amount a second time for the total. Example: rows of 200 and 75 give
                // totalAmount 275.0, and the closing entry for the from ledger carries 275.0 with
                // ISDEEMEDPOSITIVE No.
                totalAmount += Double.parseDouble(map.get("amount"));
            }
        }


        // balancing entry for the paying account
        xml.append("<ALLLEDGERENTRIES.LIST>"
                +"<LEDGERNAME>"+escapeXml(from)+"</LEDGERNAME>"
                +"<ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE>"
                +"<ISLASTDEEMEDPOSITIVE>No</ISLASTDEEMEDPOSITIVE>"
                +"<AMOUNT>"+(totalAmount)+"</AMOUNT>"
                +"</ALLLEDGERENTRIES.LIST>");

        xml.append("</VOUCHER>"
                + "</TALLYMESSAGE>"
                + "</REQUESTDATA>"
                + "</IMPORTDATA>"
                + "</BODY>");
        xml.append("</ENVELOPE>");

        // session id and token are masked before logging
        Log.d("VoucherXml",xml.toString().replaceAll("<SESSIONID>.*?</SESSIONID>","<SESSIONID>***</SESSIONID>").replaceAll("<TOKEN>.*?</TOKEN>","<TOKEN>***</TOKEN>"));
        // As in createReceipt, only the logged copy is masked.
        return xml.toString();

    }


    public static String createSalesOrder(String date,String voucherType,String referenceNum,boolean voucherNumAuto,String from,String godownName,ArrayList<HashMap<String,String>>particulars, ArrayList<HashMap<String,String>> otherSalesLedgers, double totalAmt,String masterId,String createSalesText){

        StringBuilder xml = new StringBuilder();
        xml.append("<ENVELOPE>");

        xml.append(getXMLHeader(true,"DATA","Vouchers"));

        // Unlike the receipt and payment builders, this request sets no SVCURRENTCOMPANY static
        // variable.
        xml.append("<BODY>"
                + "<IMPORTDATA>"
                + "<REQUESTDESC>"
                + "<REPORTNAME>Vouchers</REPORTNAME>"
                + "</REQUESTDESC>"
                + "<REQUESTDATA>"
                + "<TALLYMESSAGE xmlns:UDF=\"TallyUDF\">");

        // The mode text here is the bare word "Alter" or "Create". The chosen voucherType is used
        // as VCHTYPE, so any sales-order voucher type returned by fetchSoTypes can be imported.
        if (createSalesText.equals("Alter")) {
            xml.append("<VOUCHER  DATE=\"" + escapeXml(date) + "\"" + " TAGNAME=\"MASTER ID\"" + " TAGVALUE=\""+escapeXml(masterId)+"\"" + " ACTION=\"Alter\""
                    + " VCHTYPE=\"" + escapeXml(voucherType) + "\">");
        }else if (createSalesText.equals("Create")){
            xml.append("<VOUCHER VCHTYPE=\""+escapeXml(voucherType)+"\"" +" ACTION=\"Create\" OBJVIEW=\"Inventory Voucher View\">");
        }



        // referenceNum fills REFERENCE, ORDERNO in every batch allocation and, when numbering is
        // manual, VOUCHERNUMBER as well.
        xml.append(
                "<DATE>"+escapeXml(date)+"</DATE>" +
                        "<REFERENCEDATE>"+escapeXml(date)+"</REFERENCEDATE>" +

                        "<TAXUNITNAME>"+escapeXml(godownName)+"</TAXUNITNAME>" +

                        "<PARTYNAME>"+escapeXml(from)+"</PARTYNAME>" +
                        "<VOUCHERTYPENAME>"+escapeXml(voucherType)+"</VOUCHERTYPENAME>" +
                        "<REFERENCE>"+escapeXml(referenceNum)+"</REFERENCE>" );

        // When voucherNumAuto is true, the VOUCHERNUMBER element is left out. When it is false,
        // the reference number is also sent as the voucher number.
        if (!voucherNumAuto){
            xml.append("<VOUCHERNUMBER>"+escapeXml(referenceNum)+"</VOUCHERNUMBER>");
        }

        // The party entry takes totalAmt from the caller rather than summing the rows, and writes
        // it negated as a double. Example: items of 300 and 200 plus a tax line of 50 give
        // totalAmt 550 and an AMOUNT of -550.0. All the other entries carry positive amounts as
        // given.
        xml.append("<PARTYLEDGERNAME>"+escapeXml(from)+"</PARTYLEDGERNAME>" +
                "<BASICBASEPARTYNAME>"+escapeXml(from)+"</BASICBASEPARTYNAME>" +
                "<PERSISTEDVIEW>Invoice Voucher View</PERSISTEDVIEW>" +
                "<BASICBUYERNAME>"+escapeXml(from)+"</BASICBUYERNAME>" +
                "<ISOPTIONAL>No</ISOPTIONAL>" +
                "<EFFECTIVEDATE>"+escapeXml(date)+"</EFFECTIVEDATE>" +
                        "<LEDGERENTRIES.LIST>" +
                        "<LEDGERNAME>"+escapeXml(from)+"</LEDGERNAME>" +
                        "<ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE>" +
                        "<ISPARTYLEDGER>Yes</ISPARTYLEDGER>" +
                        "<ISLASTDEEMEDPOSITIVE>Yes</ISLASTDEEMEDPOSITIVE>" +
                        "<AMOUNT>"+(-1*totalAmt)+"</AMOUNT>" +
                        "</LEDGERENTRIES.LIST>");

        // One ledger entry per extra sales ledger, such as a tax line, read from the keys
        // "other_sales_ledgers", "other_vat_rate" and "other_vat_amount". The amount text is sent
        // unparsed, and rows are not filtered for blanks.
        for(HashMap<String,String> map : otherSalesLedgers){
            xml.append(
                    "<LEDGERENTRIES.LIST>" +

                            "<BASICRATEOFINVOICETAX.LIST TYPE=\"Number\">" +
                            "<BASICRATEOFINVOICETAX>" + escapeXml(map.get("other_vat_rate")) + "</BASICRATEOFINVOICETAX>" +
                            "</BASICRATEOFINVOICETAX.LIST>" +

                            "<LEDGERNAME>" + escapeXml(map.get("other_sales_ledgers")) + "</LEDGERNAME>" +
                            "<ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE>" +
                            "<ISPARTYLEDGER>No</ISPARTYLEDGER>" +
                            "<AMOUNT>" + escapeXml(map.get("other_vat_amount")) + "</AMOUNT>" +
                            "</LEDGERENTRIES.LIST>");


        }


        // Every row is written with no blank-row filter. Each row needs "particular", "amount",
        // "quantity", "rate", "discount_per" and "sales_ledger". A missing "amount" or "rate"
        // throws before any XML for that row is appended.
        for (HashMap<String,String> map : particulars){

            // Parses the amount only to log it. A non-numeric amount therefore throws
            // NumberFormatException here, before this row's XML is built.
            Log.d("SalesOrderXml","amount in for loop "+(-1.0*Double.parseDouble(map.get("amount") ))+"total amount :"+totalAmt);

            // The unit comes from the text after the first '/' in the rate. For "50/Nos", indexOf
            // gives 2, substring(2) is "/Nos" and substring(1) is "Nos", so a quantity of "3"
            // becomes "3 Nos". A rate without '/' makes indexOf return -1 and substring throw
            // StringIndexOutOfBoundsException. The batch AMOUNT uses the parsed double ("250"
            // becomes "250.0"), while the item and accounting AMOUNTs keep the raw text.
            xml.append("<ALLINVENTORYENTRIES.LIST>" +
                    "<STOCKITEMNAME>" + escapeXml(map.get("particular")) + "</STOCKITEMNAME>" +
                    "<ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE>" +
                    "<ISLASTDEEMEDPOSITIVE>No</ISLASTDEEMEDPOSITIVE>" +
                    "<RATE>" + escapeXml(map.get("rate")) + "</RATE>" +
                    "<DISCOUNT>" + escapeXml(map.get("discount_per")) + "</DISCOUNT>" +
                    "<AMOUNT>" + escapeXml(map.get("amount")) + "</AMOUNT>" +
                    "<ACTUALQTY>" + escapeXml(map.get("quantity")) + " " + escapeXml(map.get("rate").substring(map.get("rate").indexOf("/")).substring(1)) + "</ACTUALQTY>" +
                    "<BILLEDQTY>" + escapeXml(map.get("quantity")) + " " + escapeXml(map.get("rate").substring(map.get("rate").indexOf("/")).substring(1)) + "</BILLEDQTY>" +
                    "<BATCHALLOCATIONS.LIST>" +
                    "<GODOWNNAME>"+escapeXml(godownName)+"</GODOWNNAME>" +
                    "<BATCHNAME>&#4; Any</BATCHNAME>" +
                    "<DESTINATIONGODOWNNAME>"+escapeXml(godownName)+"</DESTINATIONGODOWNNAME>" +
                    "<ORDERNO>"+escapeXml(referenceNum)+"</ORDERNO>" +
                    "<AMOUNT>"+Double.parseDouble(map.get("amount") )+"</AMOUNT>" +
                    "<ACTUALQTY>"+escapeXml(map.get("quantity"))+ " " +escapeXml(map.get("rate").substring(map.get("rate").indexOf("/")).substring(1)) + "</ACTUALQTY>" +
                    "<BILLEDQTY>"+escapeXml(map.get("quantity"))+ " " +escapeXml(map.get("rate").substring(map.get("rate").indexOf("/")).substring(1)) + "</BILLEDQTY>" +
                    "<ORDERDUEDATE>"+escapeXml(date)+"</ORDERDUEDATE>" +
                    "</BATCHALLOCATIONS.LIST>" +
                    "<ACCOUNTINGALLOCATIONS.LIST>" +
                    "<LEDGERNAME>"+escapeXml(map.get("sales_ledger"))+"</LEDGERNAME>" +
                    "<ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE>" +
                    "<ISPARTYLEDGER>No</ISPARTYLEDGER>" +
                    "<ISLASTDEEMEDPOSITIVE>No</ISLASTDEEMEDPOSITIVE>" +
                    "<AMOUNT>" +escapeXml(map.get("amount"))+ "</AMOUNT>" +
                    "</ACCOUNTINGALLOCATIONS.LIST>" +
                    "</ALLINVENTORYENTRIES.LIST>");
        }

        // The closing tags mirror the opening sequence in reverse. They are appended one by one
        // but produce the same text as the single-append form in the other builders.
        xml.append("</VOUCHER>");
        xml.append("</TALLYMESSAGE>");
        xml.append("</REQUESTDATA>");
        xml.append("</IMPORTDATA>");
        xml.append("</BODY>");
        xml.append("</ENVELOPE>");

        return xml.toString();
    }


    public static String createStockItem(String oldStockItemName,String name,String group,String category,String unit,String date,String createStockItemText){


        StringBuilder xml =new StringBuilder();
        xml.append( "<ENVELOPE>" );
        // Uses the import header, so the "Vouchers" id is ignored. What decides that this is a
        // master import is REPORTNAME All Masters in the request description below.
        xml.append( getXMLHeader(true,"DATA","Vouchers"));
        xml.append( "<BODY>" );
        xml.append("<IMPORTDATA>" +
                "<REQUESTDESC>" +
                "<REPORTNAME>All Masters</REPORTNAME>" +

                "</REQUESTDESC>" +

                "<REQUESTDATA>" +
                "<TALLYMESSAGE xmlns:UDF=\"TallyUDF\">");
        // The mode text is compared exactly with "Alter". In alter mode the NAME attribute,
        // holding the old name, picks which item to change, while the NAME element below holds the
        // new name, which allows renaming. Any other text creates a new item.
        if (createStockItemText.equals("Alter")){
            xml.append( "<STOCKITEM NAME=\"" +escapeXml(oldStockItemName)+"\" RESERVEDNAME=\"\">");
        }else{
            xml.append("<STOCKITEM RESERVEDNAME=\"\">");
        }

        // The costing method, valuation method and VAT settings are fixed for every item. Only the
        // name, group, category, unit and the VAT FROMDATE come from the caller.
        xml.append(
                "<NAME>" + escapeXml(name) + "</NAME>" +
                        "<PARENT>" + escapeXml(group)+ "</PARENT>" +
                        "<CATEGORY>" + escapeXml(category) + "</CATEGORY>" +
                        "<COSTINGMETHOD>Avg. Cost</COSTINGMETHOD>" +
                        "<VALUATIONMETHOD>Avg. Price</VALUATIONMETHOD>" +
                        "<BASEUNITS>" + escapeXml(unit) + "</BASEUNITS>" +
                        "<VATDETAILS.LIST>" +
                        "<FROMDATE>" +escapeXml(date)+ "</FROMDATE>" +
                        "<TAXTYPE>Taxable</TAXTYPE>" +
                        "<CALCULATIONTYPE>On Value</CALCULATIONTYPE>" +
                        "<ISINVDETAILSENABLE>No</ISINVDETAILSENABLE>" +
                        "<ISCALCONACTUALQTY>No</ISCALCONACTUALQTY>" +
                        "</VATDETAILS.LIST>" +
                        "</STOCKITEM>" +
                        "</TALLYMESSAGE>" +
                        "</REQUESTDATA>" +
                        "</IMPORTDATA>" +
                        "</BODY>" +
                        "</ENVELOPE>"
        );

        return xml.toString();
    }


    public static String createLedger(String oldLedgerName,String name, String date, String group, String state, String fax, String phone, String pincode, String email, String address1, String address2, String address3,String createLedgerText ){

        StringBuilder xml = new StringBuilder();
        xml.append("<ENVELOPE>");

        // The import header ignores the type and id arguments. Because this posts to All Masters,
        // the ledger is created or altered as a master record.
        xml.append(getXMLHeader(true,"DATA","Vouchers"));

        xml.append("<BODY>" +
                "<IMPORTDATA>" +
                "<REQUESTDESC>" +
                "<REPORTNAME>All Masters</REPORTNAME>" +
                "</REQUESTDESC>" +

                "<REQUESTDATA>" +
                "<TALLYMESSAGE>");
        // Works like createStockItem: "Alter" finds the ledger by its old name in the NAME
        // attribute, and any other text creates a new ledger.
        if (createLedgerText.equals("Alter")) {

            xml.append("<LEDGER NAME=\""+escapeXml(oldLedgerName)+"\" RESERVEDNAME=\"\">");
        }else {

            xml.append("<LEDGER RESERVEDNAME=\"\">");
        }

        // The mailing name is always set equal to the ledger name, and LEDGERCONTACT is always
        // sent empty.
        xml.append(
                "<NAME>" + escapeXml(name) + "</NAME>" +

                        "<ADDRESS.LIST TYPE=\"String\">" +
                        "<ADDRESS>" + escapeXml(address1) + "</ADDRESS>" +
                        "<ADDRESS>" + escapeXml(address2) + "</ADDRESS>" +
                        "</ADDRESS.LIST>" +
                        "<MAILINGNAME.LIST TYPE=\"String\">" +
                        "<MAILINGNAME>" + escapeXml(name) + "</MAILINGNAME>" +
                        "</MAILINGNAME.LIST>" +
                        "<EMAIL>" + escapeXml(email) + "</EMAIL>" +
                        "<STATENAME>" + escapeXml(state) + "</STATENAME>" +
                        "<PINCODE>" + escapeXml(pincode) + "</PINCODE>" +
                        "<PARENT>" + escapeXml(group) + "</PARENT>" +
                        "<LEDGERPHONE>" + escapeXml(phone) + "</LEDGERPHONE>" +
                        "<LEDGERFAX>" + escapeXml(fax) + "</LEDGERFAX>" +
                        "<LEDGERCONTACT></LEDGERCONTACT>" +

                        "</LEDGER>" +

                        "</TALLYMESSAGE>" +

                        "</REQUESTDATA>" +

                        "</IMPORTDATA>" +
                        "</BODY>" +
                        "</ENVELOPE>");

        return xml.toString();
    }


    /*
   REUSABLE METHOD TO HELP WITH HEADERS FOR XML
     */
    public static String getXMLHeader(boolean isImport,String type,String id) {

        // Logs both data-source checks joined as text, for example "truefalse" when LAN is
        // selected.
        Log.d("voucherxml",""+Util.isDataSource(Util.DATA_SOURCE_LAN)+Util.isDataSource(Util.DATA_SOURCE_TALLY_NET));
        // Remains null unless one of the two data sources below is selected, in which case the
        // method returns null.
        StringBuilder header = null;
        // LAN is checked first, so if Util reported both sources as selected, the LAN header
        // without session data would be used.
        if (Util.isDataSource(Util.DATA_SOURCE_LAN)){
            header = new StringBuilder();
            if(isImport){
                header.append("<HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER>");
            }else {

                // The type and id are appended without escaping. Every caller in this class passes
                // fixed literals, so they contain no XML-special characters.
                header.append("<HEADER><VERSION>1</VERSION>")
                        .append("<TALLYREQUEST>Export</TALLYREQUEST>")
                        .append("<TYPE>")
                        .append(type)
                        .append("</TYPE>")
                        .append("<ID>")
                        .append(id)
                        .append("</ID></HEADER>");

            }
        } else if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)){

            // TallyNet headers repeat the LAN shapes and add SESSIONID and TOKEN. These values are
            // read fresh on every call, so each request carries whatever session is current at the
            // time it is built.
            header = new StringBuilder();


            // Import headers take no type or id, so every import builder shares this same header.
            if(isImport){
                header.append("<HEADER><TALLYREQUEST>Import Data</TALLYREQUEST>")
                        .append("<SESSIONID>").append(TallyLoginInterface.getSessionID()).append("</SESSIONID>")
                        .append("<TOKEN>").append(Util.getToken()).append("</TOKEN>")
                        .append("</HEADER>");
            }else{
                header.append("<HEADER>")
                        .append("<TALLYREQUEST>").append("Export").append("</TALLYREQUEST>")
                        .append("<VERSION>1</VERSION>")
                        .append("<REQVERSION>1</REQVERSION>")
                        .append("<TYPE>").append(type).append("</TYPE>")
                        .append("<ID>").append(id).append("</ID>")
                        .append("<SESSIONID>").append(TallyLoginInterface.getSessionID()).append("</SESSIONID>")
                        .append("<TOKEN>").append(Util.getToken()).append("</TOKEN>")
                        .append("</HEADER>");

            }

        }


        // Returns null when neither source was selected, and the header text otherwise.
        return header == null ? null : header.toString() ;
    }

    /**
     * A null value stays null. The five characters replaced here make the result usable both as
     * element text and inside a double-quoted attribute, so "A&B" becomes "A&amp;B".
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The initial capacity is the input length. The builder grows when an entity expands one
        // character into several, as with "<a>" becoming "&lt;a&gt;".
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Every other character, including non-ASCII text, is copied unchanged.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }






}
