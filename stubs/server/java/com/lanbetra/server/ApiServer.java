/*
 * Replacement for the company API and the shop's catalog REST service, which can't be had here.
 * It serves the contract of shared/API.md on this machine, from the small data files in
 * stubs/server/data: users, shops, promotions, beacons, categories, products, stock and images.
 * Users, tokens, resets and club data are kept in memory for as long as the server runs.
 */
package com.lanbetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local HTTP server holds the one static HttpServer, and every start builds a new ApiServer
 * whose user list is seeded from users.json. Every request goes through handle, which routes by
 * path prefix. The other data files are read again on each request, so editing them takes effect
 * without a restart. Users, tokens and resets live only in this instance.
 */
public class ApiServer {

    /**
     * The port main uses when no argument is given.
     */
    public static final int PORT = 18090;
    /**
     * The number of shops per page in nearby: page 1 holds indices 0 to 4 and page 2 holds 5 to 9.
     */
    private static final int PAGE_SIZE = 5;

    /**
     * Shared by the synchronized start and stop, so there is at most one running server per JVM.
     */
    private static HttpServer server;

    /**
     * The folder holding the JSON data files and an images subfolder.
     */
    private final File data;
    /**
     * The prefix of the image urls in catalog answers, so that clients fetch those images back
     * from this same server.
     */
    private final String base;
    /**
     * User objects are changed in place by password change, card issue and club updates, and
     * register appends to this list.
     */
    private final List<JSONObject> users = new ArrayList<JSONObject>();
    /**
     * Maps each login token to the very user object in users, so later changes to the user show
     * through it. Tokens are never removed, so every login adds one more.
     */
    private final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
    /**
     * Single-use tokens: register removes the token it is given.
     */
    private final Set<String> registerTokens = new HashSet<String>();
    /**
     * The emails that asked for a reset. A second request for the same user answers already_send
     * for as long as the server runs.
     */
    private final Set<String> resets = new HashSet<String>();

    private ApiServer(File data, int port) throws IOException, JSONException {
        this.data = data;
        this.base = "http://127.0.0.1:" + port + "/";
        JSONArray seeded = read("users.json");
        for (int i = 0; i < seeded.length(); i++) {
            users.add(seeded.getJSONObject(i));
        }
    }

    /**
     * Starts a server with fresh state from the data files, stopping one already running.
     */
    public static synchronized void start(int port) throws IOException, JSONException {
        // Stopping first frees the port and throws away the old in-memory state.
        stop();
        // Headless mode lets the AWT and ImageIO calls in resize run on a machine without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // The data folder comes from the server.data system property, or else from a path relative
        // to the working directory.
        final ApiServer api = new ApiServer(new File(System.getProperty("server.data", "stubs/server/data")), port);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context at the root receives every path; handle does the routing.
        server.createContext("/", exchange -> api.handle(exchange));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("API server on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Runs of slashes are collapsed, so a path like //api//user/login routes the same as
            // /api/user/login.
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                // For a POST, the form-encoded body is merged after the query, so a body value
                // overrides a query value of the same name.
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/api/")) {
                // substring(5) strips "/api/" and substring(9) strips "/magento/". Any other path
                // is served as an image named by its last segment.
                api(exchange, path.substring(5), params);
            } else if (path.startsWith("/magento/")) {
                catalog(exchange, path.substring(9), params);
            } else if (path.equals("/resize")) {
                resize(exchange, params);
            } else {
                image(exchange, path);
            }
        } catch (JSONException e) {
            // A JSONException from a malformed data file or a missing field becomes a 500 reply
            // with an empty object.
            send(exchange, 500, "{}");
        }
    }

    // ----- company API -----

    private void api(HttpExchange exchange, String path, Map<String, String> p) throws IOException, JSONException {
        switch (path) {
            case "user/login": {
                // find ignores case, so the email matches in any case, while the password must
                // match exactly.
                JSONObject user = find("email", p.get("email"));
                if (user == null || !user.getString("password").equals(p.get("password"))) {
                    send(exchange, 401, status("wrong_data"));
                } else {
                    send(exchange, 200, login(user));
                }
                return;
            }
            case "user/login/facebook": {
                // A missing accessToken skips the lookup entirely; without this, find would
                // compare user fields against the text "null".
                JSONObject user = p.get("accessToken") == null ? null : find("facebook_token", p.get("accessToken"));
                send(exchange, user == null ? 401 : 200, user == null ? status("wrong_data") : login(user));
                return;
            }
            case "user/login/remember": {
                // An unknown token here answers 200 with status wrong_token, unlike password
                // change, which answers 401.
                JSONObject user = p.get("token") == null ? null : tokens.get(p.get("token"));
                if (user == null) {
                    send(exchange, 200, status("wrong_token"));
                } else {
                    // Builds the same shape as a login answer but issues no new token.
                    JSONObject answer = status("ok").put("user_data", userData(user));
                    if (user.has("club")) {
                        answer.put("custom", new JSONObject().put("USERDATA", user.getJSONObject("club")));
                    }
                    send(exchange, 200, answer);
                }
                return;
            }
            case "user/password/reset": {
                JSONObject user = find("email", p.get("email"));
                if (user == null) {
                    send(exchange, 404, "{}");
                } else if (!resets.add(user.getString("email"))) {
                    send(exchange, 400, status("already_send"));
                } else {
                    send(exchange, 200, status("ok"));
                }
                return;
            }
            case "user/password/change": {
                JSONObject user = p.get("login_token") == null ? null : tokens.get(p.get("login_token"));
                if (user == null) {
                    send(exchange, 401, status("wrong_token"));
                } else if (!user.getString("password").equals(p.get("old_password"))) {
                    send(exchange, 400, status("wrong_old_password"));
                } else {
                    // The password is changed on the shared user object, so later logins need the
                    // new password, while tokens already issued stay valid.
                    user.put("password", p.get("new_password"));
                    send(exchange, 200, status("ok"));
                }
                return;
            }
            case "user/register/token": {
                // A random UUID that stays valid until register consumes it.
                String token = UUID.randomUUID().toString();
                registerTokens.add(token);
                send(exchange, 200, new JSONObject().put("register_token", token));
                return;
            }
            case "user/register":
                register(exchange, p);
                return;
            case "set_custom_data":
                customData(exchange, p);
                return;
            case "location/nearby":
                nearby(exchange, p);
                return;
            case "promotion/list":
                promotions(exchange, p, null);
                return;
            case "promotion/details":
                promotions(exchange, p, p.get("promotion_id"));
                return;
            case "beacon/check":
                beacon(exchange, p);
                return;
            case "product/location-avail":
                availability(exchange, p.get("item_index"));
                return;
            default:
                // Unknown API paths fall through to an image lookup, so /api/x/logo.png serves
                // images/logo.png.
                image(exchange, path);
        }
    }

    private void register(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        String email = p.get("email");
        // The token is removed before the email is checked, so a call that fails on a missing
        // email or answers 409 still uses the token up. String.valueOf turns a missing token into
        // "null", which never matches a stored token.
        if (!registerTokens.remove(String.valueOf(p.get("register_token"))) || email == null) {
            send(exchange, 400, status("wrong_token"));
        } else if (find("email", email) != null) {
            send(exchange, 409, status("email_used_in_other_account"));
        } else {
            // A new user starts with empty names and facebook_connect 0. The password is the pass
            // parameter, or a random UUID when pass is absent.
            JSONObject user = new JSONObject().put("email", email).put("firstname", "").put("lastname", "")
                    .put("password", p.containsKey("pass") ? p.get("pass") : UUID.randomUUID().toString())
                    .put("guid", UUID.randomUUID().toString()).put("facebook_connect", 0);
            users.add(user);
            // Registering logs the user in at once, returning a fresh login token.
            send(exchange, 200, login(user));
        }
    }

    private void customData(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        JSONObject user = p.get("token") == null ? null : tokens.get(p.get("token"));
        if (user == null) {
            send(exchange, 401, status("wrong_token"));
            return;
        }
        // NEW_SAI_GINOCARD issues a card and SET_USERDATA updates an existing club entry; when
        // both are sent, the new card wins.
        boolean newCard = p.containsKey("NEW_SAI_GINOCARD");
        String sent = newCard ? p.get("NEW_SAI_GINOCARD") : p.get("SET_USERDATA");
        String[] required = {"firstName", "lastName", "addrStreet", "addrZip", "addrPlace", "email", "birthDate"};
        JSONObject fields;
        try {
            // A missing value becomes the text "null", which does not parse as an object and so
            // gives the error reply.
            fields = new JSONObject(String.valueOf(sent));
            for (String name : required) {
                // Every required field must be present and not blank. A failure is thrown as a
                // JSONException so that it takes the same status-200 error reply as bad JSON.
                if (fields.optString(name, "").trim().isEmpty()) {
                    throw new JSONException(name);
                }
            }
        } catch (JSONException e) {
            send(exchange, 200, status("error"));
            return;
        }
        // An update without a card needs club data that already exists.
        if (!newCard && !user.has("club")) {
            send(exchange, 200, status("error"));
            return;
        }
        // A user who already has club data keeps it, and a new card replaces the old cardInfo. A
        // new club starts with mailingEnabled 0.
        JSONObject club = user.has("club") ? user.getJSONObject("club") : new JSONObject()
                .put("userInfo", new JSONObject().put("mailingEnabled", 0));
        JSONObject userInfo = club.getJSONObject("userInfo");
        for (String name : required) {
            userInfo.put(name, fields.getString(name));
        }
        if (fields.has("telNumber")) {
            userInfo.put("telNumber", fields.getString("telNumber"));
        }
        if (!newCard) {
            send(exchange, 200, status("ok"));
            return;
        }
        // The number is computed while this user's club is not yet stored, unless the user already
        // had one, so the user's old card, if any, counts toward the highest.
        String number = nextCardNumber();
        club.put("cardInfo", new JSONObject().put("cardNumber", number).put("cardType", "standard")
                .put("issueDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
        user.put("club", club);
        send(exchange, 200, status("registered").put("data", number));
    }

    /**
     * The number after the highest card issued, with its EAN-8 check digit.
     */
    private String nextCardNumber() throws JSONException {
        // Starting at 1000000 makes the first card 1000001 plus its check digit. Only the first 7
        // characters of each stored card are parsed, so each stored card must have at least 7
        // leading digits.
        int highest = 1000000;
        for (JSONObject user : users) {
            if (user.has("club") && user.getJSONObject("club").has("cardInfo")) {
                String card = user.getJSONObject("club").getJSONObject("cardInfo").getString("cardNumber");
                highest = Math.max(highest, Integer.parseInt(card.substring(0, 7)));
            }
        }
        String digits = String.valueOf(highest + 1);
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            // Weights 3 and 1 alternate from the first digit. For example, 1000001 gives 1×3 + 1×3
            // = 6, and (10 − 6) % 10 = 4, so the card is 10000014. A sum ending in 0 gives check
            // digit 0.
            sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
        }
        return digits + (10 - sum % 10) % 10;
    }

    private void nearby(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        // A missing coordinate counts as 0, and a missing page counts as page 1.
        final double lat = Double.parseDouble(p.getOrDefault("lat", "0"));
        final double lng = Double.parseDouble(p.getOrDefault("lng", "0"));
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        // The file is read fresh for each call, so the distance added below never carries over to
        // a later request.
        List<JSONObject> shops = list(read("shops.json"));
        for (JSONObject shop : shops) {
            shop.put("distance", distance(lat, lng, shop.getDouble("lat"), shop.getDouble("lng")));
        }
        shops.sort(Comparator.comparingDouble(shop -> shop.optDouble("distance")));
        JSONArray answer = new JSONArray();
        // Page 3 covers indices 10 to 14. Page 0 or a negative page starts below 0 and gives an
        // empty list, as does any page past the end.
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < shops.size() && i < page * PAGE_SIZE; i++) {
            answer.put(shops.get(i));
        }
        send(exchange, 200, status("ok").put("location", answer));
    }

    /**
     * A null id lists all promotions; otherwise only the promotion whose id matches is kept.
     */
    private void promotions(HttpExchange exchange, Map<String, String> p, String id) throws IOException, JSONException {
        Map<Integer, JSONObject> shops = new HashMap<Integer, JSONObject>();
        for (JSONObject shop : list(read("shops.json"))) {
            shops.put(shop.getInt("id"), shop);
        }
        List<JSONObject> promotions = new ArrayList<JSONObject>();
        for (JSONObject promotion : list(read("promotions.json"))) {
            // Ids are compared as text, so "07" does not match promotion 7.
            if (id != null && !id.equals(String.valueOf(promotion.getInt("id")))) {
                continue;
            }
            JSONArray localization = new JSONArray();
            // The stored location ids are replaced by a localization list that copies the listed
            // fields from each shop. Every id here must exist in shops.json.
            JSONArray ids = (JSONArray) promotion.remove("locations");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject shop = shops.get(ids.getInt(i));
                JSONObject location = new JSONObject();
                for (String key : new String[]{"id", "name", "address", "city", "state", "postal_code", "email", "website", "lat", "lng"}) {
                    location.put(key, shop.get(key));
                }
                localization.put(location);
            }
            promotions.add(promotion.put("localization", localization));
        }
        // A details request whose id matches nothing answers 404.
        if (id != null && promotions.isEmpty()) {
            send(exchange, 404, "{}");
            return;
        }
        // Geo order needs the parameters lat and long, not the lng that nearby uses. Each
        // promotion is ranked by its nearest shop.
        if ("geo".equals(p.get("order")) && p.containsKey("lat") && p.containsKey("long")) {
            final double lat = Double.parseDouble(p.get("lat"));
            final double lng = Double.parseDouble(p.get("long"));
            promotions.sort(Comparator.comparingDouble(promotion -> nearest(promotion, lat, lng)));
        } else {
            // Without geo order, promotions are sorted by their start text in descending string
            // order.
            promotions.sort(Comparator.comparing((JSONObject promotion) -> promotion.optString("start")).reversed());
        }
        JSONObject answer = new JSONObject();
        for (JSONObject promotion : promotions) {
            answer.put(String.valueOf(promotion.getInt("id")), promotion);
        }
        send(exchange, 200, status("ok").put("promotions", answer));
    }

    /**
     * Returns the smallest distance to any of the promotion's locations. A promotion with no
     * locations gets Double.MAX_VALUE, so it sorts last.
     */
    private static double nearest(JSONObject promotion, double lat, double lng) {
        double nearest = Double.MAX_VALUE;
        JSONArray locations = promotion.optJSONArray("localization");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            nearest = Math.min(nearest, distance(lat, lng, location.optDouble("lat"), location.optDouble("lng")));
        }
        return nearest;
    }

    private void beacon(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        // Echoes the identifiers that were sent; a missing major or minor counts as 0.
        JSONObject sent = new JSONObject().put("uuid", p.get("uuid"))
                .put("major", Integer.parseInt(p.getOrDefault("major", "0")))
                .put("minor", Integer.parseInt(p.getOrDefault("minor", "0")));
        for (JSONObject beacon : list(read("beacons.json"))) {
            // The UUID matches without regard to case, while major and minor must match exactly.
            if (beacon.getString("uuid").equalsIgnoreCase(String.valueOf(p.get("uuid")))
                    && beacon.getInt("major") == sent.getInt("major") && beacon.getInt("minor") == sent.getInt("minor")) {
                if (!beacon.getBoolean("active")) {
                    // An inactive beacon still answers 200, but only with the echoed identifiers.
                    send(exchange, 200, status("inactive").put("beacon", sent));
                } else {
                    for (String key : new String[]{"locationId", "notification", "notificationTitle", "infoUrl"}) {
                        sent.put(key, beacon.get(key));
                    }
                    send(exchange, 200, status("ok").put("beacon", sent));
                }
                return;
            }
        }
        // No matching beacon answers 404 with the echo.
        send(exchange, 404, status("wrong_data").put("beacon", sent));
    }

    private void availability(HttpExchange exchange, String sku) throws IOException, JSONException {
        Map<Integer, JSONObject> shops = new HashMap<Integer, JSONObject>();
        for (JSONObject shop : list(read("shops.json"))) {
            shops.put(shop.getInt("id"), shop);
        }
        JSONObject answer = new JSONObject();
        for (JSONObject stock : list(read("stock.json"))) {
            if (stock.getString("sku").equals(sku)) {
                JSONObject shop = shops.get(stock.getInt("shop"));
                // Stock rows are grouped per size. For example, sku A1 with size M goes under the
                // key "A1 M", with one entry per shop. Each stock row's shop id must exist in
                // shops.json.
                String key = sku + " " + stock.getString("size");
                if (!answer.has(key)) {
                    answer.put(key, new JSONArray());
                }
                answer.getJSONArray(key).put(new JSONObject().put("quantity", stock.getInt("quantity"))
                        .put("name", shop.getString("name"))
                        .put("addres", new JSONObject().put("ident", String.valueOf(shop.getInt("id")))
                                .put("lat", shop.getDouble("lat")).put("lng", shop.getDouble("lng"))
                                .put("address", shop.getString("address") + ", " + shop.getString("city"))
                                .put("phone", shop.getString("phone"))));
            }
        }
        // No matching row, including a missing item_index, answers 200 with status
        // product_combination_not_found.
        send(exchange, 200, answer.length() == 0 ? status("product_combination_not_found") : answer);
    }

    // ----- catalog REST service -----

    private void catalog(HttpExchange exchange, String path, Map<String, String> p) throws IOException, JSONException {
        String[] parts = path.split("/");
        if (path.equals("categories")) {
            List<JSONObject> categories = list(read("categories.json"));
            JSONObject answer = new JSONObject();
            for (JSONObject category : categories) {
                int children = 0;
                for (JSONObject other : categories) {
                    // children_count counts the categories whose parent_id is this category's
                    // entity_id. For example, two categories with parent 3 give category 3 a count
                    // of 2.
                    children += other.getInt("parent_id") == category.getInt("entity_id") ? 1 : 0;
                }
                answer.put(String.valueOf(category.getInt("entity_id")),
                        category.put("children_count", children).put("is_active", 1));
            }
            send(exchange, 200, answer);
        } else if (parts.length == 3 && parts[0].equals("products") && parts[1].equals("category")) {
            // Without a limit parameter, every product in the category is returned.
            int limit = Integer.parseInt(p.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
            JSONObject answer = new JSONObject();
            for (JSONObject product : list(read("products.json"))) {
                // Once the answer holds limit products, later matches are skipped. The category id
                // is compared as text.
                if (answer.length() < limit && String.valueOf(product.getInt("category")).equals(parts[2])) {
                    // Only the first image becomes image_url, so each product needs at least one
                    // image, or the call ends in a 500.
                    product.put("image_url", base + "media/" + product.getJSONArray("images").getString(0));
                    product.remove("images");
                    product.remove("category");
                    answer.put(String.valueOf(product.getInt("entity_id")), product);
                }
            }
            send(exchange, 200, answer);
        } else if (parts.length == 3 && parts[0].equals("products") && parts[2].equals("images")) {
            JSONArray answer = new JSONArray();
            for (JSONObject product : list(read("products.json"))) {
                if (String.valueOf(product.getInt("entity_id")).equals(parts[1])) {
                    JSONArray images = product.getJSONArray("images");
                    for (int i = 0; i < images.length(); i++) {
                        answer.put(new JSONObject().put("url", base + "media/" + images.getString(i)));
                    }
                }
            }
            send(exchange, 200, answer.toString());
        } else {
            send(exchange, 404, "{}");
        }
    }

    private void resize(HttpExchange exchange, Map<String, String> p) throws IOException {
        File file = imageFile(String.valueOf(p.get("src")));
        // ImageIO.read gives null for a format it cannot read, and that case also answers 404.
        BufferedImage source = file == null ? null : ImageIO.read(file);
        if (source == null) {
            send(exchange, 404, "{}");
            return;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // w takes precedence over h, and the other side keeps the aspect ratio in integer
        // arithmetic. For example, a 400×300 source with w=200 gives a height of 300×200/400 =
        // 150. Math.max keeps the derived side at least 1 pixel. With neither parameter, the
        // original size is kept.
        if (p.containsKey("w")) {
            width = Integer.parseInt(p.get("w"));
            height = Math.max(1, source.getHeight() * width / source.getWidth());
        } else if (p.containsKey("h")) {
            height = Integer.parseInt(p.get("h"));
            width = Math.max(1, source.getWidth() * height / source.getHeight());
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        scaled.getGraphics().drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        // The output is always re-encoded as PNG, whatever the source format was.
        send(exchange, 200, png.toByteArray(), "image/png");
    }

    private void image(HttpExchange exchange, String path) throws IOException {
        File file = imageFile(path);
        if (file == null) {
            send(exchange, 404, "{}");
        } else {
            // Any file found is labelled image/png, whatever its real format.
            send(exchange, 200, Files.readAllBytes(file.toPath()), "image/png");
        }
    }

    /**
     * The image that the last segment of a path or url names, or null.
     */
    private File imageFile(String path) {
        // Only the last segment is used, so the file must sit directly in data/images. A path
        // ending in a slash, or naming a folder, gives null.
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(new File(data, "images"), name);
        return !name.isEmpty() && file.isFile() ? file : null;
    }

    // ----- helpers -----

    private JSONObject login(JSONObject user) throws JSONException {
        // Every login adds a new token and keeps the earlier ones, so several sessions can work at
        // once.
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JSONObject answer = status("ok").put("login_token", token).put("user_data", userData(user));
        if (user.has("club")) {
            answer.put("custom", new JSONObject().put("USERDATA", user.getJSONObject("club")));
        }
        return answer;
    }

    /**
     * Leaves out the password and club data. Every user must have all five fields, or the request
     * ends in a 500.
     */
    private static JSONObject userData(JSONObject user) throws JSONException {
        return new JSONObject().put("firstname", user.getString("firstname")).put("lastname", user.getString("lastname"))
                .put("email", user.getString("email")).put("guid", user.getString("guid"))
                .put("facebook_connect", user.getInt("facebook_connect"));
    }

    private JSONObject find(String key, String value) throws JSONException {
        for (JSONObject user : users) {
            // Ignores case. A null value is compared as the text "null".
            if (user.has(key) && user.getString(key).equalsIgnoreCase(String.valueOf(value))) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    /**
     * Kilometres between two points, by the haversine formula.
     */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Uses 6371 km as the earth's radius. For example, two points one degree of latitude apart
        // come out at about 111.2 km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Nothing is cached: each call reads the file and parses it again.
     */
    private JSONArray read(String name) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> objects = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty name are skipped. When a name appears twice,
                // the later value wins. URLDecoder also turns '+' into a space.
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, Object json) throws IOException {
        // Accepts a JSONObject, a JSONArray or a String, since only toString is used.
        send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        // The exact body length is declared before the body is written.
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Closing the response body stream completes the exchange.
        out.close();
    }
}
