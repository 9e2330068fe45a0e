package standin;

import static standin.Json.list;
import static standin.Json.map;
import static standin.Json.obj;
import static standin.Json.str;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.StandInServers.Reply;

/**
 * Stand-in for the Facebook Graph host graph.facebook.com, answered from the users of
 * stubs/data/standin-data.json: /me, /me/friends, /{id}/albums, /{album}/photos and
 * /{id}/picture (a placeholder PNG from stubs/data/), plus the login hand-out
 * /standin/login?user=<fbid> (empty: the first user) that the Facebook login stand-in asks for
 * an access token. An optional version prefix such as /v2.5 is ignored. Lists come in pages of
 * "limit" items (default: the setting standin.graph.limit, else 25) from the "after" cursor, with
 * a paging.next link while more remain.
 */
final class GraphStandIn {

	private final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> albums = new HashMap<String, Map<String, Object>>();
	/** Picture file under stubs/data/ by user, album or photo id. */
	private final Map<String, String> pictures = new HashMap<String, String>();
	/** fbid by access token; tokens stay valid for the life of the JVM. */
	private final Map<String, String> tokens = new HashMap<String, String>();

	GraphStandIn(Map<String, Object> data) {
		for (Object item : list(data.get("users"))) {
			Map<String, Object> user = obj(item);
			users.put(str(user, "fbid"), user);
			pictures.put(str(user, "fbid"), "user.png");
			for (Object albumItem : list(user.get("albums"))) {
				Map<String, Object> album = obj(albumItem);
				albums.put(str(album, "id"), album);
				for (Object photo : list(album.get("photos"))) {
					pictures.put(str(obj(photo), "id"), str(obj(photo), "image"));
				}
				pictures.put(str(album, "id"), str(obj(list(album.get("photos")).get(0)), "image"));
			}
		}
	}

	Reply handle(String path, Map<String, String> query) throws Exception {
		String[] parts = path.replaceFirst("^/v\\d+\\.\\d+/", "/").split("/");
		String id = parts.length > 1 ? parts[1] : "";
		String edge = parts.length > 2 ? parts[2] : "";
		if (parts.length > 3) {
			return error(404, 2500, "Unknown path components: " + path);
		}
		if (id.equals("standin") && edge.equals("login")) {
			return login(query.get("user"));
		}
		if (edge.equals("picture")) {
			// Graph's /picture answers by default with a redirect to the image and honours type,
			// width and height; here the PNG comes at once with status 200, and no token is
			// checked.
			byte[] png = pictures.containsKey(id) ? StandInServers.dataFile(pictures.get(id)) : null;
			return png != null ? new Reply(200, "image/png", png) : error(404, 100, "Unknown object " + id);
		}
		String me = tokens.get(query.get("access_token"));
		if (me == null) {
			return error(400, 190, "Invalid OAuth access token.");
		}
		if (id.equals("me")) {
			id = me;
		}
		Map<String, Object> user = users.get(id);
		List<Object> data = new ArrayList<Object>();
		if (user != null && edge.isEmpty()) {
			return Reply.json(200, map("id", id, "name", str(user, "name")));
		} else if (user != null && edge.equals("friends")) {
			for (Object friend : list(user.get("friends"))) {
				data.add(map("id", String.valueOf(friend), "name", str(obj(users.get(String.valueOf(friend))), "name")));
			}
			return page(path, query, data, map("total_count", data.size()));
		} else if (user != null && edge.equals("albums")) {
			for (Object album : list(user.get("albums"))) {
				data.add(map("id", str(obj(album), "id"), "name", str(obj(album), "name")));
			}
		} else if (albums.containsKey(id) && edge.equals("photos")) {
			for (Object photo : list(albums.get(id).get("photos"))) {
				data.add(map("id", str(obj(photo), "id")));
			}
		} else {
			return error(404, 803, "Unsupported get request: " + path);
		}
		return page(path, query, data, null);
	}

	/** One page of the list, and the link to the next while more remain. */
	private static Reply page(String path, Map<String, String> query, List<Object> data, Object summary) throws Exception {
		int limit = Integer.parseInt(query.containsKey("limit") ? query.get("limit") : System.getProperty("standin.graph.limit", "25"));
		// The "after" cursor here is the plain index of the next item, where Graph's cursors are
		// opaque strings; no "before" cursor or "previous" link is given.
		int from = query.containsKey("after") ? Integer.parseInt(query.get("after")) : 0;
		int to = Math.min(data.size(), from + limit);
		Map<String, Object> reply = map("data", new ArrayList<Object>(data.subList(Math.min(from, to), to)));
		if (summary != null) {
			reply.put("summary", summary);
		}
		if (to < data.size()) {
			reply.put("paging", map("cursors", map("after", String.valueOf(to)), "next", "https://graph.facebook.com" + path
					+ "?access_token=" + URLEncoder.encode(query.get("access_token"), "UTF-8") + "&limit=" + limit + "&after=" + to));
		}
		return Reply.json(200, reply);
	}

	private Reply login(String fbid) {
		if (fbid == null || fbid.isEmpty()) {
			fbid = users.keySet().iterator().next();
		}
		if (!users.containsKey(fbid)) {
			return error(404, 100, "Unknown user " + fbid);
		}
		String token = "standin-" + UUID.randomUUID();
		tokens.put(token, fbid);
		return Reply.json(200, map("access_token", token, "user_id", fbid));
	}

	private static Reply error(int status, int code, String message) {
		return Reply.json(status, map("error", map("message", message, "type", "OAuthException", "code", code)));
	}
}
