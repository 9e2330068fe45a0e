package standin;

import static standin.Json.list;
import static standin.Json.map;
import static standin.Json.obj;
import static standin.Json.str;

import com.telralin.utils.Commons;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServers.Reply;

/**
 * Stand-in for the game server behind Urls.base_url. It answers every "<name>.json" call of the
 * app (all PUT with a JSON body) from the categories of stubs/data/standin-data.json and from what
 * the app sends, kept in memory: users and their friends, devices, category scores, challenges
 * with each recipient's result, deletions. Category pictures are served at /pictures/<id>,
 * AES/ECB/PKCS5Padding-encrypted with Commons.PICTURE_KEY as EncryptionHandler decrypts them.
 */
final class GameServer {

	private static final int PAGE = 10;
	private static final int TOP = 10;

	private final List<Object> categories;
	private final Map<String, Map<String, Object>> leaves = new HashMap<String, Map<String, Object>>();
	private final Set<String> pictures = new HashSet<String>();
	private final S3StandIn s3;

	private final Map<String, Map<String, Object>> users = new HashMap<String, Map<String, Object>>();
	private final Map<String, List<String>> friends = new HashMap<String, List<String>>();
	private final Map<String, Map<String, Object>> devices = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, String>> scores = new HashMap<String, Map<String, String>>();
	private final TreeMap<Integer, Challenge> challenges = new TreeMap<Integer, Challenge>();
	private int lastUserId;
	private int lastChallengeId;

	GameServer(Map<String, Object> data, S3StandIn s3) {
		this.s3 = s3;
		categories = list(data.get("categories"));
		for (Object category : categories) {
			index(obj(category));
		}
	}

	private void index(Map<String, Object> category) {
		for (Object child : list(category.get("child"))) {
			index(obj(child));
		}
		if (category.containsKey("pictures")) {
			leaves.put(str(category, "id"), category);
			for (Object picture : list(category.get("pictures"))) {
				pictures.add(str(obj(picture), "id"));
			}
		}
	}

	void reset() {
		users.clear();
		friends.clear();
		devices.clear();
		scores.clear();
		challenges.clear();
		lastUserId = 0;
		lastChallengeId = 0;
	}

	Reply handle(String path, byte[] body, String base) throws Exception {
		if (path.startsWith("/pictures/")) {
			return picture(path.substring("/pictures/".length()));
		}
		Map<String, Object> in = body.length == 0 ? map() : obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
		Object out;
		switch (path) {
		case "/getcategories.json": out = categories(base); break;
		case "/getcategoryoptions.json": out = categoryOptions(str(in, "category"), base); break;
		case "/savefbuser.json": out = saveUser(in); break;
		case "/registerdevice.json": out = registerDevice(in); break;
		case "/saveuserscore.json": out = saveScore(obj(in.get("userscore"))); break;
		case "/gethighscore.json": out = highScores(str(in, "user"), str(in, "category")); break;
		case "/createsignkey.json": out = signKey(in); break;
		case "/createchallenge.json": out = createChallenge(in); break;
		case "/getmychallenges.json": out = receivedChallenges(in); break;
		case "/getmycreatedchallenges.json": out = createdChallenges(str(in, "user")); break;
		case "/getchallengeusers.json": out = challengeUsers(str(in, "challenge_id")); break;
		case "/saveuserchallengescore.json": out = saveChallengeScore(in); break;
		case "/deletechallenge.json": out = deleteChallenge(str(in, "id"), str(in, "createdby")); break;
		case "/deletereceivedchallenge.json": out = deleteReceivedChallenge(str(in, "id"), str(in, "challengedto")); break;
		default: return Reply.json(404, map("message", "error", "details", "No such call: " + path));
		}
		return Reply.json(200, out);
	}

	private static Map<String, Object> error(String code, String description) {
		return map("error_code", code, "error_description", description);
	}

	private static Map<String, Object> success() {
		return map("message", "success");
	}

	private static Map<String, Object> noRecord() {
		return map("message", "error", "details", "No record found.");
	}

	private static long number(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// Categories and their pictures

	private Reply picture(String id) throws Exception {
		byte[] png = pictures.contains(id) ? StandInServers.dataFile("pictures/" + id + ".png") : null;
		if (png == null) {
			return Reply.json(404, noRecord());
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Commons.PICTURE_KEY.getBytes("UTF-8"), "AES"));
		return new Reply(200, "application/octet-stream", cipher.doFinal(png));
	}

	private Object categories(String base) {
		List<Object> data = new ArrayList<Object>();
		for (Object item : categories) {
			Map<String, Object> category = obj(item);
			Map<String, Object> row = category(category, "0", base);
			List<Object> children = list(category.get("child"));
			if (!children.isEmpty()) {
				List<Object> child = new ArrayList<Object>();
				for (Object sub : children) {
					child.add(category(obj(sub), str(category, "id"), base));
				}
				row.put("child", child);
			}
			data.add(row);
		}
		return map("error", error("0", ""), "count", String.valueOf(data.size()), "data", data);
	}

	/** A category row; its image is its first picture (a parent's: its first child's). */
	private static Map<String, Object> category(Map<String, Object> category, String parent, String base) {
		Map<String, Object> first = category;
		while (!first.containsKey("pictures")) {
			first = obj(list(first.get("child")).get(0));
		}
		String image = base + "pictures/" + str(obj(list(first.get("pictures")).get(0)), "id");
		return map("id", str(category, "id"), "title", str(category, "title"), "parent", parent, "status", "1", "image", image);
	}

	private Object categoryOptions(String categoryId, String base) {
		Map<String, Object> leaf = leaves.get(categoryId);
		if (leaf == null) {
			return noRecord();
		}
		List<Object> options = new ArrayList<Object>();
		for (Object item : list(leaf.get("pictures"))) {
			Map<String, Object> picture = obj(item);
			List<Object> wrong = list(picture.get("options"));
			options.add(map("id", str(picture, "id"), "category", categoryId, "option_1", wrong.get(0), "option_2", wrong.get(1),
					"option_3", wrong.get(2), "option_correct", str(picture, "answer"), "option_file", base + "pictures/" + str(picture, "id")));
		}
		return map("message", "success", "options", options);
	}

	// Users, devices, scores

	private Map<String, Object> user(String fbid) {
		Map<String, Object> user = users.get(fbid);
		return user != null ? user : map("id", "", "fbid", fbid, "name", "", "picture", "");
	}

	/** Adds or updates a user; a friend entry does not overwrite what a user saved about himself. */
	private Map<String, Object> putUser(String fbid, String name, String picture, boolean own) {
		Map<String, Object> user = users.get(fbid);
		if (user == null) {
			user = map("id", String.valueOf(++lastUserId), "fbid", fbid, "name", name, "picture", picture);
			users.put(fbid, user);
		} else if (own) {
			user.put("name", name);
			user.put("picture", picture);
		}
		return user;
	}

	private Object saveUser(Map<String, Object> in) {
		Map<String, Object> own = obj(in.get("user"));
		String fbid = str(own, "fbid");
		if (fbid.isEmpty()) {
			return map("userid", "");
		}
		Map<String, Object> user = putUser(fbid, str(own, "name"), str(own, "picture"), true);
		List<String> mine = new ArrayList<String>();
		for (Object item : list(in.get("friends"))) {
			Map<String, Object> friend = obj(item);
			String id = str(friend, "friendfbid");
			if (!id.isEmpty() && !id.equals(fbid)) {
				putUser(id, str(friend, "friendname"), str(friend, "friendpicture"), false);
				mine.add(id);
			}
		}
		friends.put(fbid, mine);
		return map("userid", user.get("id"));
	}

	private Object registerDevice(Map<String, Object> in) {
		if (str(in, "reg_id").isEmpty() || !users.containsKey(str(in, "fbid"))) {
			return map("success", "No");
		}
		devices.put(str(in, "reg_id"), in);
		return map("success", "Yes");
	}

	private Object saveScore(Map<String, Object> in) {
		String fbid = str(in, "user");
		String category = str(in, "category");
		if (fbid.isEmpty() || !leaves.containsKey(category)) {
			return noRecord();
		}
		Map<String, String> byUser = scores.get(category);
		if (byUser == null) {
			scores.put(category, byUser = new HashMap<String, String>());
		}
		byUser.put(fbid, str(in, "score"));
		return success();
	}

	private Object highScores(String fbid, String category) {
		Map<String, String> byUser = scores.containsKey(category) ? scores.get(category) : new HashMap<String, String>();
		Map<String, Object> out = map("topscore", ranked(byUser, byUser.keySet()));
		if (!fbid.isEmpty()) {
			Set<String> circle = new HashSet<String>();
			circle.add(fbid);
			if (friends.containsKey(fbid)) {
				circle.addAll(friends.get(fbid));
			}
			out.put("friendscore", ranked(byUser, circle));
		}
		return out;
	}

	/** The best TOP scores of the given users, highest first. */
	private List<Object> ranked(final Map<String, String> byUser, Set<String> fbids) {
		List<String> ranked = new ArrayList<String>();
		for (String fbid : fbids) {
			if (byUser.containsKey(fbid)) {
				ranked.add(fbid);
			}
		}
		Collections.sort(ranked, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.compare(number(byUser.get(b)), number(byUser.get(a)));
			}
		});
		List<Object> rows = new ArrayList<Object>();
		for (String fbid : ranked.subList(0, Math.min(TOP, ranked.size()))) {
			Map<String, Object> user = user(fbid);
			rows.add(map("id", user.get("id"), "fbid", fbid, "name", user.get("name"), "picture", user.get("picture"), "score", byUser.get(fbid)));
		}
		return rows;
	}

	// Challenges

	private static final class Challenge {
		String id;
		String createdBy;
		String filePath;
		String dateCreated;
		String time;
		String blockSize;
		Map<String, Object> options;
		final Map<String, Result> recipients = new LinkedHashMap<String, Result>();
	}

	/** One recipient's state of a challenge. */
	private static final class Result {
		String accepted = "0";
		String status = "pending";
		String score;
		String guessTime = "";
		String helpUsed = "0";
		boolean hidden;
	}

	private Challenge challenge(String id) {
		return challenges.get((int) number(id));
	}

	/** A challenge as the app reads it, with its creator's fbid, name and picture. */
	private Map<String, Object> row(Challenge challenge, Result result) {
		Map<String, Object> creator = user(challenge.createdBy);
		Map<String, Object> row = map("id", challenge.id, "createdby", challenge.createdBy, "filepath", challenge.filePath,
				"datecreated", challenge.dateCreated, "status", result == null ? "active" : result.status, "ctime", challenge.time,
				"blocksize", challenge.blockSize, "fbid", challenge.createdBy, "name", creator.get("name"), "picture", creator.get("picture"));
		if (result != null) {
			row.put("accepted", result.accepted);
		}
		row.put("options", challenge.options);
		return row;
	}

	private Object signKey(Map<String, Object> in) throws Exception {
		String user = str(in, "user_id");
		String fileName = str(in, "file_name");
		if (user.isEmpty() || fileName.isEmpty()) {
			return map("error", error("1", "user_id and file_name are required."));
		}
		String type = str(in, "file_type").isEmpty() ? "image/png" : str(in, "file_type");
		String key = "challenges/" + user + "/" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		if (key.length() > 1024) {
			// S3 takes keys of at most 1024 bytes
			return map("error", error("1", "file_name is too long."));
		}
		return map("error", error("0", ""), "data", map("aws", s3.sign(key, type)));
	}

	private Object createChallenge(Map<String, Object> in) {
		Map<String, Object> sent = obj(in.get("challenge"));
		Map<String, Object> options = obj(in.get("options"));
		Challenge challenge = new Challenge();
		challenge.createdBy = str(sent, "createdby");
		for (Object friend : list(in.get("friends"))) {
			String fbid = String.valueOf(friend);
			if (!fbid.isEmpty() && !fbid.equals(challenge.createdBy)) {
				challenge.recipients.put(fbid, new Result());
			}
		}
		if (challenge.createdBy.isEmpty() || challenge.recipients.isEmpty() || str(sent, "filepath").isEmpty()
				|| str(options, "option_correct").isEmpty()) {
			return map("details", "Challenge not created: creator, friends, file and answer are required.");
		}
		challenge.id = String.valueOf(++lastChallengeId);
		challenge.filePath = str(sent, "filepath");
		challenge.time = str(sent, "time");
		challenge.blockSize = str(sent, "blocksize");
		challenge.dateCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		challenge.options = map("option_1", str(options, "option_1"), "option_2", str(options, "option_2"),
				"option_3", str(options, "option_3"), "option_correct", str(options, "option_correct"));
		challenges.put(Integer.valueOf(challenge.id), challenge);
		return map("challengeid", challenge.id, "challenge", Collections.singletonList(row(challenge, null)), "details", "Challenge sent.");
	}

	/** The user's received challenges, newest first: one by "challengeid", or a page from "offset". */
	private Object receivedChallenges(Map<String, Object> in) {
		String fbid = str(in, "user");
		String only = str(in, "challengeid");
		List<Object> rows = new ArrayList<Object>();
		for (Challenge challenge : challenges.descendingMap().values()) {
			Result result = challenge.recipients.get(fbid);
			if (result != null && !result.hidden && (only.isEmpty() || only.equals(challenge.id))) {
				rows.add(row(challenge, result));
			}
		}
		if (only.isEmpty()) {
			// Offsets count from 0: "0" gives the first page, "10" the second, "20" the third.
			int from = (int) Math.min(rows.size(), Math.max(0, number(str(in, "offset"))));
			rows = rows.subList(from, Math.min(rows.size(), from + PAGE));
		}
		return rows.isEmpty() ? noRecord() : map("message", "success", "challenges", rows);
	}

	private Object createdChallenges(String fbid) {
		List<Object> rows = new ArrayList<Object>();
		for (Challenge challenge : challenges.descendingMap().values()) {
			if (challenge.createdBy.equals(fbid)) {
				rows.add(row(challenge, null));
			}
		}
		return rows.isEmpty() ? noRecord() : map("message", "success", "challenges", rows);
	}

	private Object challengeUsers(String id) {
		Challenge challenge = challenge(id);
		if (challenge == null) {
			return map("message", "error", "details", "Challenge not found.");
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map.Entry<String, Result> entry : challenge.recipients.entrySet()) {
			Map<String, Object> user = user(entry.getKey());
			Result result = entry.getValue();
			rows.add(map("fbid", entry.getKey(), "name", user.get("name"), "picture", user.get("picture"), "score", result.score,
					"guesstime", result.guessTime, "accepted", result.accepted, "isHelpUsed", result.helpUsed));
		}
		return map("message", "success", "users", rows);
	}

	private Object saveChallengeScore(Map<String, Object> in) {
		Challenge challenge = challenge(str(in, "challengeid"));
		Result result = challenge == null ? null : challenge.recipients.get(str(in, "userid"));
		if (result == null || result.hidden) {
			return map("error", error("2", "Challenge not found."));
		}
		if (result.accepted.equals("1")) {
			return map("error", error("1", "Challenge already played."));
		}
		result.accepted = "1";
		result.score = str(in, "score");
		result.status = number(result.score) > 0 ? "win" : "lost";
		result.guessTime = str(in, "time");
		result.helpUsed = str(in, "isHelpUsed").equals("1") ? "1" : "0";
		return map("error", error("0", ""), "data", map("challenge", Collections.singletonList(row(challenge, result))));
	}

	private Object deleteChallenge(String id, String createdBy) {
		Challenge challenge = challenge(id);
		if (challenge == null || !challenge.createdBy.equals(createdBy)) {
			return noRecord();
		}
		challenges.remove(Integer.valueOf(challenge.id));
		return success();
	}

	private Object deleteReceivedChallenge(String id, String fbid) {
		Challenge challenge = challenge(id);
		Result result = challenge == null ? null : challenge.recipients.get(fbid);
		if (result == null || result.hidden) {
			return noRecord();
		}
		result.hidden = true;
		return success();
	}
}
