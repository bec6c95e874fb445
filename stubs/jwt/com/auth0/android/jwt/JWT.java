// Stand-in for com.auth0.android.jwt.JWT (com.auth0.android:jwtdecode): no served version has
// getPayloadString(), which the SDK calls. Only the members the SDK uses: the payload is decoded,
// not verified.
package com.auth0.android.jwt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JWT {
    private final String payload;

    public JWT(String token) {
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("The token was expected to have 3 parts, but got " + parts.length + ".");
        }
        // Unlike the library, neither the header nor the payload is parsed as JSON here.
        payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
    }

    public String getPayloadString() {
        return payload;
    }
}
