// Stand-in for the Yupoo web service, written for this project's tests and runs:
// the REST methods (/api/rest/) and the upload (/api/upload/) of the stub server, answering
// in the XML the client library reads (envelope and error codes as RESTResponse parses them).
package yupoo.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import yupoo.stub.StubStore.Album;
import yupoo.stub.StubStore.Comment;
import yupoo.stub.StubStore.Event;
import yupoo.stub.StubStore.Photo;
import yupoo.stub.StubStore.Rel;
import yupoo.stub.StubStore.User;

/** API logic. Every public method holds this object's lock, so the stub is safe from many threads. */
final class StubApi {

    /** A failed call: answered as {@code <rsp stat="fail"><err code msg/></rsp>}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    static ApiError photoNotFound() { return new ApiError(1, "Photo not found"); }
    static ApiError userNotFound() { return new ApiError(2, "User not found"); }
    static ApiError commentNotFound() { return new ApiError(3, "Comment not found"); }
    static ApiError albumNotFound() { return new ApiError(4, "Album not found"); }
    static ApiError missing() { return new ApiError(96, "Missing required parameter"); }
    static ApiError badToken() { return new ApiError(98, "Invalid auth token"); }
    static ApiError denied() { return new ApiError(99, "Permission denied"); }

    static final String DIR = "photos";

    private final StubStore store;
    private final String base;   // http://127.0.0.1:PORT
    private final String host;   // 127.0.0.1:PORT

    StubApi(StubStore store, String base) {
        this.store = store;
        this.base = base;
        this.host = base.substring("http://".length());
    }

    // ================================================================ entry points

    /** Answers one REST call: the whole {@code <rsp>} document. */
    synchronized String call(Map<String, String> p) {
        try {
            return ok(dispatch(p.getOrDefault("method", ""), p));
        } catch (ApiError e) {
            return fail(e);
        }
    }

    /** Answers one upload (text parts in p; the file's name and bytes). */
    synchronized String upload(Map<String, String> p, String fileName, byte[] data) {
        try {
            return ok(doUpload(p, fileName, data));
        } catch (ApiError e) {
            return fail(e);
        }
    }

    static String ok(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rsp stat=\"ok\">" + body + "</rsp>\n";
    }

    static String fail(ApiError e) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rsp stat=\"fail\"><err code=\"" + e.code
                + "\" msg=\"" + esc(e.getMessage()) + "\"/></rsp>\n";
    }

    private String dispatch(String method, Map<String, String> p) {
        switch (method) {
            case "yupoo.auth.getFrob": return getFrob();
            case "yupoo.auth.getToken": return getToken(p);
            case "yupoo.auth.checkToken": return authBody(p.get("auth_token"), requireUser(p));
            case "yupoo.auth.getFullToken": return getFullToken(p);
            case "yupoo.auth.login": return login(p);
            case "yupoo.albums.getList": return albumsGetList(p);
            case "yupoo.albums.getPhotos": return albumsGetPhotos(p);
            case "yupoo.photos.comments.getList": return commentsGetList(p);
            case "yupoo.photos.comments.add": return commentsAdd(p);
            case "yupoo.photos.comments.edit": return commentsEdit(p);
            case "yupoo.photos.comments.delete": return commentsDelete(p);
            case "yupoo.photos.getInfo": return getInfo(p);
            case "yupoo.photos.setMeta": return setMeta(p);
            case "yupoo.photos.getContext": return getContext(p);
            case "yupoo.photos.getContactsPhotos": return getContactsPhotos(p);
            case "yupoo.photos.delete": return deletePhoto(p);
            case "yupoo.photos.getPerms": return getPerms(p);
            case "yupoo.photos.setPerms": return setPerms(p);
            case "yupoo.photos.getSizes": return getSizes(p);
            case "yupoo.activity.getTimeline": return getTimeline(p);
            case "yupoo.contacts.getList": return contactsGetList(p);
            case "yupoo.contacts.getPublicList": return contactsGetPublicList(p);
            case "yupoo.contacts.getContact": return contactsGetContact(p);
            case "yupoo.contacts.add": return contactsAdd(p);
            case "yupoo.contacts.remove": return contactsRemove(p);
            case "yupoo.people.getPhotos": return peopleGetPhotos(p);
            case "yupoo.people.getInfo": return peopleGetInfo(p);
            case "yupoo.favorites.add": return favorite(p, true);
            case "yupoo.favorites.remove": return favorite(p, false);
            default: throw new ApiError(112, "Method not found");
        }
    }

    // ================================================================ auth

    private String getFrob() {
        String frob = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        store.frobs.put(frob, "");
        return "<frob>" + frob + "</frob>";
    }

    private String getToken(Map<String, String> p) {
        String frob = required(p, "frob");
        String uid = store.frobs.get(frob);
        if (uid == null || uid.isEmpty()) throw new ApiError(108, "Invalid frob");
        String token = store.frobTokens.computeIfAbsent(frob, f -> store.newToken(uid));
        return authBody(token, store.users.get(uid));
    }

    private String getFullToken(Map<String, String> p) {
        String mini = required(p, "mini_token");
        String uid = store.minis.remove(mini);
        if (uid == null) throw new ApiError(108, "Invalid mini token");
        return authBody(store.newToken(uid), store.users.get(uid));
    }

    private String login(Map<String, String> p) {
        String name = required(p, "username");
        String pass = required(p, "password");
        User u = store.userByName(name);
        if (u == null || !u.password.equals(pass)) throw new ApiError(97, "Login failed");
        return authBody(store.newToken(u.id), u);
    }

    private String authBody(String token, User u) {
        return "<auth><token>" + esc(token) + "</token>"
                + "<user" + attrs("id", u.id, "username", u.username, "nickname", u.nickname, "icon", icon(u))
                + "/></auth>";
    }

    /** For the sign-in pages: authorize a frob for the user whose password matches. */
    synchronized boolean authorizeFrob(String frob, String username, String password) {
        User u = check(username, password);
        if (u == null) return false;
        store.frobs.put(frob, u.id);
        return true;
    }

    synchronized boolean frobKnown(String frob) {
        return frob != null && store.frobs.containsKey(frob);
    }

    /** For the mini-token page: a new mini token, or null when the password does not match. */
    synchronized String miniToken(String username, String password) {
        User u = check(username, password);
        return u == null ? null : store.newMini(u.id);
    }

    private User check(String username, String password) {
        if (username == null || password == null) return null;
        User u = store.userByName(username.trim());
        return u != null && u.password.equals(password) ? u : null;
    }

    // ================================================================ albums

    private String albumsGetList(Map<String, String> p) {
        User viewer = viewer(p);
        User owner = userParam(p, viewer);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Album a : store.albums.values()) {
            if (!a.owner.equals(owner.id)) continue;
            sb.append(albumEl(a, viewer));
            n++;
        }
        return "<albums" + attrs("total", n) + ">" + sb + "</albums>";
    }

    private String albumsGetPhotos(Map<String, String> p) {
        User viewer = viewer(p);
        Album a = store.albums.get(required(p, "album_id"));
        if (a == null) throw albumNotFound();
        List<Photo> list = albumPhotos(a, viewer);
        Paging pg = new Paging(p, list.size());
        User o = store.users.get(a.owner);
        StringBuilder sb = new StringBuilder("<photos" + pg.attrs() + ">");
        sb.append("<album").append(attrs("id", a.id, "owner", a.owner, "ownername", o.username,
                "ownernick", o.nickname, "title", a.title, "page", pg.page, "pages", pg.pages,
                "perpage", pg.perpage, "total", pg.total)).append("/>");
        for (Photo ph : pg.slice(list)) sb.append(photoEl("photo", ph));
        return sb.append("</photos>").toString();
    }

    private List<Photo> albumPhotos(Album a, User viewer) {
        List<Photo> out = new ArrayList<>();
        for (String id : a.photos) {
            Photo ph = store.photos.get(id);
            if (store.canSee(ph, id(viewer))) out.add(ph);
        }
        return out;
    }

    // ================================================================ comments

    private String commentsGetList(Map<String, String> p) {
        User viewer = viewer(p);
        Photo ph = visiblePhoto(p, viewer);
        List<Comment> list = store.commentsOf(ph.id);
        Paging pg = new Paging(p, list.size());
        StringBuilder sb = new StringBuilder("<comments><result" + attrs("photo_id", ph.id) + pg.attrs() + ">");
        for (Comment c : pg.slice(list)) {
            User a = store.users.get(c.author);
            sb.append("<comment").append(attrs("id", c.id, "author", c.author,
                    "authorname", a == null ? "" : a.nickname, "authoricon", a == null ? "" : icon(a),
                    "datecreate", c.datecreate)).append('>').append(esc(c.content)).append("</comment>");
        }
        return sb.append("</result></comments>").toString();
    }

    private String commentsAdd(Map<String, String> p) {
        User viewer = requireUser(p);
        Photo ph = visiblePhoto(p, viewer);
        String text = required(p, "comment_text");
        if (!store.allows(ph.comment, ph.owner, viewer.id)) throw denied();
        Comment c = new Comment();
        c.id = store.newCommentId();
        c.photo = ph.id;
        c.author = viewer.id;
        c.content = text;
        c.datecreate = store.now();
        c.order = store.newOrder();
        store.comments.put(c.id, c);
        Event e = store.addEvent("photo_comment", viewer.id);
        e.photo = ph.id;
        e.text = text;
        return "<photo" + attrs("id", ph.id) + "><comment" + attrs("id", c.id) + "/></photo>";
    }

    private String commentsEdit(Map<String, String> p) {
        User viewer = requireUser(p);
        Comment c = store.comments.get(required(p, "comment_id"));
        if (c == null) throw commentNotFound();
        String text = required(p, "comment_text");
        if (!c.author.equals(viewer.id)) throw denied();
        c.content = text;
        return "<ok/>";
    }

    private String commentsDelete(Map<String, String> p) {
        User viewer = requireUser(p);
        Comment c = store.comments.get(required(p, "comment_id"));
        if (c == null) throw commentNotFound();
        Photo ph = store.photos.get(c.photo);
        if (!c.author.equals(viewer.id) && (ph == null || !ph.owner.equals(viewer.id))) throw denied();
        store.comments.remove(c.id);
        return "<ok/>";
    }

    // ================================================================ photos

    private String getInfo(Map<String, String> p) {
        User viewer = viewer(p);
        Photo ph = visiblePhoto(p, viewer);
        User o = store.users.get(ph.owner);
        boolean own = viewer != null && viewer.id.equals(ph.owner);
        int fav = viewer != null && store.favs(ph.id).contains(viewer.id) ? 1 : 0;
        int canComment = viewer != null && store.allows(ph.comment, ph.owner, viewer.id) ? 1 : 0;
        int canAddMeta = viewer != null && (own || store.allows(ph.addmeta, ph.owner, viewer.id)) ? 1 : 0;
        return "<photo" + attrs("id", ph.id, "secret", ph.secret, "bucket", o.username, "key", ph.key,
                "host", host, "dir", DIR, "filename", ph.filename, "license", 0,
                "originalformat", ph.originalformat, "isfavorite", fav, "rotation", 0) + ">"
                + "<owner" + attrs("id", o.id, "username", o.username, "nickname", o.nickname, "icon", icon(o)) + "/>"
                + "<title>" + esc(ph.title) + "</title>"
                + "<description>" + esc(ph.description) + "</description>"
                + "<visibility" + attrs("ispublic", ph.view[0], "iscontacts", ph.view[1],
                        "isfriends", ph.view[2], "isfamily", ph.view[3]) + "/>"
                + "<dates" + attrs("posted", ph.posted) + "/>"
                + "<editability" + attrs("cancomment", canComment, "canaddmeta", canAddMeta) + "/>"
                + "<statistics" + attrs("comments", store.commentsOf(ph.id).size(), "views", ph.views,
                        "notes", ph.notes, "favorites", store.favs(ph.id).size()) + "/>"
                + "<urls><url type=\"photopage\">" + esc(pageUrl(ph, "original")) + "</url></urls>"
                + "</photo>";
    }

    private String setMeta(Map<String, String> p) {
        User viewer = requireUser(p);
        Photo ph = visiblePhoto(p, viewer);
        if (!p.containsKey("title")) throw missing();
        if (!ph.owner.equals(viewer.id)) throw denied();
        ph.title = p.get("title");
        ph.description = p.getOrDefault("description", "");
        return "<ok/>";
    }

    private String getContext(Map<String, String> p) {
        User viewer = viewer(p);
        Photo ph = visiblePhoto(p, viewer);
        List<Photo> stream = store.streamOf(ph.owner, id(viewer));
        int i = stream.indexOf(ph);
        String prev = i > 0 ? photoEl("prev", stream.get(i - 1)) : "<prev/>";
        String next = i + 1 < stream.size() ? photoEl("next", stream.get(i + 1)) : "<next/>";
        return "<context" + attrs("count", stream.size()) + ">" + prev + next + "</context>";
    }

    private String getContactsPhotos(Map<String, String> p) {
        User viewer = requireUser(p);
        boolean single = "1".equals(p.get("single_photo"));
        List<Photo> list = new ArrayList<>();
        Set<String> seenOwner = new HashSet<>();
        List<Photo> all = new ArrayList<>(store.photos.values());
        all.sort(StubStore.NEWEST_FIRST);
        Set<String> mine = store.rels(viewer.id).keySet();
        for (Photo ph : all) {
            if (!mine.contains(ph.owner) || !store.canSee(ph, viewer.id)) continue;
            if (single && !seenOwner.add(ph.owner)) continue;
            list.add(ph);
        }
        Paging pg = new Paging(p, list.size());
        StringBuilder sb = new StringBuilder("<photos><result" + pg.attrs() + ">");
        for (Photo ph : pg.slice(list)) sb.append(photoEl("photo", ph));
        return sb.append("</result></photos>").toString();
    }

    private String deletePhoto(Map<String, String> p) {
        User viewer = requireUser(p);
        Photo ph = visiblePhoto(p, viewer);
        if (!ph.owner.equals(viewer.id)) throw denied();
        store.deletePhoto(ph.id);
        return "<ok/>";
    }

    private static final String[] PERMS = {"view", "comment", "addmeta", "blogthis", "viewexif"};

    private static int[] perm(Photo ph, String name) {
        switch (name) {
            case "view": return ph.view;
            case "comment": return ph.comment;
            case "addmeta": return ph.addmeta;
            case "blogthis": return ph.blogthis;
            default: return ph.viewexif;
        }
    }

    private String getPerms(Map<String, String> p) {
        User viewer = requireUser(p);
        Photo ph = visiblePhoto(p, viewer);
        if (!ph.owner.equals(viewer.id)) throw denied();
        StringBuilder sb = new StringBuilder("<photo" + attrs("id", ph.id) + "><perms" + attrs("id", ph.id) + ">");
        for (String name : PERMS) {
            int[] v = perm(ph, name);
            sb.append('<').append(name).append(attrs("ispublic", v[0], "iscontact", v[1],
                    "isfriends", v[2], "isfamily", v[3])).append("/>");
        }
        return sb.append("</perms></photo>").toString();
    }

    private String setPerms(Map<String, String> p) {
        User viewer = requireUser(p);
        Photo ph = visiblePhoto(p, viewer);
        if (!ph.owner.equals(viewer.id)) throw denied();
        Map<String, int[]> parsed = new LinkedHashMap<>();
        for (String name : PERMS) {
            String v = p.get(name);
            if (v != null && !v.trim().isEmpty()) parsed.put(name, parsePerm(name, v));
        }
        for (Map.Entry<String, int[]> e : parsed.entrySet())
            System.arraycopy(e.getValue(), 0, perm(ph, e.getKey()), 0, 4);
        return "<ok/>";
    }

    /**
     * A perms value: "1" (public), "0" (owner only), or four digits in the order
     * ispublic, iscontact, isfriends, isfamily (e.g. "0110").
     */
    static int[] parsePerm(String name, String value) {
        String v = value.trim();
        int[] r = new int[4];
        if (v.equals("1")) { r[0] = 1; return r; }
        if (v.equals("0")) return r;
        if (!v.matches("[01]{4}")) throw new ApiError(96, "Invalid value for " + name);
        for (int i = 0; i < 4; i++) r[i] = v.charAt(i) - '0';
        return r;
    }

    private String getSizes(Map<String, String> p) {
        User viewer = viewer(p);
        Photo ph = visiblePhoto(p, viewer);
        StringBuilder sb = new StringBuilder("<sizes" + attrs("canblog", 1, "canprint", 1, "candownload", 1) + ">");
        for (String label : StubImages.LABELS) {
            int[] d = StubImages.dims(label, ph.width, ph.height);
            sb.append("<size").append(attrs("label", label, "width", d[0], "height", d[1],
                    "source", imageUrl(ph, label), "url", pageUrl(ph, label))).append("/>");
        }
        return sb.append("</sizes>").toString();
    }

    // ================================================================ timeline

    private String getTimeline(Map<String, String> p) {
        User viewer = requireUser(p);
        int count = intParam(p, "count", 15);
        if (count <= 0) count = 15;
        long seq = longParam(p, "seq", 0);
        String type = p.getOrDefault("type", "").trim();
        boolean anyType = true;
        for (String t : StubStore.EVENT_TYPES) if (t.equals(type)) anyType = false;
        Set<String> mine = store.rels(viewer.id).keySet();
        List<Event> sorted = new ArrayList<>(store.events);
        sorted.sort(Comparator.comparingLong((Event e) -> e.seq).reversed());
        StringBuilder items = new StringBuilder();
        long big = -1, small = -1;
        int n = 0;
        for (Event e : sorted) {
            if (n >= count) break;
            if (seq > 0 && e.seq >= seq) continue;
            if (!mine.contains(e.user) || !store.users.containsKey(e.user)) continue;
            if (!anyType && !e.type.equals(type)) continue;
            String el = eventEl(e, viewer);
            if (el == null) continue;
            items.append(el);
            if (big < 0) big = e.seq;
            small = e.seq;
            n++;
        }
        if (n == 0) big = small = seq;
        return "<events" + attrs("bigseq", big, "smallseq", small, "count", n) + ">" + items + "</events>";
    }

    /** One event as the viewer sees it, or null when nothing of it is left for the viewer. */
    private String eventEl(Event e, User viewer) {
        StringBuilder sb = new StringBuilder();
        switch (e.type) {
            case "add_contact": {
                LinkedHashMap<String, Rel> rels = store.rels(e.user);
                for (String cid : e.contacts) {
                    User c = store.users.get(cid);
                    if (c == null) continue;
                    Rel r = rels.get(cid);
                    sb.append(contactEl(c, r == null ? 0 : r.friend, r == null ? 0 : r.family));
                }
                if (sb.length() == 0) return null;
                break;
            }
            case "album_favorite":
            case "album_comment": {
                Album a = store.albums.get(e.album);
                if (a == null) return null;
                sb.append(albumEl(a, viewer));
                if (e.type.equals("album_comment")) sb.append("<comment>").append(esc(e.text)).append("</comment>");
                break;
            }
            case "photo_upload":
            case "photo_favorite": {
                int shown = 0;
                for (String pid : e.photos) {
                    Photo ph = store.photos.get(pid);
                    if (!store.canSee(ph, viewer.id) || shown == 3) continue;
                    sb.append(photoEl("photo", ph));
                    shown++;
                }
                if (shown == 0) return null;
                break;
            }
            case "photo_comment":
            case "photo_note": {
                Photo ph = store.photos.get(e.photo);
                if (!store.canSee(ph, viewer.id)) return null;
                sb.append(photoEl("photo", ph));
                String tag = e.type.equals("photo_comment") ? "comment" : "note";
                sb.append('<').append(tag).append('>').append(esc(e.text)).append("</").append(tag).append('>');
                break;
            }
            case "update_status":
                sb.append("<status>").append(esc(e.text)).append("</status>");
                break;
            default:
                return null;
        }
        Object[] a = e.type.equals("photo_upload")
                ? new Object[] {"seq", e.seq, "type", e.type, "time", e.time, "count", e.count}
                : new Object[] {"seq", e.seq, "type", e.type, "time", e.time};
        return "<event" + attrs(a) + ">" + userEl(store.users.get(e.user)) + sb + "</event>";
    }

    // ================================================================ contacts, people, favorites

    private String contactsGetList(Map<String, String> p) {
        User viewer = requireUser(p);
        return contactList(p, store.rels(viewer.id), true);
    }

    private String contactsGetPublicList(Map<String, String> p) {
        User viewer = viewer(p);
        User u = userParam(p, viewer);
        return contactList(p, store.rels(u.id), viewer != null && viewer.id.equals(u.id));
    }

    private String contactList(Map<String, String> p, LinkedHashMap<String, Rel> rels, boolean flags) {
        List<User> list = new ArrayList<>();
        for (String id : rels.keySet()) if (store.users.containsKey(id)) list.add(store.users.get(id));
        Paging pg = new Paging(p, list.size());
        StringBuilder sb = new StringBuilder("<contacts" + pg.attrs() + ">");
        for (User c : pg.slice(list)) {
            Rel r = rels.get(c.id);
            sb.append(contactEl(c, flags ? r.friend : 0, flags ? r.family : 0));
        }
        return sb.append("</contacts>").toString();
    }

    private String contactsGetContact(Map<String, String> p) {
        User viewer = requireUser(p);
        User u = store.users.get(required(p, "user_id"));
        if (u == null) throw userNotFound();
        Rel r = store.rels(viewer.id).get(u.id);
        int n = r == null ? 0 : 1;
        return "<contacts" + attrs("page", 1, "pages", n, "perpage", 1, "total", n) + ">"
                + (r == null ? "" : contactEl(u, r.friend, r.family)) + "</contacts>";
    }

    private String contactsAdd(Map<String, String> p) {
        User viewer = requireUser(p);
        User u = store.users.get(required(p, "user_id"));
        if (u == null) throw userNotFound();
        if (u.id.equals(viewer.id)) throw denied();
        int friend = flag(p.get("friend")), family = flag(p.get("family"));
        LinkedHashMap<String, Rel> rels = store.rels(viewer.id);
        Rel r = rels.get(u.id);
        if (r == null) {
            rels.put(u.id, new Rel(friend, family));
            store.addEvent("add_contact", viewer.id).contacts.add(u.id);
        } else {
            r.friend = friend;
            r.family = family;
        }
        return contactEl(u, friend, family);
    }

    private String contactsRemove(Map<String, String> p) {
        User viewer = requireUser(p);
        User u = store.users.get(required(p, "user_id"));
        if (u == null) throw userNotFound();
        store.rels(viewer.id).remove(u.id);
        return "<ok/>";
    }

    private String peopleGetPhotos(Map<String, String> p) {
        User viewer = viewer(p);
        User u = userParam(p, viewer);
        List<Photo> list = store.streamOf(u.id, id(viewer));
        Paging pg = new Paging(p, list.size());
        StringBuilder sb = new StringBuilder("<photos" + pg.attrs() + ">");
        for (Photo ph : pg.slice(list)) sb.append(photoEl("photo", ph));
        return sb.append("</photos>").toString();
    }

    private String peopleGetInfo(Map<String, String> p) {
        return userEl(userParam(p, viewer(p)));
    }

    private String favorite(Map<String, String> p, boolean add) {
        User viewer = requireUser(p);
        Photo ph = visiblePhoto(p, viewer);
        if (add) {
            if (store.favs(ph.id).add(viewer.id)) store.addEvent("photo_favorite", viewer.id).photos.add(ph.id);
        } else {
            store.favs(ph.id).remove(viewer.id);
        }
        return "<ok/>";
    }

    // ================================================================ upload

    private String doUpload(Map<String, String> p, String fileName, byte[] data) {
        User viewer = requireUser(p);
        if (data == null) throw missing();
        Album album = null;
        String albumId = p.get("album_id");
        if (albumId != null && !albumId.trim().isEmpty() && !albumId.trim().equals("0")) {
            album = store.albums.get(albumId.trim());
            if (album == null) throw albumNotFound();
            if (!album.owner.equals(viewer.id)) throw denied();
        }
        Photo ph = new Photo();
        ph.id = store.newPhotoId(viewer.id);
        ph.owner = viewer.id;
        ph.posted = store.now();
        String name = fileName == null || fileName.isEmpty() ? "photo.jpg" : fileName;
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        String title = p.get("title");
        ph.title = title == null || title.isEmpty() ? name : title;
        ph.description = p.getOrDefault("description", "");
        if (p.containsKey("is_public") && !"1".equals(p.get("is_public").trim())) {
            ph.view = new int[] {0, flag(p.get("is_contact")), flag(p.get("is_friend")), flag(p.get("is_family"))};
        }
        ph.data = data;
        ph.contentType = StubImages.contentType(data);
        java.awt.image.BufferedImage img = StubImages.read(data);
        if (img != null) {
            ph.width = img.getWidth();
            ph.height = img.getHeight();
        }
        String fmt = StubImages.formatOf(data);
        int dot = name.lastIndexOf('.');
        String ext = fmt != null ? (fmt.equals("jpeg") ? "jpg" : fmt)
                : dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : "jpg";
        ph.originalformat = ext;
        ph.filename = ph.id.substring(ph.id.indexOf('-') + 1) + "." + ext;
        store.addPhoto(ph);
        if (album != null) album.photos.add(ph.id);
        Event e = store.addEvent("photo_upload", viewer.id);
        e.photos.add(ph.id);
        e.count = 1;
        return "<photoid>" + esc(ph.id) + "</photoid>";
    }

    // ================================================================ images (for the server)

    /** The photo with this key (bucket/key path of the image URLs), or null. */
    synchronized Photo photoByKey(String key) { return store.photosByKey.get(key); }

    synchronized User user(String id) { return store.users.get(id); }

    /** The first photo of an album (for its cover), or null. */
    synchronized Photo coverOf(String albumId) {
        Album a = store.albums.get(albumId);
        if (a == null) return null;
        for (String id : a.photos) if (store.photos.containsKey(id)) return store.photos.get(id);
        return null;
    }

    synchronized boolean albumExists(String albumId) { return store.albums.containsKey(albumId); }

    synchronized Photo photo(String id) { return store.photos.get(id); }

    // ================================================================ shared pieces

    String icon(User u) { return base + "/icons/" + u.id + ".png"; }

    String imageUrl(Photo ph, String label) {
        User o = store.users.get(ph.owner);
        return "http://" + host + "/" + DIR + "/" + o.username + "/" + ph.key + "/" + label + "/" + ph.filename;
    }

    String pageUrl(Photo ph, String label) { return base + "/photo/" + ph.id + "/" + label + "/"; }

    private String photoEl(String tag, Photo ph) {
        User o = store.users.get(ph.owner);
        return "<" + tag + attrs("id", ph.id, "owner", o.id, "ownername", o.username, "ownernick", o.nickname,
                "title", ph.title, "bucket", o.username, "key", ph.key, "host", host, "dir", DIR,
                "filename", ph.filename, "posted", ph.posted, "secret", ph.secret) + "/>";
    }

    private String userEl(User u) {
        return "<user" + attrs("id", u.id, "username", u.username, "nickname", u.nickname, "icon", icon(u)) + "/>";
    }

    private String contactEl(User u, int friend, int family) {
        return "<contact" + attrs("id", u.id, "username", u.username, "nickname", u.nickname, "icon", icon(u),
                "friend", friend, "family", family) + "/>";
    }

    private String albumEl(Album a, User viewer) {
        User o = store.users.get(a.owner);
        return "<album" + attrs("id", a.id, "owner", o.id, "ownername", o.username, "ownernick", o.nickname,
                "photos", albumPhotos(a, viewer).size(), "cover", base + "/covers/" + a.id + ".png") + ">"
                + "<title>" + esc(a.title) + "</title><description>" + esc(a.description) + "</description></album>";
    }

    /** The token's user, or null (no token or unknown token: public data only). */
    private User viewer(Map<String, String> p) { return store.userOfToken(p.get("auth_token")); }

    private User requireUser(Map<String, String> p) {
        User u = viewer(p);
        if (u == null) throw badToken();
        return u;
    }

    private static String id(User u) { return u == null ? null : u.id; }

    /** user_id, or the caller when it is absent. */
    private User userParam(Map<String, String> p, User viewer) {
        String id = p.get("user_id");
        if (id == null || id.trim().isEmpty()) {
            if (viewer == null) throw missing();
            return viewer;
        }
        User u = store.users.get(id.trim());
        if (u == null) u = store.userByName(id.trim());
        if (u == null) throw userNotFound();
        return u;
    }

    private Photo visiblePhoto(Map<String, String> p, User viewer) {
        Photo ph = store.photos.get(required(p, "photo_id"));
        if (!store.canSee(ph, id(viewer))) throw photoNotFound();
        return ph;
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw missing();
        return v.trim();
    }

    private static int flag(String v) {
        return v != null && (v.trim().equals("1") || v.trim().equalsIgnoreCase("true")) ? 1 : 0;
    }

    static int intParam(Map<String, String> p, String name, int def) {
        try {
            return Integer.parseInt(p.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static long longParam(Map<String, String> p, String name, long def) {
        try {
            return Long.parseLong(p.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** page / per_page of a list: defaults 1 and 10; pages = ceil(total/perpage), 0 when empty. */
    static final class Paging {
        final int page, perpage, total, pages;

        Paging(Map<String, String> p, int total) {
            int pg = intParam(p, "page", 1);
            int per = intParam(p, "per_page", 10);
            this.page = pg <= 0 ? 1 : pg;
            this.perpage = per <= 0 ? 10 : per;
            this.total = total;
            this.pages = total == 0 ? 0 : (total + perpage - 1) / perpage;
        }

        <T> List<T> slice(List<T> all) {
            long from = (long) (page - 1) * perpage;
            if (from >= all.size()) return new ArrayList<>();
            return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + perpage)));
        }

        String attrs() { return StubApi.attrs("page", page, "pages", pages, "perpage", perpage, "total", total); }
    }

    static String attrs(Object... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2)
            sb.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
        return sb.toString();
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default:
                    if (c < 0x20 || c == 0xFFFE || c == 0xFFFF) continue; // not allowed in XML 1.0
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
