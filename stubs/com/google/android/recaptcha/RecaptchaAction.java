package com.google.android.recaptcha;

/**
 * Stand-in for the reCAPTCHA SDK's action: an action name.
 */
public final class RecaptchaAction {

    public final String name;

    public RecaptchaAction(String name) {
        this.name = name;
    }
}
