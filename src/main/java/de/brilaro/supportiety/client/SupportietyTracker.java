/*
 * Reports events and errors as tracking tickets through a static singleton that onStartSession
 * creates and onEndSession shuts down. Before start, logEvent and onError only log a warning. Each
 * report becomes a parameter map with type and id, and submit queues it on one low-priority
 * thread. That task opens its own session, creates a ticket with category TRACKING, uploads each
 * text attachment as a UTF-8 ".txt" file and disconnects in finally.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.lang.Objects;
import de.brilaro.supportiety.client.model.Ticket;

import java.io.ByteArrayInputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class SupportietyTracker {
    private ExecutorService executor;
    private Server server;
    private ApiKey key;
    private AppInfo info;
    private static SupportietyTracker sInstance;

    private SupportietyTracker(Server server, ApiKey key, AppInfo info) {
        this.server = server;
        this.key = key;
        this.info = info;
        // A single thread runs the submissions one after another in the order they are queued.
        this.executor = Executors.newFixedThreadPool(1, new NamedThreadFactory("supportiety_tracker", Thread.MIN_PRIORITY, true));
    }

    public static void onStartSession(Server server, ApiKey key, AppInfo appInfo) {
        // Replaces any earlier instance, so later calls use the new server, key and app info.
        sInstance = new SupportietyTracker(server, key, appInfo);
    }

    public static void onEndSession(boolean wait) {
        if (sInstance != null) {
            sInstance.destroy(wait);
        }
    }

    public static void logEvent(String id) {
        logEvent(id, null);
    }

    public static void logEvent(String id, Map<String, String> parameter) {
        if (sInstance != null) {
            // The caller's map is copied, and type and event id are put after it, so they win over
            // keys of the same name.
            Map<String, String> params = new HashMap<String, String>();
            if (parameter != null) {
                params.putAll(parameter);
            }

            params.put(Type.getName(), Type.EVENT.name());
            params.put(Field.EVENT_ID.toString(), id);

            sInstance.submit(params, null);
        } else {
            LoggerFactory.getLogger(SupportietyTracker.class).warn("not yet started");
        }
    }

    /**
     * Same as the two-argument form, but each text attachment is uploaded under its key plus
     * ".txt", so "log" becomes "log.txt".
     */
    public static void logEvent(String id, Map<String, String> parameter, Map<String, String> textAttachments) {
        if (sInstance != null) {
            Map<String, String> params = new HashMap<String, String>();
            if (parameter != null) {
                params.putAll(parameter);
            }

            params.put(Type.getName(), Type.EVENT.name());
            params.put(Field.EVENT_ID.toString(), id);

            sInstance.submit(params, textAttachments);
        } else {
            LoggerFactory.getLogger(SupportietyTracker.class).warn("not yet started");
        }
    }

    public static void onError(String errorId, String message, Throwable ex) {
        if (sInstance == null) {
            LoggerFactory.getLogger(SupportietyTracker.class).warn("not yet started");
            return;
        }
        // The stack trace is sent as the attachment "stacktrace", which submit uploads as
        // "stacktrace.txt".
        String stacktrace = Objects.getStackTrace(ex);
        Map<String, String> params = new HashMap<String, String>();
        params.put(Type.getName(), Type.ERROR.name());
        params.put(Field.ERROR_ID.toString(), errorId);
        params.put(Field.MESSAGE.toString(), message);

        Map<String, String> attachments = new HashMap<String, String>();
        attachments.put("stacktrace", stacktrace);
        sInstance.submit(params, attachments);
    }

    /**
     * Queues the work and returns at once without keeping the future. Failures after connect are
     * logged as warnings, and the task then returns null.
     */
    private void submit(final Map<String, String> params, final Map<String, String> textAttachments) {
        try {
            executor.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Supportiety supportiety = new Supportiety();

                    String sessionId = supportiety.connect(server, key.getKey());
                    try {
                        Map<String, String> ticketParams = new HashMap<String, String>();
                        if (params != null) {
                            ticketParams.putAll(params);
                        }
                        // Put after the copy, so the category is always TRACKING whatever params
                        // held.
                        ticketParams.put(Field.CATEGORY.toString(), Category.TRACKING.name());

                        Ticket ticket = supportiety.createTicket(server, sessionId, info.getAppId(), info.getVersionCode(), info.getPrefix(), ticketParams);

                        if (textAttachments != null) {
                            for (Map.Entry<String, String> e : textAttachments.entrySet()) {
                                // Each text is encoded as UTF-8 into memory and then uploaded from
                                // a byte stream.
                                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                                OutputStreamWriter writer = new OutputStreamWriter(bout, "UTF-8");
                                writer.write(e.getValue());
                                writer.flush();
                                writer.close();

                                supportiety.attachFile(server, sessionId, ticket.getId(), e.getKey() + ".txt", new ByteArrayInputStream(bout.toByteArray()));
                            }
                        }

                        LoggerFactory.getLogger(getClass()).info("created tracker ticket ");
                        return ticket.getVarKey();
                    } catch (Exception ex) {
                        LoggerFactory.getLogger(getClass()).warn("failed to submit", ex);
                    } finally {
                        // Runs after both a successful upload and a logged failure, so the session
                        // is ended in either case.
                        supportiety.disconnect(server, sessionId);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Reached if the executor rejects the task, for example after destroy has shut it
            // down.
            e.printStackTrace();
        }
    }

    /**
     * With wait, queued reports may finish for up to 30 seconds; without it, running work is
     * interrupted and queued reports are dropped.
     */
    void destroy(boolean wait) {
        try {
            if (wait) {
                executor.shutdown();
                executor.awaitTermination(30, TimeUnit.SECONDS);
            } else {
                executor.shutdownNow();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
