/*
 * Folder and item ids are plain counters (F0, I0, and so on) with no ChangeKey attribute, unlike
 * EWS, whose FolderId and ItemId elements carry both an Id and a ChangeKey.
 */
package stubs.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A plain stand-in for an Exchange server's EWS endpoint, for trying the listener service's calendar
 * polling without Exchange. It speaks SOAP 1.1 over HTTP at /EWS/Exchange.asmx, lets in the one
 * account of its data file with HTTP Basic, and answers GetFolder, FindFolder, FindItem (with a
 * CalendarView window) and GetItem from the room mailboxes, public folders and calendar items of
 * that file, as Exchange 2016 and later do: an unknown mailbox gives ErrorNonExistentMailbox, a
 * mailbox marked "readable": false gives ErrorFolderNotFound, the body of a private or
 * confidential item gives ErrorItemNotFound, and that of an item with a "bodyError" gives that
 * error code.
 *
 * Item times are ISO date-times ("2030-01-02T09:00:00Z") or ISO durations counted from the start
 * of today in UTC ("P1DT9H" is tomorrow 09:00 UTC), so a data file keeps working on later days.
 *
 * Start: EwsStandIn DATA_FILE [PORT]
 */
public final class EwsStandIn {

    private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

    private static final class Folder {
        final String id;
        final String name;
        final List<Folder> children = new ArrayList<>();
        final List<String> itemIds = new ArrayList<>();
        boolean readable = true;

        Folder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final JsonNode account;
    private final Map<String, Folder> folders = new HashMap<>();
    private final Map<String, Folder> mailboxCalendars = new HashMap<>();
    private final Map<String, JsonNode> items = new HashMap<>();
    private final HttpServer server;

    private EwsStandIn(final JsonNode data, final int port) throws IOException {
        account = data.path("account");
        for (final JsonNode mailbox : data.path("mailboxes")) {
            final Folder calendar = addFolder("Calendar", mailbox);
            calendar.readable = mailbox.path("readable").asBoolean(true);
            mailboxCalendars.put(mailbox.path("address").asText().toLowerCase(Locale.ROOT), calendar);
        }
        final Folder root = new Folder("publicfoldersroot", "");
        addChildren(root, data.path("publicFolders"));
        folders.put(root.id, root);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/EWS/Exchange.asmx", this::handle);
        server.start();
    }

    public static EwsStandIn start(final File dataFile, final int port) throws IOException {
        return new EwsStandIn(new ObjectMapper().readTree(dataFile), port);
    }

    public URI getUri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx");
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        final EwsStandIn standIn = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18443);
        System.out.println("EWS stand-in for " + standIn.account.path("username").asText() + " at " + standIn.getUri());
    }

    private Folder addFolder(final String name, final JsonNode data) {
        final Folder folder = new Folder("F" + folders.size(), name);
        folders.put(folder.id, folder);
        for (final JsonNode item : data.path("items")) {
            final String itemId = "I" + items.size();
            items.put(itemId, item);
            folder.itemIds.add(itemId);
        }
        addChildren(folder, data.path("folders"));
        return folder;
    }

    private void addChildren(final Folder parent, final JsonNode children) {
        for (final JsonNode child : children) {
            parent.children.add(addFolder(child.path("name").asText(), child));
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            if (!loggedIn(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
                send(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            final Element request = firstChild(body);
            final String operation = request.getLocalName();
            final StringBuilder messages = new StringBuilder();
            for (final Element id : childElements(firstChild(request, "FolderIds", "ParentFolderIds", "ItemIds"))) {
                messages.append(answer(operation, request, id));
            }
            send(exchange, 200, "text/xml; charset=utf-8", envelope("<m:" + operation + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T
                    + "\"><m:ResponseMessages>" + messages + "</m:ResponseMessages></m:" + operation + "Response>"));
        } catch (Exception e) {
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>"
                    + escape(String.valueOf(e)) + "</faultstring></s:Fault>"));
        }
    }

    /**
     * Basic login of the data file's account; a client given a domain puts it and a backslash first.
     */
    private boolean loggedIn(final String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        final String[] login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return login.length == 2 && login[0].substring(login[0].indexOf('\\') + 1).equalsIgnoreCase(account.path("username").asText())
                && login[1].equals(account.path("password").asText());
    }

    private String answer(final String operation, final Element request, final Element id) {
        final String message = operation + "ResponseMessage";
        final Set<String> shape = shape(request);
        if (operation.equals("GetItem")) {
            final JsonNode item = items.get(id.getAttribute("Id"));
            // Only AllProperties, item:Body and folder:DisplayName change the output here. A
            // Default shape gets just the item id, and other FieldURIs are ignored, whereas EWS
            // returns a set of common properties for Default and adds each requested field.
            final boolean wantsBody = shape.contains("AllProperties") || shape.contains("item:Body");
            if (item == null || wantsBody && isPrivate(item)) {
                return error(message, "ErrorItemNotFound", "The specified object was not found in the store.");
            }
            if (wantsBody && item.has("bodyError")) {
                return error(message, item.path("bodyError").asText(), "The body of this item can't be read.");
            }
            return success(message, "<m:Items>" + item(id.getAttribute("Id"), item, shape.contains("AllProperties"), wantsBody) + "</m:Items>");
        }
        final Folder folder;
        if (id.getLocalName().equals("FolderId")) {
            folder = folders.get(id.getAttribute("Id"));
        } else if (id.getAttribute("Id").equals("calendar")) {
            final NodeList address = id.getElementsByTagNameNS(T, "EmailAddress");
            final String mailbox = address.getLength() > 0 ? address.item(0).getTextContent() : account.path("username").asText();
            folder = mailboxCalendars.get(mailbox.trim().toLowerCase(Locale.ROOT));
            if (folder == null) {
                return error(message, "ErrorNonExistentMailbox", "The SMTP address has no mailbox associated with it.");
            }
        } else {
            folder = folders.get(id.getAttribute("Id"));
        }
        if (folder == null || !folder.readable) {
            return error(message, "ErrorFolderNotFound", "The specified folder could not be found in the store.");
        }
        switch (operation) {
            case "GetFolder":
                return success(message, "<m:Folders>" + folder(folder, shape) + "</m:Folders>");
            case "FindFolder":
                final StringBuilder children = new StringBuilder();
                for (final Folder child : folder.children) {
                    children.append(folder(child, shape));
                }
                // The RootFolder carries no TotalItemsInView or IncludesLastItemInRange
                // attributes, though EWS sets them on FindFolder and FindItem results.
                return success(message, "<m:RootFolder><t:Folders>" + children + "</t:Folders></m:RootFolder>");
            case "FindItem":
                return success(message, "<m:RootFolder><t:Items>" + findItems(folder, request, shape.contains("AllProperties")) + "</t:Items></m:RootFolder>");
            default:
                throw new IllegalArgumentException("Operation not supported: " + operation);
        }
    }

    /**
     * The items that overlap the request's CalendarView window, earliest first, at most
     * MaxEntriesReturned; all of the folder's items without a view. FindItem never gives bodies.
     */
    private String findItems(final Folder folder, final Element request, final boolean allProperties) {
        final Element view = firstChild(request, "CalendarView");
        final List<String> found = new ArrayList<>();
        for (final String itemId : folder.itemIds) {
            final JsonNode item = items.get(itemId);
            if (view == null || time(item, "start").isBefore(OffsetDateTime.parse(view.getAttribute("EndDate")).toInstant())
                    && time(item, "end").isAfter(OffsetDateTime.parse(view.getAttribute("StartDate")).toInstant())) {
                found.add(itemId);
            }
        }
        found.sort((a, b) -> time(items.get(a), "start").compareTo(time(items.get(b), "start")));
        final int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty()
                ? found.size() : Math.min(found.size(), Integer.parseInt(view.getAttribute("MaxEntriesReturned")));
        final StringBuilder xml = new StringBuilder();
        for (final String itemId : found.subList(0, max)) {
            xml.append(item(itemId, items.get(itemId), allProperties, false));
        }
        return xml.toString();
    }

    private static Set<String> shape(final Element request) {
        final Set<String> shape = new HashSet<>();
        final NodeList baseShape = request.getElementsByTagNameNS(T, "BaseShape");
        if (baseShape.getLength() > 0) {
            shape.add(baseShape.item(0).getTextContent().trim());
        }
        final NodeList fields = request.getElementsByTagNameNS(T, "FieldURI");
        for (int i = 0; i < fields.getLength(); i++) {
            shape.add(((Element) fields.item(i)).getAttribute("FieldURI"));
        }
        return shape;
    }

    private static String folder(final Folder folder, final Set<String> shape) {
        // The type depends only on whether the folder has subfolders: one without children is
        // always called a calendar folder. EWS instead reports each folder's type by its folder
        // class.
        final String type = folder.children.isEmpty() ? "t:CalendarFolder" : "t:Folder";
        final boolean named = shape.contains("AllProperties") || shape.contains("folder:DisplayName");
        return "<" + type + "><t:FolderId Id=\"" + folder.id + "\"/>"
                + (named ? "<t:DisplayName>" + escape(folder.name) + "</t:DisplayName>" : "") + "</" + type + ">";
    }

    private static String item(final String id, final JsonNode item, final boolean allProperties, final boolean body) {
        final StringBuilder xml = new StringBuilder("<t:CalendarItem><t:ItemId Id=\"" + id + "\"/>");
        if (allProperties) {
            xml.append(element("Subject", item.path("subject").asText(null)))
                    .append(element("Sensitivity", item.path("sensitivity").asText("Normal")));
        }
        if (body) {
            xml.append(element("Body", item.path("body").asText("")));
        }
        if (allProperties) {
            xml.append(element("Start", time(item, "start").toString()))
                    .append(element("End", time(item, "end").toString()))
                    .append(element("IsCancelled", String.valueOf(item.path("cancelled").asBoolean(false))))
                    .append(element("Location", item.path("location").asText(null)));
            if (item.has("organizer")) {
                xml.append("<t:Organizer><t:Mailbox>").append(element("Name", item.path("organizer").asText())).append("</t:Mailbox></t:Organizer>");
            }
            xml.append(element("StartTimeZoneId", item.path("startTimeZone").asText(null)))
                    .append(element("EndTimeZoneId", item.path("endTimeZone").asText(null)));
        }
        return xml.append("</t:CalendarItem>").toString();
    }

    private static boolean isPrivate(final JsonNode item) {
        final String sensitivity = item.path("sensitivity").asText("Normal");
        return sensitivity.equals("Private") || sensitivity.equals("Confidential");
    }

    private static Instant time(final JsonNode item, final String field) {
        final String value = item.path(field).asText();
        if (value.startsWith("P") || value.startsWith("-P")) {
            return LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().plus(Duration.parse(value));
        }
        return OffsetDateTime.parse(value).toInstant();
    }

    private static String success(final String message, final String content) {
        return "<m:" + message + " ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content + "</m:" + message + ">";
    }

    private static String error(final String message, final String code, final String text) {
        return "<m:" + message + " ResponseClass=\"Error\"><m:MessageText>" + text + "</m:MessageText><m:ResponseCode>"
                + code + "</m:ResponseCode></m:" + message + ">";
    }

    private static String element(final String name, final String value) {
        return value == null ? "" : "<t:" + name + ">" + escape(value) + "</t:" + name + ">";
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String envelope(final String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    private static Element firstChild(final Element parent, final String... names) {
        for (final Element child : childElements(parent)) {
            if (names.length == 0 || List.of(names).contains(child.getLocalName())) {
                return child;
            }
        }
        if (names.length == 0) {
            throw new IllegalArgumentException("Empty SOAP body");
        }
        return null;
    }

    private static List<Element> childElements(final Element parent) {
        final List<Element> children = new ArrayList<>();
        if (parent == null) {
            throw new IllegalArgumentException("No folder or item ids in the request");
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static void send(final HttpExchange exchange, final int status, final String contentType, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
