// Not an SDK class: the stand-in's small in-memory Facebook Graph, standing for Facebook's servers
// behind Request, Session's login UI, WebDialog and AppEventsLogger. A test's own calls fill it.
package com.facebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Graph
{
    private static final Map<String, JSONObject> ms_users = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, Set<String>> ms_friends = new HashMap<String, Set<String>>();
    // keyed "<request>_<recipient>", as DELETE names them
    private static final Map<String, JSONObject> ms_requests = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, String> ms_tokens = new HashMap<String, String>();
    private static final List<String> ms_appEvents = new ArrayList<String>();
    private static String ms_loginUser;
    private static int ms_nextRequestId = 1;

    private Graph()
    {
    }

    /** Empties the Graph and forgets the active session (the SharedPreferences token cache stays). */
    public static synchronized void reset()
    {
        ms_users.clear();
        ms_friends.clear();
        ms_requests.clear();
        ms_tokens.clear();
        ms_appEvents.clear();
        ms_loginUser = null;
        ms_nextRequestId = 1;
        Session.forgetActiveSession();
    }

    public static synchronized void addUser(String id, String name, String pictureUrl)
    {
        try
        {
            JSONObject user = new JSONObject().put("id", id).put("name", name).put("installed", true)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
            ms_users.put(id, user);
        }
        catch ( JSONException e )
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void addFriends(String id, String friendId)
    {
        friendsOf(id).add(friendId);
        friendsOf(friendId).add(id);
    }

    /** Answers the new request's id. */
    public static synchronized String addRequest(String fromId, String toId, String data)
    {
        String requestId = String.valueOf(ms_nextRequestId++);
        putRequest(requestId, fromId, toId, data);
        return requestId;
    }

    public static synchronized boolean hasRequest(String requestId, String toId)
    {
        return ms_requests.containsKey(requestId + "_" + toId);
    }

    /** The account the login UI signs in with; null: the user cancels the login UI. */
    public static synchronized void setLoginUser(String id)
    {
        ms_loginUser = id;
    }

    public static synchronized List<String> appEvents()
    {
        return new ArrayList<String>(ms_appEvents);
    }

    static synchronized void logAppEvent(String packageName, String event)
    {
        ms_appEvents.add(event + ":" + packageName);
    }

    /** The login UI: a new token for the login user, or null when there is none. */
    static synchronized String logIn()
    {
        if ( ms_loginUser == null || !ms_users.containsKey(ms_loginUser) )
        {
            return null;
        }
        String token = UUID.randomUUID().toString();
        ms_tokens.put(token, ms_loginUser);
        return token;
    }

    /** The requests dialog: one request from the token's user to each recipient; null for a bad token. */
    public static synchronized String sendRequest(String token, List<String> recipients, String data)
    {
        // Unlike Facebook's dialog, this sends at once, with no UI and no check that the
        // recipients are known users.
        String uid = ( token == null ) ? null : ms_tokens.get(token);
        if ( uid == null )
        {
            return null;
        }
        String requestId = String.valueOf(ms_nextRequestId++);
        for ( String to : recipients )
        {
            putRequest(requestId, uid, to, data);
        }
        return requestId;
    }

    static synchronized Response answer(String token, String path, String fields, HttpMethod method)
    {
        // Tokens here never expire, unlike Facebook's access tokens.
        String uid = ( token == null ) ? null : ms_tokens.get(token);
        if ( uid == null )
        {
            return new Response(null, new FacebookRequestError(190, "Invalid OAuth access token."));
        }

        try
        {
            // Only these four kinds of request are served; any other path, method or missing user
            // falls through to the unknown-path error.
            if ( method == HttpMethod.GET && path.equals("me") && ms_users.containsKey(uid) )
            {
                return new Response(select(ms_users.get(uid), fields), null);
            }
            if ( method == HttpMethod.GET && path.equals("me/apprequests") )
            {
                JSONArray data = new JSONArray();
                for ( JSONObject request : ms_requests.values() )
                {
                    if ( uid.equals(request.getString("to")) )
                    {
                        data.put(select(request, fields));
                    }
                }
                return new Response(new JSONObject().put("data", data), null);
            }
            if ( method == HttpMethod.GET && path.equals("me/friends") )
            {
                JSONArray data = new JSONArray();
                for ( String friendId : friendsOf(uid) )
                {
                    if ( ms_users.containsKey(friendId) )
                    {
                        data.put(select(ms_users.get(friendId), fields));
                    }
                }
                return new Response(new JSONObject().put("data", data), null);
            }
            if ( method == HttpMethod.DELETE && path.endsWith("_" + uid) && ms_requests.remove(path) != null )
            {
                return new Response(new JSONObject().put("success", true), null);
            }
        }
        catch ( JSONException e )
        {
            return new Response(null, new FacebookRequestError(1, e.getMessage()));
        }
        return new Response(null, new FacebookRequestError(2500, "Unknown path components: /" + path));
    }

    private static Set<String> friendsOf(String id)
    {
        Set<String> friends = ms_friends.get(id);
        if ( friends == null )
        {
            friends = new LinkedHashSet<String>();
            ms_friends.put(id, friends);
        }
        return friends;
    }

    private static void putRequest(String requestId, String fromId, String toId, String data)
    {
        try
        {
            JSONObject from = new JSONObject().put("id", fromId);
            JSONObject sender = ms_users.get(fromId);
            if ( sender != null )
            {
                from.put("name", sender.getString("name"));
            }
            ms_requests.put(requestId + "_" + toId, new JSONObject().put("id", requestId).put("from", from).put("to", toId).put("data", data));
        }
        catch ( JSONException e )
        {
            throw new IllegalArgumentException(e);
        }
    }

    /** Only the asked fields ("id,from,data"), or every field when none are named. */
    private static JSONObject select(JSONObject object, String fields) throws JSONException
    {
        JSONObject result = new JSONObject();
        List<String> keys = new ArrayList<String>();
        if ( fields == null )
        {
            for ( int i = 0; i < object.names().length(); i++ )
            {
                keys.add(object.names().getString(i));
            }
        }
        else
        {
            for ( String key : fields.split(",") )
            {
                keys.add(key.trim());
            }
        }
        for ( String key : keys )
        {
            if ( object.has(key) )
            {
                result.put(key, object.get(key));
            }
        }
        return result;
    }
}
