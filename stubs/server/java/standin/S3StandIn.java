/*
 * sign() builds a one-hour policy naming the bucket, key, public-read acl and content type,
 * encodes its JSON in Base64 and signs that text with HMAC-SHA1. handle() signs the posted policy
 * again, compares the result with the form's signature and checks each condition against the form
 * fields. It then keeps the file part in objects under bucket plus path, which GET returns and
 * reset() clears.
 */
package standin;

import static standin.Json.list;
import static standin.Json.map;
import static standin.Json.obj;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServers.Reply;

/**
 * Stand-in for Amazon S3 at https://<bucket>.s3.amazonaws.com. The game server's
 * createsignkey.json gets a signed POST policy for a key from sign(); a browser-form POST
 * (multipart/form-data, the file part last) whose signature and policy conditions hold is stored
 * in memory under its key and answered 204; GET /<key> serves the stored bytes back.
 */
final class S3StandIn {

	static final String BUCKET = "telralin-challenges";
	private static final String ACCESS_KEY = "STANDINACCESSKEY";
	private static final byte[] SECRET = "standin-s3-secret".getBytes(StandardCharsets.UTF_8);

	private final Map<String, Reply> objects = new HashMap<String, Reply>();

	void reset() {
		objects.clear();
	}

	/** The upload fields for a key, as createsignkey.json hands them out under "aws". */
	Map<String, Object> sign(String key, String contentType) throws Exception {
		Map<String, Object> policy = map("expiration", Instant.now().plus(1, ChronoUnit.HOURS).toString(), "conditions",
				Arrays.asList(map("bucket", BUCKET), map("key", key), map("acl", "public-read"), map("Content-Type", contentType)));
		String encoded = Base64.getEncoder().encodeToString(Json.write(policy).getBytes(StandardCharsets.UTF_8));
		return map("key", key, "acl", "public-read", "contenttype", contentType, "awsid", ACCESS_KEY, "policy", encoded,
				"sig", signature(encoded), "bucket", BUCKET);
	}

	private static String signature(String policy) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
	}

	Reply handle(String method, String bucket, String path, String contentType, byte[] body) throws Exception {
		if (method.equals("GET")) {
			Reply stored = objects.get(bucket + path);
			return stored != null ? stored : error(404, "NoSuchKey");
		}
		if (!method.equals("POST") || !path.equals("/")) {
			return error(405, "MethodNotAllowed");
		}
		Map<String, byte[]> form = form(contentType, body);
		String policy = text(form.get("policy"));
		if (!form.containsKey("file") || !ACCESS_KEY.equals(text(form.get("AWSAccessKeyId")))
				|| !signature(policy).equals(text(form.get("signature")))) {
			return error(403, "AccessDenied");
		}
		Map<String, Object> conditions = obj(Json.parse(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)));
		// Only exact-match object conditions are checked and the expiration is ignored, unlike S3,
		// which also accepts starts-with arrays and rejects an expired policy.
		for (Object condition : list(conditions.get("conditions"))) {
			for (Map.Entry<String, Object> entry : obj(condition).entrySet()) {
				String sent = entry.getKey().equals("bucket") ? bucket : text(form.get(entry.getKey()));
				if (!String.valueOf(entry.getValue()).equals(sent)) {
					return error(403, "AccessDenied");
				}
			}
		}
		objects.put(bucket + "/" + text(form.get("key")), new Reply(200, text(form.get("Content-Type")), form.get("file")));
		return new Reply(204, null, new byte[0]);
	}

	private static Reply error(int code, String what) {
		return new Reply(code, "application/xml", ("<Error><Code>" + what + "</Code></Error>").getBytes(StandardCharsets.UTF_8));
	}

	private static String text(byte[] value) {
		return value == null ? "" : new String(value, StandardCharsets.UTF_8);
	}

	/** The parts of a multipart/form-data body by field name. */
	private static Map<String, byte[]> form(String contentType, byte[] body) {
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (!boundary.find()) {
			throw new IllegalArgumentException("not a multipart/form-data body");
		}
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		for (int at = indexOf(all, delimiter, 0); at >= 0;) {
			int start = at + delimiter.length;
			int next = indexOf(all, delimiter, start);
			int headersEnd = indexOf(all, blankLine, start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			Matcher field = name.matcher(new String(all, start, headersEnd - start, StandardCharsets.ISO_8859_1));
			if (field.find()) {
				form.put(field.group(1), Arrays.copyOfRange(all, headersEnd + blankLine.length, next));
			}
			at = next;
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
