package com.pelsavik.easystudy.auxiliary;

import java.util.UUID;

/**
 * Makes the unique String ids of the stored models.
 */
public class IdGenerator {

    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
