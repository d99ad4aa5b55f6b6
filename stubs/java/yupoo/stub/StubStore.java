// Stand-in for the Yupoo web service, written for this project's tests and runs:
// the in-memory state of the stub server (users, contacts, photos, albums, comments,
// favorites, timeline events, tokens), loaded from yupoo-seed.xml at every start.
package yupoo.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** In-memory data of the stub. Not thread-safe by itself: StubApi locks it for every call. */
final class StubStore {

    static final String[] EVENT_TYPES = {"add_contact", "album_favorite", "photo_upload", "photo_comment",
            "update_status", "photo_favorite", "photo_note", "album_comment"};

    static final class User {
        String id, username, password, nickname;
        int color;
    }

    /** A user's relation to one of its contacts. */
    static final class Rel {
        int friend, family;
        Rel(int friend, int family) { this.friend = friend; this.family = family; }
    }

    static final class Photo {
        String id, owner, title = "", description = "", key, secret, filename, originalformat = "png";
        long posted, order;
        int width, height, views, notes;
        int color;
        byte[] data;            // uploaded bytes (null for seeded photos: StubImages draws them)
        String contentType;     // of data
        // perms: {ispublic, iscontact, isfriends, isfamily}
        int[] view = {1, 0, 0, 0};
        int[] comment = {1, 0, 0, 0};
        int[] addmeta = {0, 0, 0, 0};
        int[] blogthis = {1, 0, 0, 0};
        int[] viewexif = {1, 0, 0, 0};
    }

    static final class Album {
        String id, owner, title = "", description = "";
        final List<String> photos = new ArrayList<>();
    }

    static final class Comment {
        String id, photo, author, content;
        long datecreate, order;
    }

    static final class Event {
        long seq, time;
        String type, user, text, album, photo;
        int count;
        final List<String> photos = new ArrayList<>();
        final List<String> contacts = new ArrayList<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, LinkedHashMap<String, Rel>> contacts = new HashMap<>();
    final Map<String, Photo> photos = new LinkedHashMap<>();
    final Map<String, Photo> photosByKey = new HashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, LinkedHashSet<String>> favorites = new HashMap<>(); // photo id -> user ids
    final List<Event> events = new ArrayList<>();
    final Map<String, String> tokens = new HashMap<>();    // token -> user id
    final Map<String, String> frobs = new HashMap<>();     // frob -> user id ("" = not yet authorized)
    final Map<String, String> frobTokens = new HashMap<>(); // frob -> token already issued
    final Map<String, String> minis = new HashMap<>();     // mini token -> user id

    private long nextOrder = 1, nextSeq = 1, nextComment = 1, nextPhoto = 90000001, lastTime;
    private int nextMini = 100;

    // ---------------------------------------------------------------- seed

    void loadSeed() {
        try (InputStream in = openSeed()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            Document doc = f.newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();
            for (Element e : all(root, "user")) {
                User u = new User();
                u.id = e.getAttribute("id");
                u.username = e.getAttribute("username");
                u.password = e.getAttribute("password");
                u.nickname = e.getAttribute("nickname");
                u.color = color(e.getAttribute("color"), u.id);
                users.put(u.id, u);
                if (!e.getAttribute("token").isEmpty()) tokens.put(e.getAttribute("token"), u.id);
            }
            for (Element e : all(root, "contact")) {
                rels(e.getAttribute("owner")).put(e.getAttribute("user"),
                        new Rel(num(e, "friend"), num(e, "family")));
            }
            for (Element e : all(root, "photo")) {
                Photo p = new Photo();
                p.id = e.getAttribute("id");
                p.owner = e.getAttribute("owner");
                p.posted = Long.parseLong(e.getAttribute("posted"));
                p.width = num(e, "width");
                p.height = num(e, "height");
                p.color = color(e.getAttribute("color"), p.id);
                p.view = new int[] {num(e, "ispublic"), num(e, "iscontact"), num(e, "isfriend"), num(e, "isfamily")};
                p.views = num(e, "views");
                p.notes = num(e, "notes");
                p.title = text(e, "title");
                p.description = text(e, "description");
                p.filename = p.id.substring(p.id.indexOf('-') + 1) + ".png";
                addPhoto(p);
            }
            for (Element e : all(root, "album")) {
                Album a = new Album();
                a.id = e.getAttribute("id");
                a.owner = e.getAttribute("owner");
                a.title = text(e, "title");
                a.description = text(e, "description");
                a.photos.addAll(words(e.getAttribute("photos")));
                albums.put(a.id, a);
            }
            for (Element e : all(root, "comment")) {
                Comment c = new Comment();
                c.id = e.getAttribute("id");
                c.photo = e.getAttribute("photo");
                c.author = e.getAttribute("author");
                c.datecreate = Long.parseLong(e.getAttribute("datecreate"));
                c.content = e.getTextContent();
                c.order = nextOrder++;
                comments.put(c.id, c);
                nextComment = Math.max(nextComment, Long.parseLong(c.id) + 1);
            }
            for (Element e : all(root, "favorite")) {
                favs(e.getAttribute("photo")).add(e.getAttribute("user"));
            }
            for (Element e : all(root, "event")) {
                Event ev = new Event();
                ev.seq = Long.parseLong(e.getAttribute("seq"));
                ev.type = e.getAttribute("type");
                ev.user = e.getAttribute("user");
                ev.time = Long.parseLong(e.getAttribute("time"));
                ev.photos.addAll(words(e.getAttribute("photos")));
                ev.contacts.addAll(words(e.getAttribute("contacts")));
                ev.photo = e.getAttribute("photo");
                ev.album = e.getAttribute("album");
                ev.count = e.hasAttribute("count") ? num(e, "count") : ev.photos.size();
                ev.text = e.getTextContent().trim();
                events.add(ev);
                nextSeq = Math.max(nextSeq, ev.seq + 1);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the stub seed yupoo-seed.xml: " + e, e);
        }
    }

    private static InputStream openSeed() throws IOException {
        String prop = System.getProperty("yupoo.stub.seed");
        if (prop != null) return new FileInputStream(prop);
        InputStream in = StubStore.class.getResourceAsStream("/yupoo-seed.xml");
        if (in != null) return in;
        File f = new File("stubs/resources/yupoo-seed.xml");
        if (f.isFile()) return new FileInputStream(f);
        throw new IOException("yupoo-seed.xml not on the classpath (nor stubs/resources/, nor -Dyupoo.stub.seed)");
    }

    private static List<Element> all(Element root, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nl = root.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
        return out;
    }

    private static String text(Element e, String child) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(child)) return n.getTextContent();
        return "";
    }

    private static int num(Element e, String attr) {
        String v = e.getAttribute(attr);
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    static List<String> words(String s) {
        if (s == null || s.trim().isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(s.trim().split("[\\s,]+")));
    }

    private static int color(String hex, String id) {
        if (hex != null && hex.startsWith("#")) return Integer.parseInt(hex.substring(1), 16);
        return (id.hashCode() * 0x9E3779B1) & 0xFFFFFF;
    }

    // ---------------------------------------------------------------- helpers

    LinkedHashMap<String, Rel> rels(String owner) {
        return contacts.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    LinkedHashSet<String> favs(String photoId) {
        return favorites.computeIfAbsent(photoId, k -> new LinkedHashSet<>());
    }

    void addPhoto(Photo p) {
        p.order = nextOrder++;
        if (p.key == null) p.key = hex(p.id, 10);
        if (p.secret == null) p.secret = hex(p.id + "#secret", 10);
        photos.put(p.id, p);
        photosByKey.put(p.key, p);
    }

    private static String hex(String seed, int len) {
        String h = UUID.nameUUIDFromBytes(seed.getBytes(java.nio.charset.StandardCharsets.UTF_8))
                .toString().replace("-", "");
        return h.substring(0, len);
    }

    String newPhotoId(String owner) { return owner + "-" + (nextPhoto++); }

    String newCommentId() { return String.valueOf(nextComment++); }

    long newOrder() { return nextOrder++; }

    /** Current epoch seconds, never smaller than the last value given out. */
    long now() {
        lastTime = Math.max(lastTime, System.currentTimeMillis() / 1000L);
        return lastTime;
    }

    String newToken(String userId) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, userId);
        return t;
    }

    String newMini(String userId) {
        String m = String.format("%03d-%03d-%03d", nextMini++ % 1000, (int) (Math.random() * 1000),
                (int) (Math.random() * 1000));
        minis.put(m, userId);
        return m;
    }

    User userByName(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    /** The user a token belongs to, or null when the token is missing or unknown. */
    User userOfToken(String token) {
        if (token == null) return null;
        String id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    // ---------------------------------------------------------------- visibility

    /** Does owner's perm (ispublic, iscontact, isfriends, isfamily) let viewer (may be null) in? */
    boolean allows(int[] perm, String owner, String viewer) {
        if (viewer != null && viewer.equals(owner)) return true;
        if (perm[0] == 1) return true;
        if (viewer == null) return false;
        Rel r = contacts.getOrDefault(owner, new LinkedHashMap<>()).get(viewer);
        if (r == null) return false;
        return perm[1] == 1 || (perm[2] == 1 && r.friend == 1) || (perm[3] == 1 && r.family == 1);
    }

    boolean canSee(Photo p, String viewer) { return p != null && allows(p.view, p.owner, viewer); }

    /** Visible photos of one owner, newest first. */
    List<Photo> streamOf(String owner, String viewer) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : photos.values()) if (p.owner.equals(owner) && canSee(p, viewer)) out.add(p);
        out.sort(NEWEST_FIRST);
        return out;
    }

    static final Comparator<Photo> NEWEST_FIRST =
            Comparator.comparingLong((Photo p) -> p.posted).thenComparingLong(p -> p.order).reversed();

    List<Comment> commentsOf(String photoId) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) if (c.photo.equals(photoId)) out.add(c);
        out.sort(Comparator.comparingLong((Comment c) -> c.datecreate).thenComparingLong(c -> c.order));
        return out;
    }

    void deletePhoto(String photoId) {
        Photo p = photos.remove(photoId);
        if (p != null) photosByKey.remove(p.key);
        comments.values().removeIf(c -> c.photo.equals(photoId));
        favorites.remove(photoId);
        for (Album a : albums.values()) a.photos.remove(photoId);
    }

    Event addEvent(String type, String user) {
        Event e = new Event();
        e.seq = nextSeq++;
        e.time = now();
        e.type = type;
        e.user = user;
        events.add(e);
        return e;
    }
}
