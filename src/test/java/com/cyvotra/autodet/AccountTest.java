/*
 * Drives the account screens end to end under Robolectric against the local test server: automatic
 * sign-in from saved settings, the sign-up form checks and registration, refused and accepted
 * sign-in, profile and password edits, sign-out, and the avatar upload. The helpers openLogin,
 * signIn and fillDialog work only through the app's UI; signIn is also used by AdvertActionsTest
 * to reach a signed-in profile. Whenever a message or value comes from the server, the test reads
 * the same thing back through ask and compares the two. This keeps the assertions independent of
 * the exact server text.
 */
package com.cyvotra.autodet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account, from the Login screen to the profile. Pictures are decoded for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestCase {

    /**
     * This is the preferences file the app keeps the login and password in. Tests seed it before
     * launch and read it after sign-in, password change and sign-out.
     */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    /**
     * Opening the profile item while signed out must land on the Login fragment. The assertion
     * fails here, before any field is typed, if it does not.
     */
    static View openLogin(MainActivity main) {
        navigate(main, R.id.nav_profile);
        assertTrue(current(main) instanceof Login);
        return current(main).getView();
    }

    /**
     * Fills the login form, then pumps the main looper until the reply has swapped the frame to
     * MyProfile. Refused credentials end in waitFor's timeout, not a cast error.
     */
    static MyProfile signIn(MainActivity main, String email, String password) {
        View login = openLogin(main);
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> current(main) instanceof MyProfile);
        return (MyProfile) current(main);
    }

    /** Fills the latest dialog's fields, in order, and presses OK. */
    static void fillDialog(String... values) {
        // Expects the dialog's custom view to be a LinearLayout whose children are the EditText
        // fields in order. Passing fewer values leaves the later fields as they were.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(values[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK handler posted, such as a validation toast, so the caller
        // can assert on it right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedCredentialsSignInAtStart() throws Exception {
        // The avatar is uploaded directly to the server before launch, so the automatic sign-in
        // finds a profile that already has an image.
        upload("/api/add-profile-image/" + sellerToken(), "image");
        // Saved credentials make the app sign in by itself at start. commit writes them
        // synchronously, so they are in place before launch reads them.
        settings().edit().putString("login", "seller@example.com").putString("password", "secret1").commit();
        MainActivity main = launch();
        // An empty token means signed out, so waiting for it to change shows that the start-up
        // login has finished.
        waitFor(() -> !MainActivity.token.equals(""));
        assertEquals("Иван Петров", MainActivity.txtName.getText().toString());
        assertEquals("seller@example.com", MainActivity.txtEmail.getText().toString());
        // The image URL is read from the server rather than written into the test, so the check
        // holds whatever path the server assigns.
        String image = ask("/api/get-profile", new JSONObject().put("token", MainActivity.token)).getJSONObject("result").getString("image");
        assertEquals(image, MainActivity.profileImageUrl);
        // The wait ends only once the header image holds a drawable that is not a plain
        // BitmapDrawable. The test takes that as the avatar having been set.
        waitFor(() -> MainActivity.imgProfile.getDrawable() != null
                && !(MainActivity.imgProfile.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
        assertTrue(current(main) instanceof MyProfile);
    }

    @Test
    public void signUpChecksTheFormThenRegisters() {
        MainActivity main = launch();
        View login = openLogin(main);
        type(login, R.id.register_email, "new@example.com");
        type(login, R.id.register_login, "newbie");
        type(login, R.id.register_password, "pass1");
        login.findViewById(R.id.register_button).performClick();
        // The form is checked in this order: an empty field (the repeat password is still blank),
        // then matching passwords, then the e-mail format. Each click fixes one fault so that the
        // next message shows.
        assertEquals("Заполните пустые поля", ShadowToast.getTextOfLatestToast());
        type(login, R.id.register_repeat_password, "pass2");
        login.findViewById(R.id.register_button).performClick();
        assertEquals("Пароли не совпадают", ShadowToast.getTextOfLatestToast());
        type(login, R.id.register_repeat_password, "pass1");
        type(login, R.id.register_email, "new-at-example.com");
        login.findViewById(R.id.register_button).performClick();
        assertEquals("Введите корректный e-mail", ShadowToast.getTextOfLatestToast());

        // With every field valid the request is sent. Success is seen through the toast and a new
        // Login view replacing the old one.
        type(login, R.id.register_email, "new@example.com");
        login.findViewById(R.id.register_button).performClick();
        waitFor(() -> "Вы успешно зарегистрировались".equals(ShadowToast.getTextOfLatestToast()));
        // Comparing against the old view tells a freshly built Login fragment apart from the one
        // already shown.
        waitFor(() -> current(main) instanceof Login && current(main).getView() != login);

        // Signing in with the new account proves that registration stored it.
        MyProfile profile = signIn(main, "new@example.com", "pass1");
        assertEquals("new@example.com", text(profile.getView(), R.id.profile_mail));
    }

    @Test
    public void signInOpensTheProfileOrShowsTheServersMessage() throws Exception {
        MainActivity main = launch();
        View login = openLogin(main);
        type(login, R.id.login_email, "seller@example.com");
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // The refusal text comes from the server. The test waits for any toast, then compares it
        // with the server's reply to the same credentials.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String message = ShadowToast.getTextOfLatestToast();
        assertEquals(message, ask("/api/login", "seller@example.com", "wrong").getString("result"));
        assertTrue(current(main) instanceof Login);
        // A refused login stays on Login and leaves the token empty.
        assertEquals("", MainActivity.token);

        MyProfile profile = signIn(main, "seller@example.com", "secret1");
        assertEquals("Иван Петров", text(profile.getView(), R.id.profile_name));
        assertEquals("seller@example.com", text(profile.getView(), R.id.profile_mail));
        assertEquals("77011234567", text(profile.getView(), R.id.profile_phone));
        assertEquals("Иван Петров", MainActivity.txtName.getText().toString());
        assertEquals("seller@example.com", MainActivity.txtEmail.getText().toString());
        // A successful sign-in saves the credentials, which is what lets
        // savedCredentialsSignInAtStart sign in without the form.
        assertEquals("seller@example.com", settings().getString("login", ""));
        assertEquals("secret1", settings().getString("password", ""));
    }

    /**
     * Turns the checked exceptions of JSON building and sending into an AssertionError, so the
     * callers need not declare them.
     */
    private JSONObject ask(String path, String email, String password) {
        try {
            return ask(path, new JSONObject().put("email", email).put("password", password));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void profileChangesDataAndPasswordAndSignsOut() throws Exception {
        MainActivity main = launch();
        View profile = signIn(main, "seller@example.com", "secret1").getView();

        profile.findViewById(R.id.profile_change_data).performClick();
        // Blank phone fields are refused without waiting for any reply: the toast is asserted
        // right after the looper idles.
        fillDialog("Пётр Иванов", "", "");
        assertEquals("Заполните пустые поля", ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.profile_change_data).performClick();
        // The first field becomes fio and the third add_phone, as the server read below confirms.
        fillDialog("Пётр Иванов", "77000000001", "77000000002");
        waitFor(() -> "Профиль успешно редактирован".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject user = ask("/api/get-profile", new JSONObject().put("token", MainActivity.token)).getJSONObject("result");
        assertEquals("Пётр Иванов", user.getString("fio"));
        assertEquals("77000000002", user.getString("add_phone"));

        // Navigating again builds a new profile fragment, so its view is fetched anew before each
        // click.
        navigate(main, R.id.nav_profile);
        profile = current(main).getView();
        profile.findViewById(R.id.profile_change_password).performClick();
        fillDialog("wrong", "secret2", "secret2");
        // A refused change still moves the app to Services. The toast must not be the success text
        // and must equal the server's reply to a direct request that has the same wrong old
        // password.
        waitFor(() -> current(main) instanceof Services);
        String refused = ShadowToast.getTextOfLatestToast();
        assertNotEquals("Пароль успешно изменен", refused);
        assertEquals(refused, ask("/api/change-password", new JSONObject().put("token", MainActivity.token)
                .put("old_password", "wrong").put("new_password", "x").put("repeat_new_password", "x")).getString("result"));

        navigate(main, R.id.nav_profile);
        profile = current(main).getView();
        profile.findViewById(R.id.profile_change_password).performClick();
        // A correct change also rewrites the saved password, and the server then accepts the new
        // one.
        fillDialog("secret1", "secret2", "secret2");
        waitFor(() -> "Пароль успешно изменен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret2", settings().getString("password", ""));
        assertTrue(ask("/api/login", "seller@example.com", "secret2").getBoolean("success"));

        navigate(main, R.id.nav_profile);
        // Sign-out takes effect at once. The token, login, saved settings and header text are
        // checked without any wait.
        current(main).getView().findViewById(R.id.profile_exit).performClick();
        assertTrue(current(main) instanceof Login);
        assertEquals("", MainActivity.token);
        assertEquals("", MainActivity.login);
        // The default of x shows that each key is present and set to empty. A missing key would
        // return x and fail the check.
        assertEquals("", settings().getString("login", "x"));
        assertEquals("", settings().getString("password", "x"));
        assertEquals("Нажмите, чтобы войти в профиль", MainActivity.txtEmail.getText().toString());
        assertEquals("", MainActivity.txtName.getText().toString());

        // A second account is set up directly on the server and then signed in through the app.
        // This shows the profile displays that user's data and not the previous user's.
        ask("/api/register", new JSONObject().put("email", "buyer@example.com").put("login", "buyer").put("password", "pass1"));
        String buyer = ask("/api/login", "buyer@example.com", "pass1").getJSONObject("result").getString("token");
        ask("/api/change-profile", new JSONObject().put("token", buyer).put("fio", "Анна Смирнова").put("phone", "77050000005"));
        profile = signIn(main, "buyer@example.com", "pass1").getView();
        assertEquals("Анна Смирнова", text(profile, R.id.profile_name));
        assertEquals("buyer@example.com", text(profile, R.id.profile_mail));
        assertEquals("77050000005", text(profile, R.id.profile_phone));
    }

    /** A small picture file, as a gallery hands one on. */
    static Uri picture(Activity activity) throws Exception {
        // The nanoTime suffix gives each call its own file in the activity's cache directory.
        java.io.File file = new java.io.File(activity.getCacheDir(), "picked" + System.nanoTime() + ".png");
        // Writes an 8 by 8 RGB PNG with desktop ImageIO, which is available because the tests run
        // on a JVM.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    @Test
    public void avatarIsUploadedAndShownInTheHeader() throws Exception {
        MainActivity main = launch();
        View profile = signIn(main, "seller@example.com", "secret1").getView();
        profile.findViewById(R.id.profile_avatar).performClick();
        // The avatar click starts a chooser for a result. The intent wrapped in its EXTRA_INTENT
        // must be the GET_CONTENT request, which is the first source the chooser was built from.
        Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Uri picture = picture(main);
        // The result carries a single data Uri and no clip data, so the one picture is what gets
        // uploaded. profileImageUrl becoming non-empty marks the upload's reply.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor(() -> !MainActivity.profileImageUrl.equals(""));
        String image = ask("/api/get-profile", new JSONObject().put("token", MainActivity.token)).getJSONObject("result").getString("image");
        assertEquals(image, MainActivity.profileImageUrl);
        waitFor(() -> MainActivity.imgProfile.getDrawable() != null
                && !(MainActivity.imgProfile.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
    }
}
