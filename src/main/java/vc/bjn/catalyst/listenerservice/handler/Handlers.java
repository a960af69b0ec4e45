/*
 * Turns one command into a call on an endpoint's dispatcher or on the calendar poller, and wraps
 * the answer in a RemoteResult. The body is always read into Arguments before the command name is
 * looked at, so an unknown command with an unreadable body fails as unreadable. Commands that
 * return nothing give an empty RemoteResult. topic is used only in the log.
 */
package vc.bjn.catalyst.listenerservice.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.ExchangeCalendarPollingService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

/**
 * Runs Storm's commands. The command's arguments are a JSON object in its body: {@code endpoint}
 * (for pollCalendars {@code endpoints}), and for dial {@code bridgeAddress}, for
 * setMicrophoneMuted {@code mute}, for pushMeetings optionally {@code dialStyle}, {@code meetings}
 * and {@code force}.
 */
@Component
@Profile("default")
public class Handlers {

    private static final Logger LOGGER = LoggerFactory.getLogger(Handlers.class);

    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private Dispatchers dispatchers;
    @Autowired
    private ExchangeCalendarPollingService calendarPollingService;

    /**
     * A command's arguments; each command reads those it needs.
     */
    public static class Arguments {
        public Endpoint endpoint;
        public String bridgeAddress;
        /**
         * A Boolean rather than a boolean, so a missing mute reaches required as null instead of
         * reading as false.
         */
        public Boolean mute;
        public DialStyle dialStyle;
        public List<Meeting> meetings;
        /**
         * A primitive, so an absent force reads as false.
         */
        public boolean force;
        public List<Endpoint> endpoints;
    }

    /**
     * @throws ListenerServiceException.BadCommand for an unknown command or unreadable arguments
     */
    public RemoteResult handle(final String topic, final String commandName, final byte[] body) throws ListenerServiceException {
        final Arguments args;
        try {
            args = objectMapper.readValue(body, Arguments.class);
        } catch (final IOException e) {
            throw new ListenerServiceException.BadCommand("Unreadable arguments of " + commandName, e, body);
        }
        LOGGER.debug("Running {} (topic {})", commandName, topic);
        switch (commandName) {
            case "dial":
                // The dispatcher is resolved first, so a body lacking both endpoint and
                // bridgeAddress is reported as missing endpoint.
                dispatcher(args, body).dial(args.endpoint, required(args.bridgeAddress, "bridgeAddress", body));
                return new RemoteResult();
            case "hangUp":
                dispatcher(args, body).hangUp(args.endpoint);
                return new RemoteResult();
            case "isCallActive":
                return new RemoteResult(dispatcher(args, body).isCallActive(args.endpoint));
            case "isMicrophoneMuted":
                return new RemoteResult(dispatcher(args, body).isMicrophoneMuted(args.endpoint));
            case "setMicrophoneMuted":
                dispatcher(args, body).setMicrophoneMuted(args.endpoint, required(args.mute, "mute", body));
                return new RemoteResult();
            case "pushMeetings":
                // dialStyle and meetings are passed as read, null if absent; only endpoint is
                // checked here.
                return new RemoteResult(dispatcher(args, body).pushMeetings(args.endpoint, args.dialStyle, args.meetings, args.force));
            case "pollCalendars":
                // Needs only endpoints; endpoint is not read.
                return new RemoteResult(calendarPollingService.pollForUpdates(required(args.endpoints, "endpoints", body)));
            default:
                throw new ListenerServiceException.BadCommand("Unknown command " + commandName, null, body);
        }
    }

    /**
     * Every endpoint command goes through here, so a missing endpoint is a BadCommand before any
     * dispatcher is chosen.
     */
    private Dispatcher dispatcher(final Arguments args, final byte[] body) throws ListenerServiceException {
        return dispatchers.getForEndpoint(required(args.endpoint, "endpoint", body));
    }

    /**
     * Generic, so the checked value can be used inline in the call it feeds.
     */
    private static <T> T required(final T value, final String name, final byte[] body) throws ListenerServiceException.BadCommand {
        if (value == null) {
            throw new ListenerServiceException.BadCommand("Missing argument " + name, null, body);
        }
        return value;
    }
}
