package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdNameType;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeVersionType;
import com.microsoft.schemas.exchange.services._2006.types.RequestServerVersionDocument;

import java.rmi.RemoteException;

import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;

/**
 * Checks that an EWS client reaches its server and gets past its login.
 */
@Service
public class ExchangeDiscoveryService {

    /**
     * Asks for the id of the account's own calendar folder. Any SOAP answer, even an error message
     * (an account without a mailbox), shows the login worked; only a transport failure or a
     * refused login fails.
     */
    public void testExchangeClient(final ExchangeServices exchangeClient) throws ListenerServiceException.ExchangeDiscoveryException {
        final GetFolderDocument request = GetFolderDocument.Factory.newInstance();
        final GetFolderType getFolder = request.addNewGetFolder();
        // Only the id comes back: the answer's content is never read, just its arrival.
        getFolder.addNewFolderShape().setBaseShape(DefaultShapeNamesType.ID_ONLY);
        // The distinguished calendar folder names the login's own calendar, so no mailbox address
        // is needed.
        getFolder.addNewFolderIds().addNewDistinguishedFolderId().setId(DistinguishedFolderIdNameType.CALENDAR);
        final RequestServerVersionDocument serverVersion = RequestServerVersionDocument.Factory.newInstance();
        // Asks the server to handle the request in the Exchange 2010 schema.
        serverVersion.addNewRequestServerVersion().setVersion(ExchangeVersionType.EXCHANGE_2010);
        try {
            // The other SOAP headers are left null and the answer is discarded, so an error
            // response message still counts as success.
            exchangeClient.getFolder(request, null, null, serverVersion, null, null);
        } catch (RemoteException e) {
            // Only RemoteException is turned into a discovery failure; runtime exceptions from the
            // client pass through unchanged.
            throw new ListenerServiceException.ExchangeDiscoveryException(e.getMessage(), e);
        }
    }
}
