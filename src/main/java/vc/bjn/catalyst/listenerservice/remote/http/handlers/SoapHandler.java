package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.glassfish.grizzly.http.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import vc.bjn.catalyst.common.marshal.XmlUtils;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetails;

/**
 * JAX-RS base of SOAP services on the HTTP server: takes the POSTed envelope, finds its action and
 * answers with a SOAP 1.1 envelope whose Body the subclass fills, for the user that the NTLM filter
 * logged on.
 */
public abstract class SoapHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoapHandler.class);

    public static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * The FilterChainContext attribute under which the NTLM filter leaves the logged-on user.
     */
    public static final String AUTH_USER_ATTRIBUTE = "auth.user";

    @POST
    public Response handleSoapRequest(@HeaderParam("SOAPAction") String soapActionHeader,
            @Context Request request, InputStream body) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getLocalName in getSoapAction: without namespace awareness the parser leaves
        // the local name null.
        factory.setNamespaceAware(true);
        Document requestDoc;
        Document responseDoc;
        try {
            requestDoc = factory.newDocumentBuilder().parse(body);
            responseDoc = factory.newDocumentBuilder().newDocument();
        } catch (SAXException | IOException e) {
            // Malformed XML or a failed read is the client's fault, so it is a 400, not a 500.
            throw new BadRequestException("Unreadable SOAP request: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            // Only the default factory's setup can cause this, never the request body.
            throw new IllegalStateException(e);
        }

        // The envelope and its empty Body exist before the subclass runs, so the subclass only
        // adds to Body.
        Element envelope = responseDoc.createElementNS(SOAP_ENVELOPE_NS, "soap:Envelope");
        responseDoc.appendChild(envelope);
        envelope.appendChild(responseDoc.createElementNS(SOAP_ENVELOPE_NS, "soap:Body"));

        // The header wins; the Body is read only when the header is absent or blank.
        String soapAction = getSoapAction(soapActionHeader, requestDoc);
        // Null when the NTLM filter left no user; handleSoapAction then gets null.
        UserDetails user = (UserDetails) request.getContext().getAttributes().getAttribute(AUTH_USER_ATTRIBUTE);
        LOGGER.debug("SOAP action {} for {}", soapAction, user);
        handleSoapAction(soapAction, requestDoc, responseDoc, user);

        StringWriter xml = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(responseDoc),
                    new StreamResult(xml));
        } catch (TransformerException e) {
            // Serialising a DOM built here is not the client's fault.
            throw new IllegalStateException(e);
        }
        return Response.ok(xml.toString(), "text/xml; charset=utf-8").build();
    }

    /**
     * Answers one SOAP action: reads the request document and fills the Body of the response
     * envelope.
     */
    public abstract void handleSoapAction(String soapAction, Document requestDoc, Document responseDoc,
            UserDetails user) throws WebApplicationException;

    /**
     * The last part of the SOAPAction header (quotes dropped), else the local name of the first
     * element in the request's Body; "" when neither is there.
     */
    private static String getSoapAction(String soapActionHeader, Document requestDoc) {
        // Quotes are dropped before trimming: "\"urn:x/GetItems\"" gives "GetItems", and a value
        // with no slash is kept whole.
        String action = soapActionHeader == null ? "" : soapActionHeader.replace("\"", "").trim();
        if (!action.isEmpty()) {
            return action.substring(action.lastIndexOf('/') + 1);
        }
        List<Node> bodyChildren = XmlUtils.findNodesByXPath(requestDoc, "/*/*[local-name()='Body']/*", false, null,
                null);
        return bodyChildren.isEmpty() ? "" : bodyChildren.get(0).getLocalName();
    }
}
