// Stand-in for com.facebook.crypto.Entity (Facebook Conceal): the real AAR needs its native
// library. Names what is encrypted; its bytes are the cipher's associated data, so a text only
// decrypts under the entity it was encrypted with.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {
    private final String name;

    private Entity(String name) {
        this.name = name;
    }

    public static Entity create(String name) {
        return new Entity(name);
    }

    byte[] getBytes() {
        return name.getBytes(StandardCharsets.UTF_16);
    }
}
