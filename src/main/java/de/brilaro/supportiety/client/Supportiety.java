/*
 * Talks to the support server's HTTP API, mapping its JSON answers to tickets, attribute maps,
 * file entries and lists. Most methods append a path to server.getUrl() with no separator, so that
 * URL must end with a slash. The session id goes into the path or the sid parameter, and the
 * logged URL leaves it and the key out. The request runs through the shared HTTPClient, whose
 * callback reads the JSON, calls throwIfNeeded and builds the result. connect yields the session
 * id that the other calls need, and disconnect ends it.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONHelper;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Function;
import de.brilaro.core.net.HTTPClient;
import de.brilaro.core.text.UtilText;
import de.brilaro.supportiety.client.model.Ticket;
import de.brilaro.supportiety.client.model.TicketFile;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

public class Supportiety {
    /**
     * Starts as true and has no setter, so every request is logged, without the session id and
     * the api key.
     */
    private boolean debug = true;

    /**
     * Shared by every request method except downloadAttachment, which opens the URL itself.
     */
    private HTTPClient http;

    public Supportiety() {
        http = new HTTPClient();
    }

    /**
     * Sends the key as a query parameter and returns the "sessionId" field of the answer, which
     * later calls pass as sessionId.
     */
    public String connect(final Server server, String apiKey) throws SupportietyException {
        try {
            URL url = new URL(server.getUrl().toString() + "session/authenticate?key=" + apiKey);

            if (debug) {
                // the api key is not logged
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "session/authenticate");
            }

            // The value the callback returns is what connect returns.
            return http.get(url, new Function<InputStream, String>() {
                @Override
                public String apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    // Checked before reading "sessionId", so a server-side failure surfaces with
                    // the server's own code rather than as a missing field.
                    throwIfNeeded(answer);

                    return answer.getString("sessionId");
                }
            });
        } catch (SupportietyException ex) {
            // This catch has to come before the general one: SupportietyException is a
            // RuntimeException, and otherwise the server's code would be rewrapped as CODE_UNKOWN.
            throw ex;
        } catch (Exception ex) {
            // Everything else, such as a malformed URL, an I/O failure or a parse error, becomes
            // CODE_UNKOWN with the original as cause.
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Ends the session with a DELETE request; the answer is only checked for an error code.
     */
    public void disconnect(final Server server, String sessionId) throws SupportietyException {
        try {
            URL url = new URL(server.getUrl().toString() + "session/destroy/" + sessionId);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "session/destroy");
            }

            http.delete(url, new Function<InputStream, Void>() {
                @Override
                public Void apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    throwIfNeeded(answer);

                    return null;
                }
            });
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Posts the attributes as a form, together with the app id, version and prefix, and returns
     * the ticket the server sends back.
     */
    public Ticket createTicket(final Server server, String sessionId, String appId, int versionCode,
                               String varPrefix, Map<String, String> attributes) throws SupportietyException {
        try {
            URL url = new URL(server.getUrl().toString() + "ticket/create?sid=" + sessionId);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "ticket/create");
            }

            // we need a mutable map
            Map<String, String> params = new HashMap<String, String>(attributes);
            // These three keys are put after the copy, so they replace caller attributes of the
            // same name; for example app_id "x" in attributes is overwritten by appId.
            params.put("app_id", appId);
            params.put("app_version", Integer.toString(versionCode));
            params.put("prefix", varPrefix);

            return http.postForm(url, params, new Function<InputStream, Ticket>() {
                @Override
                public Ticket apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    throwIfNeeded(answer);

                    return parseTicket(answer);
                }
            });
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Returns the strings of the "values" array in the order the server sends them.
     */
    public List<String> getApplications(final Server server, String sessionId) throws SupportietyException {
        try {
            URL url = new URL(server.getUrl().toString() + "query/apps?sid=" + sessionId);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "query/apps");
            }

            return http.get(url, new Function<InputStream, List<String>>() {
                @Override
                public List<String> apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    throwIfNeeded(answer);

                    JSONArray apps = answer.getJSONArray("values");
                    List<String> result = new ArrayList<String>(apps.length());

                    for (int i = 0; i < apps.length(); i++) {
                        result.add(apps.getString(i));
                    }

                    return result;
                }
            });
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Sends the query as JSON in the query parameter and turns the "values" object into one page
     * of tickets.
     */
    public Query.QueryResultSet<Ticket> queryTickets(final Server server, String sessionId, Query query) throws SupportietyException {
        try {
            // The JSON contains characters such as braces and quotes, so it is UTF-8 URL-encoded
            // before going into the query string.
            String json = URLEncoder.encode(query.toJSON().toString(), "UTF-8");

            URL url = new URL(server.getUrl().toString() + "query/search?sid=" + sessionId + "&query=" + json);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "query/search");
            }

            return http.get(url, new Function<InputStream, Query.QueryResultSet<Ticket>>() {
                @Override
                public Query.QueryResultSet<Ticket> apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    throwIfNeeded(answer);

                    JSONObject rs = answer.getJSONObject("values");

                    int pageNumber = rs.getInt("pageNumber");
                    int pageSize = rs.getInt("pageSize");
                    int count = rs.getInt("count");

                    JSONArray rsm = rs.getJSONArray("results");
                    // count only sizes the list; the number of tickets comes from the "results"
                    // array, and count is not passed on.
                    List<Ticket> results = new ArrayList<Ticket>(count);

                    for (int i = 0; i < rsm.length(); i++) {
                        Ticket ticket = parseTicket(rsm.getJSONObject(i));
                        results.add(ticket);
                    }

                    // The result set is built from pageNumber, pageSize and the parsed tickets.
                    return new Query.QueryResultSet<Ticket>(pageNumber, pageSize, results);
                }
            });
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * For debugging purpose only! Asks the server to rebuild its query index.
     *
     * @deprecated Use internal only!
     */
    @Deprecated
    public void rebuildIndex(final Server server, String sessionId) {
        // There is no throws clause, but the unchecked SupportietyException still escapes as in
        // the other methods.
        try {
            URL url = new URL(server.getUrl().toString() + "query/rebuildIndex?sid=" + sessionId);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "query/rebuildIndex");
            }

            http.get(url, new Function<InputStream, Void>() {
                @Override
                public Void apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    throwIfNeeded(answer);

                    return null;
                }
            });
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Returns the version codes of one app as integers from the "values" array.
     */
    public List<Integer> getVersions(final Server server, String sessionId, String appId) throws SupportietyException {
        try {
            // appId is encoded because it becomes a path segment.
            String app = URLEncoder.encode(appId, "UTF-8");
            URL url = new URL(server.getUrl().toString() + "query/versions/" + app + "?sid=" + sessionId);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "query/versions/" + app);
            }

            return http.get(url, new Function<InputStream, List<Integer>>() {
                @Override
                public List<Integer> apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    throwIfNeeded(answer);

                    JSONArray apps = answer.getJSONArray("values");
                    List<Integer> result = new ArrayList<Integer>(apps.length());

                    for (int i = 0; i < apps.length(); i++) {
                        result.add(apps.getInt(i));
                    }

                    return result;
                }
            });
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Copies the fixed fields createdAt, varKey, id, versionCode and appId into a new Ticket. The
     * optional "params" object becomes a string map.
     */
    private Ticket parseTicket(JSONObject ticketJSON) {
        Ticket ticket = new Ticket();
        ticket.setCreatedAt(ticketJSON.getLong("createdAt"));
        ticket.setVarKey(ticketJSON.getString("varKey"));
        ticket.setId(ticketJSON.getLong("id"));
        ticket.setVersionCode(ticketJSON.getInt("versionCode"));
        ticket.setAppId(ticketJSON.getString("appId"));

        // If optJSONObject yields null, parseMap returns an empty map, so params is never null
        // here.
        ticket.setParams(parseMap(ticketJSON.optJSONObject("params")));

        return ticket;
    }

    /**
     * Turns a flat JSON object into a string map by calling toString on each value, so the number
     * 5 becomes "5". A null object gives an empty TreeMap, and no names gives an empty HashMap.
     */
    private Map<String, String> parseMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            return new TreeMap<String, String>();
        } else {
            String[] names = JSONObject.getNames(jsonObject);
            Map<String, String> map = new HashMap<String, String>();

            // A null name array is treated as an object without entries.
            if (names == null) {
                return map;
            }

            for (String name : names) {
                Object value = jsonObject.get(name);
                map.put(name, value.toString());
            }

            return map;
        }
    }

    /**
     * Returns the raw response body of the download, and the caller must close it. This goes
     * through URL.openStream, not HTTPClient, so no JSON is read and no error code is checked.
     */
    InputStream downloadAttachment(final Server server, String sessionId, long ticketId, String filename) {
        try {
            // The file name is encoded because it becomes a path segment.
            String name = URLEncoder.encode(filename, "UTF-8");
            URL url = new URL(server.getUrl().toString() + "attachment/download/" + ticketId + "/" + name + "?sid=" + sessionId);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "attachment/download/" + ticketId + "/" + name);
            }

            return url.openStream();
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * No request is made here: the returned file system keeps this client, server, session and
     * ticket id, and uses "attachments" as its name.
     */
    public VirtualFileSystem getAttachments(final Server server, final String sessionId, long ticketId) {
        return new VFSAttachments(this, server, sessionId, ticketId, "attachments");
    }

    /**
     * Lists a ticket's files; an answer without "content" gives an empty list, and otherwise each
     * element is parsed with TicketFile.parse.
     */
    List<TicketFile> getTicketFiles(final Server server, final String sessionId, long ticketId) {
        try {
            URL url = new URL(server.getUrl().toString() + "attachment/list/" + ticketId + "?sid=" + sessionId);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "attachment/list/" + ticketId);
            }

            return http.get(url, new Function<InputStream, List<TicketFile>>() {
                @Override
                public List<TicketFile> apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    throwIfNeeded(answer);

                    if (!answer.has("content")) {
                        return new ArrayList<TicketFile>(0);
                    }

                    JSONArray content = answer.getJSONArray("content");
                    List<TicketFile> files = new ArrayList<TicketFile>();

                    for (int i = 0; i < content.length(); i++) {
                        TicketFile ticketFile = TicketFile.parse(content.getJSONObject(i));
                        files.add(ticketFile);
                    }

                    return files;
                }
            });

        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Uploads the stream as a single multipart part named "file" and returns the entry parsed from
     * the answer's "content" object. The caller still owns the input stream and must close it.
     */
    TicketFile attachFile(final Server server, String sessionId, long ticketId, String filename, InputStream in) {
        try {
            String name = URLEncoder.encode(filename, "UTF-8");
            URL url = new URL(server.getUrl().toString() + "attachment/upload/" + ticketId + "/" + name + "?sid=" + sessionId);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "attachment/upload/" + ticketId + "/" + name);
            }

            HTTPClient.MultiPartEntity entity = new HTTPClient.MultiPartEntity();
            entity.add(new HTTPClient.PartStream("file", in));

            // Inside the callback, in is the response stream, which shadows the upload stream
            // parameter of the same name.
            return http.postMultipart(url, entity, null, new Function<InputStream, TicketFile>() {
                @Override
                public TicketFile apply(InputStream in) {
                    JSONObject res = JSONObject.read(in);
                    throwIfNeeded(res);
                    JSONObject content = res.getJSONObject("content");
                    TicketFile ticketFile = TicketFile.parse(content);

                    return ticketFile;
                }
            });
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Sends the given attributes as query parameters after sid and returns the map in the answer's
     * "values" object, parsed with parseMap.
     */
    public Map<String, String> mergeAttributes(final Server server, String sessionId, long ticketId, Map<String, String> attributes) {
        try {
            String query = HTTPClient.urlEncode(attributes);
            URL url = new URL(server.getUrl().toString() + "attributes/merge/" + ticketId + "?sid=" + sessionId + "&" + query);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "attributes/merge/" + ticketId);
            }

            return http.get(url, new Function<InputStream, Map<String, String>>() {
                @Override
                public Map<String, String> apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    throwIfNeeded(answer);

                    JSONObject resultAttributes = answer.getJSONObject("values");
                    Map<String, String> map = parseMap(resultAttributes);

                    return map;
                }
            });
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Boxes each id into a list and delegates to the list overload; an empty array sends an empty
     * ids parameter.
     */
    public List<Map<String, String>> getAttributes(final Server server, String sessionId, long... ticketIds) {
        List<Long> ticketIdList = new ArrayList<Long>(ticketIds.length);
        for (long ticketId : ticketIds) {
            ticketIdList.add(ticketId);
        }
        return getAttributes(server, sessionId, ticketIdList);
    }


    /**
     * Fetches the attribute maps of several tickets in one request, one map for each element of
     * the answer's "content" array.
     */
    public List<Map<String, String>> getAttributes(final Server server, String sessionId, List<Long> ticketIds) {

        try {
            // Ids go comma-separated in one request, for example ids 3 and 7 give ids=3,7; the
            // returned list follows the server's order.
            String ids = UtilText.join(ticketIds, ",");
            URL url = new URL(server.getUrl().toString() + "attributes/list/?sid=" + sessionId + "&ids=" + ids);

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "attributes/list/");
            }

            return http.get(url, new Function<InputStream, List<Map<String, String>>>() {
                @Override
                public List<Map<String, String>> apply(InputStream input) {
                    JSONObject answer = JSONObject.read(input);
                    throwIfNeeded(answer);

                    List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
                    // The maps carry no ticket id, so matching a map to an id depends on its
                    // position in the array.
                    JSONArray content = answer.getJSONArray("content");

                    for (int i = 0; i < content.length(); i++) {
                        Map<String, String> map = parseMap(content.getJSONObject(i));
                        ret.add(map);
                    }

                    return ret;
                }
            });

        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * Returns all tickets within the interval [from;to]. If from is after to, an
     * {@link IllegalArgumentException} is thrown.
     */
    public List<Ticket> getTickets(Server server, String sessionId, Date from, Date to) {
        // Sends both bounds as epoch milliseconds and parses each element of "values" as a ticket.
        try {
            // Equal dates pass this check, because after is false, and give a single-instant
            // interval.
            if (from.after(to)) {
                throw new IllegalArgumentException();
            }

            URL url = new URL(server.getUrl().toString() + "ticket/within/?sid=" + sessionId + "&from=" +
                    from.getTime() + "&to=" + to.getTime());

            if (debug) {
                LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "ticket/within/");
            }

            return http.get(url, new Function<InputStream, List<Ticket>>() {
                @Override
                public List<Ticket> apply(InputStream in) {
                    JSONObject answer = JSONObject.read(in);
                    throwIfNeeded(answer);

                    // An answer without "values" gives an empty list, not an error.
                    if (!answer.has("values")) {
                        return new ArrayList<Ticket>(0);
                    } else {
                        JSONArray values = answer.getJSONArray("values");
                        List<Ticket> tickets = new ArrayList<Ticket>();

                        for (int i = 0; i < values.length(); i++) {
                            Ticket ticket = parseTicket(values.getJSONObject(i));
                            tickets.add(ticket);
                        }

                        return tickets;
                    }
                }
            });
        } catch (SupportietyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SupportietyException(SupportietyException.CODE_UNKOWN, ex);
        }
    }

    /**
     * An errorCode of 0 means success. Any other value throws with that code and a message built
     * from the optional description: code 1 with description "x" gives "failed with errorCode 1:
     * x", and a missing description gives an empty text after the colon.
     */
    private void throwIfNeeded(JSONObject jsonObject) {
        int errorCode = jsonObject.getInt("errorCode");
        if (errorCode != 0) {
            String desc = JSONHelper.getString(jsonObject, "errorDescription", "");
            throw new SupportietyException(errorCode, "failed with errorCode " + errorCode + ": " + desc);
        }
    }
}
