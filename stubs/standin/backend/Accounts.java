/*
 * Part of the stand-in for the app's REST server (see Backend): accounts, sessions, devices,
 * settings, notifications and app feedback.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.backend.Backend.Req;
import standin.backend.Backend.Res;
import standin.backend.Store.User;

/**
 * @ClassName : Accounts
 * @Description : register, validateusername, login, forgotpassword, registertoken, logout,
 * myprofile, updateprofile, changepassowrd, mynotifications, markasread, deletenotification,
 * unreadcount, appfeedback.
 */
final class Accounts {

    private Accounts() {
    }

    static void register(Backend foBackend) {
        foBackend.route("POST", "register", false, Accounts::registerUser);
        foBackend.route("POST", "validateusername", false, Accounts::validateUsername);
        foBackend.route("POST", "login", false, Accounts::login);
        foBackend.route("POST", "forgotpassword", false, Accounts::forgotPassword);
        foBackend.route("POST", "registertoken", true, Accounts::registerToken);
        foBackend.route("POST", "logout", true, Accounts::logout);
        foBackend.route("GET", "myprofile", true, r -> Res.ok("Profile details.").data(user(r)));
        foBackend.route("POST", "updateprofile", true, Accounts::updateProfile);
        foBackend.route("POST", "changepassowrd", true, Accounts::changePassword);
        foBackend.route("GET", "mynotifications", true, Accounts::notifications);
        foBackend.route("POST", "markasread", true, Accounts::markAsRead);
        foBackend.route("DELETE", "deletenotification", true, Accounts::deleteNotification);
        foBackend.route("GET", "unreadcount", true, Accounts::unreadCount);
        foBackend.route("POST", "appfeedback", true, Accounts::appFeedback);
    }

    private static User byUsername(Req r, String fsUsername) {
        for (User lo : r.store.users) if (lo.username.equalsIgnoreCase(fsUsername)) return lo;
        return null;
    }

    private static User byEmail(Req r, String fsEmail) {
        for (User lo : r.store.users) if (lo.email.equalsIgnoreCase(fsEmail)) return lo;
        return null;
    }

    private static Res registerUser(Req r) {
        String lsUsername = r.s("username", "user_name");
        String lsName = r.s("name", "full_name");
        String lsEmail = r.s("email");
        String lsPassword = r.s("password");
        String lsEmailError = lsEmail.isEmpty() ? "The email field is required."
                : !lsEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "The email must be a valid email address."
                : byEmail(r, lsEmail) != null ? "The email has already been taken." : "";
        String lsUsernameError = lsUsername.isEmpty() ? "The username field is required."
                : byUsername(r, lsUsername) != null ? "The username has already been taken." : "";
        String lsOther = lsName.isEmpty() ? "The name field is required."
                : lsPassword.length() < 6 ? "The password must be at least 6 characters." : "";
        if (!lsEmailError.isEmpty() || !lsUsernameError.isEmpty() || !lsOther.isEmpty()) {
            String lsMessage = String.join(" ", lsEmailError, lsUsernameError, lsOther).trim().replaceAll("\\s+", " ");
            Res loRes = Res.invalid(lsMessage, "email", lsEmailError, "username", lsUsernameError);
            if (!lsOther.isEmpty()) loRes.body.getAsJsonObject("errors").addProperty(lsName.isEmpty() ? "name" : "password", lsOther);
            return loRes;
        }
        User lo = new User();
        lo.id = r.store.nextId("user");
        lo.username = lsUsername;
        lo.name = lsName;
        lo.email = lsEmail;
        lo.contact_number = r.s("contact_number", "phone_number", "phone");
        lo.password = lsPassword;
        lo.created_at = Store.now();
        r.store.users.add(lo);
        return Res.ok("You have registered successfully. Please log in.").data(r.store.userJson(lo.id));
    }

    private static Res validateUsername(Req r) {
        String lsUsername = r.s("username", "user_name");
        if (lsUsername.isEmpty()) return Res.invalid("The username field is required.", "username", "The username field is required.");
        if (byUsername(r, lsUsername) != null) {
            return Res.invalid("The username has already been taken.", "username", "The username has already been taken.");
        }
        return Res.ok("The username is available.");
    }

    private static Res login(Req r) {
        String lsEmail = r.s("email", "username");
        String lsPassword = r.s("password");
        if (lsEmail.isEmpty() || lsPassword.isEmpty()) {
            return Res.invalid("The email and password fields are required.", "email",
                    lsEmail.isEmpty() ? "The email field is required." : "", "password",
                    lsPassword.isEmpty() ? "The password field is required." : "");
        }
        User lo = byEmail(r, lsEmail);
        if (lo == null) lo = byUsername(r, lsEmail);
        if (lo == null) return Res.fail(404, "No account was found for this email.");
        if (!lo.password.equals(lsPassword)) return Res.fail(400, "The password is incorrect.");
        String lsToken = UUID.randomUUID().toString().replace("-", "");
        r.store.tokens.put(lsToken, lo.id);
        return Res.ok("Logged in successfully.").with("token", new com.google.gson.JsonPrimitive(lsToken))
                .data(r.store.userJson(lo.id));
    }

    private static Res forgotPassword(Req r) {
        String lsEmail = r.s("email");
        if (lsEmail.isEmpty()) return Res.invalid("The email field is required.", "email", "The email field is required.");
        User lo = byEmail(r, lsEmail);
        if (lo == null) return Res.fail(404, "No account was found for this email.");
        Store.PasswordReset loReset = new Store.PasswordReset();
        loReset.user_id = lo.id;
        loReset.email = lo.email;
        loReset.created_at = Store.now();
        r.store.passwordResets.add(loReset);
        return Res.ok("We have e-mailed your password reset link to " + lo.email + ".");
    }

    private static Res registerToken(Req r) {
        String lsToken = r.s("device_token", "token");
        if (lsToken.isEmpty()) return Res.invalid("The device token field is required.", "device_token", "The device token field is required.");
        String lsDevice = r.s("device_id", "deviceid");
        r.store.devices.removeIf(d -> d.device_id.equals(lsDevice) || d.device_token.equals(lsToken));
        Store.Device lo = new Store.Device();
        lo.user_id = r.user.id;
        lo.device_token = lsToken;
        lo.device_id = lsDevice;
        lo.device_type = r.s("device_type");
        lo.created_at = Store.now();
        r.store.devices.add(lo);
        return Res.ok("Device token saved.");
    }

    private static Res logout(Req r) {
        String lsDevice = r.s("device_id", "deviceid");
        r.store.devices.removeIf(d -> d.user_id == r.user.id && d.device_id.equals(lsDevice));
        r.store.tokens.remove(r.token);
        return Res.ok("Logged out successfully.");
    }

    private static JsonObject user(Req r) {
        JsonObject lo = new JsonObject();
        lo.add("user", r.store.userJson(r.user.id));
        return lo;
    }

    private static Res updateProfile(Req r) {
        String lsName = r.s("name", "full_name");
        if (lsName.isEmpty()) return Res.invalid("The name field is required.", "name", "The name field is required.");
        r.user.name = lsName;
        if (r.has("contact_number", "phone_number", "phone")) r.user.contact_number = r.s("contact_number", "phone_number", "phone");
        String lsImage = r.s("image");
        if (!lsImage.isEmpty() && !lsImage.equals("null")) r.user.image = Store.url(lsImage);
        return Res.ok("Profile updated successfully.").data(r.store.userJson(r.user.id));
    }

    private static Res changePassword(Req r) {
        String lsCurrent = r.s("current_password", "old_password");
        String lsNew = r.s("password", "new_password");
        if (!lsCurrent.equals(r.user.password)) {
            String ls = lsCurrent.isEmpty() ? "The current password field is required." : "The current password is incorrect.";
            return Res.invalid(ls, "current_password", ls);
        }
        if (lsNew.length() < 6) {
            return Res.invalid("The password must be at least 6 characters.", "password", "The password must be at least 6 characters.");
        }
        r.user.password = lsNew;
        return Res.ok("Your password has been changed.");
    }

    private static List<Store.Note> mine(Req r) {
        Orders.remindTrips(r);
        List<Store.Note> lo = new ArrayList<>();
        for (Store.Note loNote : r.store.notifications) if (loNote.user_id == r.user.id) lo.add(0, loNote);
        return lo;
    }

    private static JsonObject noteJson(Store.Note lo) {
        JsonObject loJson = new JsonObject();
        loJson.addProperty("id", lo.id);
        loJson.addProperty("user_id", lo.user_id);
        loJson.addProperty("is_read", lo.is_read);
        loJson.addProperty("message", lo.message);
        loJson.addProperty("created_at", lo.created_at);
        JsonObject loPayload = new JsonObject();
        loPayload.addProperty("type", lo.type);
        loPayload.addProperty("user_id", lo.sender_id);
        loPayload.addProperty("sender_id", lo.sender_id);
        loPayload.addProperty("name", lo.name);
        loPayload.addProperty("order_id", lo.order_id);
        loPayload.addProperty("traveller_profile_id", lo.traveller_profile_id);
        loJson.add("payload", loPayload);
        return loJson;
    }

    private static Res notifications(Req r) {
        List<JsonObject> loItems = new ArrayList<>();
        for (Store.Note lo : mine(r)) loItems.add(noteJson(lo));
        return Res.ok(loItems.isEmpty() ? "No notifications." : "Notifications.").data(r.page(loItems));
    }

    /** data is the list of notifications still unread (none after this call). */
    private static Res markAsRead(Req r) {
        for (Store.Note lo : mine(r)) lo.is_read = 1;
        return Res.ok("All notifications are marked as read.").data(new JsonArray());
    }

    private static Res deleteNotification(Req r) {
        int liId = r.seg(0);
        boolean lbRemoved = r.store.notifications.removeIf(n -> n.id == liId && n.user_id == r.user.id);
        return lbRemoved ? Res.ok("Notification deleted.") : Res.fail(404, "Notification not found.");
    }

    /** data is the list of unread notifications (the app shows its size on the badge). */
    private static Res unreadCount(Req r) {
        JsonArray lo = new JsonArray();
        for (Store.Note loNote : mine(r)) if (loNote.is_read == 0) lo.add(noteJson(loNote));
        return Res.ok(lo.size() + " unread notifications.").data(lo)
                .with("count", new com.google.gson.JsonPrimitive(lo.size()));
    }

    private static Res appFeedback(Req r) {
        String lsMessage = r.s("message");
        if (lsMessage.isEmpty()) return Res.invalid("The message field is required.", "message", "The message field is required.");
        Store.Feedback lo = new Store.Feedback();
        lo.id = r.store.nextId("feedback");
        lo.user_id = r.user.id;
        lo.message = lsMessage;
        lo.satisfied = Math.max(0, r.i("satisfied"));
        lo.created_at = Store.now();
        r.store.feedback.add(lo);
        return Res.ok("Thank you for your feedback.");
    }
}
