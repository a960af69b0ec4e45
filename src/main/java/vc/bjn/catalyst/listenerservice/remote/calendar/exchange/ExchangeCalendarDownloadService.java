/*
 * Lists the events of a room resource mailbox or a public folder calendar from Exchange Web
 * Services and turns each one into a CalendarEvent for an endpoint. downloadEvents borrows a
 * client from the pool, resolves the calendar's folder ID through
 * downloadCalendarItemsWithoutBodies, and lists every item in a time window with one FindItem
 * call. It then fetches each body with its own GetItem call, except for cancelled items, which are
 * dropped, and private items, which get no body, before converting the item. The folder lookup
 * goes by GetFolder on the mailbox's Calendar for an address, or walks the public folder tree with
 * FindFolder for a path starting with a backslash. Folder IDs are kept in one ten-minute cache
 * shared by both lookups and all calls, and Exchange error codes become CalendarServerException
 * subtypes whose messages tell the admin what to check.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemType;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemType;
import com.microsoft.schemas.exchange.services._2006.messages.ItemInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFoldersType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.BodyType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarViewType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdNameType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeVersionType;
import com.microsoft.schemas.exchange.services._2006.types.FindItemParentType;
import com.microsoft.schemas.exchange.services._2006.types.FolderQueryTraversalType;
import com.microsoft.schemas.exchange.services._2006.types.FolderResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.ItemQueryTraversalType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfBaseFolderIdsType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfPathsToElementType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.RequestServerVersionDocument;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.UnindexedFieldURIType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.axis2.transport.http.HTTPAuthenticator;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.pool2.ObjectPool;
import org.glassfish.jersey.uri.UriComponent;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.remote.calendar.AbstractCalendarDownloadService;
import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

@Service
@Qualifier("exchange")
@Profile("default")
public class ExchangeCalendarDownloadService extends AbstractCalendarDownloadService implements CalendarDownloadService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeCalendarDownloadService.class);

    /**
     * Optional, so the bean can start without Exchange settings; while it is null, downloadEvents
     * throws before it touches the network.
     */
    @Autowired(required = false)
    private ObjectPool<ExchangeServices> exchangeClientPool;

    /**
     * Keys are either a full calendar identifier, as passed to downloadCalendarItemsWithoutBodies,
     * or a decoded absolute public folder path for each level of a walk, such as "\Team" and
     * "\Team\Room A". Each entry expires ten minutes after it is written, so a moved or renamed
     * folder is looked up again within that time.
     */
    private final Cache<String, String> folderIdCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

    /**
     * Fails the whole call only if the folder lookup or item listing fails. A single item whose
     * body can't be fetched is logged and left out, and a private item is kept without its body.
     */
    @Override
    public List<CalendarEvent> downloadEvents(final Endpoint endpoint, final Enterprise enterprise) throws SchedulingException.CalendarServerException {
        // This check sits outside the try, so its RuntimeException reaches the caller as is, not
        // wrapped in a CalendarServerException.
        if (exchangeClientPool == null) {
            LOGGER.error("Exchange integration has not been set up for this Listener Service instance.");
            LOGGER.error("Ensure the configuration options calendar.exchange.soapUri, " +
                    "calendar.exchange.username, and calendar.exchange.password are set in the configuration file.");
            throw new RuntimeException("Exchange client not initialized.");
        }

        final List<CalendarEvent> calendarEvents = new ArrayList<>();
        ExchangeServices exchangeClient = null;
        try {
            // If borrowing fails, exchangeClient stays null, so the finally block doesn't try to
            // return a client that was never taken.
            exchangeClient = exchangeClientPool.borrowObject();

            LOGGER.debug("Downloading list of calendar items for {}...", endpoint.getName());
            final List<CalendarItemType> calendarItems;

            // Bodies are fetched separately for each item below
            calendarItems = downloadCalendarItemsWithoutBodies(exchangeClient, endpoint.getCalendarId(), endpoint);

            LOGGER.debug("Found {} calendar items for {}", calendarItems.size(), endpoint.getName());

            // Only RemoteException and CalendarServerException are caught per item. Any other
            // exception leaves the loop, is wrapped by the outer catch, and discards the events
            // gathered so far.
            for (CalendarItemType calendarItem : calendarItems) {
                try {
                    // Skip cancelled items
                    if (!calendarItem.getIsCancelled()) {
                        LOGGER.debug("Downloading calendar item for endpoint {} with item id {}...", endpoint.getName(), calendarItem);

                        // Private items get no body
                        if (!isPrivate(calendarItem)) {
                            try {
                                // The body is set on the item itself because
                                // convertCalendarItemToCalendarEvent reads the description from
                                // calendarItem.getBody().
                                calendarItem.setBody(downloadCalendarItemBody(exchangeClient, calendarItem, endpoint));
                            } catch (SchedulingException.CalendarServerException.PrivateItem e) {
                                // Ignore it, calendarItem.Body will still be null, which is what should happen
                            }
                        }

                        final CalendarEvent calendarEvent = convertCalendarItemToCalendarEvent(calendarItem);
                        // Each event records the endpoint whose calendar it came from as an
                        // accepted endpoint.
                        calendarEvent.getAcceptedEndpoints().add(endpoint.getId());
                        calendarEvents.add(calendarEvent);
                    } else {
                        LOGGER.debug("Calendar item for ID {} is cancelled, skipping...", calendarItem);
                    }
                } catch (RemoteException | SchedulingException.CalendarServerException e) {
                    LOGGER.warn("Calendar item for ID {} could not be downloaded; skipping it.", calendarItem);
                }
            }
        } catch (SchedulingException.CalendarServerException e) {
            // Subtypes such as NotFound and NotAuthorized from the listing pass through unchanged,
            // so callers can still tell them apart.
            LOGGER.error("Failed to query Exchange for calendar for {}: {}", endpoint.getName(), e.getMessage());

            // Just rethrow to pass up the error message and other info
            throw e;
        } catch (RemoteException e) {
            LOGGER.error("Failed to query Exchange for calendar for {}", endpoint.getName(), e);

            // A transport failure is wrapped together with the endpoint, so the error can be tied
            // to the endpoint it came from.
            throw new SchedulingException.CalendarServerException(e, endpoint);
        } catch (Exception e) {
            // Wrap any other error
            LOGGER.error("Internal error in Exchange polling for endpoint {}", endpoint.getName(), e);

            throw new SchedulingException.CalendarServerException(e, endpoint);
        } finally {
            if (exchangeClient != null) {
                try {
                    exchangeClientPool.returnObject(exchangeClient);
                } catch (Exception e) {
                    // A failed return is only logged, so it can't replace the events already
                    // gathered or the exception already being thrown.
                    LOGGER.error("Error returning Exchange client to the pool", e);
                }
            }
        }

        return calendarEvents;
    }

    /**
     * Resolves the folder ID first, then issues one FindItem over the LOOK_BEHIND/LOOK_AHEAD
     * window around now. Every failure the response reports becomes a CalendarServerException that
     * explains what to check. FindItem leaves item bodies out, which is why downloadEvents fetches
     * them one by one afterward.
     */
    private List<CalendarItemType> downloadCalendarItemsWithoutBodies(final ExchangeServices exchangeClient, final String calendarIdentifier, final Endpoint endpoint) throws RemoteException, SchedulingException.CalendarServerException {
        // Get the folder ID of the calendar for the room resource
        String calendarFolderId;
        try {
            // The loader runs only on a cache miss. Checked exceptions it throws arrive wrapped in
            // ExecutionException and are unwrapped below. Unchecked ones come as Guava's
            // UncheckedExecutionException and are wrapped by downloadEvents' general catch.
            calendarFolderId = folderIdCache.get(calendarIdentifier, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    LOGGER.trace("folder ID cache miss for {}", calendarIdentifier);

                    // findRoomResourceFolderId only works for room resources, whereas for public folders, use
                    // findPublicFolderCalendarId. It takes the folder name instead of a calendar ID.
                    final boolean isPublicFolder = calendarIdentifier.startsWith("\\");

                    final String result;
                    if (isPublicFolder) {
                        result = findPublicFolderCalendarId(exchangeClient, calendarIdentifier, endpoint);
                    } else {
                        result = findRoomResourceFolderId(exchangeClient, calendarIdentifier, endpoint);
                    }

                    return result;
                }
            });
        } catch (ExecutionException e) {
            // Rethrowing the original cause keeps its exact type, for example NotFound from the
            // folder walk, instead of a generic wrapper.
            if (e.getCause() instanceof RemoteException) {
                throw (RemoteException) e.getCause();
            } else if (e.getCause() instanceof SchedulingException.CalendarServerException) {
                throw (SchedulingException.CalendarServerException) e.getCause();
            } else {
                LOGGER.error("Unexpected exception while trying to find folder ID for {}", calendarIdentifier, e.getCause());
                // Any other checked cause is wrapped without the endpoint, unlike the errors
                // raised after the lookup.
                throw new SchedulingException.CalendarServerException(e.getCause());
            }
        }

        final FindItemDocument findItemRequest = FindItemDocument.Factory.newInstance();
        final FindItemType findItem = findItemRequest.addNewFindItem();
        // SHALLOW lists only items directly in the calendar folder, not in its subfolders.
        findItem.setTraversal(ItemQueryTraversalType.SHALLOW);
        final ItemResponseShapeType shape = findItem.addNewItemShape();
        shape.setBaseShape(DefaultShapeNamesType.ALL_PROPERTIES);
        final NonEmptyArrayOfBaseFolderIdsType parentFolderIds = findItem.addNewParentFolderIds();
        parentFolderIds.addNewFolderId().setId(calendarFolderId);
        // A calendar view returns only items that overlap the start and end dates, with recurring
        // meetings split into single occurrences. It is capped here at 10000 entries.
        final CalendarViewType calendarView = findItem.addNewCalendarView();
        calendarView.setMaxEntriesReturned(10000);
        // LOOK_BEHIND and LOOK_AHEAD come from AbstractCalendarDownloadService. Each bound takes
        // its own current time, so the two "now" values can differ by a few milliseconds.
        calendarView.setStartDate(new DateTime().minus(LOOK_BEHIND).toCalendar(Locale.getDefault()));
        calendarView.setEndDate(new DateTime().plus(LOOK_AHEAD).toCalendar(Locale.getDefault()));

        final FindItemResponseDocument findItemResponse = exchangeClient.findItem(findItemRequest, null, null, getServerVersion(), null, null, null);

        final ArrayOfResponseMessagesType responseMessages = findItemResponse.getFindItemResponse().getResponseMessages();
        // Only the first response message is examined, because the request names exactly one
        // parent folder.
        if (responseMessages.sizeOfFindItemResponseMessageArray() < 1) {
            throw new SchedulingException.CalendarServerException("FindItemResponse did not contain any FindItemResponseMessages for resource " + calendarIdentifier, endpoint);
        }

        final FindItemResponseMessageType findItemResponseMessageArrayItem = responseMessages.getFindItemResponseMessageArray(0);
        if (findItemResponseMessageArrayItem == null) {
            throw new SchedulingException.CalendarServerException("Could not get first FindItemResponseMessage for resource " + calendarIdentifier, endpoint);
        }

        // When there is an error, it's important to specify the possible causes and attempted resolution,
        // because otherwise users have issues thinking that it's a bug in the software when in reality it's
        // usually a misconfiguration or permissions issue on the Exchange side that they can resolve on their own.
        if (ResponseClassType.ERROR.equals(findItemResponseMessageArrayItem.getResponseClass())) {
            final String exchangeErrorDetails = getExchangeErrorDetails(findItemResponseMessageArrayItem);

            if (ResponseCodeType.ERROR_NON_EXISTENT_MAILBOX.equals(findItemResponseMessageArrayItem.getResponseCode())) {
                throw new SchedulingException.CalendarServerException.NotFound(
                        "No mailbox with a Primary SMTP Address of " + calendarIdentifier + "; make sure the Calendar ID is correct and is a Primary SMTP address and not an alias (Get-Mailbox " + calendarIdentifier + " | select PrimarySmtpAddress). " + exchangeErrorDetails, endpoint);
            } else if (ResponseCodeType.ERROR_ITEM_NOT_FOUND.equals(findItemResponseMessageArrayItem.getResponseCode())) {
                // Tell the user how to give Exchange user permissions on a resource calendar
                throw new SchedulingException.CalendarServerException.NotAuthorized(
                        "Permission denied from calendar of " + calendarIdentifier + "; make sure Exchange user " + getExchangeUsername(exchangeClient) + " has Reviewer permissions (Get-MailboxFolderPermission -Identity " + calendarIdentifier + ":\\Calendar). " + exchangeErrorDetails, endpoint);
            } else {
                throw new SchedulingException.CalendarServerException("Error while listing calendar items for " + calendarIdentifier + ". " + exchangeErrorDetails, endpoint);
            }
        }

        // A missing root folder or item array is reported as an access problem rather than being
        // returned as an empty list.
        final FindItemParentType rootFolder = findItemResponseMessageArrayItem.getRootFolder();
        if (rootFolder == null) {
            throw new SchedulingException.CalendarServerException("Couldn't get rootFolder; check that the Exchange user has permission to access resource " + calendarIdentifier, endpoint);
        }

        final ArrayOfRealItemsType items = rootFolder.getItems();
        if (items == null) {
            throw new SchedulingException.CalendarServerException("Couldn't get root folder items; check that the Exchange user has permission to access resource " + calendarIdentifier, endpoint);
        }

        // Only calendar items are taken. Any other item type in the folder is dropped here.
        final CalendarItemType[] calendarItemArray = items.getCalendarItemArray();

        // The list is fixed-size and backed by the response's array; callers only read it.
        return Arrays.asList(calendarItemArray);
    }

    /**
     * Asks for just the ID of the well-known Calendar folder in the mailbox of the given address.
     * The check for a NotFound or NotAuthorized result mirrors the one in
     * downloadCalendarItemsWithoutBodies, but uses ERROR_FOLDER_NOT_FOUND as the permission case.
     * Without an error, the first calendar folder in the response is taken.
     */
    private String findRoomResourceFolderId(final ExchangeServices exchangeClient, final String roomResourceIdentifier, final Endpoint endpoint) throws RemoteException, SchedulingException.CalendarServerException {
        final GetFolderDocument getFolderRequest = GetFolderDocument.Factory.newInstance();
        final GetFolderType getFolder = getFolderRequest.addNewGetFolder();
        getFolder.addNewFolderShape().setBaseShape(DefaultShapeNamesType.ID_ONLY);

        final DistinguishedFolderIdType distinguishedFolder = getFolder.addNewFolderIds().addNewDistinguishedFolderId();
        distinguishedFolder.setId(DistinguishedFolderIdNameType.CALENDAR);
        distinguishedFolder.addNewMailbox().setEmailAddress(roomResourceIdentifier);

        LOGGER.trace("findRoomResourceFolderId GetFolder (emailAddress = {})", roomResourceIdentifier);
        GetFolderResponseDocument getFolderResponse = exchangeClient.getFolder(getFolderRequest, null, null, getServerVersion(), null, null);

        // Only the first response message is read, since the request names one folder.
        final FolderInfoResponseMessageType getFolderResponseMessage = getFolderResponse.getGetFolderResponse().getResponseMessages().getGetFolderResponseMessageArray(0);
        if (ResponseClassType.ERROR.equals(getFolderResponseMessage.getResponseClass())) {
            final String exchangeErrorDetails = getExchangeErrorDetails(getFolderResponseMessage);

            if (ResponseCodeType.ERROR_NON_EXISTENT_MAILBOX.equals(getFolderResponseMessage.getResponseCode())) {
                throw new SchedulingException.CalendarServerException.NotFound("No mailbox with a Primary SMTP Address of " + roomResourceIdentifier + "; make sure the Calendar ID is correct and is a Primary SMTP address and not an alias (Get-Mailbox " + roomResourceIdentifier + " | select PrimarySmtpAddress). " + exchangeErrorDetails, endpoint);
            } else if (ResponseCodeType.ERROR_FOLDER_NOT_FOUND.equals(getFolderResponseMessage.getResponseCode())) {
                // Tell the user how to give Exchange user permissions on a resource calendar
                throw new SchedulingException.CalendarServerException.NotAuthorized("Permission denied from calendar of " + roomResourceIdentifier + "; make sure Exchange user " + getExchangeUsername(exchangeClient) + " has Reviewer permissions " +
                        "(Get-MailboxFolderPermission " +
                        "-Identity " + roomResourceIdentifier + ":\\Calendar). " + exchangeErrorDetails, endpoint);
            } else {
                throw new SchedulingException.CalendarServerException("Failed to get Calendar folder of resource " + roomResourceIdentifier + ": " + exchangeErrorDetails, endpoint);
            }
        }

        // Get the first CalendarFolderType object
        return getFolderResponseMessage.getFolders().getCalendarFolderArray(0).getFolderId().getId();
    }

    /**
     * Walks down from the public folders root one path segment at a time, issuing one FindFolder
     * per level that isn't cached. Each level is resolved by display name under the folder found
     * for the level before. For "\Team\Room%20A", the split gives "", "Team" and "Room%20A", which
     * decode to "", "Team" and "Room A". The walk then resolves "\Team" and then "\Team\Room A",
     * and returns the latter's ID. A path with no segment after the leading backslash never enters
     * the loop and returns null.
     */
    private String findPublicFolderCalendarId(final ExchangeServices exchangeClient, final String publicFolderPath, final Endpoint endpoint) throws RemoteException, SchedulingException.CalendarServerException {
        // Split the path on backslashes and URL-decode each part so it can be
        // compared with folder display names (i.e. "Sub%235 Folder%2032" becomes "Sub#5 Folder 32").
        final String[] splitPath = publicFolderPath.split("\\\\+");
        // Decoding each segment separately lets an encoded character stand in a folder name
        // without being taken as a separator.
        final String[] splitDecodedPath = new String[splitPath.length];
        for (int i = 0; i < splitPath.length; i++) {
            // Use PATH_SEGMENT since we're dealing with each individual part of the path
            splitDecodedPath[i] = UriComponent.decode(splitPath[i], UriComponent.Type.PATH_SEGMENT);
        }

        // Start at the PublicFolders root and drill down the the specified publicFolderPath
        String parentFolderId = null;
        // Note we're starting the path index at 1 to exclude the initial slash (which means nothing)
        for (int pathIdx = 1; pathIdx < splitDecodedPath.length; pathIdx++) {
            // Index 0 always holds the empty string from before the leading backslash, which is
            // why the loop starts at 1.
            final String pathElement = splitDecodedPath[pathIdx];

            // pathIdx + 1 because it's exclusive
            final String currentAbsolutePath = StringUtils.collectionToDelimitedString(Arrays.asList(splitDecodedPath).subList(0, pathIdx + 1), "\\");

            // Check to see if the parent folder ID was cached
            final String cachedFolderId = folderIdCache.getIfPresent(currentAbsolutePath);
            if (cachedFolderId == null) {
                final FindFolderDocument findFolderRequest = FindFolderDocument.Factory.newInstance();
                final FindFolderType findFolder = findFolderRequest.addNewFindFolder();
                // SHALLOW returns only direct children, so each segment must match a child of the
                // folder found for the previous segment.
                findFolder.setTraversal(FolderQueryTraversalType.SHALLOW);
                final FolderResponseShapeType folderShape = findFolder.addNewFolderShape();
                // ID_ONLY keeps the response small; the display name is added as the one extra
                // property, because the match below needs it.
                folderShape.setBaseShape(DefaultShapeNamesType.ID_ONLY);
                final NonEmptyArrayOfPathsToElementType additionalProperties = folderShape.addNewAdditionalProperties();
                addAdditionalProperty(additionalProperties, UnindexedFieldURIType.FOLDER_DISPLAY_NAME);
                final NonEmptyArrayOfBaseFolderIdsType parentFolderIds = findFolder.addNewParentFolderIds();
                // parentFolderId is null only on the first segment, and only when that segment
                // isn't cached, so the root is searched at most once per walk.
                if (parentFolderId == null) {
                    // One time search for root
                    parentFolderIds.addNewDistinguishedFolderId().setId(DistinguishedFolderIdNameType.PUBLICFOLDERSROOT);
                } else {
                    // Increases the specificity of the search by limiting it to the child of the last search
                    parentFolderIds.addNewFolderId().setId(parentFolderId);
                }

                LOGGER.trace("findPublicFolderCalendarId FindFolder (parentFolderId = {})", parentFolderId);
                FindFolderResponseDocument findFolderResponse = exchangeClient.findFolder(findFolderRequest, null, null, getServerVersion(), null, null);

                // Only the first response message is read; the request names a single parent
                // folder.
                final FindFolderResponseMessageType findFolderResponseMessage = findFolderResponse.getFindFolderResponse().getResponseMessages().getFindFolderResponseMessageArray(0);

                if (ResponseClassType.ERROR.equals(findFolderResponseMessage.getResponseClass())) {
                    throw new SchedulingException.CalendarServerException("Unable to find public folder \"" + currentAbsolutePath + "\", folder listing failed. " + getExchangeErrorDetails(findFolderResponseMessage), endpoint);
                }

                // The five arrays are joined so that a path segment can name a folder of any kind,
                // not only a calendar folder.
                final ArrayOfFoldersType foldersEl = findFolderResponseMessage.getRootFolder().getFolders();
                final Iterable<? extends BaseFolderType> folders = Iterables.concat(
                        Arrays.asList(foldersEl.getCalendarFolderArray()),
                        Arrays.asList(foldersEl.getContactsFolderArray()),
                        Arrays.asList(foldersEl.getFolderArray()),
                        Arrays.asList(foldersEl.getSearchFolderArray()),
                        Arrays.asList(foldersEl.getTasksFolderArray())
                );

                boolean foundSubfolder = false;
                for (final BaseFolderType folder : folders) {
                    // The match is exact and case-sensitive against the decoded segment, and the
                    // first folder with that name wins.
                    if (pathElement.equals(folder.getDisplayName())) {
                        parentFolderId = folder.getFolderId().getId();
                        folderIdCache.put(currentAbsolutePath, parentFolderId);
                        LOGGER.trace("folder ID cache insertion for {}", currentAbsolutePath);
                        foundSubfolder = true;
                        break;
                    }
                }

                // A missing segment stops the walk with NotFound naming the deepest path tried.
                // Levels found before it stay cached.
                if (!foundSubfolder) {
                    throw new SchedulingException.CalendarServerException.NotFound(
                            "Unable to find public folder \"" + currentAbsolutePath + "\", " +
                                    "make sure Exchange user " + getExchangeUsername(exchangeClient) + " has Reviewer permissions " +
                                    "and that the public folder path in the Calendar ID is correct. It should be of the form " +
                                    "\"\\Example Folder\\Example Calendar\".", endpoint);
                }
            } else {
                // Set the parent folder ID to the cache entry and move on
                LOGGER.trace("folder ID cache hit for {}", currentAbsolutePath);
                // A cache hit issues no request for this level. The walk continues from the cached
                // ID, and its ten-minute expiry is not renewed.
                parentFolderId = cachedFolderId;
            }
        }

        return parentFolderId;
    }

    /**
     * Fetches only the body property of one item. A NotFound error on a non-normal-sensitivity
     * item becomes PrivateItem, which the caller swallows so the body stays null. A NotFound on a
     * normal item, another error or an empty response becomes NotFound, and the caller skips that
     * item.
     */
    private BodyType downloadCalendarItemBody(final ExchangeServices exchangeClient, final CalendarItemType calendarItem, final Endpoint endpoint) throws RemoteException, SchedulingException.CalendarServerException.PrivateItem, SchedulingException.CalendarServerException.NotFound {
        final GetItemDocument requestParams = GetItemDocument.Factory.newInstance();
        final GetItemType getItem = requestParams.addNewGetItem();
        ItemResponseShapeType shape = getItem.addNewItemShape();
        // ID_ONLY plus the single body field keeps the reply down to the item ID and its body.
        shape.setBaseShape(DefaultShapeNamesType.ID_ONLY);
        NonEmptyArrayOfPathsToElementType additionalProperties = shape.addNewAdditionalProperties();
        addAdditionalProperty(additionalProperties, UnindexedFieldURIType.ITEM_BODY);

        final String calendarItemId = calendarItem.getItemId().getId();

        getItem.addNewItemIds().addNewItemId().setId(calendarItemId);

        // The same client and declared server version as the listing are used, once per item.
        final GetItemResponseDocument getItemResponse = exchangeClient.getItem(requestParams, null, null, getServerVersion(), null, null, null);

        final ArrayOfResponseMessagesType responseMessages = getItemResponse.getGetItemResponse().getResponseMessages();
        if (responseMessages.sizeOfGetItemResponseMessageArray() < 1) {
            throw new SchedulingException.CalendarServerException.NotFound("Got back an empty array for GetItemResponseMessageArray for calendarItemId " + calendarItemId, endpoint);
        }

        final ItemInfoResponseMessageType firstResponseMessage = responseMessages.getGetItemResponseMessageArray(0);
        // A NotFound error on an item that isn't normal sensitivity means its body can't be read
        if (ResponseClassType.ERROR.equals(firstResponseMessage.getResponseClass()) && ResponseCodeType.ERROR_ITEM_NOT_FOUND.equals(firstResponseMessage.getResponseCode())) {
            // However if it is indeed normal, then the event was just not found for some reason, throw an exception
            // since the Body property of the CalendarItem object will just be null, not containing error information.
            if (SensitivityChoicesType.NORMAL.equals(calendarItem.getSensitivity())) {
                throw new SchedulingException.CalendarServerException.NotFound("NotFound error when getting body of non-private calendar item.", endpoint);
            } else {
                throw new SchedulingException.CalendarServerException.PrivateItem("Can't get body of private calendar item in Exchange >= 2016 CU4 or Office 365, leaving body empty.", endpoint);
            }
        }

        // A message with no calendar item, such as another error, is treated as not found rather
        // than returning a null body.
        if (firstResponseMessage.getItems() == null || firstResponseMessage.getItems().sizeOfCalendarItemArray() < 1) {
            throw new SchedulingException.CalendarServerException.NotFound("Got back an empty array for CalendarItemArray for calendarItemId" + calendarItemId, endpoint);
        }

        return firstResponseMessage.getItems().getCalendarItemArray(0).getBody();
    }

    /**
     * Maps only the fields the event needs. Organizer is the organizer mailbox's display name, and
     * description is the body text shortened by truncateDescription from the base class. For
     * private items, title, description and organizer are cleared afterward, while ID, location
     * and times are kept.
     */
    private static CalendarEvent convertCalendarItemToCalendarEvent(final CalendarItemType calendarItem) {
        final CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.setId(calendarItem.getItemId().getId());
        calendarEvent.setTitle(calendarItem.getSubject());
        calendarEvent.setLocation(calendarItem.getLocation());
        calendarEvent.setOrganizer(calendarItem.getOrganizer() != null ? calendarItem.getOrganizer().getMailbox().getName() : null);
        calendarEvent.setDescription(calendarItem.getBody() != null ? truncateDescription(calendarItem.getBody().getStringValue()) : null);
        // Send the DateTime as it is stored in Exchange
        calendarEvent.setStartTime(new DateTime(calendarItem.getStart(), zone(calendarItem.getStartTimeZoneId(), calendarItem.getStart())));
        // Start and end each resolve their own zone, since Exchange stores a separate zone ID for
        // each.
        calendarEvent.setEndTime(new DateTime(calendarItem.getEnd(), zone(calendarItem.getEndTimeZoneId(), calendarItem.getEnd())));
        if (isPrivate(calendarItem)) {
            calendarEvent.setVisibility(MeetingVisibility.PRIVATE);
            // Hide the details of private events
            calendarEvent.setTitle(null);
            calendarEvent.setDescription(null);
            calendarEvent.setOrganizer(null);
        } else {
            calendarEvent.setVisibility(MeetingVisibility.VISIBLE);
        }
        return calendarEvent;
    }

    /**
     * The zone Exchange names for an item's time; a name Joda doesn't know, such as a Windows zone
     * name, gives the zone the time was sent in.
     */
    private static DateTimeZone zone(final String zoneId, final Calendar time) {
        try {
            // forID throws IllegalArgumentException for an ID Joda doesn't know, which is caught
            // to fall back to the Calendar's own zone.
            return DateTimeZone.forID(zoneId);
        } catch (IllegalArgumentException e) {
            return DateTimeZone.forTimeZone(time.getTimeZone());
        }
    }

    /**
     * Every request built in this class declares Exchange 2010 as the server version it expects. A
     * new header document is built for each call.
     */
    private static RequestServerVersionDocument getServerVersion() {
        final RequestServerVersionDocument serverVersion = RequestServerVersionDocument.Factory.newInstance();
        serverVersion.addNewRequestServerVersion().setVersion(ExchangeVersionType.EXCHANGE_2010);
        return serverVersion;
    }

    private static String getExchangeErrorDetails(final ResponseMessageType responseMessage) {
        // Produces Exchange's message text followed by the response code in parentheses. Each
        // error message in this class appends it after its own advice.
        return "Error details from Exchange: " + responseMessage.getMessageText() + " (" + responseMessage.getResponseCode() + ")";
    }

    /**
     * Used only to name the account in permission error messages. It needs the pooled client to be
     * an Axis2 ExchangeServicesStub whose options carry an HTTPAuthenticator under
     * HTTPConstants.AUTHENTICATE.
     */
    private static String getExchangeUsername(final ExchangeServices exchangeClient) {
        final ExchangeServicesStub exchangeStub = (ExchangeServicesStub) exchangeClient;
        final HTTPAuthenticator authenticator = (HTTPAuthenticator) exchangeStub._getServiceClient().getOptions().getProperty(HTTPConstants.AUTHENTICATE);
        return authenticator.getUsername();
    }

    /**
     * Writes a FieldURI element straight into the request's DOM, in the namespace of the types
     * schema that PathToUnindexedFieldType belongs to. Its FieldURI attribute holds the enum's
     * string form, so both ITEM_BODY and FOLDER_DISPLAY_NAME go out as additional properties in
     * that form.
     */
    private static void addAdditionalProperty(final NonEmptyArrayOfPathsToElementType additionalProperties, final UnindexedFieldURIType.Enum fieldUri) {
        final Node additionalPropertiesEl = additionalProperties.getDomNode();
        // Append a FieldURI element in the types namespace directly to the DOM
        final Element fieldUriEl = additionalPropertiesEl.getOwnerDocument().createElementNS(PathToUnindexedFieldType.type.getName().getNamespaceURI(), "FieldURI");
        fieldUriEl.setAttribute("FieldURI", fieldUri.toString());
        additionalPropertiesEl.appendChild(fieldUriEl);
    }

    /**
     * Only Confidential and Private count as private. Any other sensitivity, including Normal,
     * leaves the item visible and has its body fetched, so such an item can still yield
     * PrivateItem from downloadCalendarItemBody.
     */
    private static boolean isPrivate(final CalendarItemType calendarItem) {
        return calendarItem.getSensitivity() == SensitivityChoicesType.CONFIDENTIAL ||
                calendarItem.getSensitivity() == SensitivityChoicesType.PRIVATE;
    }
}
