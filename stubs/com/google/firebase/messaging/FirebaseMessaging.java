/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging,
 * not served by any registry here). It hands out a push token of this device, made here at random in
 * the form FCM tokens have, keeps it until deleteToken(), and answers through real
 * play-services-tasks Tasks, as the real class does.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static final FirebaseMessaging instancia = new FirebaseMessaging();
    private final SecureRandom azar = new SecureRandom();
    private String token;

    /**
     * Works without FirebaseApp. The real getInstance throws when it isn't initialized.
     */
    public static FirebaseMessaging getInstance() {
        return instancia;
    }

    public synchronized Task<String> getToken() {
        if (token == null)
            token = aleatorio(8) + ":APA91b" + aleatorio(105);
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    private String aleatorio(int bytes) {
        byte[] b = new byte[bytes];
        azar.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
