/*
 * Holds the sign-in and sign-up forms. Each button's click runs its checks in order: empty fields
 * first, then the e-mail format, and for sign-up also the password match. Only when every check
 * passes does the click hand the typed strings and the hosting activity to Requests.signIn or
 * Requests.signUp. A failed check shows its own toast and ends the click, so one press shows at
 * most one message.
 */
package com.cyvotra.autodet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvotra.autodet.utils.Requests;
import com.cyvotra.autodet.utils.URL_Constant;

/**
 * Sign in and sign up.
 */
public class Login extends Fragment {
    EditText emailText, passwordText;
    EditText regEmailText, regLoginText, regPasswordText, regRepeatPasswordText;
    Button signInButton, signUpButton;
    /**
     * One Requests instance serves both buttons; the activity is passed in on each call rather
     * than kept here.
     */
    Requests r = new Requests();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login, container, false);
        emailText = (EditText) v.findViewById(R.id.login_email);
        passwordText = (EditText) v.findViewById(R.id.login_password);
        signInButton = (Button) v.findViewById(R.id.login_button);
        regEmailText = (EditText) v.findViewById(R.id.register_email);
        regLoginText = (EditText) v.findViewById(R.id.register_login);
        regPasswordText = (EditText) v.findViewById(R.id.register_password);
        regRepeatPasswordText = (EditText) v.findViewById(R.id.register_repeat_password);
        signUpButton = (Button) v.findViewById(R.id.register_button);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The short-circuit order matters: isEmail runs only when no field is empty, so a
                // blank e-mail gets the empty-fields toast and not the e-mail one.
                if (isEmpty(emailText, passwordText) || !isEmail(emailText)) {
                    return;
                }
                r.signIn(emailText.getText().toString(), passwordText.getText().toString(), getActivity());
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEmpty(regEmailText, regLoginText, regPasswordText, regRepeatPasswordText) || !isEmail(regEmailText)) {
                    return;
                }
                // checkPassword compares the two register password fields; on a mismatch a toast
                // is shown and no request is sent.
                if (!URL_Constant.checkPassword(regPasswordText, regRepeatPasswordText)) {
                    Toast.makeText(getActivity(), "Пароли не совпадают", Toast.LENGTH_SHORT).show();
                    return;
                }
                r.signUp(regEmailText.getText().toString(), regLoginText.getText().toString(),
                        regPasswordText.getText().toString(), getActivity());
            }
        });
        return v;
    }

    /**
     * Stops at the first field whose text is exactly empty and shows a single toast; a field
     * holding only spaces counts as filled. With no fields passed it returns false.
     */
    private boolean isEmpty(EditText... fields) {
        for (EditText field : fields) {
            if (field.getText().toString().equals("")) {
                Toast.makeText(getActivity(), "Заполните пустые поля", Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps URL_Constant.checkEmail so that a rejected address also shows a toast; callers only
     * test the boolean.
     */
    private boolean isEmail(EditText field) {
        if (!URL_Constant.checkEmail(field)) {
            Toast.makeText(getActivity(), "Введите корректный e-mail", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
