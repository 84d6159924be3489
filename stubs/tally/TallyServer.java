// Stand-in for the Tally server, a whole host program that is not rebuilt here: an HTTP server on
// this machine that loads a company data file (stubs/tally/company.xml) and answers the app's
// XML export requests from it, and applies its import requests (ledgers, stock items, vouchers) to
// the data. It dispatches on each request's ID, collection, report and object type; it evaluates
// no TDL. Start: java stubs/tally/TallyServer.java PORT stubs/tally/company.xml
package tally;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class TallyServer {

    static final String CASH = "Cash-in-Hand", BANK = "Bank Accounts", BANK_OD = "Bank OD A/c",
            DEBTORS = "Sundry Debtors", CREDITORS = "Sundry Creditors", SALES = "Sales Accounts",
            PURCHASE = "Purchase Accounts", TAXES = "Duties & Taxes";
    static final String[] INCOME = {SALES, "Direct Incomes", "Indirect Incomes"};
    static final String[] EXPENSE = {PURCHASE, "Direct Expenses", "Indirect Expenses"};

    /** The request bodies received, in order, for a caller that wants to see what the app sent. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Element company;
    private final HttpServer http;
    private int lastMasterId;

    public static void main(String[] args) throws Exception {
        TallyServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Tally stand-in for " + server.company.getAttribute("NAME") + " on http://127.0.0.1:" + server.port());
    }

    /** Loads the data file and serves it on 127.0.0.1:port (0 picks a free port). */
    public static TallyServer start(int port, File data) throws Exception {
        return new TallyServer(port, parse(new String(java.nio.file.Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
    }

    private TallyServer(int port, Document data) throws Exception {
        company = data.getDocumentElement();
        for (Element v : all("VOUCHER")) {
            v.appendChild(field(v, "MASTERID", String.valueOf(++lastMasterId)));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            String reply;
            try {
                reply = answer(parse(body).getDocumentElement());
            } catch (Exception e) {
                reply = "<RESPONSE><LINEERROR>" + esc(String.valueOf(e.getMessage())) + "</LINEERROR><ERRORS>1</ERRORS></RESPONSE>";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    /** Tally writes characters such as &#4; that only XML 1.1 allows, so requests are read as 1.1. */
    static Document parse(String xml) throws Exception {
        xml = xml.trim().replaceFirst("^<\\?xml[^>]*\\?>", "");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<?xml version=\"1.1\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8)));
    }

    synchronized String answer(Element envelope) throws Exception {
        Element header = child(envelope, "HEADER");
        String request = text(header, "TALLYREQUEST");
        Element body = child(envelope, "BODY");
        if (request.equalsIgnoreCase("Import Data")) {
            return importData(child(body, "IMPORTDATA"));
        }
        String type = text(header, "TYPE"), id = text(header, "ID");
        Element desc = child(body, "DESC");
        Element tdl = child(child(desc, "TDL"), "TDLMESSAGE");
        StringBuilder out = new StringBuilder("<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>1</STATUS></HEADER><BODY><DESC></DESC><DATA>");
        if (type.equalsIgnoreCase("OBJECT")) {
            // This stub looks up only ledgers for an OBJECT request, takes ID as the ledger name
            // and ignores any SUBTYPE. Tally exports the object of whatever SUBTYPE the request
            // names.
            Element ledger = find("LEDGER", id);
            if (ledger == null) {
                throw new IllegalArgumentException("Could not find Ledger '" + id + "'");
            }
            out.append("<TALLYMESSAGE>");
            master(out, ledger, balances());
            out.append("</TALLYMESSAGE>");
        } else if (type.equalsIgnoreCase("Data")) {
            Element report = named(tdl, "REPORT", id);
            String use = text(report, "USE");
            List<String> range = new ArrayList<>();
            for (Element add : children(report, "ADD")) {
                range.add(tallyDate(add.getTextContent().replaceAll("(?s).*\\$\\$Date:\"(.*)\".*", "$1")));
            }
            if (use.equalsIgnoreCase("Daybook")) {
                dayBook(out, range.get(0), range.get(1));
            } else if (use.equalsIgnoreCase("LedgerVouchers")) {
                return ledgerVouchers(text(child(desc, "STATICVARIABLES"), "LEDGERNAME"), range.get(0), range.get(1));
            } else {
                throw new IllegalArgumentException("Unknown report " + use);
            }
        } else {
            out.append("<COLLECTION>");
            collection(out, tdl, named(tdl, "COLLECTION", id));
            out.append("</COLLECTION>");
        }
        return out.append("</DATA></BODY></ENVELOPE>").toString();
    }

    // ---------------------------------------------------------------- exports

    private void collection(StringBuilder out, Element tdl, Element coll) throws Exception {
        if (coll == null) {
            throw new IllegalArgumentException("Unknown collection");
        }
        List<Element> parts = children(coll, "COLLECTION");
        if (!parts.isEmpty()) {
            for (Element part : parts) {
                for (String name : part.getTextContent().split(",")) {
                    collection(out, tdl, named(tdl, "COLLECTION", name.trim()));
                }
            }
            return;
        }
        String source = first(text(coll, "SOURCECOLLECTION"), text(coll, "USE"), text(coll, "TYPE"), text(coll, "OBJECT")).toLowerCase(Locale.ROOT);
        String childOf = text(coll, "CHILDOF").replace("'", "");
        String filter = text(coll, "FILTER");
        boolean anyDepth = text(coll, "BELONGSTO").replace("'", "").equalsIgnoreCase("yes");
        boolean nonEmpty = filter.contains("SCLedAmtFilter");
        Map<String, Double> balances = balances();
        switch (source) {
            case "group":
                for (Element g : all("GROUP")) {
                    String name = g.getAttribute("NAME");
                    boolean pick = filter.contains("SCGroupFilter") ? dashboardGroup(tdl, name)
                            : childOf.isEmpty() || g.getAttribute("PARENT").equals(childOf);
                    double total = groupTotal(name, balances);
                    if (pick && !(nonEmpty && total == 0)) {
                        out.append("<GROUP NAME=\"").append(esc(name)).append("\">");
                        out.append(field("PARENT", g.getAttribute("PARENT"))).append(field("TBALCLOSING", amount(total)))
                                .append(field("CLOSINGBALANCE", amount(total))).append("</GROUP>");
                    }
                }
                break;
            case "ledger":
                for (Element l : ledgersOf(childOf, anyDepth)) {
                    double closing = balances.get(l.getAttribute("NAME"));
                    if (filter.contains("SCNonCashBank") && isCashOrBank(l) || nonEmpty && closing == 0) {
                        continue;
                    }
                    master(out, l, balances);
                }
                break;
            case "party cash ledgers extract":
                for (Element l : all("LEDGER")) {
                    if (isCashOrBank(l) || under(l, DEBTORS) || under(l, CREDITORS)) {
                        master(out, l, balances);
                    }
                }
                break;
            case "expense ledgers extract":
                for (Element l : all("LEDGER")) {
                    if (under(l, TAXES) || under(l, "Indirect Expenses") || under(l, "Indirect Incomes")) {
                        out.append("<OBJECT NAME=\"").append(esc(l.getAttribute("NAME"))).append("\">")
                                .append(field("PARENT", text(l, "PARENT"))).append(field("TAXTYPE", text(l, "TAXTYPE")))
                                .append(field("RATEOFTAXCALCULATION", text(l, "RATEOFTAXCALCULATION"))).append("</OBJECT>");
                    }
                }
                break;
            case "vouchertype":
                String base = childOf.replaceFirst("(?i)\\$\\$VchType", "");
                for (Element t : all("VOUCHERTYPE")) {
                    if (baseType(t.getAttribute("NAME")).replace(" ", "").equalsIgnoreCase(base)) {
                        master(out, t, balances);
                    }
                }
                break;
            case "bills":
            case "group outstandings extract":
                List<String> groups = new ArrayList<>();
                String group = text(named(tdl, "SYSTEM", "SCBillsOfGroupName"), null).replaceAll("(?s).*'(.*)'.*", "$1");
                for (Bill bill : bills()) {
                    Element party = find("LEDGER", bill.party);
                    boolean receivable = bill.amount < 0;
                    if (source.equals("bills")) {
                        if (childOf.isEmpty() ? (filter.contains("IsReceivable") && !receivable || filter.contains("IsPayable") && receivable
                                || !group.isEmpty() && !under(party, group)) : !bill.party.equals(childOf)) {
                            continue;
                        }
                        out.append("<BILL NAME=\"").append(esc(bill.name)).append("\">").append(field("PARENT", bill.party))
                                .append(bill.date.isEmpty() ? "" : field("BILLDATE", bill.date)).append(bill.period.isEmpty() ? "" : field("BILLCREDITPERIOD", bill.period))
                                .append(field("CLOSINGBALANCE", amount(bill.amount))).append("</BILL>");
                    } else {
                        for (String g = text(party, "PARENT"); !g.isEmpty() && !groups.contains(g); g = parentGroup(g)) {
                            if (isUnder(g, DEBTORS) || isUnder(g, CREDITORS)) {
                                groups.add(g);
                            }
                        }
                    }
                }
                for (String g : groups) {
                    out.append("<GROUP NAME=\"").append(esc(g)).append("\"/>");
                }
                break;
            case "saleposorderofcompany src":
            case "purcposorderofcompany src":
            case "ledger sales orders":
            case "ledger purchase orders":
                orders(out, source.contains("sale") ? "Sales Order" : "Purchase Order", childOf);
                break;
            case "stockitem":
                Map<String, Double> stock = stock();
                for (Element item : all("STOCKITEM")) {
                    String unit = text(item, "BASEUNITS");
                    out.append("<STOCKITEM NAME=\"").append(esc(item.getAttribute("NAME"))).append("\">");
                    for (Element f : children(item, null)) {
                        out.append(f.getTagName().equals("OPENINGBALANCE") ? "" : xml(f));
                    }
                    out.append(field("CLOSINGBALANCE", quantity(stock.get(item.getAttribute("NAME"))) + " " + unit)).append("</STOCKITEM>");
                }
                break;
            case "grossprofitbf":
            case "profitobject":
                if (!formula(tdl, "SCGroupFilterProfit").equalsIgnoreCase("No")) {
                    boolean gross = source.equals("grossprofitbf");
                    double profit = 0;
                    for (String g : gross ? new String[]{SALES, "Direct Incomes", PURCHASE, "Direct Expenses"} : concat(INCOME, EXPENSE)) {
                        profit += groupTotal(g, balances);
                    }
                    String tag = gross ? "GROSSPROFITBF" : "PROFITOBJECT";
                    // The app reads a gross profit as a plain amount and a net profit as a negative one.
                    out.append("<").append(tag).append(" NAME=\"").append(gross ? "Gross Profit" : "Profit &amp; Loss A/c")
                            .append("\">").append(field("TBALCLOSING", amount(gross ? profit : -profit))).append("</").append(tag).append(">");
                }
                break;
            default:
                String tag = source.toUpperCase(Locale.ROOT);
                for (Element e : all(tag)) {
                    master(out, e, balances);
                }
        }
    }

    /** A dashboard group passes when the formula of its kind is defined and not "No". */
    private boolean dashboardGroup(Element tdl, String name) {
        String[][] kinds = {{CASH, "SCGroupFilterC"}, {BANK, "SCGroupFilterB"}, {BANK_OD, "SCGroupFilterB"},
                {DEBTORS, "SCGroupFilterDR"}, {CREDITORS, "SCGroupFilterCR"}, {PURCHASE, "SCGroupFilterP"}, {SALES, "SCGroupFilterS"}};
        for (String[] kind : kinds) {
            if (kind[0].equals(name)) {
                String f = formula(tdl, kind[1]);
                return !f.isEmpty() && !f.equalsIgnoreCase("No");
            }
        }
        return false;
    }

    private void orders(StringBuilder out, String orderType, String party) {
        for (Element v : all("VOUCHER")) {
            String number = text(v, "VOUCHERNUMBER");
            if (!baseType(text(v, "VOUCHERTYPENAME")).equals(orderType) || !party.isEmpty() && !text(v, "PARTYLEDGERNAME").equals(party)) {
                continue;
            }
            for (Element line : children(v, "ALLINVENTORYENTRIES.LIST")) {
                String item = text(line, "STOCKITEMNAME");
                double pending = qty(text(line, "ACTUALQTY"));
                String invoiceType = orderType.equals("Sales Order") ? "Sales" : "Purchase";
                for (Element inv : all("VOUCHER")) {
                    if (baseType(text(inv, "VOUCHERTYPENAME")).equals(invoiceType) && text(inv, "PARTYLEDGERNAME").equals(text(v, "PARTYLEDGERNAME"))) {
                        for (Element l : children(inv, "ALLINVENTORYENTRIES.LIST")) {
                            if (text(l, "STOCKITEMNAME").equals(item) && text(child(l, "BATCHALLOCATIONS.LIST"), "ORDERNO").equals(number)) {
                                pending -= qty(text(l, "ACTUALQTY"));
                            }
                        }
                    }
                }
                if (pending > 0) {
                    String unit = text(line, "ACTUALQTY").replaceFirst("^\\s*[-0-9.]+\\s*", "");
                    out.append("<ORDER NAME=\"").append(esc(number)).append("\">").append(field("DATE", text(v, "DATE")))
                            .append(field("PARTYLEDGERNAME", text(v, "PARTYLEDGERNAME"))).append(field("PARENT", item))
                            .append(field("CLOSINGBALANCE", quantity(pending) + " " + unit)).append("</ORDER>");
                }
            }
        }
    }

    private void dayBook(StringBuilder out, String from, String to) {
        for (Element v : all("VOUCHER")) {
            String date = text(v, "DATE");
            if (date.compareTo(from) < 0 || date.compareTo(to) > 0) {
                continue;
            }
            // The voucher's own ledger and amount: its party, else its first ledger entry.
            String party = text(v, "PARTYLEDGERNAME"), partyAmount = "";
            for (String[] p : postings(v)) {
                if (party.isEmpty() || p[0].equals(party)) {
                    party = p[0];
                    partyAmount = p[1];
                    break;
                }
            }
            out.append("<TALLYMESSAGE><VOUCHER VCHTYPE=\"").append(esc(text(v, "VOUCHERTYPENAME"))).append("\">");
            for (Element f : children(v, null)) {
                out.append(xml(f));
            }
            out.append(field("LEDGERNAME", party)).append(field("AMOUNT", partyAmount)).append("</VOUCHER></TALLYMESSAGE>");
        }
    }

    private String ledgerVouchers(String ledger, String from, String to) throws Exception {
        if (find("LEDGER", ledger) == null) {
            throw new IllegalArgumentException("Could not find Ledger '" + ledger + "'");
        }
        StringBuilder out = new StringBuilder("<ENVELOPE>");
        for (Element v : all("VOUCHER")) {
            String date = text(v, "DATE");
            if (isOrder(v) || date.compareTo(from) < 0 || date.compareTo(to) > 0) {
                continue;
            }
            double sum = 0;
            boolean touches = false;
            String other = "";
            for (String[] p : postings(v)) {
                if (p[0].equals(ledger)) {
                    sum += Double.parseDouble(p[1]);
                    touches = true;
                } else if (other.isEmpty()) {
                    other = p[0];
                }
            }
            if (touches) {
                out.append(field("DSPVCHDATE", new SimpleDateFormat("d-MMM-yy", Locale.ENGLISH).format(new SimpleDateFormat("yyyyMMdd").parse(date))))
                        .append(field("DSPVCHLEDACCOUNT", other)).append(field("DSPVCHTYPE", text(v, "VOUCHERTYPENAME")))
                        .append(field("DSPVCHDRAMT", sum < 0 ? amount(sum) : "")).append(field("DSPVCHCRAMT", sum < 0 ? "" : amount(sum)));
            }
        }
        return out.append("</ENVELOPE>").toString();
    }

    // ---------------------------------------------------------------- imports

    private String importData(Element importData) throws Exception {
        String report = text(child(importData, "REQUESTDESC"), "REPORTNAME");
        int created = 0, altered = 0, errors = 0;
        StringBuilder lineErrors = new StringBuilder();
        for (Element message : children(child(importData, "REQUESTDATA"), "TALLYMESSAGE")) {
            for (Element object : children(message, null)) {
                try {
                    boolean alter = report.equalsIgnoreCase("Vouchers") ? importVoucher(object) : importMaster(object);
                    if (alter) {
                        altered++;
                    } else {
                        created++;
                    }
                } catch (IllegalArgumentException e) {
                    errors++;
                    lineErrors.append("<LINEERROR>").append(esc(e.getMessage())).append("</LINEERROR>");
                }
            }
        }
        // DELETED is always 0 in this stub because no import removes anything. Tally reports how
        // many objects a Delete import removed.
        return "<RESPONSE>" + lineErrors + "<CREATED>" + created + "</CREATED><ALTERED>" + altered + "</ALTERED><DELETED>0</DELETED>"
                + "<LASTVCHID>" + lastMasterId + "</LASTVCHID><LASTMID>0</LASTMID><COMBINED>0</COMBINED><IGNORED>0</IGNORED><ERRORS>"
                + errors + "</ERRORS><CANCELLED>0</CANCELLED></RESPONSE>";
    }

    /** A LEDGER or STOCKITEM: created, or altered when its NAME attribute names an existing one. */
    private boolean importMaster(Element object) {
        String tag = object.getTagName(), kind = tag.equals("LEDGER") ? "Ledger" : "Stock Item";
        if (!tag.equals("LEDGER") && !tag.equals("STOCKITEM")) {
            throw new IllegalArgumentException("Unknown master " + tag);
        }
        String oldName = object.getAttribute("NAME"), name = text(object, "NAME");
        boolean alter = !oldName.isEmpty();
        Element existing = find(tag, alter ? oldName : name);
        if (name.isEmpty()) {
            throw new IllegalArgumentException(kind + " has no name");
        } else if (alter && existing == null) {
            throw new IllegalArgumentException(kind + " '" + oldName + "' does not exist!");
        } else if (!alter && existing != null || alter && !name.equals(oldName) && find(tag, name) != null) {
            throw new IllegalArgumentException(kind + " '" + name + "' already exists!");
        }
        String parent = text(object, "PARENT");
        if (tag.equals("LEDGER") ? find("GROUP", parent) == null
                : !parent.isEmpty() && !parent.equals("Primary") && find("STOCKGROUP", parent) == null) {
            throw new IllegalArgumentException((tag.equals("LEDGER") ? "Group '" : "Stock Group '") + parent + "' does not exist!");
        }
        if (tag.equals("STOCKITEM")) {
            String unit = text(object, "BASEUNITS"), category = text(object, "CATEGORY");
            if (find("UNIT", unit) == null) {
                throw new IllegalArgumentException("Unit '" + unit + "' does not exist!");
            } else if (!category.isEmpty() && find("STOCKCATEGORY", category) == null) {
                throw new IllegalArgumentException("Stock Category '" + category + "' does not exist!");
            }
        }
        if (!alter) {
            existing = (Element) company.appendChild(company.getOwnerDocument().createElement(tag));
            existing.appendChild(field(existing, "OPENINGBALANCE", tag.equals("LEDGER") ? "0.00" : "0 " + text(object, "BASEUNITS")));
        } else if (!name.equals(oldName)) {
            // References follow the new name, as in Tally.
            for (Element e : all(null)) {
                if (e.getChildNodes().getLength() == 1 && e.getTextContent().equals(oldName)
                        && e.getTagName().matches("LEDGERNAME|PARTYLEDGERNAME|STOCKITEMNAME")) {
                    e.setTextContent(name);
                }
            }
            for (Element bill : all("BILL")) {
                if (bill.getAttribute("PARTY").equals(oldName)) {
                    bill.setAttribute("PARTY", name);
                }
            }
        }
        existing.setAttribute("NAME", name);
        for (Element f : children(object, null)) {
            if (!f.getTagName().equals("NAME")) {
                for (Element old : children(existing, f.getTagName())) {
                    existing.removeChild(old);
                }
                existing.appendChild(company.getOwnerDocument().importNode(f, true));
            }
        }
        return alter;
    }

    /** A VOUCHER with ACTION Create, or Alter of the one whose MASTER ID is its TAGVALUE. */
    private boolean importVoucher(Element voucher) {
        // Any ACTION other than Alter creates a new voucher in this stub, so a Delete request adds
        // one. Tally deletes the voucher that the request identifies.
        boolean alter = voucher.getAttribute("ACTION").equalsIgnoreCase("Alter");
        Element existing = null;
        if (alter) {
            for (Element v : all("VOUCHER")) {
                if (text(v, "MASTERID").equals(voucher.getAttribute("TAGVALUE"))) {
                    existing = v;
                }
            }
            if (existing == null) {
                throw new IllegalArgumentException("Voucher with Master ID '" + voucher.getAttribute("TAGVALUE") + "' does not exist!");
            }
        }
        String type = text(voucher, "VOUCHERTYPENAME");
        Element voucherType = find("VOUCHERTYPE", type);
        if (voucherType == null) {
            throw new IllegalArgumentException("Voucher Type '" + type + "' does not exist!");
        } else if (!text(voucher, "DATE").matches("\\d{8}")) {
            throw new IllegalArgumentException("Invalid date '" + text(voucher, "DATE") + "'");
        }
        double sum = 0;
        List<String[]> postings = postings(voucher);
        for (String[] p : postings) {
            if (find("LEDGER", p[0]) == null) {
                throw new IllegalArgumentException("Ledger '" + p[0] + "' does not exist!");
            }
            sum += Double.parseDouble(p[1]);
        }
        for (Element line : children(voucher, "ALLINVENTORYENTRIES.LIST")) {
            if (find("STOCKITEM", text(line, "STOCKITEMNAME")) == null) {
                throw new IllegalArgumentException("Stock Item '" + text(line, "STOCKITEMNAME") + "' does not exist!");
            }
        }
        if (postings.size() < 2 || Math.abs(sum) > 0.005) {
            throw new IllegalArgumentException("Voucher totals do not match! Dr and Cr differ by " + amount(sum));
        }
        Element stored = company.getOwnerDocument().createElement("VOUCHER");
        for (Element f : children(voucher, null)) {
            stored.appendChild(company.getOwnerDocument().importNode(f, true));
        }
        if (text(stored, "VOUCHERNUMBER").isEmpty()) {
            if (text(voucherType, "NUMBERINGMETHOD").equalsIgnoreCase("Manual")) {
                throw new IllegalArgumentException("Voucher Number is blank for '" + type + "'");
            }
            int last = 0;
            for (Element v : all("VOUCHER")) {
                if (text(v, "VOUCHERTYPENAME").equals(type) && text(v, "VOUCHERNUMBER").matches("\\d+")) {
                    last = Math.max(last, Integer.parseInt(text(v, "VOUCHERNUMBER")));
                }
            }
            stored.appendChild(field(stored, "VOUCHERNUMBER", String.valueOf(last + 1)));
        }
        stored.appendChild(field(stored, "MASTERID", alter ? text(existing, "MASTERID") : String.valueOf(++lastMasterId)));
        if (alter) {
            company.replaceChild(stored, existing);
        } else {
            company.appendChild(stored);
        }
        return alter;
    }

    // ---------------------------------------------------------------- accounts

    static class Bill {
        String name, party, date, period;
        double amount;
    }

    /** Every bill still outstanding: opening bills and new references, less what is paid against them. */
    private List<Bill> bills() {
        Map<String, Bill> bills = new LinkedHashMap<>();
        for (Element b : all("BILL")) {
            bill(bills, b.getAttribute("NAME"), b.getAttribute("PARTY"), b.getAttribute("BILLDATE"), b.getAttribute("BILLCREDITPERIOD"), b.getAttribute("AMOUNT"));
        }
        for (Element v : all("VOUCHER")) {
            if (!isOrder(v)) {
                for (Element entry : entries(v)) {
                    for (Element a : children(entry, "BILLALLOCATIONS.LIST")) {
                        bill(bills, text(a, "NAME"), text(entry, "LEDGERNAME"), text(v, "DATE"), text(a, "BILLCREDITPERIOD"), text(a, "AMOUNT"));
                    }
                }
            }
        }
        List<Bill> open = new ArrayList<>();
        for (Bill b : bills.values()) {
            if (Math.abs(b.amount) >= 0.005) {
                open.add(b);
            }
        }
        return open;
    }

    private static void bill(Map<String, Bill> bills, String name, String party, String date, String period, String amount) {
        Bill bill = bills.get(party + "\n" + name);
        if (bill == null) {
            bill = new Bill();
            bill.name = name;
            bill.party = party;
            bill.date = date;
            bill.period = period;
            bills.put(party + "\n" + name, bill);
        }
        bill.amount += Double.parseDouble(amount);
    }

    /** Closing balance of every ledger: its opening balance and its entries in every voucher but orders. */
    private Map<String, Double> balances() {
        Map<String, Double> balances = new LinkedHashMap<>();
        for (Element l : all("LEDGER")) {
            balances.put(l.getAttribute("NAME"), number(text(l, "OPENINGBALANCE")));
        }
        for (Element v : all("VOUCHER")) {
            if (!isOrder(v)) {
                for (String[] p : postings(v)) {
                    balances.merge(p[0], Double.parseDouble(p[1]), Double::sum);
                }
            }
        }
        return balances;
    }

    /** Stock in hand of every item: opening quantity, less sales, plus purchases. */
    private Map<String, Double> stock() {
        Map<String, Double> stock = new LinkedHashMap<>();
        for (Element item : all("STOCKITEM")) {
            stock.put(item.getAttribute("NAME"), qty(text(item, "OPENINGBALANCE")));
        }
        for (Element v : all("VOUCHER")) {
            String base = baseType(text(v, "VOUCHERTYPENAME"));
            if (base.equals("Sales") || base.equals("Purchase")) {
                for (Element line : children(v, "ALLINVENTORYENTRIES.LIST")) {
                    stock.merge(text(line, "STOCKITEMNAME"), (base.equals("Sales") ? -1 : 1) * qty(text(line, "ACTUALQTY")), Double::sum);
                }
            }
        }
        return stock;
    }

    /** A voucher's ledger entries, each {ledger, amount}, with the inventory lines' ledger allocations. */
    private static List<String[]> postings(Element v) {
        List<String[]> postings = new ArrayList<>();
        List<Element> entries = entries(v);
        for (Element line : children(v, "ALLINVENTORYENTRIES.LIST")) {
            entries.addAll(children(line, "ACCOUNTINGALLOCATIONS.LIST"));
        }
        for (Element e : entries) {
            postings.add(new String[]{text(e, "LEDGERNAME"), String.valueOf(number(text(e, "AMOUNT")))});
        }
        return postings;
    }

    private static List<Element> entries(Element v) {
        List<Element> entries = children(v, "ALLLEDGERENTRIES.LIST");
        entries.addAll(children(v, "LEDGERENTRIES.LIST"));
        return entries;
    }

    private double groupTotal(String group, Map<String, Double> balances) {
        double total = 0;
        for (Element l : all("LEDGER")) {
            if (under(l, group)) {
                total += balances.get(l.getAttribute("NAME"));
            }
        }
        return total;
    }

    private List<Element> ledgersOf(String childOf, boolean anyDepth) {
        String group = childOf.equalsIgnoreCase("$$GroupCash") ? CASH : childOf.equalsIgnoreCase("$$GroupBank") ? BANK
                : childOf.equalsIgnoreCase("$$GroupBankOD") ? BANK_OD : childOf.equalsIgnoreCase("$$GroupSales") ? SALES : childOf;
        boolean reserved = !group.equals(childOf);
        List<Element> ledgers = new ArrayList<>();
        for (Element l : all("LEDGER")) {
            if (group.isEmpty() || (anyDepth || reserved ? under(l, group) : text(l, "PARENT").equals(group))) {
                ledgers.add(l);
            }
        }
        return ledgers;
    }

    private boolean isCashOrBank(Element ledger) {
        return under(ledger, CASH) || under(ledger, BANK) || under(ledger, BANK_OD);
    }

    private boolean under(Element ledger, String group) {
        return ledger != null && isUnder(text(ledger, "PARENT"), group);
    }

    private boolean isUnder(String group, String ancestor) {
        for (String g = group; !g.isEmpty(); g = parentGroup(g)) {
            if (g.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    private String parentGroup(String group) {
        Element g = find("GROUP", group);
        return g == null ? "" : g.getAttribute("PARENT");
    }

    private String baseType(String type) {
        Element t = find("VOUCHERTYPE", type);
        return t == null || t.getAttribute("PARENT").equals(type) ? type : baseType(t.getAttribute("PARENT"));
    }

    private boolean isOrder(Element v) {
        return baseType(text(v, "VOUCHERTYPENAME")).endsWith("Order");
    }

    // ---------------------------------------------------------------- XML helpers

    private List<Element> all(String tag) {
        List<Element> list = new ArrayList<>();
        org.w3c.dom.NodeList nodes = company.getElementsByTagName(tag == null ? "*" : tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private Element find(String tag, String name) {
        for (Element e : all(tag)) {
            if (e.getAttribute("NAME").equals(name) && e.getParentNode() == company) {
                return e;
            }
        }
        return null;
    }

    /** A master as Tally exports it: its NAME attribute and its fields, with the ledger's closing balance. */
    private void master(StringBuilder out, Element e, Map<String, Double> balances) {
        String tag = e.getTagName();
        out.append("<").append(tag).append(" NAME=\"").append(esc(e.getAttribute("NAME"))).append("\">");
        for (Element f : children(e, null)) {
            out.append(xml(f));
        }
        if (tag.equals("LEDGER")) {
            String closing = amount(balances.get(e.getAttribute("NAME")));
            out.append(field("CLOSINGBALANCE", closing)).append(field("TBALCLOSING", closing));
        }
        out.append("</").append(tag).append(">");
    }

    private static String formula(Element tdl, String name) {
        return text(named(tdl, "SYSTEM", name), null);
    }

    private static Element named(Element parent, String tag, String name) {
        for (Element e : children(parent, tag)) {
            if (e.getAttribute("NAME").equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    /** Child elements of a tag, in any letter case (TDL writes Type, TYPE and CHILDOf alike), or all with null. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equalsIgnoreCase(tag))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The trimmed text of a child, or of the element itself with a null tag; "" when absent. */
    private static String text(Element parent, String tag) {
        Element e = tag == null ? parent : child(parent, tag);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static Element field(Element owner, String tag, String value) {
        Element e = owner.getOwnerDocument().createElement(tag);
        e.setTextContent(value);
        return e;
    }

    private static String field(String tag, String value) {
        return "<" + tag + ">" + esc(value) + "</" + tag + ">";
    }

    private static String xml(Element e) {
        try {
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(e), new StreamResult(out));
            // Tally's control characters (the &#4; of "Any" batch) stay out of the XML 1.0 reply.
            return out.toString().replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]|&#([0-8]|1[1-9]|2[0-9]|3[01]|1[24]);", "");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String first(String... values) {
        for (String v : values) {
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static double number(String s) {
        return s.isEmpty() ? 0 : Double.parseDouble(s.replace(",", ""));
    }

    /** The number that leads a quantity such as "100 Nos". */
    private static double qty(String s) {
        String n = s.trim().replaceFirst("\\s.*", "");
        return n.isEmpty() ? 0 : Double.parseDouble(n);
    }

    private static String quantity(double q) {
        return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
    }

    private static String amount(double a) {
        return String.format(Locale.ROOT, "%.2f", Math.abs(a) < 0.005 ? 0 : a);
    }

    /** A request's date in yyyyMMdd, from yyyyMMdd, d-M-yyyy or d-MMM-yyyy. */
    static String tallyDate(String s) throws Exception {
        for (String pattern : new String[]{"yyyyMMdd", "d-M-yyyy", "d-MMM-yyyy"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(s.trim(), pos);
            if (d != null && pos.getIndex() == s.trim().length()) {
                return new SimpleDateFormat("yyyyMMdd").format(d);
            }
        }
        throw new IllegalArgumentException("Invalid date '" + s + "'");
    }
}
