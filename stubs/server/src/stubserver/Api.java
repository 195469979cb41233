/*
 * Part of the replacement for the real file-sharing server, for tests and tries on this machine
 * (see stubs/server/README.md). This file: the REST calls under /rest and the few web pages,
 * answered from the state in Store. JSON bodies are single-line with Content-Type exactly
 * application/json; every href is server-relative, starts with "/" and has no "/rest" prefix.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubserver.Store.ApiError;
import stubserver.Store.Device;
import stubserver.Store.Node;
import stubserver.Store.Principal;
import stubserver.Store.Reply;
import stubserver.Store.Share;
import stubserver.Store.Tombstone;

final class Api {

    /** A request as the handlers see it. */
    static final class Request {
        String method;
        String path;            // below /rest, e.g. "/binders/-100/library_files"
        String rawQuery;        // may be null
        Map<String, List<String>> query = new LinkedHashMap<>();
        String contentType;
        byte[] body = new byte[0];
        String ifModifiedSince;
        Principal user;

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        int qInt(String name, int dflt) {
            String v = q(name);
            try {
                return v == null || v.isEmpty() ? dflt : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        boolean isJson() {
            return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("application/json");
        }

        boolean isForm() {
            return contentType != null
                    && contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
        }

        Map<String, Object> json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new LinkedHashMap<>();
            }
            try {
                Map<String, Object> m = Json.asObject(Json.parse(text));
                if (m == null) {
                    throw new ApiError(400, "BAD_INPUT", "A JSON object was expected.");
                }
                return m;
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "BAD_INPUT", "Malformed JSON: " + e.getMessage());
            }
        }

        Map<String, List<String>> form() {
            return parseQuery(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** A response: status, content type, body bytes and extra headers. */
    static final class Response {
        int status = 200;
        String contentType;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Response json(int status, Object value) {
            Response r = new Response();
            r.status = status;
            r.contentType = "application/json";
            r.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response empty(int status) {
            Response r = new Response();
            r.status = status;
            return r;
        }

        static Response bytes(String type, byte[] data) {
            Response r = new Response();
            r.contentType = type;
            r.body = data;
            return r;
        }

        static Response html(int status, String html) {
            Response r = bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            r.status = status;
            return r;
        }
    }

    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final Store store;
    private final StubServer server;

    Api(Store store, StubServer server) {
        this.store = store;
        this.server = server;
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    static String time(Instant t) {
        return t == null ? null : t.toString();
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ApiError(404, "ENTRY_NOT_FOUND", "No such item: " + s);
        }
    }

    private static ApiError notFound() {
        return new ApiError(404, "BAD_INPUT", "No such resource.");
    }

    private static ApiError badMethod() {
        return new ApiError(405, "BAD_INPUT", "Method not allowed.");
    }

    // =================================================================================
    // Routing
    // =================================================================================

    Response handle(Request rq) {
        String[] seg = rq.path.isEmpty() || rq.path.equals("/") ? new String[0] : rq.path.substring(1).split("/");
        Principal u = rq.user;
        if (seg.length == 0) {
            return Response.json(200, rootDocument());
        }
        switch (seg[0]) {
            case "self":
                if (seg.length == 1) {
                    return Response.json(200, selfDocument(u));
                }
                if (seg.length == 2 && seg[1].equals("mobile_devices")) {
                    return devices(rq);
                }
                throw notFound();
            case "release_info":
                return Response.json(200, releaseInfo());
            case "zone_config":
                return Response.json(200, zoneConfig());
            case "items":
                return itemsById(rq);
            case "whats_new":
                return whatsNew(rq, null, true);
            case "search":
                if (seg.length == 1) {
                    return search(rq, null);
                }
                if (seg.length == 2 && (seg[1].equals("keyword") || seg[1].equals("name"))) {
                    return principalSearch(rq, rq.q(seg[1]));
                }
                throw notFound();
            case "principals":
                return principals(rq, seg);
            case "binders":
                return binders(rq, seg);
            case "files":
                return files(rq, seg);
            case "entries":
                return entries(rq, seg);
            case "shares":
                return shares(rq, seg);
            case "mobile_devices":
                return device(rq, seg);
            case "branding":
                return branding(rq);
            default:
                throw notFound();
        }
    }

    // =================================================================================
    // Bootstrap documents
    // =================================================================================

    private static Map<String, Object> link(String rel, String href) {
        return Json.obj("rel", rel, "href", href);
    }

    Map<String, Object> rootDocument() {
        return Json.obj(
                "links", Json.arr(
                        link("self", "/self"),
                        link("release_info", "/release_info"),
                        link("zone_config", "/zone_config"),
                        link("search", "/search"),
                        link("keyword_search", "/search/keyword"),
                        link("name_search", "/search/name"),
                        link("items", "/items"),
                        link("whats_new", "/whats_new"),
                        link("users", "/principals"),
                        link("share_recipients", "/principals"),
                        link("principals", "/principals")));
    }

    Map<String, Object> selfDocument(Principal u) {
        Map<String, Object> appConfig = Json.obj(
                "enabled", true,
                "sync_interval", 15,
                "force_pin_code", server.forcePinCode(),
                "allow_cached_password", true,
                "allow_cached_content", true,
                "allow_cut_copy", true,
                "allow_rooted_devices", true,
                "allow_screen_capture", true,
                "allowed_open_in_apps", "all",
                "android_app_whitelist", Json.arr());
        appConfig.put("allowed_open_in_apps", server.openInApps());
        appConfig.put("android_app_whitelist", new ArrayList<Object>(server.openInWhiteList()));
        if (server.brandingDir() != null) {
            appConfig.put("branding", Json.arr(Json.obj("name", "android", "href", "/branding/android")));
        }
        Map<String, Object> doc = principalJson(u);
        doc.put("links", Json.arr(
                link("my_files", "/binders/" + Store.MY_FILES),
                link("shared_with_me", "/binders/" + Store.SHARED_WITH_ME),
                link("shared_by_me", "/binders/" + Store.SHARED_BY_ME),
                link("net_folders", "/binders/" + Store.NET_FOLDERS),
                link("public_shares", "/binders/" + Store.PUBLIC),
                link("mobile_devices", "/self/mobile_devices")));
        doc.put("mobile_app_config", appConfig);
        return doc;
    }

    Map<String, Object> releaseInfo() {
        // The product and build numbers here are fixed, and the build date is the time this stub
        // started, where a real server reports its own build.
        String started = time(server.startTime());
        // No advanced licence is claimed, so what the client gates on it stays gated.
        return Json.obj(
                "appliance_build_number", 1,
                "product_version", "4.0.0",
                "content_version", "4.0.0",
                "advanced_license", false,
                "build_date", started,
                "product_name", server.productName(),
                "licensed_edition", false,
                "build_number", 1,
                "appliance_version", server.applianceVersion(),
                "rest_api_revision", 1,
                "server_start_time", started);
    }

    Map<String, Object> zoneConfig() {
        return Json.obj(
                "allow_commenting", server.commentingAllowed(),
                "allow_sharing_with_ldap_groups", false,
                "loolEnabled", server.loolEnabled(),
                "web_access", true,
                "allow_cached_content", true,
                "allow_cached_password", true,
                "allow_cut_copy", true,
                "allowed_open_in_apps", "all");
    }

    // =================================================================================
    // Entity shapes
    // =================================================================================

    Map<String, Object> principalRef(Principal p) {
        return Json.obj("id", p.id, "href", "/principals/" + p.id);
    }

    Map<String, Object> principalJson(Principal p) {
        Map<String, Object> m = Json.obj(
                "id", p.id,
                "entity_type", p.type,
                "href", "/principals/" + p.id,
                "name", p.name,
                "title", p.title,
                "first_name", "user".equals(p.type) ? p.title : "",
                "last_name", "",
                "email_address", p.email,
                "avatar", Json.obj("links", Json.arr(link("thumbnail", "/principals/" + p.id + "/avatar"))),
                "modification", Json.obj("date", time(p.modified)));
        return m;
    }

    private Map<String, Object> stamp(Instant when, Principal who) {
        return Json.obj("date", time(when), "principal", principalRef(who));
    }

    private static String virtualTitle(long id) {
        if (id == Store.MY_FILES) {
            return "My Files";
        } else if (id == Store.SHARED_WITH_ME) {
            return "Shared with Me";
        } else if (id == Store.SHARED_BY_ME) {
            return "Shared by Me";
        } else if (id == Store.NET_FOLDERS) {
            return "Net Folders";
        }
        return "Public";
    }

    /** The path of a folder as u sees it, e.g. "/My Files/Docs" or "/Shared with Me/Team". */
    String viewPath(Principal u, Node folder) {
        if (store.inNetFolder(folder)) {
            StringBuilder sb = new StringBuilder();
            for (Node a = folder; a != null; a = a.parent) {
                sb.insert(0, "/" + a.name);
            }
            return "/Net Folders" + sb;
        }
        if (folder.owner == u) {
            StringBuilder sb = new StringBuilder();
            for (Node a = folder; a != null && !a.root; a = a.parent) {
                sb.insert(0, "/" + a.name);
            }
            return "/My Files" + sb;
        }
        // Below the highest folder that u can reach through a share.
        Node top = folder;
        for (Node a = folder; a != null; a = a.parent) {
            if (store.role(u, a) != null) {
                top = a;
            }
        }
        Share s = store.grantingShare(u, top);
        String base = s != null && "public".equals(s.recipientType) ? "/Public" : "/Shared with Me";
        StringBuilder sb = new StringBuilder();
        for (Node a = folder; a != null && a != top.parent; a = a.parent) {
            sb.insert(0, "/" + a.name);
        }
        return base + sb;
    }

    /** The parent of n as u sees it: its id (or a collection pseudo-id) and its path. */
    Map<String, Object> viewParent(Principal u, Node n) {
        Node p = n.parent;
        if (p == null) {
            return store.inNetFolder(n) ? Json.obj("id", Store.NET_FOLDERS, "path", "/Net Folders",
                    "href", "/binders/" + Store.NET_FOLDERS) : null;
        }
        if (n.owner == u) {
            return Json.obj("id", p.root ? Store.MY_FILES : p.id, "path", viewPath(u, p),
                    "href", "/binders/" + (p.root ? Store.MY_FILES : p.id));
        }
        if (store.role(u, p) == null) {
            Share s = store.grantingShare(u, n);
            long id = s != null && "public".equals(s.recipientType) ? Store.PUBLIC : Store.SHARED_WITH_ME;
            return Json.obj("id", id, "path", "/" + virtualTitle(id), "href", "/binders/" + id);
        }
        return Json.obj("id", p.id, "path", viewPath(u, p), "href", "/binders/" + p.id);
    }

    Map<String, Object> accessJson(Principal u, Node n) {
        String role = store.role(u, n);
        boolean[] r = store.sharingRights(u, n);
        if (n.root) {
            r = new boolean[4];
        }
        return Json.obj("role", role == null ? "NONE" : role,
                "sharing", Json.obj("external", r[0], "internal", r[1], "public", r[2], "public_link", r[3],
                        "grant_reshare", r[0] || r[1] || r[2] || r[3], "max_role", role == null ? "NONE" : role));
    }

    private static Map<String, Object> noAccess() {
        return Json.obj("role", Store.VIEWER, "sharing", Json.obj("external", false, "internal", false,
                "public", false, "public_link", false, "grant_reshare", false, "max_role", "NONE"));
    }

    private List<Object> binderLinks(String base, boolean real) {
        List<Object> links = Json.arr(
                link("child_library_folders", base + "/library_folders"),
                link("child_library_files", base + "/library_files"),
                link("child_library_entities", base + "/library_entities"),
                link("library_children", base + "/library_children"),
                link("library_changes", base + "/library_changes"),
                link("recent_activity", base + "/recent_activity"));
        if (real) {
            links.add(link("ancestry", base + "/ancestry"));
            links.add(link("shares", base + "/shares"));
            links.add(link("title", base + "/title"));
            links.add(link("parent_binder", base + "/parent_binder"));
            links.add(link("access", base + "/access"));
        }
        return links;
    }

    /** A collection root that has no folder behind it (Shared with Me and the others). */
    Map<String, Object> virtualBinder(long id) {
        String base = "/binders/" + id;
        return Json.obj("doc_type", "binder", "href", base, "title", virtualTitle(id),
                "path", "/" + virtualTitle(id), "mirrored", false, "allow_mobile_sync", true,
                "links", binderLinks(base, false), "access", noAccess());
    }

    Map<String, Object> binderJson(Principal u, Node n) {
        if (n.root) {
            String base = "/binders/" + Store.MY_FILES;
            // The root carries no id: the client numbers it -100 itself.
            Map<String, Object> m = Json.obj("doc_type", "binder", "href", base, "title", "My Files",
                    "path", "/My Files", "mirrored", false, "allow_mobile_sync", true,
                    "links", binderLinks(base, false), "access", accessJson(u, n));
            m.put("creation", stamp(n.created, n.creator));
            m.put("modification", stamp(n.modified, n.modifier));
            return m;
        }
        String base = "/binders/" + n.id;
        Map<String, Object> m = Json.obj("doc_type", "binder", "id", n.id, "href", base, "title", n.name,
                "path", viewPath(u, n));
        Map<String, Object> parent = viewParent(u, n);
        if (parent != null) {
            m.put("parent_binder", parent);
        }
        m.put("mirrored", store.inNetFolder(n));
        m.put("allow_mobile_sync", true);
        m.put("links", binderLinks(base, true));
        m.put("access", accessJson(u, n));
        addShares(u, n, m);
        m.put("creation", stamp(n.created, n.creator));
        m.put("modification", stamp(n.modified, n.modifier));
        return m;
    }

    private List<Object> fileLinks(Node n) {
        String f = "/files/" + n.id;
        return Json.arr(
                link("content", f + "/content"),
                link("name", f + "/name"),
                link("parent_folder", f + "/parent_folder"),
                link("metadata", f + "/metadata"),
                link("ancestry", f + "/ancestry"),
                link("shares", "/entries/" + n.id + "/shares"),
                link("access", f + "/access"));
    }

    Map<String, Object> fileJson(Principal u, Node n) {
        Map<String, Object> m = Json.obj("doc_type", "file", "id", n.id, "href", "/files/" + n.id,
                "name", n.name, "length", (long) n.data.length, "version_number", n.version, "md5", n.md5,
                "owning_entity", Json.obj("id", n.id, "href", "/entries/" + n.id),
                "parent_binder", viewParent(u, n),
                "links", fileLinks(n),
                "access", accessJson(u, n));
        addShares(u, n, m);
        m.put("creation", stamp(n.created, n.creator));
        m.put("modification", stamp(n.modified, n.modifier));
        return m;
    }

    Map<String, Object> itemJson(Principal u, Node n) {
        return n.folder ? binderJson(u, n) : fileJson(u, n);
    }

    private void addShares(Principal u, Node n, Map<String, Object> m) {
        List<Share> list = store.sharesOf(u, n);
        if (!list.isEmpty()) {
            List<Object> arr = new ArrayList<>();
            for (Share s : list) {
                arr.add(shareJson(s));
            }
            m.put("shares", arr);
        }
    }

    /** A file as an entry: the target of owning_entity.href and the what's-new items. */
    Map<String, Object> entryJson(Principal u, Node n) {
        List<Object> links = fileLinks(n);
        links.add(link("reply_tree", "/entries/" + n.id + "/reply_tree"));
        links.add(link("replies", "/entries/" + n.id + "/replies"));
        Map<String, Object> m = Json.obj("doc_type", "entry", "entry_type", "file", "id", n.id,
                "href", "/entries/" + n.id, "title", n.name, "md5", n.md5,
                "total_reply_count", store.replyCount(n),
                "parent_binder", viewParent(u, n),
                "links", links,
                "attachments", Json.arr(fileJson(u, n)),
                "creation", stamp(n.created, n.creator),
                "modification", stamp(n.modified, n.modifier));
        return m;
    }

    Map<String, Object> replyJson(Principal u, Reply r) {
        Map<String, Object> m = Json.obj("doc_type", "entry", "entry_type", "reply", "id", r.id,
                "href", "/entries/" + r.id, "title", r.title,
                "description", Json.obj("text", r.text, "format", 2),
                "top_entry", Json.obj("id", r.file.id, "href", "/entries/" + r.file.id),
                "parent_entry", r.parent == null
                        ? Json.obj("id", r.file.id, "href", "/entries/" + r.file.id)
                        : Json.obj("id", r.parent.id, "href", "/entries/" + r.parent.id),
                "parent_binder", viewParent(u, r.file),
                "total_reply_count", r.children.size(),
                "links", Json.arr(link("replies", "/entries/" + r.id + "/replies"),
                        link("reply_tree", "/entries/" + r.id + "/reply_tree")),
                "creation", stamp(r.created, r.author),
                "modification", stamp(r.modified, r.author));
        return m;
    }

    Map<String, Object> shareJson(Share s) {
        Map<String, Object> recipient = Json.obj("type", s.recipientType);
        if (s.recipient != null) {
            recipient.put("id", s.recipient.id);
            recipient.put("href", "/principals/" + s.recipient.id);
        }
        if (s.email != null) {
            recipient.put("email", s.email);
        } else if (s.recipient != null) {
            recipient.put("email", s.recipient.email);
        }
        Map<String, Object> m = Json.obj("id", s.id, "href", "/shares/" + s.id,
                "shared_entity", Json.obj("id", s.item.id,
                        "href", s.item.folder ? "/binders/" + s.item.id : "/entries/" + s.item.id),
                "sharing_date", time(s.date),
                "access", Json.obj("role", s.role, "sharing", Json.obj("external", s.external,
                        "internal", s.internal, "public", s.publicShare, "public_link", s.publicLink)),
                "recipient", recipient,
                "sharer", principalRef(s.sharer),
                "comment", s.comment);
        if (s.daysToExpire != null) {
            m.put("days_to_expire", s.daysToExpire);
        }
        if (s.expiration != null) {
            m.put("expiration", time(s.expiration));
        }
        if (s.token != null) {
            String base = server.baseUrl() + "/link/" + s.token;
            m.put("permalinks", Json.arr(link("download", base + "/download"), link("view", base + "/view")));
        }
        m.put("share_access_notification_url", server.baseUrl() + "/report/" + s.item.id);
        return m;
    }

    Map<String, Object> deviceJson(Device d) {
        return Json.obj("id", d.id, "href", "/mobile_devices/" + d.id, "description", d.description,
                "last_login", time(d.lastLogin), "last_wipe", time(d.lastWipe),
                "wipe_scheduled", d.wipeScheduled);
    }

    private static Map<String, Object> list(List<Object> items, int total) {
        return Json.obj("total", total, "items", items);
    }

    // =================================================================================
    // Folders (binders)
    // =================================================================================

    private Response binders(Request rq, String[] seg) {
        Principal u = rq.user;
        if (seg.length < 2) {
            throw notFound();
        }
        long id = parseId(seg[1]);
        boolean virtual = id <= Store.SHARED_WITH_ME && id >= Store.PUBLIC;
        Node folder = store.folder(u, id);
        String rel = seg.length > 2 ? seg[2] : "";
        if (seg.length > 3) {
            throw notFound();
        }
        switch (rel) {
            case "":
                if (rq.method.equals("GET")) {
                    return Response.json(200, virtual ? virtualBinder(id) : binderJson(u, folder));
                }
                if (rq.method.equals("DELETE")) {
                    if (virtual) {
                        throw new ApiError(403, "ACCESS_DENIED", "A collection cannot be deleted.");
                    }
                    store.delete(u, folder);
                    return Response.empty(204);
                }
                throw badMethod();
            case "library_folders":
                if (rq.method.equals("GET")) {
                    return listing(rq, id, folder, 1);
                }
                if (rq.method.equals("POST")) {
                    if (rq.isForm()) {
                        Map<String, List<String>> form = rq.form();
                        Node src = store.item(u, parseId(first(form, "source_id")));
                        if (!src.folder) {
                            throw new ApiError(400, "BAD_INPUT", "The source is not a folder.");
                        }
                        return Response.json(200, binderJson(u, store.copy(u, src, folder, first(form, "title"))));
                    }
                    Map<String, Object> body = rq.json();
                    return Response.json(200, binderJson(u, store.createFolder(u, folder, Json.str(body, "title"))));
                }
                throw badMethod();
            case "library_files":
                if (rq.method.equals("GET")) {
                    return listing(rq, id, folder, 2);
                }
                if (rq.method.equals("POST")) {
                    if (rq.q("file_name") != null) {
                        Node n = store.upload(u, folder, rq.q("file_name"), rq.body, rq.q("md5"));
                        return Response.json(200, fileJson(u, n));
                    }
                    Map<String, List<String>> form = rq.form();
                    Node src = store.file(u, parseId(first(form, "source_id")));
                    return Response.json(200, fileJson(u, store.copy(u, src, folder, first(form, "file_name"))));
                }
                throw badMethod();
            case "library_children":
                requireGet(rq);
                return listing(rq, id, folder, 3);
            case "library_entities":
                requireGet(rq);
                return search(rq, id);
            case "library_changes":
                requireGet(rq);
                return changes(rq, id, folder);
            case "recent_activity":
                requireGet(rq);
                return whatsNew(rq, id, false);
            case "ancestry":
                requireGet(rq);
                return ancestry(u, realFolder(folder));
            case "access":
                requireGet(rq);
                return Response.json(200, accessJson(u, realFolder(folder)));
            case "shares":
                return itemShares(rq, realFolder(folder));
            case "title": {
                requirePost(rq);
                String title = first(rq.form(), "title");
                return Response.json(200, binderJson(u, store.rename(u, realFolder(folder), title)));
            }
            case "parent_binder": {
                requirePost(rq);
                long dest = parseId(first(rq.form(), "binder_id"));
                return Response.json(200, binderJson(u, store.move(u, realFolder(folder), store.folder(u, dest))));
            }
            default:
                throw notFound();
        }
    }

    private static Node realFolder(Node folder) {
        if (folder == null) {
            throw new ApiError(404, "BINDER_NOT_FOUND", "Not available for a collection.");
        }
        return folder;
    }

    private static void requireGet(Request rq) {
        if (!rq.method.equals("GET")) {
            throw badMethod();
        }
    }

    private static void requirePost(Request rq) {
        if (!rq.method.equals("POST")) {
            throw badMethod();
        }
    }

    private static String first(Map<String, List<String>> m, String key) {
        List<String> v = m.get(key);
        if (v == null || v.isEmpty()) {
            throw new ApiError(400, "BAD_INPUT", "Missing parameter " + key + ".");
        }
        return v.get(0);
    }

    /** A page of a folder's children; kind 1 = folders, 2 = files, 3 = both. */
    private Response listing(Request rq, long id, Node folder, int kind) {
        Principal u = rq.user;
        Instant lastModified = folder != null ? folder.listModified : null;
        if (lastModified != null && rq.ifModifiedSince != null) {
            Instant since = parseHttpDate(rq.ifModifiedSince);
            if (since != null && !lastModified.isAfter(since)) {
                Response r = Response.empty(304);
                r.headers.put("Last-Modified", HTTP_DATE.format(lastModified));
                return r;
            }
        }
        List<Node> all = new ArrayList<>();
        for (Node n : store.children(u, id)) {
            if ((kind & (n.folder ? 1 : 2)) != 0) {
                all.add(n);
            }
        }
        List<Object> items = new ArrayList<>();
        for (Node n : Store.page(all, rq.qInt("first", 0), rq.qInt("count", 100))) {
            Map<String, Object> m = itemJson(u, n);
            Map<String, Object> parent = Json.asObject(m.get("parent_binder"));
            if ((id == Store.SHARED_WITH_ME || id == Store.PUBLIC) && parent != null
                    && Json.num(parent, "id") != null && Json.num(parent, "id") < 0) {
                // A shared item sits right below the collection it is listed in.
                m.put("parent_binder", Json.obj("id", id, "path", "/" + virtualTitle(id), "href", "/binders/" + id));
            }
            items.add(m);
        }
        Response r = Response.json(200, list(items, all.size()));
        if (lastModified != null) {
            r.headers.put("Last-Modified", HTTP_DATE.format(lastModified));
        }
        return r;
    }

    static Instant parseHttpDate(String s) {
        try {
            return ZonedDateTime.parse(s.trim(), HTTP_DATE.withZone(ZoneOffset.UTC)).toInstant();
        } catch (RuntimeException e) {
            try {
                return ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    /** The items that a collection root or folder holds, at any depth. */
    private List<Node> subtree(Principal u, long id, Node folder) {
        if (folder != null) {
            List<Node> out = new ArrayList<>();
            for (Node n : Store.descendants(folder)) {
                if (store.role(u, n) != null) {
                    out.add(n);
                }
            }
            return out;
        }
        List<Node> out = new ArrayList<>();
        for (Node top : store.children(u, id)) {
            out.add(top);
            if (top.folder) {
                out.addAll(Store.descendants(top));
            }
        }
        return out;
    }

    private Response changes(Request rq, long id, Node folder) {
        Principal u = rq.user;
        String sinceText = rq.q("since");
        Instant since = null;
        if (sinceText != null && !sinceText.isEmpty()) {
            try {
                since = Instant.parse(sinceText);
            } catch (RuntimeException e) {
                throw new ApiError(400, "BAD_INPUT", "Bad since date.");
            }
        }
        List<Object> all = new ArrayList<>();
        for (Node n : subtree(u, id, folder)) {
            // Dates are whole seconds, so an item changed in the very second of "since" is
            // reported again rather than missed.
            boolean added = since == null || !n.placed.isBefore(since);
            if (!added && n.modified.isBefore(since)) {
                continue;
            }
            Map<String, Object> m = itemJson(u, n);
            m.put("action", added ? "add" : "modify");
            all.add(m);
        }
        if (folder != null) {
            List<Node> present = Store.descendants(folder);
            List<Long> listed = new ArrayList<>();
            for (Tombstone t : store.deletedSince(u, folder, since)) {
                // An item that was only moved within this folder is still here: no delete for it.
                boolean stillHere = false;
                for (Node n : present) {
                    stillHere |= n.id == t.id;
                }
                if (!stillHere && !listed.contains(t.id)) {
                    listed.add(t.id);
                    // The item as the client knew it (type, ids, name), so it can find its copy.
                    Map<String, Object> gone = itemJson(u, t.node);
                    gone.put("action", "delete");
                    all.add(gone);
                }
            }
        }
        List<Object> items = Store.page(all, rq.qInt("first", 0), rq.qInt("count", 500));
        return Response.json(200, list(new ArrayList<>(items), all.size()));
    }

    private Response ancestry(Principal u, Node n) {
        List<Object> items = new ArrayList<>();
        for (Node a : store.ancestry(u, n)) {
            items.add(binderJson(u, a));
        }
        return Response.json(200, Json.obj("items", items));
    }

    // =================================================================================
    // Files
    // =================================================================================

    private Response files(Request rq, String[] seg) {
        Principal u = rq.user;
        if (seg.length < 2 || seg.length > 3) {
            throw notFound();
        }
        Node n = store.file(u, parseId(seg[1]));
        String rel = seg.length > 2 ? seg[2] : "";
        switch (rel) {
            case "":
                requireGet(rq);
                return Response.json(200, fileJson(u, n));
            case "content":
                if (rq.method.equals("GET")) {
                    return Response.bytes(mimeType(n.name), n.data);
                }
                if (rq.method.equals("POST")) {
                    return Response.json(200, fileJson(u, store.writeContent(u, n, rq.body, rq.q("md5"))));
                }
                if (rq.method.equals("DELETE")) {
                    store.delete(u, n);
                    return Response.empty(204);
                }
                throw badMethod();
            case "name":
                requirePost(rq);
                return Response.json(200, fileJson(u, store.rename(u, n, first(rq.form(), "name"))));
            case "parent_folder": {
                requirePost(rq);
                long dest = parseId(first(rq.form(), "folder_id"));
                return Response.json(200, fileJson(u, store.move(u, n, store.folder(u, dest))));
            }
            case "metadata":
                // The stored state is always current, so synchronize=true has nothing to refresh.
                return Response.json(200, fileJson(u, n));
            case "ancestry":
                requireGet(rq);
                return ancestry(u, n);
            case "access":
                requireGet(rq);
                return Response.json(200, accessJson(u, n));
            case "shares":
                return itemShares(rq, n);
            case "loollink":
                requireGet(rq);
                if (!server.loolEnabled()) {
                    return Response.json(200, Json.obj("reason", "lool_disabled"));
                }
                return Response.json(200, Json.obj("loollink",
                        server.baseUrl() + "/ssf/s/viewFile?viewType=html&fileId=" + n.id));
            default:
                throw notFound();
        }
    }

    static String mimeType(String name) {
        String t = URLConnection.guessContentTypeFromName(name);
        if (t == null) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".pdf")) {
                t = "application/pdf";
            } else if (lower.endsWith(".md") || lower.endsWith(".csv") || lower.endsWith(".log")) {
                t = "text/plain";
            } else {
                t = "application/octet-stream";
            }
        }
        return t;
    }

    private Response itemsById(Request rq) {
        Principal u = rq.user;
        List<Object> items = new ArrayList<>();
        List<String> ids = rq.query.get("id");
        if (ids != null) {
            for (String s : ids) {
                try {
                    Node n = store.node(Long.parseLong(s.trim()));
                    if (n != null && !n.folder && store.role(u, n) != null) {
                        items.add(fileJson(u, n));
                    }
                } catch (NumberFormatException e) {
                    // An id that is no number names nothing; it is left out like a deleted one.
                }
            }
        }
        return Response.json(200, Json.obj("total", items.size(), "items", items));
    }

    // =================================================================================
    // Entries, comments and what's new
    // =================================================================================

    private Response entries(Request rq, String[] seg) {
        Principal u = rq.user;
        if (seg.length < 2 || seg.length > 3) {
            throw notFound();
        }
        long id = parseId(seg[1]);
        Reply reply = store.reply(id);
        Node file;
        if (reply != null) {
            file = store.file(u, reply.file.id);
        } else {
            file = store.file(u, id);
        }
        String rel = seg.length > 2 ? seg[2] : "";
        switch (rel) {
            case "":
                requireGet(rq);
                return Response.json(200, reply != null ? replyJson(u, reply) : entryJson(u, file));
            case "reply_tree": {
                requireGet(rq);
                List<Reply> top = reply != null ? reply.children : store.topReplies(file);
                return Response.json(200, Json.obj("children", replyTree(u, top)));
            }
            case "replies":
                if (rq.method.equals("GET")) {
                    List<Object> items = new ArrayList<>();
                    for (Reply r : reply != null ? reply.children : store.topReplies(file)) {
                        items.add(replyJson(u, r));
                    }
                    return Response.json(200, list(items, items.size()));
                }
                if (rq.method.equals("POST")) {
                    if (!server.commentingAllowed()) {
                        throw new ApiError(403, "ACCESS_DENIED", "Commenting is turned off.");
                    }
                    Map<String, Object> body = rq.json();
                    Map<String, Object> desc = Json.asObject(body.get("description"));
                    String text = desc != null ? Json.str(desc, "text") : Json.str(body, "description");
                    Reply r = store.addReply(u, file, reply, Json.str(body, "title"), text);
                    return Response.json(200, replyJson(u, r));
                }
                throw badMethod();
            case "shares":
                if (reply != null) {
                    throw notFound();
                }
                return itemShares(rq, file);
            default:
                throw notFound();
        }
    }

    private List<Object> replyTree(Principal u, List<Reply> replies) {
        List<Object> out = new ArrayList<>();
        List<Reply> sorted = new ArrayList<>(replies);
        sorted.sort(Comparator.comparingLong(r -> r.id));
        for (Reply r : sorted) {
            Map<String, Object> node = Json.obj("item", replyJson(u, r));
            if (!r.children.isEmpty()) {
                node.put("children", replyTree(u, r.children));
            }
            out.add(node);
        }
        return out;
    }

    /** What's new for the user (all) or below one collection or folder (recent activity). */
    private Response whatsNew(Request rq, Long binderId, boolean all) {
        Principal u = rq.user;
        List<Node> files = new ArrayList<>();
        List<Node> pool = all ? store.visible(u) : subtree(u, binderId, store.folder(u, binderId));
        for (Node n : pool) {
            if (!n.folder) {
                files.add(n);
            }
        }
        files.sort(Comparator.comparing((Node n) -> n.modified).reversed().thenComparing(n -> -n.id));
        List<Object> items = new ArrayList<>();
        for (Node n : Store.page(files, rq.qInt("first", 0), rq.qInt("count", 20))) {
            items.add(entryJson(u, n));
        }
        return Response.json(200, list(items, files.size()));
    }

    // =================================================================================
    // Search
    // =================================================================================

    private Response search(Request rq, Long binderId) {
        boolean itemSearch = rq.q("text_descriptions") != null || rq.q("parent_binder_paths") != null
                || rq.q("folder_entries") != null;
        if (!itemSearch) {
            return principalSearch(rq, rq.q("keyword"));
        }
        Principal u = rq.user;
        Predicate<String> match = Store.matcher(rq.q("keyword"));
        List<Node> pool;
        if (binderId == null) {
            pool = store.visible(u);
        } else {
            Node folder = store.folder(u, binderId);
            if ("true".equals(rq.q("recursive"))) {
                pool = subtree(u, binderId, folder);
            } else {
                pool = store.children(u, binderId);
            }
        }
        List<Object> hits = new ArrayList<>();
        for (Node n : pool) {
            if (match.test(n.name) || (!n.folder && Store.isText(n) && match.test(Store.text(n)))) {
                hits.add(itemJson(u, n));
            }
        }
        if (!"true".equals(rq.q("folder_entries")) || binderId == null) {
            for (Reply r : store.allReplies()) {
                if (pool.contains(r.file) && (match.test(r.text) || match.test(r.title))) {
                    hits.add(replyJson(u, r));
                }
            }
        }
        int first = rq.qInt("first", 0);
        int count = rq.qInt("count", 20);
        List<Object> items = Store.page(hits, first, count);
        Map<String, Object> out = Json.obj("total", hits.size(), "count", items.size(),
                "next", nextPage(rq, first + count), "items", new ArrayList<>(items));
        return Response.json(200, out);
    }

    /** The same request with first moved on, as a server-relative href with its query. */
    private static String nextPage(Request rq, int next) {
        StringBuilder q = new StringBuilder();
        boolean seen = false;
        if (rq.rawQuery != null) {
            for (String pair : rq.rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                if (pair.startsWith("first=")) {
                    pair = "first=" + next;
                    seen = true;
                }
                q.append(q.length() == 0 ? "" : "&").append(pair);
            }
        }
        if (!seen) {
            q.append(q.length() == 0 ? "" : "&").append("first=").append(next);
        }
        return rq.path + "?" + q;
    }

    private Response principalSearch(Request rq, String keyword) {
        Predicate<String> match = Store.matcher(keyword);
        List<Object> hits = new ArrayList<>();
        for (Principal p : store.allPrincipals()) {
            if (match.test(p.name) || match.test(p.title) || match.test(p.email)) {
                hits.add(principalJson(p));
            }
        }
        int first = rq.qInt("first", 0);
        List<Object> items = Store.page(hits, first, rq.qInt("count", 20));
        return Response.json(200, Json.obj("total", hits.size(), "count", items.size(),
                "items", new ArrayList<>(items)));
    }

    // =================================================================================
    // People
    // =================================================================================

    private Response principals(Request rq, String[] seg) {
        requireGet(rq);
        if (seg.length == 1) {
            List<Object> items = new ArrayList<>();
            List<String> ids = rq.query.get("id");
            if (ids != null) {
                for (String s : ids) {
                    try {
                        Principal p = store.principal(Long.parseLong(s.trim()));
                        if (p != null) {
                            items.add(principalJson(p));
                        }
                    } catch (NumberFormatException e) {
                        // Not a principal id; nothing to add.
                    }
                }
            } else {
                for (Principal p : store.allPrincipals()) {
                    items.add(principalJson(p));
                }
            }
            return Response.json(200, list(items, items.size()));
        }
        Principal p = store.principal(parseId(seg[1]));
        if (p == null) {
            throw new ApiError(404, "PRINCIPAL_NOT_FOUND", "No such user.");
        }
        if (seg.length == 2) {
            return Response.json(200, principalJson(p));
        }
        if (seg.length == 3 && seg[2].equals("avatar")) {
            return Response.bytes("image/png", avatar(p));
        }
        throw notFound();
    }

    /** A plain square in a colour of the user's own, as PNG. */
    static byte[] avatar(Principal p) {
        int[] palette = {0x1565C0, 0x2E7D32, 0xC62828, 0x6A1B9A, 0xEF6C00, 0x00838F, 0x4E342E, 0x37474F};
        int rgb = palette[(int) (Math.abs(p.id) % palette.length)];
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new ApiError(500, "UNKNOWN_ERROR", "Could not make the avatar.");
        }
        return out.toByteArray();
    }

    // =================================================================================
    // Shares
    // =================================================================================

    /** GET: the item's shares plus the user's own rights on it; POST: a new share. */
    private Response itemShares(Request rq, Node n) {
        Principal u = rq.user;
        if (rq.method.equals("GET")) {
            Map<String, Object> m = accessJson(u, n);
            List<Object> items = new ArrayList<>();
            for (Share s : store.sharesOf(u, n)) {
                items.add(shareJson(s));
            }
            m.put("items", items);
            return Response.json(200, m);
        }
        if (rq.method.equals("POST")) {
            checkAddresses(rq);
            Share s = store.createShare(u, n, rq.json());
            notifyIfAsked(rq, s);
            return Response.json(200, shareJson(s));
        }
        throw badMethod();
    }

    /** Refuses a bad notify_address before anything is changed. */
    private static void checkAddresses(Request rq) {
        List<String> addresses = rq.query.get("notify_address");
        if (addresses != null) {
            for (String a : addresses) {
                if (!a.trim().matches("[^@\\s]+@[^@\\s]+")) {
                    throw new ApiError(400, "INVALID_EMAIL_ADDRESS", "Invalid e-mail address: " + a.trim());
                }
            }
        }
    }

    private void notifyIfAsked(Request rq, Share s) {
        List<String> addresses = rq.query.get("notify_address");
        if ("true".equals(rq.q("notify")) || (addresses != null && !addresses.isEmpty())) {
            store.notify(s, addresses);
        }
    }

    private Response shares(Request rq, String[] seg) {
        Principal u = rq.user;
        if (seg.length == 1) {
            // Re-notify: form notify=true&id=1&id=2.
            requirePost(rq);
            Map<String, List<String>> form = rq.isForm() || rq.contentType == null ? rq.form() : rq.query;
            List<String> ids = form.get("id");
            if ("true".equals(form.get("notify") == null ? null : form.get("notify").get(0)) && ids != null) {
                for (String s : ids) {
                    store.notify(store.ownShare(u, parseId(s.trim())), null);
                }
            }
            return Response.empty(204);
        }
        if (seg.length != 2) {
            throw notFound();
        }
        Share s = store.share(parseId(seg[1]));
        if (s == null || store.role(u, s.item) == null) {
            throw new ApiError(404, "SHAREITEM_NOT_FOUND", "No such share.");
        }
        switch (rq.method) {
            case "GET":
                return Response.json(200, shareJson(s));
            case "POST":
            case "PUT": {
                Share own = store.ownShare(u, s.id);
                checkAddresses(rq);
                store.updateShare(u, own, rq.json());
                notifyIfAsked(rq, own);
                return Response.json(200, shareJson(own));
            }
            case "DELETE": {
                Share own = s.recipient == u ? s : store.ownShare(u, s.id);
                store.deleteShare(own);
                return Response.empty(204);
            }
            default:
                throw badMethod();
        }
    }

    // =================================================================================
    // Mobile devices
    // =================================================================================

    private Response devices(Request rq) {
        Principal u = rq.user;
        if (rq.method.equals("GET")) {
            List<Object> items = new ArrayList<>();
            for (Device d : store.devices(u)) {
                items.add(deviceJson(d));
            }
            return Response.json(200, list(items, items.size()));
        }
        if (rq.method.equals("POST")) {
            Map<String, Object> body = rq.json();
            Device d = store.registerDevice(u, Json.str(body, "id"), Json.str(body, "description"));
            return Response.json(200, deviceJson(d));
        }
        throw badMethod();
    }

    private Response device(Request rq, String[] seg) {
        if (seg.length != 2) {
            throw notFound();
        }
        Device d = store.device(rq.user, seg[1]);
        switch (rq.method) {
            case "GET":
                return Response.json(200, deviceJson(d));
            case "PUT":
            case "POST":
                return Response.json(200, deviceJson(store.updateDevice(d, rq.json())));
            case "DELETE":
                store.deleteDevice(d);
                return Response.empty(204);
            default:
                throw badMethod();
        }
    }

    // =================================================================================
    // Branding pack and web pages
    // =================================================================================

    private Response branding(Request rq) {
        requireGet(rq);
        Path dir = server.brandingDir();
        if (dir == null) {
            throw notFound();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
            // Folders come first as their own entries ("drawable/"), as zip tools write them.
            List<Path> files = new ArrayList<>();
            walk.filter(p -> !p.equals(dir)).sorted().forEach(files::add);
            for (Path p : files) {
                String name = dir.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(p));
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new ApiError(500, "UNKNOWN_ERROR", "Could not pack the branding.");
        }
        return Response.bytes("application/zip", bytes.toByteArray());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The online preview of a file: GET /ssf/s/viewFile?viewType=html&fileId=N. */
    Response viewFile(Principal u, Map<String, List<String>> query) {
        String id = query.get("fileId") == null ? null : query.get("fileId").get(0);
        Node n;
        try {
            n = store.file(u, parseId(id == null ? "" : id));
        } catch (ApiError e) {
            return Response.html(404, "<!DOCTYPE html><html><body><p>File not found.</p></body></html>");
        }
        return Response.html(200, renderFile(n));
    }

    static String renderFile(Node n) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(n.name)).append("</title></head><body><h1>").append(esc(n.name)).append("</h1>");
        String type = mimeType(n.name);
        if (Store.isText(n) || type.startsWith("text/")) {
            sb.append("<pre>").append(esc(Store.text(n))).append("</pre>");
        } else if (type.startsWith("image/")) {
            sb.append("<img alt=\"").append(esc(n.name)).append("\" src=\"data:").append(type).append(";base64,")
                    .append(java.util.Base64.getEncoder().encodeToString(n.data)).append("\">");
        } else {
            sb.append("<p>").append(n.data.length).append(" bytes of ").append(esc(type))
                    .append("; no preview for this type.</p>");
        }
        return sb.append("</body></html>").toString();
    }

    /** A public link: /link/TOKEN/download (the bytes) or /link/TOKEN/view (a page). */
    Response publicLink(String token, String what) {
        Share s = store.shareByToken(token);
        if (s == null) {
            return Response.html(404, "<!DOCTYPE html><html><body><p>This link is not valid.</p></body></html>");
        }
        Node n = s.item;
        if ("download".equals(what)) {
            Response r = Response.bytes(mimeType(n.name), n.data);
            r.headers.put("Content-Disposition", "attachment; filename=\"" + n.name.replace("\"", "") + "\"");
            return r;
        }
        if ("view".equals(what)) {
            return Response.html(200, renderFile(n));
        }
        return Response.html(404, "<!DOCTYPE html><html><body><p>Not found.</p></body></html>");
    }

    /** The share access report of an item: who it is shared with. */
    Response report(Principal u, String itemId) {
        Node n;
        try {
            n = store.item(u, parseId(itemId));
        } catch (ApiError e) {
            return Response.html(404, "<!DOCTYPE html><html><body><p>Not found.</p></body></html>");
        }
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Shares</title>"
                + "</head><body><h1>").append(esc(n.name)).append("</h1><table><tr><th>Recipient</th><th>Role</th>"
                + "<th>Shared</th><th>Expires</th></tr>");
        for (Share s : store.sharesOf(u, n)) {
            String who = s.recipient != null ? s.recipient.email : s.recipientType;
            sb.append("<tr><td>").append(esc(who)).append("</td><td>").append(s.role).append("</td><td>")
                    .append(time(s.date)).append("</td><td>")
                    .append(s.expiration == null ? "never" : time(s.expiration)).append("</td></tr>");
        }
        return Response.html(200, sb.append("</table></body></html>").toString());
    }
}
