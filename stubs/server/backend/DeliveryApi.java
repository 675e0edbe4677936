/*
 * Replacement for the app's delivery API (the routes of utils/Requests/Route), for runs and tests on
 * this machine: accounts, access tokens, roles, drivers and couriers, vehicles and deliveries held in
 * memory, first filled from backend/seed.json. Every route except roles, sign-up and sign-in needs a
 * known access_token query parameter. Served by ReplacementServer; not thread-safe on its own.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import backend.ReplacementServer.Reply;

/**
 * handle tries the three open routes first, then the access token, then the fixed signed-in
 * routes, and last the /v1/<model>/<id> routes. The maps are changed in place, and some replies
 * pass stored objects to Reply without a copy.
 */
final class DeliveryApi {

    /** The vehicle type of couriers; every other type belongs to a driver. */
    private static final String COURIER_TYPE = "Motor Bike";

    /**
     * Served unchanged for GET /v1/Roles. roleName and roleId also search it by exact id or name.
     */
    private final JsonArray roles;
    /**
     * Each map is keyed by the record's "id" text and keeps seed order, so findAccount finds the
     * first match in seed order and nearbyDriver gives ties to the driver that comes first.
     */
    private final Map<String, JsonObject> accounts, customers, vehicles, drivers;
    private final Map<String, JsonObject> deliveries = new LinkedHashMap<>();
    /**
     * Maps a token to an account id. Each sign-in adds a token, so one user may hold several, and
     * driver-signout removes only the token it was called with.
     */
    private final Map<String, String> tokens = new HashMap<>();
    /**
     * Each entry is one push as JSON text, and the list belongs to the caller.
     */
    private final java.util.List<String> pushes;
    /**
     * One counter serves every id prefix. With u1 and u2 already taken, newId("u") tries u1 and
     * u2, returns u3, and leaves the counter at 4.
     */
    private int nextId = 1;

    /** pushes receives the request push sent to the driver a nearby-driver search finds. */
    DeliveryApi(java.util.List<String> pushes) {
        this.pushes = pushes;
        JsonObject seed;
        // The resource is found next to this class in the backend package. A missing resource or
        // bad JSON both end in the IllegalStateException below.
        try (Reader r = new InputStreamReader(DeliveryApi.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(r).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("backend/seed.json is not on the class path", e);
        }
        // These calls run outside the try. If the seed lacks any of these arrays, they fail with
        // an unwrapped exception.
        roles = seed.getAsJsonArray("roles");
        accounts = index(seed, "accounts");
        customers = index(seed, "customers");
        vehicles = index(seed, "vehicles");
        drivers = index(seed, "drivers");
    }

    /**
     * If an id repeats, the later record replaces the earlier one but keeps the earlier one's
     * place in the order.
     */
    private static Map<String, JsonObject> index(JsonObject seed, String name) {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        for (JsonElement e : seed.getAsJsonArray(name)) m.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        return m;
    }

    Reply handle(String method, String path, Map<String, String> query, JsonObject body) {
        // For example, "POST /v1/deliveries/add". Roles, sign-up and sign-in are matched before
        // the token check, so they need no token.
        String route = method + " " + path;
        if (route.equals("GET /v1/Roles")) return new Reply(200, roles);
        if (route.equals("POST /v1/userAccounts/signup")) return signUp(body);
        if (route.equals("POST /v1/userAccounts/signin")) return signIn(body);
        if (!path.startsWith("/v1/")) return Reply.error(404, "NOT_FOUND", "There is no route " + route);
        // With no access_token, get returns null, and the HashMap lookup of a null key also
        // returns null, so the reply is 401.
        String token = query.get("access_token"), userId = tokens.get(token);
        if (userId == null) return Reply.error(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        switch (route) {
            case "POST /v1/userAccounts/driver-signout":
                tokens.remove(token);
                return data(new JsonObject());
            case "GET /v1/drivers":
                return list(false);
            case "GET /v1/couriers":
                return list(true);
            case "POST /v1/drivers/update-driver-geo":
                return updateGeo(userId, body, query);
            case "POST /v1/deliveries/nearby-driver":
                return nearbyDriver(body, userId);
            case "POST /v1/deliveries/add":
                return addDelivery(body);
            case "POST /v1/deliveries/decline-trip":
                return decline(body);
            case "POST /v1/deliveries/delivery-by-customer":
                return history(str(body, "customerId"));
            case "POST /v1/deliveries/start-trip":
                return trip(str(body, "deliveryId"), "started", "deliveryStartTime", "onway");
            case "POST /v1/deliveries/end-trip":
                return trip(str(body, "deliveryId"), "delivered", "deliveryEndTime", "free");
            case "POST /v1/deliveries/is-delivered":
                return isDelivered(str(body, "deliveryId"));
        }
        // "/v1/drivers/d1" splits into "", "v1", "drivers", "d1", so p[2] is the model and p[3]
        // the id. "/v1/drivers/" gives only three parts because trailing empty strings are
        // dropped.
        String[] p = path.split("/");
        if (p.length != 4) return Reply.error(404, "NOT_FOUND", "There is no route " + route);
        String kind = method + " " + p[2], id = p[3];
        switch (kind) {
            case "GET userAccounts":
                // Any signed-in user may read any account. publicUser removes the password.
                return accounts.containsKey(id) ? new Reply(200, publicUser(accounts.get(id))) : notFound("userAccount", id);
            case "PATCH userAccounts":
                // Only the token's own account may be patched.
                return updateUser(userId, id, body);
            case "GET drivers":
                return drivers.containsKey(id) ? new Reply(200, driverView(drivers.get(id))) : notFound("driver", id);
            case "PATCH drivers":
                return updateDriver(id, body);
            case "GET vehicles":
                return vehicles.containsKey(id) ? new Reply(200, vehicles.get(id)) : notFound("vehicle", id);
            default:
                return Reply.error(404, "NOT_FOUND", "There is no route " + route);
        }
    }

    private Reply signUp(JsonObject b) {
        // Both fields must be present and non-empty. The email check below ignores case.
        String email = str(b, "email"), password = str(b, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Reply.error(422, "VALIDATION_ERROR", "Email and password are required");
        }
        if (findAccount("email", email) != null) return Reply.error(422, "VALIDATION_ERROR", "Email already exists");
        JsonObject acc = new JsonObject();
        acc.addProperty("id", newId("u", accounts));
        // Only these keys are copied. roleId is handled on its own, and any other body field is
        // dropped.
        for (String k : new String[]{"email", "username", "password", "firstName", "lastName", "phone", "profileImage"}) {
            if (str(b, k) != null) acc.addProperty(k, str(b, k));
        }
        String roleId = str(b, "roleId");
        // A missing or unknown roleId falls back to the id of the role named "customer".
        acc.addProperty("roleId", roleName(roleId) != null ? roleId : roleId("customer"));
        accounts.put(str(acc, "id"), acc);
        // Only customers get a linked record here. A driver sign-up makes no driver record.
        if ("customer".equals(roleName(str(acc, "roleId")))) {
            JsonObject c = new JsonObject();
            c.addProperty("id", newId("c", customers));
            c.addProperty("userId", str(acc, "id"));
            customers.put(str(c, "id"), c);
        }
        return data(publicUser(acc));
    }

    private Reply signIn(JsonObject b) {
        // Uses the email when the body has one, otherwise the username. Both are matched ignoring
        // case, and the password must match exactly.
        JsonObject acc = b.has("email") ? findAccount("email", str(b, "email")) : findAccount("username", str(b, "username"));
        if (acc == null || !str(acc, "password").equals(str(b, "password"))) {
            return Reply.error(401, "LOGIN_FAILED", "login failed");
        }
        // Two UUIDs with their dashes removed, 64 hex characters in all.
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        String userId = str(acc, "id"), role = roleName(str(acc, "roleId"));
        tokens.put(token, userId);
        JsonObject d = new JsonObject();
        d.addProperty("id", token);
        d.addProperty("ttl", 1209600);
        // Local time in ISO form with whole seconds and no zone.
        d.addProperty("created", LocalDateTime.now().withNano(0).toString());
        d.addProperty("userId", userId);
        d.addProperty("role", role);
        // If several records share this userId, add keeps the last one.
        for (JsonObject c : customers.values()) if (userId.equals(str(c, "userId"))) d.add("customer", c);
        for (JsonObject dr : drivers.values()) if (userId.equals(str(dr, "userId"))) d.add("driver", driverView(dr));
        return data(d);
    }

    private Reply updateUser(String tokenUser, String id, JsonObject b) {
        if (!id.equals(tokenUser)) return Reply.error(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        // "data" may be JSON text or an object, since str turns an object into its JSON text.
        JsonObject acc = accounts.get(id), changes = new JsonParser().parse(str(b, "data")).getAsJsonObject();
        String email = str(changes, "email");
        JsonObject other = email == null ? null : findAccount("email", email);
        // The account may keep its own email. Only a different account holding that email
        // (ignoring case) is refused.
        if (other != null && other != acc) return Reply.error(422, "VALIDATION_ERROR", "Email already exists");
        // Password and roleId are not on this list, so they cannot be changed here.
        for (String k : new String[]{"email", "username", "firstName", "lastName", "phone", "profileImage"}) {
            if (str(changes, k) != null) acc.addProperty(k, str(changes, k));
        }
        // Unlike signUp, the reply is not wrapped in "data".
        return new Reply(200, publicUser(acc));
    }

    private Reply list(boolean couriers) {
        JsonArray a = new JsonArray();
        for (JsonObject d : drivers.values()) {
            // Only drivers with a currentLocation are listed. Couriers are those whose vehicle
            // type equals "Motor Bike" ignoring case. Every other driver, including one with no
            // vehicle (type ""), goes in the drivers list.
            if (d.has("currentLocation") && couriers == COURIER_TYPE.equalsIgnoreCase(type(d))) a.add(driverView(d));
        }
        return new Reply(200, a);
    }

    private Reply updateDriver(String id, JsonObject b) {
        JsonObject d = drivers.get(id);
        if (d == null) return notFound("driver", id);
        // Only these two fields may be patched, and other body fields are ignored.
        for (String k : new String[]{"requestStatus", "tripstatus"}) if (str(b, k) != null) d.addProperty(k, str(b, k));
        return new Reply(200, driverView(d));
    }

    /** userId names the driver (its id or its account's id); currentLocation is {"lat":..,"lng":..} or "lat,lng". */
    private Reply updateGeo(String tokenUser, JsonObject b, Map<String, String> q) {
        // The driver is chosen by the body's userId, then the query's userId, then the token's
        // user.
        String who = str(b, "userId") != null ? str(b, "userId") : q.getOrDefault("userId", tokenUser);
        // Query text is wrapped as a primitive so location can parse "lat,lng" or JSON text.
        JsonElement at = b.has("currentLocation") ? b.get("currentLocation") : q.containsKey("currentLocation")
                ? new JsonPrimitive(q.get("currentLocation")) : null;
        JsonObject loc = location(at), driver = null;
        // The loop has no break, so the last matching driver wins.
        for (JsonObject d : drivers.values()) if (who.equals(str(d, "id")) || who.equals(str(d, "userId"))) driver = d;
        // The driver is checked before the location, so an unknown driver gets a 404 even when the
        // location is bad too.
        if (driver == null) return notFound("driver", who);
        if (loc == null) return Reply.error(422, "VALIDATION_ERROR", "currentLocation needs lat and lng");
        driver.add("currentLocation", loc);
        return data(driverView(driver));
    }

    /** The nearest driver on the delivery's courierType who is not on a trip, by great-circle distance. */
    private Reply nearbyDriver(JsonObject delivery, String userId) {
        JsonObject from = location(delivery.get("customerLocation")), d = new JsonObject();
        // A bad location still answers 200, with the message under data.res.errors.
        if (from == null) {
            JsonObject res = new JsonObject();
            JsonArray errors = new JsonArray();
            errors.add("customerLocation needs lat and lng");
            res.add("errors", errors);
            d.add("res", res);
            return data(d);
        }
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonObject dr : drivers.values()) {
            JsonObject at = location(dr.get("currentLocation"));
            // Skips drivers with no valid location, a type unlike courierType (ignoring case), or
            // tripstatus "onway". A missing courierType becomes "null", which matches only a
            // vehicle with no type.
            if (at == null || !type(dr).equalsIgnoreCase(String.valueOf(str(delivery, "courierType")))
                    || "onway".equals(str(dr, "tripstatus"))) continue;
            double km = Directions.km(num(from, "lat"), num(from, "lng"), num(at, "lat"), num(at, "lng"));
            // A strict comparison, so on equal distances the earlier driver stays.
            if (km < bestKm) {
                best = dr;
                bestKm = km;
            }
        }
        // The search alone does not mark the driver busy. Only addDelivery sets "onway", so
        // repeated searches can pick the same driver.
        if (best == null) d.addProperty("message", "No " + str(delivery, "courierType") + " driver is free near you now");
        else {
            d.add("driver", driverView(best));
            // The request push to the driver's tag: the delivery, the customer and the driver as text.
            JsonObject payload = new JsonObject(), filter = new JsonObject(), push = new JsonObject();
            payload.add("delivery", delivery);
            // The customer is the token's account.
            payload.add("user", publicUser(accounts.get(userId)));
            payload.addProperty("driver", driverView(best).toString());
            filter.addProperty("field", "tag");
            filter.addProperty("key", "delivery_channel");
            filter.addProperty("relation", "=");
            // For example, the tag value for driver d3 is "driver_d3".
            filter.addProperty("value", "driver_" + str(best, "id"));
            JsonArray filters = new JsonArray();
            filters.add(filter);
            push.add("data", payload);
            push.add("filters", filters);
            pushes.add(push.toString());
        }
        return data(d);
    }

    private Reply addDelivery(JsonObject delivery) {
        // Copies the body, so the stored delivery does not share objects with the request. Any id
        // the client sent is replaced.
        JsonObject d = delivery.deepCopy();
        d.addProperty("id", newId("del", deliveries));
        // The count before insertion gives the ticket number. The first delivery gets MD00001, and
        // past 99999 the number grows wider than five digits.
        d.addProperty("deliveryTicket", String.format("MD%05d", deliveries.size() + 1));
        if (str(d, "status") == null) d.addProperty("status", "accepted");
        deliveries.put(str(d, "id"), d);
        // A missing driverId becomes "null", which matches no driver unless one is keyed "null".
        // The chosen driver becomes "onway", so nearbyDriver skips them.
        JsonObject driver = drivers.get(String.valueOf(str(d, "driverId")));
        if (driver != null) driver.addProperty("tripstatus", "onway");
        return data(d);
    }

    private Reply decline(JsonObject b) {
        JsonObject driver = drivers.get(String.valueOf(str(b, "driverId")));
        if (driver == null) return notFound("driver", str(b, "driverId"));
        // The driver is freed even when the delivery is unknown.
        driver.addProperty("tripstatus", "free");
        String deliveryJson = str(b, "delivery");
        // "delivery" is the delivery as JSON text, or an object that str turns into text. An
        // unknown or missing id is ignored.
        String id = deliveryJson == null ? null : str(new JsonParser().parse(deliveryJson).getAsJsonObject(), "id");
        if (id != null && deliveries.containsKey(id)) deliveries.get(id).addProperty("status", "declined");
        JsonObject d = new JsonObject();
        d.addProperty("driverId", str(driver, "id"));
        d.addProperty("declined", true);
        return data(d);
    }

    /** Deliveries whose customerId or driverId is the given id (drivers ask with their own id). */
    private Reply history(String id) {
        JsonArray a = new JsonArray();
        for (JsonObject d : deliveries.values()) {
            // A null id matches nothing, so the reply is an empty array.
            if (id != null && (id.equals(str(d, "customerId")) || id.equals(str(d, "driverId")))) a.add(d);
        }
        return data(a);
    }

    /**
     * Start sets "started", deliveryStartTime and driver "onway". End sets "delivered",
     * deliveryEndTime and driver "free". The current status is not checked, so a repeated call
     * overwrites the time.
     */
    private Reply trip(String id, String status, String timeField, String driverStatus) {
        JsonObject d = deliveries.get(String.valueOf(id));
        if (d == null) return notFound("delivery", id);
        d.addProperty("status", status);
        d.addProperty(timeField, LocalDateTime.now().withNano(0).toString());
        JsonObject driver = drivers.get(String.valueOf(str(d, "driverId")));
        if (driver != null) driver.addProperty("tripstatus", driverStatus);
        return data(d);
    }

    private Reply isDelivered(String id) {
        JsonObject d = deliveries.get(String.valueOf(id));
        if (d == null) return notFound("delivery", id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("status", str(d, "status"));
        // True only when the status is exactly "delivered".
        o.addProperty("delivered", "delivered".equals(str(d, "status")));
        return data(o);
    }

    private String newId(String prefix, Map<String, JsonObject> taken) {
        String id;
        do {
            id = prefix + nextId++;
        } while (taken.containsKey(id));
        return id;
    }

    private JsonObject findAccount(String key, String value) {
        // Ignores case and returns the first match in insertion order. A null value matches
        // nothing.
        for (JsonObject a : accounts.values()) if (value != null && value.equalsIgnoreCase(str(a, key))) return a;
        return null;
    }

    private String roleName(String roleId) {
        // Matches the id exactly. A null roleId gives null.
        for (JsonElement r : roles) if (str(r.getAsJsonObject(), "id").equals(roleId)) return str(r.getAsJsonObject(), "name");
        return null;
    }

    private String roleId(String name) {
        for (JsonElement r : roles) if (name.equals(str(r.getAsJsonObject(), "name"))) return str(r.getAsJsonObject(), "id");
        return null;
    }

    private static JsonObject publicUser(JsonObject acc) {
        // Works on a copy, so removing the password leaves the stored account unchanged. userId
        // repeats id for clients.
        JsonObject u = acc.deepCopy();
        u.remove("password");
        u.addProperty("userId", str(acc, "id"));
        return u;
    }

    /** A driver with its vehicle object beside its vehicleId. */
    private JsonObject driverView(JsonObject d) {
        // The driver is copied, but the vehicle is the stored object itself.
        JsonObject v = d.deepCopy();
        JsonObject vehicle = vehicles.get(String.valueOf(str(d, "vehicleId")));
        if (vehicle != null) v.add("vehicle", vehicle);
        return v;
    }

    private String type(JsonObject driver) {
        JsonObject vehicle = vehicles.get(String.valueOf(str(driver, "vehicleId")));
        // Gives "" when there is no vehicle, and "null" when the vehicle has no type.
        return vehicle == null ? "" : String.valueOf(str(vehicle, "type"));
    }

    /**
     * Accepts a {lat,lng} object, JSON text, or "lat,lng" text. For " 6.5, 3.3", trim and split
     * give two parts, and parseDouble drops the space. The result holds only numeric lat and lng.
     * A missing part, a missing field or a non-number gives null.
     */
    private static JsonObject location(JsonElement e) {
        try {
            if (e != null && e.isJsonPrimitive()) {
                String s = e.getAsString().trim();
                if (s.startsWith("{")) {
                    e = new JsonParser().parse(s);
                } else {
                    String[] ll = s.split(",");
                    e = new JsonParser().parse("{\"lat\":" + Double.parseDouble(ll[0]) + ",\"lng\":" + Double.parseDouble(ll[1]) + "}");
                }
            }
            if (e == null || !e.isJsonObject()) return null;
            JsonObject o = new JsonObject();
            o.addProperty("lat", e.getAsJsonObject().get("lat").getAsDouble());
            o.addProperty("lng", e.getAsJsonObject().get("lng").getAsDouble());
            return o;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The field must exist. It is used only on objects from location, which always have lat and
     * lng.
     */
    private static double num(JsonObject o, String k) {
        return o.get(k).getAsDouble();
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Missing or JSON null gives null. Primitives come back as text (5 becomes "5"), and
        // objects or arrays as their JSON text.
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Reply data(JsonElement d) {
        JsonObject o = new JsonObject();
        // The data wrapper. list, updateUser, updateDriver and the GET-by-id routes answer without
        // it.
        o.add("data", d);
        return new Reply(200, o);
    }

    private static Reply notFound(String model, String id) {
        // For example, notFound("driver", "d9") gives the message Unknown "driver" id "d9".
        return Reply.error(404, "MODEL_NOT_FOUND", "Unknown \"" + model + "\" id \"" + id + "\".");
    }
}
