/*
 * Wraps Supportiety in two ways. An instance keeps one server and session and runs connect and
 * disconnect on its own single-thread executor, so they run in the order they are submitted and
 * disconnect sees the session that connect set. The static createTicket method, by contrast, runs
 * a whole sequence on GCD with its own client and session: connect, create an error-reporting
 * ticket, upload the files and disconnect. Its future yields the ticket's varKey.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.supportiety.client.model.Ticket;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class SupportietyService {

    private Server server;
    private String session;
    private ListeningExecutorService exec;
    private Supportiety supportiety;

    public SupportietyService() {
        // One thread serializes the tasks, so session is only written from that thread.
        exec = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));
        supportiety = new Supportiety();
    }

    public ListenableFuture<Void> connect(final Server server, final ApiKey key) {
        // server is set at once on the calling thread, while session is set later, when the task
        // runs.
        this.server = server;
        return exec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                session = supportiety.connect(server, key.getKey());
                return null;
            }
        });
    }

    public ListenableFuture<Void> disconnect() {
        return exec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                supportiety.disconnect(server, session);
                session = null;
                return null;
            }
        });
    }

    public void destroy() {
        // Interrupts a running task and drops any queued ones.
        exec.shutdownNow();
    }

    public static ListenableFuture<String> createTicket(final Server server, final ApiKey key, final AppInfo appInfo, final Map<String, String> params, final List<AttachedFile> attachedFiles) {
        return GCD.submit("submit supportiety ticket", new Callable<String>() {
            @Override
            public String call() throws Exception {
                Supportiety supportiety = new Supportiety();

                // The copy leaves the caller's map untouched; CATEGORY and TYPE are put afterwards
                // and replace any caller values for those keys.
                Map<String, String> ticketParams = new HashMap<String, String>(params);

                ticketParams.put(Field.CATEGORY.toString(), Category.REPORTING.name());
                ticketParams.put(Field.TYPE.toString(), Type.ERROR.name());

                String sessionId = supportiety.connect(server, key.getKey());
                Ticket ticket = supportiety.createTicket(server, sessionId, appInfo.getAppId(), appInfo.getVersionCode(), appInfo.getPrefix(), ticketParams);

                // Files are uploaded one at a time, and each stream is closed in finally, even if
                // its upload throws.
                for (AttachedFile attachedFile : attachedFiles) {
                    InputStream in = new FileInputStream(attachedFile.getFile());
                    try {
                        supportiety.attachFile(server, sessionId, ticket.getId(), attachedFile.getName(), in);
                    } finally {
                        in.close();
                    }
                }

                supportiety.disconnect(server, sessionId);

                return ticket.getVarKey();
            }
        });
    }
}
