/*
 * Part of the replacement for the real file-sharing server, for tests and tries on this machine
 * (see stubs/server/README.md). This file: the server's in-memory state. Users come from the
 * settings file; each user has a My Files tree of folders and files (with their bytes), and the
 * other collections (Shared with Me, Shared by Me, Net Folders, Public) are worked out from the
 * shares. Shares and public links, comments and replies, mobile devices and the record of
 * deleted items (for the changes listing) live here too. Every method locks the store, so a
 * change is seen by every later call.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Hands out every id for users, items, shares and comments from the one counter nextId, so ids
 * never collide across kinds. A user's role on an item comes from walking up from the item through
 * its parent folders and taking the highest-ranked active share aimed at the user; owners and
 * anyone in a net folder always get CONTRIBUTOR. Both delete and move leave tombstones that list
 * the item's former ancestor ids, and deletedSince reads these for the changes listing. Together,
 * now and touchList keep the times handed out from going backwards, so a folder's listModified
 * strictly grows with each change.
 */
final class Store {

    // Pseudo-ids of the collection roots, as the client numbers them when a root has no id.
    static final long MY_FILES = -100;
    static final long SHARED_WITH_ME = -101;
    static final long SHARED_BY_ME = -102;
    static final long NET_FOLDERS = -103;
    static final long PUBLIC = -104;

    static final String VIEWER = "VIEWER";
    static final String EDITOR = "EDITOR";
    static final String CONTRIBUTOR = "CONTRIBUTOR";

    /** An error that the HTTP layer answers with the status and a {"code","message"} body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class Principal {
        long id;
        String name;
        String password;
        String type; // "user" or "external_user"
        String email;
        String title;
        Instant modified;
        Node myFiles;
    }

    static final class Node {
        long id;
        boolean folder;
        String name;
        Node parent;
        Principal owner;
        final List<Node> children = new ArrayList<>();
        byte[] data = new byte[0];
        int version = 1;
        String md5 = md5Hex(new byte[0]);
        Instant created;
        Principal creator;
        Instant modified;
        Principal modifier;
        /** When the item came to where it is now: made, copied or moved there. */
        Instant placed;
        /** When this folder's list of children last changed (drives Last-Modified). */
        Instant listModified;
        boolean root;
    }

    static final class Share {
        long id;
        Node item;
        Principal sharer;
        String recipientType; // user, group, external_user, public, public_link
        Principal recipient;
        String email;
        String role = VIEWER;
        boolean external;
        boolean internal;
        boolean publicShare;
        boolean publicLink;
        String comment = "";
        Instant date;
        Instant expiration;
        Integer daysToExpire;
        String token;

        boolean active(Instant now) {
            return expiration == null || expiration.isAfter(now);
        }
    }

    static final class Reply {
        long id;
        Node file;
        Reply parent;
        Principal author;
        String title;
        String text;
        Instant created;
        Instant modified;
        final List<Reply> children = new ArrayList<>();
    }

    static final class Device {
        String id;
        Principal owner;
        String description = "";
        Instant lastLogin;
        Instant lastWipe;
        boolean wipeScheduled;
    }

    static final class Tombstone {
        long id;
        boolean folder;
        /** The item as it was when it left: its last name, size and version. */
        Node node;
        final List<Long> ancestors = new ArrayList<>();
        Principal owner;
        Instant when;
    }

    /** A notification e-mail that the server would have sent; kept so tests can look at it. */
    static final class Notification {
        long shareId;
        String to;
        String subject;
    }

    private long nextId = 1;
    private final Map<String, Principal> usersByName = new LinkedHashMap<>();
    private final Map<Long, Principal> principals = new LinkedHashMap<>();
    private final Map<Long, Node> nodes = new HashMap<>();
    private final Map<Long, Share> shares = new LinkedHashMap<>();
    private final Map<Long, Reply> replies = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Tombstone> tombstones = new ArrayList<>();
    private final List<Notification> outbox = new ArrayList<>();
    /** Net folders: folders that the administrator maps in; every user works in them as a contributor. */
    private final List<Node> netFolders = new ArrayList<>();
    private Principal administrator;
    private final SecureRandom random = new SecureRandom();

    // ---- time ----

    /** The latest time handed out; a Last-Modified moved past the clock (touchList) moves it too. */
    private Instant latest = Instant.EPOCH;

    /**
     * The current time in whole seconds, as the dates in the JSON carry it, and never before a
     * time already handed out: a change made after a listing is not dated before its Last-Modified.
     */
    synchronized Instant now() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        if (now.isAfter(latest)) {
            latest = now;
        }
        return latest;
    }

    static String md5Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- users ----

    synchronized Principal addUser(String name, String password) {
        if (usersByName.containsKey(name)) {
            throw new IllegalArgumentException("duplicate user " + name);
        }
        Principal p = new Principal();
        p.id = nextId++;
        p.name = name;
        p.password = password;
        p.type = "user";
        p.email = name + "@localhost";
        p.title = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        p.modified = now();
        principals.put(p.id, p);
        usersByName.put(name, p);
        Node root = new Node();
        root.id = nextId++;
        root.folder = true;
        root.root = true;
        root.name = "My Files";
        root.owner = p;
        root.creator = p;
        root.modifier = p;
        root.created = p.modified;
        root.modified = p.modified;
        root.listModified = p.modified;
        root.placed = p.modified;
        nodes.put(root.id, root);
        p.myFiles = root;
        return p;
    }

    synchronized Principal authenticate(String name, String password) {
        Principal p = usersByName.get(name);
        if (p == null || p.password == null || !p.password.equals(password)) {
            return null;
        }
        return p;
    }

    synchronized Principal user(String name) {
        return usersByName.get(name);
    }

    synchronized List<Principal> users() {
        return new ArrayList<>(usersByName.values());
    }

    synchronized Principal principal(long id) {
        return principals.get(id);
    }

    synchronized List<Principal> allPrincipals() {
        return new ArrayList<>(principals.values());
    }

    private Principal externalUser(String email) {
        for (Principal p : principals.values()) {
            if (email.equalsIgnoreCase(p.email)) {
                return p;
            }
        }
        Principal p = new Principal();
        p.id = nextId++;
        p.name = email;
        p.type = "external_user";
        p.email = email;
        p.title = "";
        p.modified = now();
        principals.put(p.id, p);
        return p;
    }

    // ---- nodes and access ----

    /** A new net folder, held by the administrator (a principal that cannot sign in). */
    synchronized Node addNetFolder(String name) {
        if (administrator == null) {
            administrator = new Principal();
            administrator.id = nextId++;
            administrator.name = "admin";
            administrator.type = "user";
            administrator.email = "admin@localhost";
            administrator.title = "Administrator";
            administrator.modified = now();
            principals.put(administrator.id, administrator);
        }
        Node n = new Node();
        n.id = nextId++;
        n.folder = true;
        n.name = checkName(name);
        n.owner = administrator;
        n.creator = administrator;
        n.modifier = administrator;
        n.created = now();
        n.modified = n.created;
        n.placed = n.created;
        n.listModified = n.created;
        nodes.put(n.id, n);
        netFolders.add(n);
        return n;
    }

    /** Whether n is a net folder or lies below one. */
    synchronized boolean inNetFolder(Node n) {
        for (Node a = n; a != null; a = a.parent) {
            if (netFolders.contains(a)) {
                return true;
            }
        }
        return false;
    }

    synchronized Node node(long id) {
        return nodes.get(id);
    }

    static int rank(String role) {
        if (role == null) {
            return 0;
        }
        switch (role) {
            case VIEWER: return 1;
            case EDITOR: return 2;
            case CONTRIBUTOR: return 3;
            default: return 1;
        }
    }

    private boolean recipientIs(Share s, Principal u) {
        switch (s.recipientType) {
            case "user":
            case "external_user":
                return s.recipient == u || (s.email != null && s.email.equalsIgnoreCase(u.email));
            case "public":
                return true;
            default:
                return false;
        }
    }

    /** The share that gives u the widest access to n, through n or one of its folders. */
    synchronized Share grantingShare(Principal u, Node n) {
        Instant now = Instant.now();
        Share best = null;
        for (Node a = n; a != null; a = a.parent) {
            for (Share s : shares.values()) {
                if (s.item == a && s.active(now) && recipientIs(s, u)) {
                    if (best == null || rank(s.role) > rank(best.role)) {
                        best = s;
                    }
                }
            }
        }
        return best;
    }

    /** u's role on n: CONTRIBUTOR for the owner and in net folders, else the best share's role, else null. */
    synchronized String role(Principal u, Node n) {
        if (n.owner == u || inNetFolder(n)) {
            return CONTRIBUTOR;
        }
        Share s = grantingShare(u, n);
        return s == null ? null : s.role.toUpperCase(Locale.ROOT);
    }

    Node readable(Principal u, Node n) {
        if (n == null || role(u, n) == null) {
            throw new ApiError(404, n == null || n.folder ? "BINDER_NOT_FOUND" : "FILE_NOT_FOUND",
                    "No such item.");
        }
        return n;
    }

    private void need(Principal u, Node n, String minimum) {
        if (rank(role(u, n)) < rank(minimum)) {
            throw new ApiError(403, "ACCESS_DENIED", "Not allowed.");
        }
    }

    /** The items directly below one of the user's collection roots, or below a folder. */
    synchronized List<Node> children(Principal u, long binderId) {
        Instant now = Instant.now();
        List<Node> out = new ArrayList<>();
        if (binderId == SHARED_WITH_ME || binderId == PUBLIC) {
            for (Share s : shares.values()) {
                if (!s.active(now) || s.item.owner == u || out.contains(s.item)) {
                    continue;
                }
                boolean match = binderId == PUBLIC ? "public".equals(s.recipientType)
                        : (("user".equals(s.recipientType) || "external_user".equals(s.recipientType))
                            && recipientIs(s, u));
                if (match) {
                    out.add(s.item);
                }
            }
        } else if (binderId == SHARED_BY_ME) {
            for (Share s : shares.values()) {
                if (s.active(now) && s.item.owner == u && !out.contains(s.item)) {
                    out.add(s.item);
                }
            }
        } else if (binderId == NET_FOLDERS) {
            out.addAll(netFolders);
        } else {
            Node folder = binderId == MY_FILES ? u.myFiles : nodes.get(binderId);
            readable(u, folder);
            if (!folder.folder) {
                throw new ApiError(404, "BINDER_NOT_FOUND", "Not a folder.");
            }
            out.addAll(folder.children);
        }
        out.sort(Comparator.comparing((Node n) -> !n.folder).thenComparing(n -> n.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    /** The folder for a binder id in a request, or null for the virtual collection roots. */
    synchronized Node folder(Principal u, long binderId) {
        if (binderId == MY_FILES) {
            return u.myFiles;
        }
        if (binderId <= SHARED_WITH_ME && binderId >= PUBLIC) {
            return null;
        }
        Node n = nodes.get(binderId);
        if (n == null || !n.folder) {
            throw new ApiError(404, "BINDER_NOT_FOUND", "No such folder.");
        }
        return readable(u, n);
    }

    synchronized Node file(Principal u, long id) {
        Node n = nodes.get(id);
        if (n == null || n.folder) {
            throw new ApiError(404, "FILE_NOT_FOUND", "No such file.");
        }
        return readable(u, n);
    }

    synchronized Node item(Principal u, long id) {
        if (id == MY_FILES) {
            return u.myFiles;
        }
        Node n = nodes.get(id);
        if (n == null) {
            throw new ApiError(404, "ENTRY_NOT_FOUND", "No such item.");
        }
        return readable(u, n);
    }

    /** Every item below n (not n itself), depth first. */
    static List<Node> descendants(Node n) {
        List<Node> out = new ArrayList<>();
        for (Node c : n.children) {
            out.add(c);
            if (c.folder) {
                out.addAll(descendants(c));
            }
        }
        return out;
    }

    /** Every item u can see: the own tree and everything below the shares u receives. */
    synchronized List<Node> visible(Principal u) {
        List<Node> out = new ArrayList<>(descendants(u.myFiles));
        for (Node n : netFolders) {
            out.add(n);
            out.addAll(descendants(n));
        }
        Instant now = Instant.now();
        for (Share s : shares.values()) {
            if (s.active(now) && s.item.owner != u && recipientIs(s, u) && !out.contains(s.item)) {
                out.add(s.item);
                for (Node d : descendants(s.item)) {
                    if (!out.contains(d)) {
                        out.add(d);
                    }
                }
            }
        }
        return out;
    }

    static boolean isBelow(Node n, Node ancestor) {
        for (Node a = n.parent; a != null; a = a.parent) {
            if (a == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks a change of a folder's list. The time moves on by at least a second each time, so a
     * Last-Modified header sent before the change never equals the one after it.
     */
    private void touchList(Node folder) {
        if (folder != null) {
            Instant now = now();
            folder.listModified = folder.listModified == null || now.isAfter(folder.listModified)
                    ? now : folder.listModified.plusSeconds(1);
            latest = folder.listModified.isAfter(latest) ? folder.listModified : latest;
        }
    }

    private Node childNamed(Node folder, String name) {
        for (Node c : folder.children) {
            if (c.name.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    private static String checkName(String name) {
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("\\")
                || name.equals(".") || name.equals("..")) {
            throw new ApiError(400, "BAD_INPUT", "Invalid name.");
        }
        return name.trim();
    }

    private Node newNode(Principal u, Node parent, String name, boolean folder) {
        Node n = new Node();
        n.id = nextId++;
        n.folder = folder;
        n.name = name;
        n.parent = parent;
        n.owner = parent.owner;
        n.creator = u;
        n.modifier = u;
        n.created = now();
        n.modified = n.created;
        n.placed = n.created;
        n.listModified = n.created;
        parent.children.add(n);
        nodes.put(n.id, n);
        touchList(parent);
        return n;
    }

    synchronized Node createFolder(Principal u, Node parent, String title) {
        if (parent == null) {
            throw new ApiError(403, "ACCESS_DENIED", "Folders cannot be made here.");
        }
        need(u, parent, CONTRIBUTOR);
        String name = checkName(title);
        if (childNamed(parent, name) != null) {
            throw new ApiError(409, "FILE_EXISTS", "An item with this name already exists.");
        }
        return newNode(u, parent, name, true);
    }

    synchronized Node upload(Principal u, Node parent, String fileName, byte[] data, String md5) {
        if (parent == null) {
            throw new ApiError(403, "ACCESS_DENIED", "Files cannot be added here.");
        }
        need(u, parent, CONTRIBUTOR);
        String name = checkName(fileName);
        checkMd5(data, md5);
        if (childNamed(parent, name) != null) {
            throw new ApiError(409, "FILE_EXISTS", "A file with this name already exists.");
        }
        Node n = newNode(u, parent, name, false);
        n.data = data;
        n.md5 = md5Hex(data);
        return n;
    }

    private static void checkMd5(byte[] data, String md5) {
        if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5Hex(data))) {
            throw new ApiError(400, "BAD_INPUT", "The content does not match its MD5.");
        }
    }

    synchronized Node writeContent(Principal u, Node file, byte[] data, String md5) {
        need(u, file, EDITOR);
        checkMd5(data, md5);
        file.data = data;
        file.md5 = md5Hex(data);
        file.version++;
        file.modified = now();
        file.modifier = u;
        touchList(file.parent);
        return file;
    }

    synchronized void delete(Principal u, Node n) {
        if (n.root || n.parent == null) {
            throw new ApiError(403, "ACCESS_DENIED", "A collection cannot be deleted.");
        }
        need(u, n.parent, CONTRIBUTOR);
        Instant when = now();
        List<Node> gone = new ArrayList<>();
        gone.add(n);
        if (n.folder) {
            gone.addAll(descendants(n));
        }
        for (Node g : gone) {
            Tombstone t = new Tombstone();
            t.id = g.id;
            t.folder = g.folder;
            t.node = g;
            t.owner = g.owner;
            t.when = when;
            for (Node a = g.parent; a != null; a = a.parent) {
                t.ancestors.add(a.id);
            }
            tombstones.add(t);
            nodes.remove(g.id);
            shares.values().removeIf(s -> s.item == g);
            replies.values().removeIf(r -> r.file == g);
        }
        n.parent.children.remove(n);
        touchList(n.parent);
    }

    synchronized Node rename(Principal u, Node n, String newName) {
        if (n.root || n.parent == null) {
            throw new ApiError(403, "ACCESS_DENIED", "A collection cannot be renamed.");
        }
        need(u, n, n.folder ? CONTRIBUTOR : EDITOR);
        String name = checkName(newName);
        Node other = childNamed(n.parent, name);
        if (other != null && other != n) {
            throw new ApiError(409, "FILE_EXISTS", "An item with this name already exists.");
        }
        n.name = name;
        n.modified = now();
        n.modifier = u;
        touchList(n.parent);
        return n;
    }

    synchronized Node move(Principal u, Node n, Node dest) {
        if (n.root || n.parent == null) {
            throw new ApiError(403, "ACCESS_DENIED", "A collection cannot be moved.");
        }
        if (dest == null) {
            throw new ApiError(403, "ACCESS_DENIED", "Items cannot be moved here.");
        }
        need(u, n.parent, CONTRIBUTOR);
        need(u, dest, CONTRIBUTOR);
        if (dest == n || isBelow(dest, n)) {
            throw new ApiError(400, "BAD_INPUT", "A folder cannot be moved into itself.");
        }
        if (dest == n.parent) {
            throw new ApiError(409, "FILE_EXISTS", "The item is already in that folder.");
        }
        if (childNamed(dest, n.name) != null) {
            throw new ApiError(409, "FILE_EXISTS", "An item with this name already exists.");
        }
        Node old = n.parent;
        // The items leave the old folder as far as the changes listing of the old folder goes.
        Instant when = now();
        List<Node> moved = new ArrayList<>();
        moved.add(n);
        if (n.folder) {
            moved.addAll(descendants(n));
        }
        for (Node m : moved) {
            Tombstone t = new Tombstone();
            t.id = m.id;
            t.folder = m.folder;
            t.node = m;
            t.owner = m.owner;
            t.when = when;
            for (Node a = m.parent; a != null; a = a.parent) {
                t.ancestors.add(a.id);
            }
            tombstones.add(t);
        }
        old.children.remove(n);
        dest.children.add(n);
        n.parent = dest;
        Instant placed = now();
        for (Node m : moved) {
            m.owner = dest.owner;
            m.placed = placed;
        }
        n.modified = now();
        n.modifier = u;
        touchList(old);
        touchList(dest);
        return n;
    }

    synchronized Node copy(Principal u, Node source, Node dest, String newName) {
        if (dest == null) {
            throw new ApiError(403, "ACCESS_DENIED", "Items cannot be copied here.");
        }
        need(u, dest, CONTRIBUTOR);
        if (source.folder && (dest == source || isBelow(dest, source))) {
            throw new ApiError(400, "BAD_INPUT", "A folder cannot be copied into itself.");
        }
        String name = checkName(newName == null || newName.isEmpty() ? source.name : newName);
        if (childNamed(dest, name) != null) {
            throw new ApiError(409, "FILE_EXISTS", "An item with this name already exists.");
        }
        return copyInto(u, source, dest, name);
    }

    private Node copyInto(Principal u, Node source, Node dest, String name) {
        Node n = newNode(u, dest, name, source.folder);
        if (source.folder) {
            for (Node c : new ArrayList<>(source.children)) {
                copyInto(u, c, n, c.name);
            }
        } else {
            n.data = source.data.clone();
            n.md5 = source.md5;
        }
        return n;
    }

    /** Copies a folder of the local disk into a folder of the store (the seed). */
    synchronized void importTree(Principal u, Node dest, Path dir) throws IOException {
        List<Path> entries = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir)) {
            list.sorted().forEach(entries::add);
        }
        for (Path p : entries) {
            String name = p.getFileName().toString();
            Node existing = childNamed(dest, name);
            if (Files.isDirectory(p)) {
                Node f = existing != null && existing.folder ? existing : newNode(u, dest, name, true);
                importTree(u, f, p);
            } else if (Files.isRegularFile(p) && existing == null) {
                Node f = newNode(u, dest, name, false);
                f.data = Files.readAllBytes(p);
                f.md5 = md5Hex(f.data);
            }
        }
    }

    /** The folders from the top of u's view down to n's parent, n excluded. */
    synchronized List<Node> ancestry(Principal u, Node n) {
        List<Node> out = new ArrayList<>();
        for (Node a = n.parent; a != null; a = a.parent) {
            if (role(u, a) == null) {
                break;
            }
            out.add(0, a);
        }
        return out;
    }

    /** Tombstones of items that were below the folder (or anywhere in u's view for a root). */
    synchronized List<Tombstone> deletedSince(Principal u, Node folder, Instant since) {
        List<Tombstone> out = new ArrayList<>();
        for (Tombstone t : tombstones) {
            if (since != null && t.when.isBefore(since)) {
                continue;
            }
            if (folder != null ? t.ancestors.contains(folder.id) : t.owner == u) {
                out.add(t);
            }
        }
        return out;
    }

    // ---- shares ----

    synchronized List<Share> sharesOf(Principal u, Node n) {
        List<Share> out = new ArrayList<>();
        Instant now = Instant.now();
        boolean owner = n.owner == u;
        for (Share s : shares.values()) {
            if (s.item == n && s.active(now) && (owner || s.sharer == u || recipientIs(s, u))) {
                out.add(s);
            }
        }
        return out;
    }

    synchronized Share share(long id) {
        return shares.get(id);
    }

    /** The shares that u may change: the own ones and those on items u owns. */
    synchronized Share ownShare(Principal u, long id) {
        Share s = shares.get(id);
        if (s == null || (s.sharer != u && s.item.owner != u)) {
            throw new ApiError(404, "SHAREITEM_NOT_FOUND", "No such share.");
        }
        return s;
    }

    synchronized Share shareByToken(String token) {
        for (Share s : shares.values()) {
            if (token.equals(s.token) && s.active(Instant.now())) {
                return s;
            }
        }
        return null;
    }

    /** What u may do when sharing n further. */
    synchronized boolean[] sharingRights(Principal u, Node n) {
        if (n.owner == u) {
            return new boolean[] {true, true, true, true};
        }
        boolean[] r = new boolean[4];
        Instant now = Instant.now();
        for (Node a = n; a != null; a = a.parent) {
            for (Share s : shares.values()) {
                if (s.item == a && s.active(now) && recipientIs(s, u)) {
                    r[0] |= s.external;
                    r[1] |= s.internal;
                    r[2] |= s.publicShare;
                    r[3] |= s.publicLink;
                }
            }
        }
        return r;
    }

    synchronized Share createShare(Principal u, Node n, Map<String, Object> body) {
        if (n.root) {
            throw new ApiError(400, "BAD_INPUT", "A collection cannot be shared.");
        }
        Map<String, Object> recipient = Json.asObject(body.get("recipient"));
        if (recipient == null) {
            throw new ApiError(400, "BAD_INPUT", "A share needs a recipient.");
        }
        String type = String.valueOf(Json.str(recipient, "type")).toLowerCase(Locale.ROOT);
        boolean[] rights = sharingRights(u, n);
        Share s = new Share();
        s.item = n;
        s.sharer = u;
        s.date = now();
        switch (type) {
            case "user": {
                Long id = Json.num(recipient, "id");
                Principal p = id == null ? null : principals.get(id);
                if (p == null || !"user".equals(p.type)) {
                    throw new ApiError(404, "USER_NOT_FOUND", "No such user.");
                }
                if (p == n.owner) {
                    throw new ApiError(400, "BAD_INPUT", "An item cannot be shared with its owner.");
                }
                if (!rights[1]) {
                    throw new ApiError(403, "ACCESS_DENIED", "Sharing is not allowed.");
                }
                s.recipientType = "user";
                s.recipient = p;
                break;
            }
            case "group":
                throw new ApiError(404, "GROUP_NOT_FOUND", "There are no groups on this server.");
            case "external_user":
            case "externaluser": {
                String email = Json.str(recipient, "email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
                    throw new ApiError(400, "INVALID_EMAIL_ADDRESS", "Invalid e-mail address.");
                }
                if (!rights[0]) {
                    throw new ApiError(403, "ACCESS_DENIED", "Sharing outside is not allowed.");
                }
                Principal p = null;
                for (Principal q : principals.values()) {
                    if (email.equalsIgnoreCase(q.email)) {
                        p = q;
                    }
                }
                s.recipientType = p != null && "user".equals(p.type) ? "user" : "external_user";
                s.recipient = p != null ? p : externalUser(email);
                s.email = email;
                break;
            }
            case "public":
                if (!rights[2]) {
                    throw new ApiError(403, "ACCESS_DENIED", "Public sharing is not allowed.");
                }
                s.recipientType = "public";
                break;
            case "public_link":
            case "publiclink":
                if (n.folder) {
                    throw new ApiError(400, "BAD_INPUT", "Only files can have a public link.");
                }
                if (!rights[3]) {
                    throw new ApiError(403, "ACCESS_DENIED", "Public links are not allowed.");
                }
                s.recipientType = "public_link";
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder t = new StringBuilder();
                for (byte x : b) {
                    t.append(String.format("%02x", x & 0xff));
                }
                s.token = t.toString();
                break;
            default:
                throw new ApiError(400, "BAD_INPUT", "Unknown recipient type " + type + ".");
        }
        applyShareFields(u, s, body);
        s.id = nextId++;
        shares.put(s.id, s);
        touchShared(n);
        return s;
    }

    synchronized Share updateShare(Principal u, Share s, Map<String, Object> body) {
        applyShareFields(u, s, body);
        if (body.containsKey("sharing_date")) {
            s.date = now();
        }
        touchShared(s.item);
        return s;
    }

    private void applyShareFields(Principal u, Share s, Map<String, Object> body) {
        Map<String, Object> access = Json.asObject(body.get("access"));
        if (access != null) {
            String role = Json.str(access, "role");
            if (role != null) {
                String r = role.toUpperCase(Locale.ROOT);
                if (!r.equals(VIEWER) && !r.equals(EDITOR) && !r.equals(CONTRIBUTOR) && !r.equals("CUSTOM")) {
                    throw new ApiError(400, "BAD_INPUT", "Unknown role " + role + ".");
                }
                if (r.equals("CUSTOM")) {
                    r = VIEWER;
                }
                // A recipient cannot hand on more than what it was given.
                if (rank(r) > rank(role(u, s.item))) {
                    r = role(u, s.item);
                }
                s.role = r;
            }
            Map<String, Object> sharing = Json.asObject(access.get("sharing"));
            if (sharing != null) {
                s.external = Json.bool(sharing, "external", false);
                s.internal = Json.bool(sharing, "internal", false);
                s.publicShare = Json.bool(sharing, "public", false);
                s.publicLink = Json.bool(sharing, "public_link", false);
            }
        }
        if (body.containsKey("comment")) {
            s.comment = String.valueOf(body.get("comment") == null ? "" : body.get("comment"));
        }
        Long days = Json.num(body, "days_to_expire");
        String expiration = Json.str(body, "expiration");
        if (days != null) {
            if (days < 0) {
                throw new ApiError(400, "BAD_INPUT", "The expiration is in the past.");
            }
            s.daysToExpire = days.intValue();
            // From the real clock: now() may run ahead of it, which would add a day to the days left.
            s.expiration = days == 0 ? null : Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(days, ChronoUnit.DAYS);
        } else if (expiration != null && !expiration.isEmpty()) {
            Instant e;
            try {
                e = Instant.parse(expiration);
            } catch (RuntimeException ex) {
                throw new ApiError(400, "BAD_INPUT", "Bad expiration date.");
            }
            if (!e.isAfter(Instant.now())) {
                throw new ApiError(400, "BAD_INPUT", "The expiration is in the past.");
            }
            s.expiration = e;
            s.daysToExpire = null;
        } else if (body.containsKey("expiration") || body.containsKey("days_to_expire")) {
            s.expiration = null;
            s.daysToExpire = null;
        }
    }

    synchronized void deleteShare(Share s) {
        shares.remove(s.id);
        touchShared(s.item);
    }

    private void touchShared(Node n) {
        touchList(n);
        touchList(n.parent);
    }

    /** Records a notification for a share, to its recipient or to the given addresses. */
    synchronized void notify(Share s, List<String> addresses) {
        List<String> to = new ArrayList<>();
        if (addresses != null && !addresses.isEmpty()) {
            for (String a : addresses) {
                String t = a.trim();
                if (!t.matches("[^@\\s]+@[^@\\s]+")) {
                    throw new ApiError(400, "INVALID_EMAIL_ADDRESS", "Invalid e-mail address: " + t);
                }
                to.add(t);
            }
        } else if (s.recipient != null) {
            to.add(s.recipient.email);
        } else if (s.email != null) {
            to.add(s.email);
        }
        for (String t : to) {
            Notification m = new Notification();
            m.shareId = s.id;
            m.to = t;
            m.subject = s.sharer.title + " shared " + s.item.name;
            outbox.add(m);
        }
    }

    synchronized List<Notification> outbox() {
        return new ArrayList<>(outbox);
    }

    // ---- replies ----

    synchronized Reply reply(long id) {
        return replies.get(id);
    }

    synchronized List<Reply> topReplies(Node file) {
        List<Reply> out = new ArrayList<>();
        for (Reply r : replies.values()) {
            if (r.file == file && r.parent == null) {
                out.add(r);
            }
        }
        out.sort(Comparator.comparingLong(r -> r.id));
        return out;
    }

    synchronized int replyCount(Node file) {
        int n = 0;
        for (Reply r : replies.values()) {
            if (r.file == file) {
                n++;
            }
        }
        return n;
    }

    synchronized List<Reply> allReplies() {
        List<Reply> out = new ArrayList<>(replies.values());
        out.sort(Comparator.comparingLong(r -> r.id));
        return out;
    }

    synchronized Reply addReply(Principal u, Node file, Reply parent, String title, String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(400, "BAD_INPUT", "A comment needs a text.");
        }
        Reply r = new Reply();
        r.id = nextId++;
        r.file = file;
        r.parent = parent;
        r.author = u;
        r.title = title == null ? "" : title;
        r.text = text;
        r.created = now();
        r.modified = r.created;
        replies.put(r.id, r);
        if (parent != null) {
            parent.children.add(r);
        }
        return r;
    }

    // ---- devices ----

    synchronized Device registerDevice(Principal u, String id, String description) {
        if (id == null || id.isEmpty()) {
            throw new ApiError(400, "BAD_INPUT", "A device needs an id.");
        }
        Device d = devices.get(id);
        if (d != null && d.owner != u) {
            throw new ApiError(409, "DEVICE_EXISTS", "The device belongs to another user.");
        }
        if (d == null) {
            d = new Device();
            d.id = id;
            d.owner = u;
            devices.put(id, d);
        }
        if (description != null) {
            d.description = description;
        }
        d.lastLogin = now();
        return d;
    }

    synchronized Device device(Principal u, String id) {
        Device d = devices.get(id);
        if (d == null || d.owner != u) {
            throw new ApiError(404, "DEVICE_NOT_FOUND", "No such device.");
        }
        return d;
    }

    synchronized List<Device> devices(Principal u) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.owner == u) {
                out.add(d);
            }
        }
        return out;
    }

    synchronized Device updateDevice(Device d, Map<String, Object> body) {
        if (body.containsKey("description")) {
            d.description = Json.str(body, "description");
        }
        if (body.containsKey("wipe_scheduled")) {
            d.wipeScheduled = Json.bool(body, "wipe_scheduled", false);
        }
        d.lastLogin = parseTime(Json.str(body, "last_login"), d.lastLogin);
        d.lastWipe = parseTime(Json.str(body, "last_wipe"), d.lastWipe);
        return d;
    }

    synchronized void deleteDevice(Device d) {
        devices.remove(d.id);
    }

    /** Marks a device for a remote wipe, as an administrator would. */
    synchronized boolean scheduleWipe(String deviceId) {
        Device d = devices.get(deviceId);
        if (d == null) {
            return false;
        }
        d.wipeScheduled = true;
        return true;
    }

    private static Instant parseTime(String s, Instant dflt) {
        if (s == null || s.isEmpty()) {
            return dflt;
        }
        try {
            return Instant.parse(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    // ---- search ----

    /** A keyword as the client sends it ("abc*", words, * wildcards) as a case-blind matcher. */
    static java.util.function.Predicate<String> matcher(String keyword) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty() || k.equals("*")) {
            return s -> true;
        }
        List<java.util.regex.Pattern> terms = new ArrayList<>();
        for (String term : k.split("\\s+")) {
            StringBuilder re = new StringBuilder();
            for (String part : term.split("\\*", -1)) {
                if (re.length() > 0 || term.startsWith("*")) {
                    re.append(".*");
                }
                re.append(java.util.regex.Pattern.quote(part));
            }
            terms.add(java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL));
        }
        return text -> {
            if (text == null) {
                return false;
            }
            String t = text.toLowerCase(Locale.ROOT);
            for (java.util.regex.Pattern p : terms) {
                boolean found = p.matcher(t).matches();
                if (!found) {
                    // A term also matches any word of the text.
                    for (String w : t.split("[^\\p{L}\\p{N}._-]+")) {
                        if (p.matcher(w).matches()) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        };
    }

    static boolean isText(Node n) {
        String lower = n.name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".txt") || lower.endsWith(".md") || lower.endsWith(".csv")
                || lower.endsWith(".xml") || lower.endsWith(".json") || lower.endsWith(".html")
                || lower.endsWith(".htm") || lower.endsWith(".log");
    }

    static String text(Node n) {
        return new String(n.data, StandardCharsets.UTF_8);
    }

    static <T> List<T> page(List<T> all, int first, int count) {
        if (first < 0) {
            first = 0;
        }
        if (first >= all.size() || count <= 0) {
            return Collections.emptyList();
        }
        return all.subList(first, Math.min(all.size(), first + count));
    }
}
