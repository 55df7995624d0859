/*
 * Stand-in for Facebook's Graph server, which can't be reached here: a small HTTP server on
 * 127.0.0.1 port 80 (stubs/hosts points graph.facebook.com at it). Its caller hands it the app
 * id, one account, its friends and its picture. It gives tokens to sign-ins for that app id,
 * checks the token on every call but the picture, answers me and me/friends, keeps each post to
 * me/feed, me/photos and me/videos for its caller to read, and ends a session on log out.
 */
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer
{
	private final String appId;
	private final JSONObject account;
	private final JSONArray friends;
	private final byte[] picture;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** Each post kept, its parameters by name and its edge under "edge"; a file part as a byte[]. */
	public final List<Map<String, Object>> posts = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	/** The permissions that the last sign-in asked for, comma-joined. */
	public volatile String scope;
	private HttpServer server;

	public GraphServer(String appId, JSONObject account, JSONArray friends, byte[] picture)
	{
		this.appId = appId;
		this.account = account;
		this.friends = friends;
		this.picture = picture;
	}

	public void start() throws IOException
	{
		// Serves plain HTTP, whereas Facebook's Graph API is reached over HTTPS.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, Object> params = params(exchange);
		int status = 200;
		byte[] body;
		try
		{
			Object token = params.get("access_token");
			if (path.endsWith("/picture"))
			{
				body = picture;
			}
			else if (path.equals("oauth/access_token"))
			{
				// Only client_id is checked, unlike Facebook's token endpoint, which also needs
				// the app's client_secret and a code or other grant.
				if (!appId.equals(params.get("client_id")))
				{
					throw new IllegalArgumentException("Invalid application ID");
				}
				scope = (String) params.get("scope");
				String issued = UUID.randomUUID().toString();
				tokens.add(issued);
				body = json(new JSONObject().put("access_token", issued).put("expires_in", 3600));
			}
			else if (!tokens.contains(token))
			{
				throw new IllegalArgumentException("Invalid OAuth access token");
			}
			else if (path.equals("logout"))
			{
				tokens.remove(token);
				body = json(new JSONObject().put("success", true));
			}
			else if (path.equals("me"))
			{
				body = json(account);
			}
			else if (path.equals("me/friends"))
			{
				body = json(new JSONObject().put("data", friends));
			}
			else if (path.equals("me/feed") || path.equals("me/photos") || path.equals("me/videos"))
			{
				boolean empty = path.equals("me/feed") ? !params.containsKey("message") && !params.containsKey("link")
						: !(params.get(path.equals("me/photos") ? "picture" : "video") instanceof byte[]);
				if (empty)
				{
					throw new IllegalArgumentException("(#100) Nothing to post to " + path);
				}
				params.put("edge", path);
				posts.add(params);
				body = json(new JSONObject().put("id", account.getString("id") + "_" + posts.size()));
			}
			else
			{
				throw new IllegalArgumentException("Unknown path " + path);
			}
		}
		catch (IllegalArgumentException | JSONException e)
		{
			status = 400;
			// Errors carry only a message and type, while Facebook's also carry a numeric code,
			// such as 190 for an invalid access token.
			body = ("{\"error\":{\"message\":" + JSONObject.quote(e.getMessage()) + ",\"type\":\"OAuthException\"}}")
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static byte[] json(JSONObject object)
	{
		return object.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The query's parameters, then the body's: a form, or multipart where file parts stay bytes. */
	private static Map<String, Object> params(HttpExchange exchange) throws IOException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String query = exchange.getRequestURI().getRawQuery();
		for (String form : new String[] {query, type.startsWith("application/x-www-form-urlencoded") ? body : null})
		{
			for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&"))
			{
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
						URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
			}
		}
		if (type.startsWith("multipart/form-data"))
		{
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(java.util.regex.Pattern.quote(boundary)))
			{
				int split = part.indexOf("\r\n\r\n");
				if (split < 0)
				{
					continue;
				}
				String headers = part.substring(0, split);
				int name = headers.indexOf("name=\"") + 6;
				byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				params.put(headers.substring(name, headers.indexOf('"', name)),
						headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
