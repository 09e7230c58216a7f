/*
 * Stand-in for the app's server, which can't be had here: a small working replacement on this
 * machine's loopback, in plain Java. It answers the calls the app makes from what it was sent
 * and holds in memory, and serves the shop's content files from stubs/server/data.
 *   /buddycons_server_api/<call>.php   the PHP calls under MyApp.infoUrl
 *   /data/<path>                       the content under MyApp.dataUrl
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuddyServer {
	public static final String API = "/buddycons_server_api/";
	public static final String DATA = "/data/";
	/** The fixed host of the shop's banners and the store's receipt check. */
	public static final String SHOP = "/buddycon/";

	private final HttpServer http;
	private final File dataDir;

	/** What each member (by seq) last saved, as the JSON text the app sent. */
	public final Map<String, String> savedData = new HashMap<String, String>();
	/** Members by seq: their e-mail, password and nickname (the e-mail's name part). */
	public final Map<String, String[]> members = new HashMap<String, String[]>();
	/** When each member last got the star of each plus friend ("seq:idx"). */
	public final Map<String, Long> plusStars = new HashMap<String, Long>();
	/** Gifts of carrots: giftSeq, from, to, carrots, received ("1" once taken). */
	public final List<String[]> gifts = new ArrayList<String[]>();
	/** The password mails that would have gone out, to these addresses. */
	public final List<String> mails = new ArrayList<String>();
	/** The stars each member was told to have spent or earned. */
	public final Map<String, Integer> stars = new HashMap<String, Integer>();
	/** Each member's carrots. */
	public final Map<String, Integer> carrots = new HashMap<String, Integer>();
	/** Acticons sent: seq, nick, tseq, subject, pos, face, msg, color, align of each. */
	public final List<Map<String, String>> acticons = new ArrayList<Map<String, String>>();
	/** Acticons shared as pictures (name to bytes), served at the site root's acticon/. */
	public final Map<String, byte[]> sharedActicons = new HashMap<String, byte[]>();
	/** Community posts: nick, text and the picture's size. */
	public final List<String[]> posts = new ArrayList<String[]>();
	/** Uploaded acticon faces; a face's number is its place here. */
	public final List<byte[]> acticonFaces = new ArrayList<byte[]>();
	/** The item names each member bought. */
	public final Map<String, List<String>> purchases = new HashMap<String, List<String>>();

	public BuddyServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(API + "face/", this::face);
		http.createContext(API + "acticon/", this::face);
		http.createContext(API, this::api);
		http.createContext(SHOP, this::shop);
		http.createContext("/acticon/", this::shared);
		http.createContext("/show_acticon.html", this::shared);
		http.createContext(DATA, this::data);
		http.start();
	}

	/** Starts on a free port with the content in stubs/server/data. */
	public static BuddyServer start() throws IOException {
		return new BuddyServer(0, new File("stubs/server/data"));
	}

	/** Starts where a setting of the app points, such as http://127.0.0.1:18080/... */
	public static BuddyServer startAt(String url) throws IOException {
		return new BuddyServer(java.net.URI.create(url).getPort(), new File("stubs/server/data"));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String infoUrl() {
		return "http://127.0.0.1:" + port() + API;
	}

	public String dataUrl() {
		return "http://127.0.0.1:" + port() + DATA;
	}

	public void stop() {
		http.stop(0);
	}

	private void api(HttpExchange ex) throws IOException {
		String call = ex.getRequestURI().getPath().substring(API.length());
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> p = params(ex, files);
		String answer;
		synchronized (this) {
			answer = answer(call, p, files);
		}
		if (answer == null) {
			reply(ex, 404, new byte[0]);
		} else {
			reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String answer(String call, Map<String, String> p, Map<String, byte[]> files) {
		String seq = p.getOrDefault("seq", "");
		switch (call) {
		case "login_member_final.php": {
			String id = p.getOrDefault("id", "");
			for (Map.Entry<String, String[]> m : members.entrySet()) {
				if (m.getValue()[0].equals(id)) {
					return m.getValue()[1].equals(p.get("pw")) ? m.getKey() : "0";
				}
			}
			String newSeq = Integer.toString(members.size() + 1);
			members.put(newSeq, new String[] { id, p.getOrDefault("pw", ""), id.split("@")[0] });
			return newSeq;
		}
		case "check_nick.php":
			for (Map.Entry<String, String[]> m : members.entrySet()) {
				if (m.getValue()[2].equals(p.get("nick"))) return m.getKey();
			}
			return "0";
		case "send_plus_star.php": {
			String key = seq + ":" + p.get("idx");
			long now = System.currentTimeMillis();
			if (now - plusStars.getOrDefault(key, 0L) < 12 * 3600 * 1000L) return "";
			plusStars.put(key, now);
			return "1";
		}
		case "forget_id.php":
			for (String[] m : members.values()) {
				if (m[2].equals(p.get("nick"))) return m[0];
			}
			return "0";
		case "mail_pw2.php":
			for (String[] m : members.values()) {
				if (m[0].equals(p.get("id"))) {
					mails.add(m[0]);
					return "1";
				}
			}
			return "2";
		case "load_data_final.php":
			return savedData.getOrDefault(seq, "[]");
		case "change_carrot_data.php": {
			int n = Integer.parseInt(p.getOrDefault("carrot", "0"));
			if (n < 1 || carrots.getOrDefault(seq, 0) < n) return "";
			return Integer.toString(carrots.merge(seq, -n, Integer::sum));
		}
		case "gift_list.php": {
			StringBuilder list = new StringBuilder("{\"list\":[");
			for (String[] g : gifts) {
				if (g[2].equals(seq) && g[4].equals("0")) {
					list.append(list.charAt(list.length() - 1) == '[' ? "" : ",").append("[\"").append(g[0]).append("\",\"").append(g[1])
							.append("\",\"").append(members.get(g[1])[2]).append("\",\"").append(g[3]).append("\"]");
				}
			}
			return list.append("]}").toString();
		}
		case "send_carrot_gift.php": {
			int n = Integer.parseInt(p.getOrDefault("carrot", "0"));
			if (!members.containsKey(p.get("target")) || n < 1 || carrots.getOrDefault(seq, 0) < n) return "0";
			carrots.merge(seq, -n, Integer::sum);
			gifts.add(new String[] { Integer.toString(gifts.size() + 1), seq, p.get("target"), Integer.toString(n), "0" });
			return Integer.toString(n);
		}
		case "receive_gift.php": {
			for (String[] g : gifts) {
				if (g[0].equals(seq) && g[4].equals("0")) {
					g[4] = "1";
					carrots.merge(g[2], Integer.parseInt(g[3]), Integer::sum);
					return g[3];
				}
			}
			return "0";
		}
		case "plusfriend_list.php": {
			StringBuilder list = new StringBuilder("{\"list\":[");
			try {
				for (String line : Files.readAllLines(new File(dataDir, "plus/list.tsv").toPath())) {
					String[] f = line.split("\t");
					list.append(list.charAt(list.length() - 1) == '[' ? "" : ",").append("[").append(f[0]).append(",\"").append(f[1])
							.append("\",\"").append(f[2]).append("\",\"").append(f[3]).append("\",").append(f[4]).append("]");
				}
			} catch (IOException e) {
				return "";
			}
			return list.append("]}").toString();
		}
		case "send_star_data.php":
			if (!members.containsKey(seq)) return "0";
			stars.merge(seq, Integer.parseInt(p.getOrDefault("star", "0")), Integer::sum);
			return "1";
		case "check_inapp.php":
			return "1";
		case "send_carrot_data.php":
			carrots.merge(seq, Integer.parseInt(p.getOrDefault("carrot", "0")), Integer::sum);
			return Integer.toString(carrots.get(seq));
		case "send_add_slot.php":
			if (carrots.getOrDefault(seq, 0) < 5) return "0";
			carrots.merge(seq, -5, Integer::sum);
			return "1";
		case "acticon/send_acticon_face.php":
			if (!files.containsKey("uploadedfile")) return "";
			acticonFaces.add(files.get("uploadedfile"));
			return Integer.toString(acticonFaces.size());
		case "send_acticon.php": {
			if (!members.containsKey(p.get("tseq"))) return "";
			Map<String, String> sent = new HashMap<String, String>(p);
			sent.put("id", Integer.toString(acticons.size() + 1));
			sent.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			sent.put("sw", "1");
			acticons.add(sent);
			return "1";
		}
		case "acticon_list.php": {
			StringBuilder list = new StringBuilder("[");
			for (Map<String, String> a : acticons) {
				if (!a.get("tseq").equals(seq) || a.containsKey("removed")) continue;
				String nick = members.containsKey(a.get("seq")) ? members.get(a.get("seq"))[2] : a.getOrDefault("nick", "");
				list.append(list.length() > 1 ? "," : "").append("[").append(a.get("id")).append(",").append(a.get("seq")).append(",").append(quote(nick))
						.append(",").append(a.get("subject")).append(",").append(a.get("pos")).append(",").append(quote(a.get("msg"))).append(",")
						.append(a.get("face")).append(",").append(a.get("sw")).append(",").append(quote(a.get("time"))).append(",")
						.append(a.get("color")).append(",").append(a.get("align")).append("]");
			}
			return list.append("]").toString();
		}
		case "confirm_acticon_list.php":
		case "remove_acticon_list.php":
			for (Map<String, String> a : acticons) {
				if (a.get("id").equals(seq) && !a.containsKey("removed")) {
					a.put(call.startsWith("confirm") ? "sw" : "removed", "0");
					return "1";
				}
			}
			return "";
		case "save_data_final.php":
			savedData.put(seq, p.getOrDefault("data", "[]"));
			return "1";
		case "send_purchase_final.php": {
			int n = Integer.parseInt(p.getOrDefault("carrot", "0"));
			if (carrots.getOrDefault(seq, 0) < n) return "";
			carrots.merge(seq, -n, Integer::sum);
			List<String> bought = purchases.computeIfAbsent(seq, k -> new ArrayList<String>());
			bought.add(p.get("item"));
			// a package brings what it holds
			try {
				bought.addAll(Files.readAllLines(new File(dataDir, "pack/" + p.get("item") + ".dat").toPath()));
			} catch (IOException e) {
				// not a package
			}
			return "1";
		}
		case "purchased_list.php": {
			int sw = Integer.parseInt(p.getOrDefault("sw", "0"));
			StringBuilder list = new StringBuilder("[");
			for (String item : purchases.getOrDefault(seq, new ArrayList<String>())) {
				if (category(item) == sw) {
					list.append(list.length() > 1 ? "," : "").append('"').append(item).append('"');
				}
			}
			return list.append(']').toString();
		}
		default:
			return null;
		}
	}

	/**
	 * The fixed hosts: the shop's banners (each opens the first page of a category), the store's
	 * receipt check, and the uploads of shared acticons and community posts.
	 */
	private void shop(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(SHOP.length());
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> p = params(ex, files);
		byte[] lastFile = files.get("uploadedfile");
		if (path.equals("buddycon_shop_banner.php")) {
			reply(ex, 200, "[[0,1],[4,1],[7,1],[10,1],[13,1]]".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("check_inapp_receipt.php")) {
			String receipt = p.getOrDefault("receipt", "");
			boolean valid = receipt.contains("\"packageName\":\"bnw.project.wallpaper.buddycons\"") && receipt.contains("\"productId\":\"carrot_")
					&& receipt.contains("\"purchaseState\":0");
			reply(ex, 200, (valid ? "1" : "0").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("acticon/Upload.php") && p.containsKey("name")) {
			synchronized (this) {
				sharedActicons.put(p.get("name"), lastFile);
			}
			reply(ex, 200, "1".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("community/Upload.php") && lastFile != null) {
			synchronized (this) {
				posts.add(new String[] { p.getOrDefault("nick", ""), p.getOrDefault("detail", ""), Integer.toString(lastFile.length) });
			}
			reply(ex, 200, "1".getBytes(StandardCharsets.UTF_8));
		} else if (path.matches("shop_ad\\d\\.jpg")) {
			reply(ex, 200, Files.readAllBytes(new File(dataDir, "banner/" + path).toPath()));
		} else {
			reply(ex, 404, new byte[0]);
		}
	}

	/** 0 clothes, 1 backgrounds, 2 packages: the folder of the shop that holds the item. */
	private int category(String item) {
		if (new File(dataDir, "body3_0/" + item + ".tda").isFile()) return 0;
		if (new File(dataDir, "back/" + item + ".tda").isFile()) return 1;
		return 2;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The pictures of shared acticons, and the page that shows one. */
	private void shared(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		synchronized (this) {
			body = path.startsWith("/acticon/") ? sharedActicons.get(path.substring("/acticon/".length())) : null;
		}
		if (path.equals("/show_acticon.html")) {
			String id = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery().replaceAll(".*id=([^&]*).*", "$1");
			body = ("<html><body><img src=\"acticon/" + id + ".gif\"></body></html>").getBytes(StandardCharsets.UTF_8);
		}
		reply(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
	}

	/** A member's face (and its thumbnail, <id>s.png), as the app keeps faces: a picture and its offset byte. */
	private void face(HttpExchange ex) throws IOException {
		String id = ex.getRequestURI().getPath().replaceAll(".*/face/(\\d+)s?\\.png$", "$1");
		boolean known;
		synchronized (this) {
			known = members.containsKey(id);
		}
		if (ex.getRequestURI().getPath().endsWith(".php")) {
			api(ex);
		} else if (ex.getRequestURI().getPath().startsWith(API + "acticon/")) {
			int n = Integer.parseInt(ex.getRequestURI().getPath().replaceAll(".*/(\\d+)\\.png$", "$1"));
			byte[] face;
			synchronized (this) {
				face = n >= 1 && n <= acticonFaces.size() ? acticonFaces.get(n - 1) : null;
			}
			reply(ex, face == null ? 404 : 200, face == null ? new byte[0] : face);
		} else if (known) {
			reply(ex, 200, Files.readAllBytes(new File(dataDir, "face.fpg").toPath()));
		} else {
			reply(ex, 404, new byte[0]);
		}
	}

	private void data(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(DATA.length());
		File file = new File(dataDir, path);
		if (path.contains("..") || !file.isFile()) {
			reply(ex, 404, new byte[0]);
		} else {
			reply(ex, 200, Files.readAllBytes(file.toPath()));
		}
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The query and the form of a request, url-encoded or multipart (its files go to files). */
	private static Map<String, String> params(HttpExchange ex, Map<String, byte[]> files) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) parse(query, p);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(body.toString(StandardCharsets.UTF_8), p);
		} else if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body.toByteArray(), type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p, files);
		}
		return p;
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) continue;
			String head = part.substring(0, end);
			String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
			String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
			if (head.contains("filename=")) {
				files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void parse(String form, Map<String, String> p) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}
}
